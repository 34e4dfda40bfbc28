package com.borland.datastore.driver;

import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.DataStoreException;
import com.borland.datastore.DatabaseTable;
import com.borland.datastore.Internals;
import com.borland.datastore.MirrorManager;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.StreamVerifier;
import com.borland.datastore.TxManager;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.PatternMatch;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

/**
 * DB_ADMIN is a set of static methods for management of the current
 * JDataStore database through a connection of the local JDBC driver.
 *
 * <p>Most of the methods require administrator privileges.
 */
public class DB_ADMIN {

  /**
   * @return Status of the current JDataStore database.
   */
  public static DataSet GET_DATABASE_STATUS(Connection conn) {
    // Requires administrator rights, unlike GET_DATABASE_PROPS.
    return SqlHelp.getDatabaseStatus(adminConnection(conn));
  }

  /**
   * @return Properties of the current JDataStore database.
   */
  public static DataSet GET_DATABASE_PROPS(java.sql.Connection conn) {
    return SqlHelp.getDatabaseProps(connection(conn),newPropertiesSet());
  }

  /**
   * Alters the database properties to the specified values. See GET_DATABASE_PROPS
   * for the property names.
   *<p>
   * <STRONG>Parameters:</STRONG>
   * <br>  1) properties; "name=value" pairs separated by ',' or '\n'.
   *<p>
   * The transaction settings are only applied when STORE_VERSION, BLOCK_SIZE
   * and DEFAULT_SCHEMA_NAME are left unchanged.
   */
  public final static void ALTER_DATABASE(java.sql.Connection conn,String properties) {
    DataStoreConnection dataConn = adminConnection(conn);
    dataConn.getDataStore();
    TxManager txMgr = new TxManager();

    // Read before anything changes, so it holds the baseline for the critical-parameter comparison
    // below.
    ReadRow oldProps = GET_DATABASE_PROPS(conn);
    DataSet newProps = newPropertiesSet();
    // The new row starts with the current values, so properties not named in the string keep their
    // present settings.
    newProps.insertRow(false);
    oldProps.copyTo(newProps);

    propertiesToRow(properties,newProps);
    // Posting validates the row; a failure throws here, before any commit or transaction change.
    newProps.post();  // may throw exception

    // At this point the properties values are valid

    SqlHelp.ignoreCommit(dataConn,false);
    // Pending work is committed before the transaction manager is replaced and the connection
    // reopened.
    dataConn.commit();

    // Critical parameters must not have been modified
    if (newProps.getInt  ("STORE_VERSION") != oldProps.getInt  ("STORE_VERSION") ||
        newProps.getInt  ("BLOCK_SIZE")    != oldProps.getInt  ("BLOCK_SIZE") ||
        !newProps.getString("DEFAULT_SCHEMA_NAME").equals(oldProps.getString("DEFAULT_SCHEMA_NAME")))
    {
      // If any critical value changed, the other properties have already been validated and
      // committed, but the transaction settings are not applied and no error is reported.
      return;
    }

    txMgr.setLogBlockSize(newProps.getInt  ("LOG_BLOCK_SIZE"));
    txMgr.setALogDir     (newProps.getString("A_LOG_DIR"));
    txMgr.setBLogDir     (newProps.getString("B_LOG_DIR"));
    txMgr.setEnabled     (newProps.getBoolean("LOG_ENABLED"));
    txMgr.setPreallocateCount(newProps.getInt  ("LOG_PREALLOCATE_COUNT"));
    txMgr.setMaxLogSize      (newProps.getInt  ("MAX_LOG_SIZE"));
    txMgr.setMaxOpenLogs     (newProps.getInt  ("MAX_OPEN_LOGS"));
    txMgr.setRecordStatus    (newProps.getBoolean("RECORD_STATUS"));
    txMgr.setSoftCommit      (newProps.getBoolean("SOFT_COMMIT"));
    txMgr.setCheckFrequency  (newProps.getInt  ("CHECKPOINT_FREQUENCY"));

    SqlHelp.setTxManager(dataConn,txMgr);

    dataConn.open();  // reopen to take on the new transaction settings
  }

