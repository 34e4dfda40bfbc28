/*
 * Answers JDBC metadata calls for one driver connection with fixed capability strings, values read
 * from the store connection, and catalog result sets. The catalog methods wrap metadata cursors
 * over the driver connection's model in LDriverResult objects through initResult. init must run
 * before any method that reads the connection or driverCon. The cursor builders lock driverCon,
 * the monitor its synchronized statement methods use, so metadata queries never interleave with
 * statement execution.
 */
package com.borland.datastore.driver;

import com.borland.datastore.DataStore;
import com.borland.datastore.DataStoreConnection;

import java.sql.SQLException;

public class LDriverDatabaseMetaData extends BDatabaseMetaData
{

    /**
     * The store connection read directly for row size, version, read-only state, user and file
     * name.
     */
    private DataStoreConnection connection;


    protected LDriverConnection driverCon;


    final BConnection getDriverConnection()
    {
        return driverCon;
    }


    public int getMaxConnections()
    {
        return DataStore.getMaxConnections();
    }


    /**
     * The arguments pass unchanged to a DescriptorCursor over the driver connection's model.
     */
    protected final void mkForeignKeyMetaCursor( LDriverResult rs, int kind, String catalog, String schema,
                                                 String table, String other ) throws SQLException
    {
        synchronized( driverCon) {
            driverCon.initResult( rs, new com.borland.datastore.jdbc.DescriptorCursor( driverCon.model, kind, catalog, schema, table, other) );
        }
    }


    protected final void mkMetaCursor( LDriverResult rs, int what, String[] types, String catalog, String schema,
                                       String pattern, boolean flag ) throws SQLException
    {

        synchronized( driverCon) {
            driverCon.initResult( rs, new com.borland.datastore.jdbc.MetaQueryCursor( driverCon.model, what, types, catalog, schema, pattern, flag) );
        }
    }


    public int getMaxRowSize() throws SQLException
    {
        return connection.getMaxRowLength();
    }


    /**
     * Empty means unquoted names allow no characters beyond letters, digits and underscore.
     */
    public String getExtraNameCharacters() throws SQLException
    {
        return "";
    }


    /**
     * Reported as the character that escapes _ and % in metadata name patterns.
     */
    public String getSearchStringEscape() throws SQLException
    {
        return "!";
    }


    public String getTimeDateFunctions() throws SQLException
    {
        return "CURDATE,CURTIME,DAYNAME,DAYOFMONTH,DAYOFWEEK,DAYOFYEAR,HOUR,MINUTE,MONTH,MONTHNAME,NOW,QUARTER,SECOND," +
               "TIMESTAMPADD,TIMESTAMPDIFF,WEEK,YEAR"; // NOI18N
    }


    public String getSystemFunctions() throws SQLException
    {
        return "IFNULL,USER"; // NOI18N
    }


    public String getStringFunctions() throws SQLException
    {
        return "ASCII,CHAR,CONCAT,DIFFERENCE,INSERT,LCASE,LEFT,LENGTH,LOCATE,LTRIM,REPEAT,REPLACE,RIGHT," +
               "RTRIM,SOUNDEX,SPACE,SUBSTRING,UCASE"; // NOI18N
    }


    public String getNumericFunctions() throws SQLException
    {
        return "ABS,ACOS,ASIN,ATAN,ATAN2,CEILING,COS,COT,DEGREES,EXP,FLOOR,LOG,LOG10,MOD,PI,POWER,RADIANS,RAND," +
               "ROUND,SIGN,SIN,SQRT,TAN,TRUNCATE"; // NOI18N
    }


    /**
     * Lists only BOOLEAN as a keyword beyond the SQL:2003 keywords.
     */
    public String getSQLKeywords() throws SQLException
    {
        return "BOOLEAN"; // NOI18N
    }


    public int getStoreVersion()
    {

        return connection.getVersion();
    }


    public String getDatabaseProductVersion()
    {
        return DataStoreConnection.getProductVersion();
    }


    public boolean isReadOnly() throws SQLException
    {
        return connection.isReadOnly();
    }


    public String getUserName() throws SQLException
    {
        return connection.getUserName();
    }


    public String getFileName() throws SQLException
    {
        return connection.getFileName();
    }


    /**
     * @param cxn LDriverConnection
     * @param con DataStoreConnection
     */
    public void init( LDriverConnection cxn, DataStoreConnection con )
    {
        // The metadata reads the store connection directly and builds catalog cursors through the
        // driver connection.
        connection = con;
        driverCon = cxn;
    }
}
