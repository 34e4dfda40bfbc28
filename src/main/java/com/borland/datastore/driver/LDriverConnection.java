/*
 * Adapts one DataStoreConnection to the driver's connection API, running SQL through a QueryEngine
 * built on a DataStoreModel of that store. init opens the store connection from the url and
 * properties, creating the file on demand when "create" is set, then builds the model and engine.
 * Statements are parsed by parseStatement and run by executeStatement, and transaction calls go to
 * the engine after failIfClosed checks the store connection. The con field is swapped under a
 * private lock, so close detaches it exactly once even while a statement holds the object monitor.
 * A connection made by share borrows another's store and closes only its model.
 */
package com.borland.datastore.driver;

import com.borland.datastore.BlockStream;
import com.borland.datastore.DataStore;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.DataStoreException;
import com.borland.datastore.MirrorManager;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.TxManager;
import com.borland.datastore.jdbc.MetaCursor;
import com.borland.datastore.q2.DataStoreModel;
import com.borland.datastore.q2.QueryEngine;
import com.borland.datastore.q2.SqlLog;
import com.borland.dx.dataset.DataSetException;
import com.borland.platform.datastore.driver.LogController;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

public class LDriverConnection extends BConnection
{

    /**
     * Built over con by init or share; the engine and the metadata cursors both read the store
     * through it.
     */
    protected DataStoreModel model;

    /**
     * Null until getParser first runs, and reset to null by a full close, which also turns
     * endTransaction into a no-op.
     */
    protected QueryEngine engine;

    protected DataStoreConnection con;

    /**
     * Guards only con and is separate from this object's monitor, so getCon, isOpen and the detach
     * step of close never wait behind a statement running in a synchronized method.
     */
    private Object lock = new Object();

    /**
     * True for a connection on another connection's store (see share).
     */
    private boolean shared;


    /**
     * Replaces the underlying connection.
     *
     * @param nCon DataStoreConnection
     * @return the previous DataStoreConnection
     */
    protected DataStoreConnection setCon(DataStoreConnection nCon)
    {
        // Swapping and returning the old value in one locked step means that of two concurrent
        // close calls only one receives the non-null connection and goes on to release it.
        synchronized (lock) {
            DataStoreConnection prev = this.con;
            con = nCon;
            return prev;
        }
    }


    public final DataStoreConnection getCon()
    {
        synchronized (lock) {
            return con;
        }
    }


    public final boolean isOpen()
    {
        synchronized (lock) {
            return con != null && con.isOpen();
        }
    }


    public final boolean isClosed()
    {
        return !isOpen();
    }


    /**
     * Opens the metadata cursor and wraps it in rs as a forward-only, read-only result; a
     * DataSetException from either step is reported through SqlState.dataSetError.
     */
    final void initResult( LDriverResult rs, MetaCursor query ) throws SQLException
    {
        failIfClosed();

        try {
            query.initialize();
            rs.init( logContext, null, query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
                     ResultSet.FETCH_FORWARD, 0 );
        }
        catch( DataSetException e ) {
            SqlState.dataSetError( logContext, e );
        }
    }


    final synchronized void executeStatement( LDriverStatement s, boolean isUpdate ) throws SQLException
    {
        try {
            engine.execute( s );
            // An update closes any result cursor the engine left on the statement.
            if( isUpdate) {
                if( s.resultCursor != null) {
                    s.resultCursor.close();
                }
            }

        }
        catch( Exception e ) {
            if( isClosed() ) {// was shutdown while executing
                SqlState.connectionHasBeenClosed();
            }
            SqlState.runtimeError( logContext, e );// all other failures
        }
    }