  /**
   * The tokenizer treats '=', ',' and newline alike, so tokens are paired purely by position:
   * "A=1,B=2" gives (A,1),(B,2), and "A,1" parses the same as "A=1". Empty tokens are dropped, so
   * "A=,B=2" pairs A with "B". Whitespace is kept inside tokens.
   */
  public static void propertiesToRow(String properties, ReadWriteRow newProps) {
    StringTokenizer nvp = new StringTokenizer(properties,"=,\n");

    while (nvp.hasMoreTokens()) {
      String tokenName  = nvp.nextToken();
      String tokenValue = nvp.hasMoreTokens() ? nvp.nextToken() : null;
      // An odd number of tokens leaves the last name without a value, which is rejected here.
      if (tokenValue == null)
        throw new DataStoreException(2070, Res.bundle.format(46, tokenName));

      Column column = newProps.hasColumn(tokenName);
      if (column == null)
        throw new DataStoreException(2070, Res.bundle.format(8, tokenName));

      // Column types other than LONG, INT, BOOLEAN and STRING are skipped without error. A
      // non-numeric value for LONG or INT throws NumberFormatException from the parse.
      switch (column.getDataType()) {
      case Variant.LONG:
        newProps.setLong(tokenName, Long.parseLong(tokenValue));
        break;
      case Variant.INT:
        newProps.setInt(tokenName, Integer.parseInt(tokenValue));
        break;
      case Variant.BOOLEAN:
        // Any value other than "true" in any letter case sets false; this never fails.
        newProps.setBoolean(tokenName, Boolean.valueOf(tokenValue).booleanValue());
        break;
      case Variant.STRING:
        newProps.setString(tokenName, tokenValue);
        break;
      }
    }
  }

  /**
   * Uses the same column layout as the properties result, so copyTo and the column names used in
   * ALTER_DATABASE match one for one.
   */
  private static DataSet newPropertiesSet() {
    StorageDataSet newProps = new StorageDataSet();
    DatabaseTable.addColumns(newProps);
    newProps.open();
    return newProps;
  }

  /**
   * @return The current locks.
   */
  public final static DataSet GET_LOCKS(Connection conn) {
    return connection(conn).dumpLocks();
  }

  /**
   * @return An InputStream for the specified status log, positioned at offset.
   * WARNING: To guarantee that status logs can be written, the stream
   *          must be closed when it is no longer read.
   */
  public final static InputStream GET_STATUS_LOG(java.sql.Connection conn, int statusLogId, long offset) {
    String statusLogFileName = connection(conn).makeStatusLogName(statusLogId);

    try {
      InputStream statusLogStream = new StatusLogStream(
         new FileInputStream(statusLogFileName));

      statusLogStream.skip(offset);

      return statusLogStream;
    } catch (IOException ioe) {
      DataSetException.IOException(ioe);
      return null;
    }
  }

  public final static int GET_NEWEST_STATUS_LOG_ID(java.sql.Connection conn) {
    return (connection(conn)).getNewestLogId();
  }

  public final static int GET_OLDEST_STATUS_LOG_ID(java.sql.Connection conn) {
    return (connection(conn)).getOldestLogId();
  }

  public final static int GET_DATABASE_STATUS_LOG_FILTER(java.sql.Connection conn) {
    return (connection(conn)).getDatabaseStatusLogFilter();
  }

  public final static void SET_DATABASE_STATUS_LOG_FILTER(java.sql.Connection conn, int val) {
    (connection(conn)).setDatabaseStatusLogFilter(val);
  }

  public final static int GET_STATUS_LOG_FILTER(java.sql.Connection conn) {
    return (connection(conn)).getStatusLogFilter();
  }

  public final static void SET_STATUS_LOG_FILTER(java.sql.Connection conn, int val) {
    (connection(conn)).setStatusLogFilter(val);
  }

  /**
   * @return false when not running in a server.
   */
  public final static boolean CLOSE_CONNECTION(java.sql.Connection conn, int connectionID, long timeout) {
    // getServerId returns null outside a server, giving false without trying to close anything.
    // Closing needs administrator rights, while listing connections does not.
    ServerConnection sc = (ServerConnection) SqlHelp.getServerId(adminConnection(conn));
    return (sc == null)
         ? false
         : sc.closeConnection(connectionID,timeout) 
         ;
  }

  /**
   * @return null when not running in a server.
   */
  public final static DataSet GET_CONNECTIONS(java.sql.Connection conn) {
    ServerConnection sc = (ServerConnection) SqlHelp.getServerId(connection(conn));
    return (sc == null)
         ? null
         : sc.getConnections() 
         ;
  }