    /**
     * Logs the prepare when enabled, then lets getParser verify the connection is open and build
     * the engine before the engine parses s and its count is returned; 0 is reached only if
     * SqlState.syntaxError returns normally.
     */
    final synchronized int parseStatement( LDriverStatement s ) throws SQLException
    {
        LogController.isLogging( logContext);
        if( logContext.logPrepare ) {
            SqlLog.prepare( logContext, con, s, s.sql );
        }
        try {
            getParser();
            return engine.parse( s );
        }
        catch( Exception e ) {
            SqlState.syntaxError( logContext, e );
        }

        return 0;
    }


    /**
     * Ends the engine's automatic transaction by committing or rolling back; with no engine,
     * before init or after a full close, nothing happens.
     */
    final void endTransaction( boolean commit ) throws SQLException
    {
        if( engine != null ) {
            if( commit ) {
                engine.autoCommit();
            }
            else {
                engine.autoRollback();
            }
        }
    }


    public QueryEngine getParser() throws SQLException
    {

        // A null con means close has already detached the connection.
        if( con == null ) {
            SqlState.connectionHasBeenClosed();
        }

        // The store connection exists but is no longer open, so this connection is closed too,
        // releasing its model and engine, before the closed state is reported.
        if( !isOpen() ) {
            close();
            SqlState.connectionHasBeenClosed();
        }

        if( engine == null ) {
            try {
                engine = new QueryEngine( model );

            }
            catch( DataSetException e ) {
                SqlState.dataSetError( logContext, e );
            }
        }

        return engine;
    }


    public synchronized int getTransactionIsolation() throws SQLException
    {
        failIfClosed();

        return con.getTxIsolation();
    }


    public synchronized void setTransactionIsolation( int newTxIsolation ) throws SQLException
    {
        failIfClosed();

        con.setTxIsolation( newTxIsolation );
    }


    public synchronized boolean isReadOnly() throws SQLException
    {
        failIfClosed();

        // True if the connection was opened read-only or the current transaction is read-only.
        return readOnly || con.isReadOnlyTx();
    }


    /**
     * Changes only the transaction's read-only flag; a store error while setting it is reported as
     * a connection error.
     */
    public synchronized void setReadOnly( boolean newReadOnly ) throws SQLException
    {
        if( readOnly ) {
            return;  // Only allow setting readOnly if we dont have a default
        }

        failIfClosed();

        try {
            con.setReadOnlyTx( newReadOnly );
        }
        catch( DataSetException e ) {
            SqlState.connectionError( logContext, e );
        }
    }


    protected final void failIfClosed() throws SQLException
    {
        if( !isOpen() ) {
            SqlState.connectionHasBeenClosed();
        }
    }


    public void close( boolean commitOnClose ) throws SQLException
    {
        // Detaching con first makes isOpen report closed to other threads at once, before the
        // monitor below is taken.
        DataStoreConnection oldCon = setCon( null );

        if( oldCon == null) {// already closed
            return;
        }
        if( shared ) {// the store stays open for the connection it belongs to
            model.close();
            return;
        }
        synchronized( this) {
            if( logContext.logConnect ) {
                SqlLog.close( logContext, oldCon, oldCon.getFileName() );
            }

            if( model != null ) {
                model.close();
            }

            // With the engine dropped and con null, a later getParser reports the connection
            // closed instead of rebuilding an engine.
            engine = null;

            try {
                // commitOnClose decides whether the store connection commits or rolls back pending
                // work as it closes.
                oldCon.close( commitOnClose);
            }
            catch( DataSetException e ) {
                SqlState.dataSetError( logContext, e );
            }
        }
    }


    public void close() throws SQLException
    {
        // Closing without an argument commits pending work.
        close( true);
    }


    public synchronized void rollback() throws SQLException
    {
        failIfClosed();
        // failIfClosed passes only after init has opened con and built the engine, so engine is
        // non-null here.
        engine.rollback( null );
    }


    public synchronized void commit() throws SQLException
    {
        failIfClosed();
        engine.commit();
    }


    public boolean getAutoCommit() throws SQLException
    {
        failIfClosed();
        return engine.isAutoCommit();
    }