  /**
   * Returns the role grants. When roleMember is true the grantees with an
   * ID of -20 or less are listed, otherwise the grantees with an ID of 1 or more.
   * Older databases give an empty result.
   */
  public final static ResultSet GET_ROLE_GRANTS(java.sql.Connection conn, boolean roleMember) throws SQLException {
    DataStoreConnection dataConn = connection(conn);

    StringBuffer query = new StringBuffer();

    // Stores below this version fall back to a query that always returns no rows.
    if (dataConn.getVersion() >= 720896) {
      query.append("SELECT");
      query.append("  (SELECT NAME FROM SYS.USERS WHERE ID=P.ROLE)    AS ROLE_NAME,");
      query.append("  (SELECT NAME FROM SYS.USERS WHERE ID=P.GRANTOR) AS GRANTOR,");
      query.append("  (SELECT NAME FROM SYS.USERS WHERE ID=P.GRANTEE) AS GRANTEE,");
      query.append("  (CASE P.GRANTABLE WHEN TRUE THEN 'YES' ELSE 'NO' END) AS IS_GRANTABLE ");
      query.append("FROM SYS.\"PRIVILEGES\" P ");
      query.append("WHERE");
      query.append("  P.OBJECT_ID = -1 AND"); // ROLES
      query.append("  P.COLUMN_NAME IS NULL AND");
      query.append("  P.PRIVILEGE = 10 AND");
      // Only grantee IDs of -20 or less, or 1 or more, are selected; IDs from -19 to 0 are never
      // listed either way.
      if (roleMember) {
        query.append("  P.GRANTEE<=-20");
      } else {
        query.append("  P.GRANTEE>=1");
      }
    } else {
      // ''||NULL yields a NULL string value, so the empty result still has a string-typed first
      // column.
      query.append("SELECT");
      query.append("  ''||NULL AS ROLE_NAME ");
      query.append("FROM \"/SYS/USERS\" ");
      query.append("WHERE");
      query.append("  ID<0"); // empty result
    }
    java.sql.Statement stmt = conn.createStatement();
    return stmt.executeQuery(query.toString());
  }

  /**
   * Returns the database privileges. When grantee is true the grantees with an
   * ID of -20 or less are listed, otherwise the grantees with an ID of 1 or more.
   * Older databases give an empty result.
   */
  public final static ResultSet GET_DATABASE_PRIVILEGES(java.sql.Connection conn, boolean grantee) throws SQLException {
    DataStoreConnection dataConn = connection(conn);

    StringBuffer query = new StringBuffer();

    if (dataConn.getVersion() >= 720896) {
      query.append("SELECT");
      query.append("  (SELECT NAME FROM SYS.USERS WHERE ID=P.GRANTOR) AS GRANTOR,");
      query.append("  (SELECT NAME FROM SYS.USERS WHERE ID=P.GRANTEE) AS GRANTEE,");
      query.append("  (CASE P.PRIVILEGE");
      // Codes 0 and 2 both show as STARTUP; any code not listed shows as '?'.
      query.append("    WHEN 0 THEN 'STARTUP'");
      query.append("    WHEN 2 THEN 'STARTUP'");
      query.append("    WHEN 1 THEN 'ADMINISTRATOR'");
      query.append("    WHEN 3 THEN 'WRITE'");
      query.append("    WHEN 4 THEN 'CREATE'");
      query.append("    WHEN 5 THEN 'DROP'");
      query.append("    WHEN 6 THEN 'RENAME'");
      query.append("    WHEN 7 THEN 'CREATE_ROLES'");
      query.append("    WHEN 8 THEN 'CREATE_SCHEMAS'");
      query.append("    ELSE '?' END) AS PRIVILEGE,");
      query.append("  (CASE P.GRANTABLE WHEN TRUE THEN 'YES' ELSE 'NO' END) AS IS_GRANTABLE ");
      query.append("FROM SYS.\"PRIVILEGES\" P ");
      query.append("WHERE");
      query.append("  P.OBJECT_ID = -2 AND"); // DATABASE
      query.append("  P.COLUMN_NAME IS NULL AND");
      query.append("  P.ROLE = 0 AND");
      if (grantee) {
        query.append("  P.GRANTEE<=-20");
      } else {
        query.append("  P.GRANTEE>=1");
      }
    } else {
      query.append("SELECT");
      query.append("  ''||NULL AS GRANTOR ");
      query.append("FROM \"/SYS/USERS\" ");
      query.append("WHERE");
      query.append("  ID<0"); // empty result
    }
    java.sql.Statement stmt = conn.createStatement();
    return stmt.executeQuery(query.toString());
  }

  /**
   * Returns the EXECUTE privileges granted on procedures.
   * Older databases give an empty result.
   */
  public final static ResultSet GET_PROCEDURE_PRIVILEGES(java.sql.Connection conn) throws SQLException {
    DataStoreConnection dataConn = connection(conn);

    StringBuffer query = new StringBuffer();

    if (dataConn.getVersion() >= 720896) {
      query.append("SELECT");
      query.append("  ''||NULL AS PROCEDURE_CAT,");
      // Store names are read as one leading character, a schema, '/', then the procedure name. For
      // example, "/SCH/PROC": SUBSTRING FROM 3 is "CH/PROC", '/' is at 3, so FROM 2 FOR 3 gives
      // "SCH". LOCATE('/',…,2) is 5, so FROM 6 gives "PROC".
      query.append("  SUBSTRING(O.STORENAME FROM 2 FOR POSITION('/' IN SUBSTRING(O.STORENAME FROM 3))) AS PROCEDURE_SCHEM,");
      query.append("  SUBSTRING(O.STORENAME FROM 1 + {fn LOCATE('/',O.STORENAME,2)}) AS PROCEDURE_NAME,");
      query.append("  (SELECT NAME FROM SYS.USERS WHERE ID=P.GRANTOR) AS GRANTOR,");
      query.append("  (SELECT NAME FROM SYS.USERS WHERE ID=P.GRANTEE) AS GRANTEE,");
      query.append("  'EXECUTE' AS PRIVILEGE,");
      query.append("  (CASE P.GRANTABLE WHEN TRUE THEN 'YES' ELSE 'NO' END) AS IS_GRANTABLE ");
      query.append("FROM SYS.\"PRIVILEGES\" P, SYS.OBJECT_ID O ");
      query.append("WHERE");
      query.append("  P.OBJECT_ID = O.INTERNALROW AND");
      query.append("  P.PRIVILEGE=9 AND"); // EXECUTE
      // Rows whose grantor is -1 are excluded.
      query.append("  P.GRANTOR<>-1");
    } else {
      query.append("SELECT");
      query.append("  ''||NULL AS PROCEDURE_CAT ");
      query.append("FROM \"/SYS/USERS\" ");
      query.append("WHERE");
      query.append("  ID<0"); // empty result
    }
    java.sql.Statement stmt = conn.createStatement();
    return stmt.executeQuery(query.toString());
  }

  /**
   * Verifies the streams whose names match store_spec.
   * @param conn 
   * @param store_spec pattern for the stream names ('%' any characters, '_' one character)
   * @param maxRows passed to the verifier
   * @param stopOnError passed to the verifier; reduced by the errors found so far
   * @param errorCount to be filled with the number of errors found
   * @param logRows to be filled with the first 4096 characters of the verify log
   */
  public final static void VERIFY(java.sql.Connection conn,final String store_spec,
    int maxRows,
    int stopOnError,
    final int[]    errorCount,
    final String[] logRows
  )
  {
    int totalErrors = 0;

    int len;
    // Convert the caller's wildcard spec into a pattern for searching the store name list
      PatternMatch pattern = new PatternMatch();
      // '%' matches any run of characters and '_' exactly one, as in SQL LIKE. validate() must run
      // after the wildcard characters are set.
      pattern.setPattern(store_spec);
      pattern.setMultiChar('%');
      pattern.setSingleChar('_');
      pattern.validate();
    DataStoreConnection dsc = connection(conn);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    PrintStream ps = new PrintStream(baos);
    // Walks the whole store directory from the first entry and verifies only the names that match
    // the pattern.
    StorageDataSet sd = dsc.openDirectory();
    sd.first();
    try {
      while (sd.inBounds()) {
        if (pattern.match(sd.getString("StoreName"))) {
          int errors = StreamVerifier.verify(dsc,sd,ps,maxRows,stopOnError);
          totalErrors += errors;
          stopOnError -= errors;
        }
        sd.next();
      }
    } catch (DataSetException dse) {
      dse.printStackTrace(ps);
      totalErrors++;
    }
    // Closing flushes the PrintStream so the byte array holds the whole log before it is read.
    ps.close();
    // Only element 0 of errorCount and logRows is written, so each must have at least one element.
    errorCount[0]=totalErrors;
    len = baos.toByteArray().length;
    // The limit counts bytes of the log as encoded by the PrintStream.
    if (len>4096) len=4096;
    logRows[0]=new String(baos.toByteArray(),0,len);    // take only the first 4096 chars if the error list is longer
  }

  public final static void ALTER_MIRROR_SCHEDULE(
   java.sql.Connection conn,
   long    mirrorId,
   String  mirrorSchedule)
  {
    MirrorManager mm = requiredMirrorManager(conn);
    DataStoreConnection dataConn = adminConnection(conn);
    mm.adminAlterMirrorSchedule(dataConn, mirrorId, mirrorSchedule);
  }