    public synchronized void setAutoCommit( boolean autoCommit ) throws SQLException
    {
        failIfClosed();

        engine.setAutoCommit( autoCommit );
    }


    /**
     * Same steps as prepareStatement but without holding this connection's monitor.
     */
    public void prepareCall( LDriverStatement s, String sql, int type, int concurrency ) throws SQLException
    {
        s.init( this, type, concurrency);
        // success stays false if parse throws, so the finally block calls endPrepare with (true,
        // false) on failure and (false, true) on success.
        boolean success = false;
        try {
            s.parse( sql);
            s.prepared = true;
            success = true;
        }
        finally {
            s.endPrepare( !success, success);
        }
    }


    public synchronized void prepareStatement( LDriverStatement s, String sql, int type, int concurrency ) throws SQLException
    {
        s.init( this, type, concurrency);
        boolean success = false;
        try {
            s.parse( sql);
            s.prepared = true;
            success = true;
        }
        finally {
            s.endPrepare( !success, success);
        }
    }


    /**
     * Opens the connection described by url and info.
     *
     * @param url String
     * @param info Properties
     * @throws SQLException
     */
    public final void init( String url, Properties info ) throws SQLException
    {

        try {
            // con must be set before anything below reads it, and the model needs it before
            // getParser can build the engine from the model.
            setCon( createConnection( info, url));
            readOnly = con.isReadOnly();
            model = new DataStoreModel( con );
            getParser();
            // A read-only connection starts with auto-commit off; any other connection starts with
            // it on.
            engine.setAutoCommit( !readOnly);

            if( logContext.logConnect ) {
                SqlLog.connect( logContext, con, url );
            }
        }
        catch( DataSetException e ) {
            // Error code 6020 is reported as the database closing; every other DataSetException is
            // reported as a connection error.
            if( e.getErrorCode() == 6020) {
                SqlState.databaseClosing();
            }
            else {
                SqlState.connectionError( logContext, e );
            }
        }

    }


    /**
     * A connection on the store of con for the query engine's own queries (the key check of
     * DataStoreModel): it works inside con's transaction, and closing it leaves con open.
     */
    public static LDriverConnection share( DataStoreConnection con ) throws SQLException
    {
        LDriverConnection c = new LDriverConnection();
        c.shared = true;
        c.setCon( con );
        // The log context comes from the borrowed connection, since createConnection never runs
        // here.
        c.logContext = SqlHelp.getPrintLogContext( con );
        c.readOnly = con.isReadOnly();
        c.model = new DataStoreModel( con );
        // With auto-commit off, the engine never commits or rolls back con's transaction on its
        // own.
        c.getParser().setAutoCommit( false );
        return c;
    }


    /**
     * Creates a new datastore file and shuts it down again.
     *
     * @param filename String
     * @param user String
     * @param passwd String
     * @param info Properties
     */
    private final static void createDataStore( String filename, String user, String passwd, Properties info )
    {
        final DataStore ds = new DataStore();
        final TxManager txManager = new TxManager();

        ds.setFileName( filename );
        ds.setUserName( user );
        ds.setPassword( passwd );

        // Keys use the prefixes exactly as written, for example "DatStore.setFileName" for the
        // store's setFileName.
        applyProperties( ds, "DatStore.", info);
        applyProperties( txManager, "TxManager.", info);

        // When a birth stamp is supplied, TXMANAGER_FILE_ID must also be present as an int; a
        // malformed number throws NumberFormatException.
        String stamp = info.getProperty( "TXMANAGER_BIRTHSTAMP");
        if( stamp != null) {
            long birthStamp = Long.parseLong( stamp );
            int fileId = Integer.parseInt( info.getProperty( "TXMANAGER_FILE_ID"));
            MirrorManager.setBirthStamp( txManager, birthStamp, fileId);
        }

        ds.setTxManager( txManager);
        // The new store is shut down at once, so the caller must reopen it through its own
        // connection.
        ds.create();
        ds.shutdown();
    }


    /**
     * Calls each one-argument setter of object whose name, prefixed with prefix, is a key in info.
     *
     * @param object Object
     * @param prefix String
     * @param info Properties
     */
    private final static void applyProperties( Object object, String prefix, Properties info )
    {

        // getMethods lists public methods, including inherited ones, so inherited setters can also
        // be set.
        Method[] methods = object.getClass().getMethods();

        try {
            for( int i = 0; i < methods.length; i++ ) {
                Method m = methods[i];

                // The key is prefix plus the full method name, for example prefix "TxManager." and
                // setter setFoo give key "TxManager.setFoo".
                if( m.getName().startsWith( "set") ) {

                    Class[] paramTypes = m.getParameterTypes();

                    if( paramTypes.length != 1 ) {
                        continue;
                    }

                    String key = prefix + m.getName();

                    // A non-String value fails the cast and ends the loop through the catch below.
                    String val = (String) info.get( key ); // a String

                    if( val == null ) {
                        continue;
                    }

                    String paramTypeName = paramTypes[0].getName();

                    // other parameter types are passed null
                    Object[] args = new Object[]{ null};

                    if( paramTypeName.equals( "java.lang.String") ) {
                        args[0] = val;
                    }
                    else if( paramTypeName.equals( "boolean") ) {
                        // Boolean.valueOf yields true only for "true" in any letter case; every
                        // other text gives false.
                        args[0] = Boolean.valueOf( val );
                    }
                    else if( paramTypeName.equals( "int") ) {
                        args[0] = Integer.valueOf( val );
                    }
                    else if( paramTypeName.equals( "long") ) {
                        args[0] = Long.valueOf( val );
                    }

                    m.invoke( object, args );
                }
            }
        }
        catch( Exception e ) {
            // Any reflection, cast or number-format failure is rethrown as a DataSetException
            // chain, so setters after the failing one are not applied.
            DataSetException.throwExceptionChain( e);
        }
    }