  public final static void DROP_MIRROR_SCHEDULE(java.sql.Connection conn, long mirrorId) {
    MirrorManager mm = requiredMirrorManager(conn);
    DataStoreConnection dataConn = adminConnection(conn);
    mm.adminDropMirrorSchedule(dataConn, mirrorId);
  }

  /**
   * Creates a new mirror schedule.
   */
  public static final long CREATE_MIRROR_SCHEDULE(java.sql.Connection conn,String scheduleName, String quartzString) throws SQLException {
    MirrorManager mm = requiredMirrorManager(conn);
    DataStoreConnection dataConn = adminConnection(conn);
    return mm.adminCreateMirrorSchedule(dataConn, scheduleName, quartzString, true);
  }

  public final static void ALTER_MIRROR(
    java.sql.Connection conn,
    String  mirrorId,
    String  mirrorInfo)
  {
    MirrorManager mm = requiredMirrorManager(conn);
    DataStoreConnection dataConn = adminConnection(conn);
    mm.adminAlterMirror(dataConn,mirrorId,mirrorInfo);
  }

  public final static void DROP_MIRROR(java.sql.Connection conn, String connURL) {
    MirrorManager mm = requiredMirrorManager(conn);
    DataStoreConnection dataConn = adminConnection(conn);
    mm.adminDropMirror(dataConn,connURL);
  }

  /**
   * Creates a mirror.
   */
  public static final long CREATE_MIRROR(java.sql.Connection conn, String connURL) throws SQLException {
    // Unlike the alter and drop operations, this does not go through getRequiredMirrorManager.
    MirrorManager mm = mirrorManager(conn);
    DataStoreConnection dataConn = adminConnection(conn);
    return mm.adminCreateMirror(dataConn, connURL);
  }

  public final static void SET_PRIMARY_MIRROR(java.sql.Connection conn,long mirrorId, boolean primaryFlag,boolean synchronousFlag) throws SQLException {
    DataStoreConnection dataConn = adminConnection(conn);
    MirrorManager mm = requiredMirrorManager(conn);
    mm.adminSetPrimaryMirror(dataConn,mirrorId,primaryFlag,synchronousFlag);
  }

  public final static void VALIDATE_PRIMARY_MIRROR(java.sql.Connection conn) {
    DataStoreConnection dataConn = adminConnection(conn);
    MirrorManager mm = requiredMirrorManager(conn);
    mm.adminValidatePrimaryMirror(dataConn);
  }

  /**
   * @return The mirror id of this database.
   */
  public final static long GET_MIRROR_ID(java.sql.Connection conn) {
   return MirrorManager.getMirrorId(connection(conn));
  }

  public final static void SYNCH_MIRROR(java.sql.Connection conn, String mirrorInfo) throws SQLException {
    // No administrator check is made on this path.
    DataStoreConnection dataConn = connection(conn);
    MirrorManager mm = requiredMirrorManager(conn);
    mm.adminSynchMirror(dataConn, mirrorInfo);
  }

  /**
   * Return the mirror status of the current database.
   */
  public final static DataSet GET_THIS_MIRROR(java.sql.Connection conn, boolean lastResponses) {
    MirrorManager mm = mirrorManager(conn);
    return mm.getMirrorStatus(connection(conn),null,false,lastResponses);
  }

  /**
   * Return the mirror status of the mirrors selected by dataSource.
   */
  public final static DataSet GET_MIRRORS(java.sql.Connection conn, String dataSource, boolean lastResponses) {
    MirrorManager mm = mirrorManager(conn);
    return mm.getMirrorStatus(connection(conn),dataSource,true,lastResponses);
  }

  /**
   * Checks administrator rights before returning the connection. Methods that call connection()
   * directly do no such check here.
   */
  private final static DataStoreConnection adminConnection(java.sql.Connection conn) {
    DataStoreConnection dataConn = connection(conn);
    Internals.adminRequired(dataConn);
    return dataConn;
  }

  private final static DataStoreConnection connection(java.sql.Connection conn) {
      // The connection must come from the local JDBC driver; any other Connection type fails with
      // ClassCastException.
      return (((LDriverConnection)conn).getCon());
  }

  private static MirrorManager mirrorManager(java.sql.Connection conn) {
    return MirrorManager.getMirrorManager(connection(conn),true);
  }

  private static MirrorManager requiredMirrorManager(java.sql.Connection conn) {
  return MirrorManager.getRequiredMirrorManager(connection(conn));
   }
}