    /**
     * Configures and opens a DataStoreConnection from the url and connection properties.
     *
     * @param info Properties
     * @param url String
     * @return DataStoreConnection
     * @throws SQLException
     */
    final DataStoreConnection createConnection( Properties info, String url ) throws SQLException
    {
        DataStoreConnection cn = new DataStoreConnection();

        // The log context is taken from the new connection before anything can fail, so later
        // errors are logged against it.
        logContext = SqlHelp.getPrintLogContext( cn );

        url = BConnection.parseUrl( url, info);

        String user = getStringProperty( "user", info, "");
        String passwd = getStringProperty( "password", info, "");
        int lockWaitTime = getIntProperty( "lockWaitTime", info, 0);
        // -1 here and for maxRowLocks, and 0 for the other ints, mean not set, leaving the store's
        // own default in place.
        int readOnlyTxDelay = getIntProperty( "readOnlyTxDelay", info, -1);
        boolean readOnlyTx = getBooleanProperty( "readOnlyTx", info, false);
        int minCacheSize = getIntProperty( "minCacheSize", info, 0);
        int maxSortBuffer = getIntProperty( "maxSortBuffer", info, 0);
        final boolean readOnly = getBooleanProperty( "readonly", info, false);
        PrintWriter diagWriter = (PrintWriter) info.get( "diagWriter");
        final String tableLockTables = getStringProperty( "tableLockTables", info, null);
        final String logFilters = getStringProperty( "logFilters", info, null);
        final int maxRowLocks = getIntProperty( "maxRowLocks", info, -1);
        final boolean create = getBooleanProperty( "create", info, false);
        final String completion = getStringProperty( "heuristicCompletion", info, "");
        final String tempDirName = getStringProperty( "tempDir", info, null);
        final String remarks = getStringProperty( "remarks", info, null);
        final String blockIo = getStringProperty( "fileio", info, null);
        final boolean extendedMetaData = getBooleanProperty( "extendedMetaData", info, false);

        int instantSync = getIntProperty( "nO_instantsyncH$", info, 0);
        int conPurpose = getIntProperty( "$CON_PURPOSE$", info, 0);
        boolean commitOnClose = getBooleanProperty( "commitOnClose", info, true);

        int completionType = 0;

        // process all of the settings that are correct in all cases
        SqlHelp.setConProps( cn, instantSync, conPurpose, commitOnClose);

        // "commit" maps to 1, "rollback" to 2 and "none" to 3; an empty or unknown value leaves 0
        // and no heuristic completion is set.
        if( completion.length() > 0 ) {
            if( completion.equals( "commit") ) { // NOI18N
                completionType = 1;
            }
            else if( completion.equals( "rollback") ) { // NOI18N
                completionType = 2;
            }
            else if( completion.equals( "none") ) { // NOI18N
                completionType = 3;
            }
        }
        if( tempDirName != null ) {
            cn.setTempDirName( tempDirName );
        }
        if( remarks != null ) {
            cn.setRemarks( remarks );
        }

        cn.setReadOnly( readOnly );
        cn.setFileName( url );
        cn.setUserName( user );
        cn.setPassword( passwd );
        cn.setTableLockTables( tableLockTables );
        if( maxRowLocks > 0 ) {
            cn.setMaxRowLocks( maxRowLocks);
        }
        if( lockWaitTime > 0 ) {
            cn.setLockWaitTime( lockWaitTime );
        }
        if( readOnlyTxDelay != -1 ) {
            cn.setReadOnlyTxDelay( readOnlyTxDelay );
        }
        cn.setReadOnlyTx( readOnlyTx );
        if( completionType != 0 ) {
            SqlHelp.setHeuristicCompletion( cn, completionType );
        }
        SqlHelp.setTxRequired( cn );
        SqlHelp.setExtendedMetaData( cn, extendedMetaData );
        if( minCacheSize > 0 ) {
            cn.setMinCacheSize( minCacheSize );
        }
        int opened = 0; // boolean
        int intFileIO = BlockStream.getFileIO( blockIo );

        if( intFileIO != 0 ) {
            cn.setFileIO( intFileIO );
        }

        try {
            cn.open();
            // A birth stamp is applied only when createDataStore makes a new file, so opening an
            // existing file with one supplied is refused with error 2066.
            if( info.getProperty( "TXMANAGER_BIRTHSTAMP") != null ) {
                cn.close();
                throw new DataStoreException( 2066, Res.bundle.format( 19, cn.getFileName() ) );
            }
            opened = 1;
        }
        catch( DataStoreException e ) {
            // create the datastore on demand when the file is missing
            if( create && e.getErrorCode() == 2011 ) {
                // If this second open throws, opened stays 0 and the finally block closes cn
                // before the error leaves.
                createDataStore( url, user, passwd, info);
                cn.open();
                opened = 1;
            }
            else {
                DataSetException.throwExceptionChain( e );
            }
        }
        finally {
            // Closes cn on every path where no open succeeded, so a failed open never leaves a
            // half-configured connection behind.
            if( opened == 0 ) {
                cn.close();
            }
        }
        LogController.isLogging( logContext);
        if( logFilters != null ) {
            SqlLog.setDriverLogFilters( logContext, logFilters);
        }
        if( maxSortBuffer > 0 ) {
            // Applied after open through the store of the opened connection.
            cn.getDataStore().setMaxSortBuffer( maxSortBuffer);
        }

        SqlHelp.setDiagWriter( cn, diagWriter );

        // A read-only request that opened writable is refused as cannot-open-read-only, and a
        // writable request that opened read-only is refused as opened-read-only; cn is closed
        // first in both cases.
        if( cn.isReadOnly() != readOnly) {
            cn.close();
            if( readOnly) {
                SqlState.cannotOpenReadOnly();
            }
            else {
                SqlState.openedReadOnly();
            }
        }
        return cn;
    }
}
