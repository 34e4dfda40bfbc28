/*
 * Serves one client stream of a multiplexed server socket: `dispatchRequest` reads a request code
 * from the `StreamReader`, acts on the `DataStoreConnection`, the `QueryEngine` and the
 * per-statement `State` slots, and writes the reply through the `StreamWriter`. A client first
 * sends request 1 to register the stream, then request 47 to open the database connection, which
 * fixes the store protocol version and returns the mirror list. After that, statement ids sent
 * back to the client are indexes into the `states` array, used by the prepare, parameter, execute,
 * fetch, blob and batch requests. Mirror traffic (requests 48 and 49) is handed to
 * `MirrorManager`. Failures become reply 66 carrying a message, SQL state and error code, and
 * teardown runs `markRemoved` before `releaseConnection`.
 */
package com.borland.datastore.driver;

import com.borland.datastore.Cursor;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.MirrorManager;
import com.borland.datastore.MirrorStatus;
import com.borland.datastore.PrintLogContext;
import com.borland.datastore.Savepoint;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.TxException;
import com.borland.datastore.javax.sql.JXAServer;
import com.borland.datastore.jdbc.DescriptorCursor;
import com.borland.datastore.jdbc.MetaCursor;
import com.borland.datastore.jdbc.MetaQueryCursor;
import com.borland.datastore.q2.DataStoreModel;
import com.borland.datastore.q2.PData;
import com.borland.datastore.q2.QueryEngine;
import com.borland.datastore.q2.RowBlob;
import com.borland.datastore.q2.SqlLog;
import com.borland.datastore.q2.State;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ExceptionChain;
import com.borland.platform.datastore.driver.DriverException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.util.Properties;

/**
 * One instance per client stream. `dispatchRequest` is synchronized, so requests for the same
 * connection run one at a time, and the `reader` and `writer` fields it sets are what every helper
 * below writes through.
 */
public class ServerConnection extends LDriverConnection {
  // event run after the next execute, while the query engine is locked
  public ServerExecuteEvent serverExecuteEvent;

  /**
   * True when read from the `$CON_PURPOSE$` property at connect, and cleared by the first mirror
   * attach request (sub-requests 9 and 10), which passes the old value on to `serverAttach`.
   */
  public final boolean isMirrorSynchInit() {
    return mirrorSynchInit;
  }

  /**
   * The server counts as shut down once its listener has been set to null.
   */
  public final boolean isServerShutdown() {
    return server.listener == null;
  }

  /**
   * Cached by `getHostName`; when the lookup throws, the exception message is cached here instead
   * of a host name.
   */
  private String hostName;
  private boolean mirrorSynchInit;
  /**
   * Stays -1 until a mirror attach request copies the id from the client's status. It is then
   * passed to the synch, force-log and block-write calls.
   */
  private long mirrorId = -1;
  /**
   * Set by `closeConnection`, called on some other connection. The next request dispatched here
   * gets a connection error and the connection is shut down.
   */
  private boolean closed;
  /**
   * Set once by `markRemoved`. It keeps `recordDisconnect` from running twice, and makes later
   * requests get a connection error without being served.
   */
  boolean removed;
  /**
   * Filled from the name/value pairs of the connect request and read by `openConnection` and
   * `writeMirrorList`.
   */
  Properties properties;
  String name;
  String connectionName;
  /**
   * Stream id of this connection inside the multiplexed socket. It is put on the writer at the
   * start of every dispatch so replies go to this stream.
   */
  int streamId;
  StreamReader reader;
  private StreamWriter writer;
  public JXAServer xaServer; // xa Server on this connection if one exists
  /**
   * Grows to the largest segment seen in a mirror block request and is then reused, so smaller
   * segments need no new allocation.
   */
  private byte[] rowBuffer; // only used in mirror block requests
  /**
   * Zero until a connect succeeds, then the value from `SqlHelp.getStoreVersion`. Each dispatch
   * switches the writer's protocol version to it whenever the two differ.
   */
  private int storeVersion; // protocol was switched to store version

  ServerSocketMultiplex multiplex;
  DataStoreServer server;

  /**
   * Lowest slot index that may be free. `allocateState` scans upward from here, and `releaseState`
   * moves it back down when a lower slot is freed.
   */
  private int firstFreeState;
  /**
   * Statement slots indexed by the ids sent to the client. The array starts empty in `attach` and
   * grows by 8 in `allocateState`; a slot holds either null or a `State`.
   */
  private State[] states;
  private DataStoreModel dataStoreModel;
  private QueryEngine queryEngine;

  /**
   * Value of the `$CON_PURPOSE$` property that marks a mirror connection, whose serving thread is
   * raised to maximum priority in `openConnection`.
   */
  private static final int MIRROR_CON_PURPOSE = 1;
  /**
   * Reused by `getConnections`: created on the first call and emptied on later calls before the
   * server refills it.
   */
  private StorageDataSet connectionDataSet;
  /**
   * Set from the system clock at the end of a successful `openConnection`.
   */
  long connectTime;

  /**
   * Removes a RowBlob from the given State.
   * @param state State
   * @param id int
   * @throws IOException
   */
  private final void removeRowBlob(State state, int id) throws IOException {
    // An unknown id, or an empty list, changes nothing. Example: for the list 5 -> 3 -> 1,
    // removing 3 skips the head branch; the loop finds 3 with prev at 5, links 5 to 1, and closes
    // 3's stream.
    if (state.rowBlob != null) {
      InputStream blob = null;
      // The head is handled separately because unlinking it means moving `state.rowBlob` itself
      // rather than a predecessor's `next`.
      if (state.rowBlob.id == id) {
        blob = state.rowBlob.blob;
        state.rowBlob = state.rowBlob.next;
      }
      else {
        RowBlob prev = state.rowBlob;
        for (RowBlob tmp = state.rowBlob; tmp != null; tmp = tmp.next) {
          if (tmp.id == id) {
            blob = tmp.blob;
            prev.next = tmp.next;
          }
          prev = tmp;
        }
      }
      // The stream is closed only after it has been unlinked, so a close failure propagates as
      // `IOException` with the list already updated.
      if (blob != null) {
        blob.close();
      }
    }
  }

  /**
   * Removes all row blobs of the given State.
   * @param state the current State
   * @throws IOException
   */
  private final void removeAllRowBlobs(State state) throws IOException {
    // Each pass removes the current head through the head branch of `removeRowBlob`, so the list
    // shrinks by one per pass until it is empty, and every stream is closed along the way.
    while (state.rowBlob != null) {
      removeRowBlob(state, state.rowBlob.id);
    }
  }

  /**
   * Adds a blob record to the list.
   * @param state State
   * @param id int
   * @param row long
   * @param blob InputStream
   * @throws IOException
   * @return the RowBlob
   */
  private final RowBlob addRowBlob(State state, int id, long row, InputStream blob) throws IOException {
    // The list only ever holds blobs of one row. A blob for a different row first closes and drops
    // all earlier ones, because their streams belong to a cursor position that is about to change.
    if (state.rowBlob != null && state.rowBlob.row != row) {
      removeAllRowBlobs(state);
    }
    RowBlob blobRec = new RowBlob();
    blobRec.id = id;
    blobRec.blob = blob;
    blobRec.row = row;
    // The new record is pushed at the head, so `findRowBlob` meets the newest record for an id
    // first.
    blobRec.next = state.rowBlob;
    state.rowBlob = blobRec;
    return blobRec;
  }

  /**
   * Finds a blob record in the list.
   * @param state State
   * @param id int
   * @return RowBlob
   */
  private final RowBlob findRowBlob(State state, int id) {
    // Linear walk from the head; returns the first record with a matching id, or null when none
    // matches.
    for (RowBlob tmp = state.rowBlob; tmp != null; tmp = tmp.next) {
      if (tmp.id == id)
        return tmp;
    }
    return null;
  }

  /**
   * Gets the connection specified and closes it.
   * @param conNum int
   * @param conTime long
   * @return boolean
   */
  public final boolean closeConnection(int conNum, long conTime) {
    // The target is looked up by both connection number and connect time, so a number that has
    // since been reused by a newer connection does not match.
    ServerConnection srvcon = this.server.findConnection(conNum, conTime);

    if (srvcon != null) {
      // Marking the target closed makes its next dispatched request answer with a connection error
      // and shut it down, even though the database connection is already closed here.
      srvcon.closed = true;
      final DataStoreConnection con = srvcon.getCon();
      if (con != null)
        con.close();
      return true;
    }
    return false;
  }

  public final int getServerPort() {
    return this.server.getPort();
  }

  /**
   * Returns a DataSet with a row for every connection this server manages.
   * @return DataSet
   */
  public final DataSet getConnections() {
    // The data set is reused between calls: emptied rather than recreated, then filled by the
    // server with one row per connection.
    if (connectionDataSet == null) {
      connectionDataSet = new StorageDataSet();
    }
    else {
      connectionDataSet.empty();
    }
    return this.server.fillConnections(this.con, connectionDataSet);
  }

  /**
   * Establishes a connection with a client.
   * @throws SQLException
   * @return boolean
   */
  private final boolean openConnection() throws SQLException {
    // Clearing the connection first means the finally check below only sees a connection created
    // by this call.
    setCon(null);
    try {
      DataStoreConnection con = createConnection(properties, connectionName);
      // Mirror connections get the highest thread priority.
      if (getIntProperty("$CON_PURPOSE$", properties, 0) == MIRROR_CON_PURPOSE) {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
      }
      setCon(con);
      logContext = SqlHelp.getPrintLogContext(this.con);
      this.mirrorProtocol = getIntProperty("$MIRROR_PROTOCOL$", properties, 0);
      // `mirrorSynchInit` is read from the same `$CON_PURPOSE$` property, but as a boolean.
      this.mirrorSynchInit = getBooleanProperty("$CON_PURPOSE$", properties, false);
    }
    finally {
      if (this.con != null && getBooleanProperty("shutdownServer", properties, false)) {
        if (getInetAddress().getHostAddress().equals("127.0.0.1"))
          throw new RuntimeException("shutdownServer");
        else
          throw new RuntimeException(Res.bundle.format(45,getInetAddress().getHostAddress()));
      }
    }
    // The steps after this point run only after a successful open: the server id is registered,
    // the engine is created with auto commit on unless the connection is read-only, and the server
    // records the connect.
    SqlHelp.setServerId(this.con, this);
    ensureQueryEngine();
    queryEngine.setAutoCommit(!this.con.isReadOnly());
    ensureDataStoreModel();
    server.recordConnect(this);
    // connected; report to log if requested
    if (logContext.logConnect) {
      SqlLog.connect(logContext, this.con, connectionName);
    }
    connectTime = System.currentTimeMillis();
    return true;
  }

  /**
   * Instances a DataStoreModel.
   */
  private final void ensureDataStoreModel() {
    // Created lazily. Both `ensureQueryEngine` and `allocateState` depend on it existing.
    if (dataStoreModel == null) {
      dataStoreModel = new DataStoreModel(this.con);
    }
  }

  /**
   * Instances a QueryEngine.
   */
  private final void ensureQueryEngine() {
    // The engine is built on top of the model, so the model is ensured first.
    if (queryEngine == null) {
      ensureDataStoreModel();
      queryEngine = new QueryEngine(dataStoreModel);
    }
  }

  /**
   * Sends an Error response to the Client, logging it if necessary.
   * @param sqlState String
   * @param message String
   * @param errCode int
   * @param ex Throwable
   * @throws SQLException
   */
  private final void sendErrorResponse(String sqlState, String message, int errCode, Throwable ex) throws SQLException {
    // Logging happens only when there is an actual exception and a log context. The reply below is
    // sent in every case.
    if (ex != null && logContext != null) {
      // an exception was actually encountered; check for logging to be done
      if (logContext.logErrors) {
        // append the stack trace of the error to the message
        ByteArrayOutputStream bouts = new ByteArrayOutputStream();
        PrintStream pstrm = new PrintStream(bouts);
        ex.printStackTrace(pstrm);
        pstrm.close();
        message = Res.bundle.format(23, message, new String(bouts.toByteArray()));
        try {
          bouts.close();
        }
        catch (IOException e) {
          SqlState.logException(logContext, e);
        }
      }

      // Error code 2066 goes to the mirror log when mirror logging is on. All other errors go to
      // the general log, but only if it has a multiplex to print to.
      if (errCode == 2066 && logContext.logMirror){
        MirrorManager.printStackTrace(logContext, this.connectionName, ex);
        }
      else{
        if (logContext.getPrintLogMultiplex() != null) {
          SqlState.log(logContext, ex);
        }
     }
    }
    // Reply 66 carries the message, the SQL state and the error code, written in that order.
    writer.rewindAndWriteReq((byte) 66);
    writer.writeStringNoEx(reader, message);
    writer.writeStringNoEx(reader, sqlState);
    writer.writeInt(errCode);
    writer.send();
  }

  /**
   * Logs the stack trace of the exception when sql is null or contains "check ".
   * @param sql String
   * @param ex Throwable
   * @return boolean
   */
  private final boolean logStackTrace(String sql, Throwable ex) {
    // Prints the trace when the SQL is null or contains `check `. The method returns true in every
    // case, so it can sit inside a boolean expression.
    if (ex != null && (sql == null || sql.indexOf("check ") >= 0) && logContext != null) {
      logContext.printStackTrace(64, ex);
    }
    return true;
  }

  /**
   * Sends an error to the Client based on a specified Exception.
   * @param code String
   * @param resourceCode int
   * @param errorCode int
   * @param throwable Throwable
   * @throws SQLException
   */
  private void sendSqlErrorResponse(String code, int resourceCode, int errorCode,
                                    Throwable throwable) throws SQLException {
    // A `SQLException` supplies its own state, message and code. Anything else is worded through
    // the resource code with the exception's original message, and a `DataSetException` also
    // replaces the error code and maps the SQL state from it.
    if ( throwable instanceof SQLException){
      SQLException sqle = (SQLException) throwable;
      sendErrorResponse(sqle.getSQLState(),sqle.getMessage(),sqle.getErrorCode(),throwable);
    } else {
      String message = SqlState.getMessage(resourceCode, new Object[] {DriverException.getOriginalMessage(throwable)});
      if (throwable instanceof DataSetException) {
        errorCode = ( (DataSetException) throwable).getErrorCode();
        code = SqlState.getSqlState(errorCode, code);
      }
      sendErrorResponse(code, message, errorCode, throwable);
    }
  }

  /**
   * Sends an Error to the Client which is formated with a single argument.
   * @param sqlState String
   * @param resourceCode int
   * @param errorCode int
   * @param arg Object
   * @throws SQLException
   */
  private void sendErrorWithArgument(String sqlState, int resourceCode, int errorCode, Object arg) throws SQLException {
    // No exception is passed on, so `sendErrorResponse` does no logging for these errors.
    String message = SqlState.getMessage(resourceCode, new Object[] {arg});
    sendErrorResponse(sqlState, message, errorCode, null);
  }

  /**
   * Sends an error to the Client based on a DataStore error code and a SQL State.
   * @param sqlState String
   * @param resourceCode int
   * @param errorCode int
   * @throws SQLException
   */
  private void sendErrorCode(String sqlState, int resourceCode, int errorCode) throws SQLException {
    sendResourceError(sqlState, resourceCode, errorCode, null, false);
  }

  /**
   * Sends a error message which was retrieved from a resource bundle.
   * @param sqlState String
   * @param resourceCode int
   * @param errorCode int
   * @param ex Exception
   * @param useCallerMsg boolean
   * @throws SQLException
   */
  private void sendResourceError(String sqlState, int resourceCode, int errorCode,
                                 Exception ex, boolean useCallerMsg) throws SQLException {
    // With `useCallerMsg` and an exception, the client sees the exception's original message;
    // otherwise it sees the resource text, which is also the outcome for a null exception.
    String message = (useCallerMsg && ex != null) ?
                     ExceptionChain.getOriginalMessage(ex) :
                     Res.bundle.getString(resourceCode);
    // For a `DataSetException`, its own error code replaces the given one and the SQL state is
    // mapped from that code, with the given state as the fallback.
    if (ex != null && ex instanceof DataSetException) {
      errorCode = ( (DataSetException) ex).getErrorCode();
      sqlState = SqlState.getSqlState(errorCode, sqlState);
    }
    sendErrorResponse(sqlState, message, errorCode, ex);
  }

  /**
   * Sends the connection has been closed error.
   * @throws SQLException
   */
  private void sendConnectionClosed() throws SQLException {
    // Fixed SQL state, resource and error code for a connection that has been closed.
    sendErrorCode( "08004", 40, 3080);
  }

  /**
   * Sends the invalid request error.
   * @throws SQLException
   */
  private void sendInvalidRequest() throws SQLException {
    // Reply for request or sub-request codes this class does not handle.
    sendErrorCode( "HZ309", 27, 3058);
  }

  /**
   * Sends an error formatted with the given text.
   * @param str String
   * @throws SQLException
   */
  private void sendErrorText(String str) throws SQLException {
    // Resource 1 is formatted with the given text as its single argument.
    sendErrorWithArgument("IM000", 1, 3103, str);
  }

  /**
   * Sends invalid argument error.
   * @param argNum int
   * @throws SQLException
   */
  private void sendInvalidArgument(int argNum) throws SQLException {
    sendErrorCode( "22023", 47, 3077);
  }

  /**
   * This indicates that an exception was encountered while connecting.
   * This is used for exceptions that occur while logging on.
   * @param ex Exception
   * @throws SQLException
   */
  public void connectionError(Exception ex) throws SQLException {
    // Uses the caller's message, so with a null exception, as in the closed and removed cases of
    // `dispatchRequest`, the text falls back to resource 38.
    sendResourceError( "08006", 38, 3023, ex, true);
  }

  /**
   * This indicates a general error in an already connected client.
   * @param ex Throwable
   * @throws SQLException
   */
  public void runtimeError(Throwable ex) throws SQLException {
    // Error reply for failures while serving an already open connection; a `SQLException` keeps
    // its own state and code.
    sendSqlErrorResponse( "22000", 20, 3114, ex);
  }

  /**
   * Reports an error encountered while parsing a statement.
   * @param ex Exception
   * @throws SQLException
   */
  private void sendGeneralError(Exception ex) throws SQLException {
    // Same path as `runtimeError`, but with the parse-error state 42000 and resource 34 for
    // non-SQL exceptions.
    sendSqlErrorResponse( "42000", 34, 3113, ex);
  }

  /**
   * Rolls back the current work if the query engine is in auto commit mode.
   * @return boolean
   */
  private final boolean rollbackIfAutoCommit() throws SQLException {
    // Delegates to the engine's `autoRollback` and returns true in every case, so callers can
    // guard their error reply with it inside an `if`.
    queryEngine.autoRollback();
    return true;
  }

  /**
   * Check if the connection has been closed since we started. If so, throw a
   * SQLException to report that fact.
   * @throws SQLException
   */
  private void checkConnectionOpen() throws SQLException {
    // A null or no longer open connection is reported through `SqlState.connectionHasBeenClosed`.
    DataStoreConnection con = getCon();
    if (con == null || !con.isOpen()) {
      SqlState.connectionHasBeenClosed();
    }
  }

  /**
   * Closes the cursor of a State.
   * @param stateId int
   * @throws IOException
   */
  private final void closeResultCursor(int stateId) throws IOException {
    // Only acts when a cursor is present. Close errors are ignored; the slot is cleared and the
    // row blobs dropped, since they were read from this cursor's rows.
    Cursor cursor = states[stateId].resultCursor;
    if (cursor != null) {
      try {
        cursor.close();
      }
      catch (Exception ex) {}
      states[stateId].resultCursor = null;
      removeAllRowBlobs(states[stateId]);
    }
  }

  /**
   * Called when a statement is reset; does nothing.
   * @param stateId int
   */
  private final void resetState(int stateId) {
  }

  /**
   * Closes a State and clears it out of the States structure.
   * @param stateId int
   */
  private final void releaseState(int stateId) {
    // Any failure while closing is ignored. The slot is then offered for reuse by lowering
    // `firstFreeState` when it sits below the current mark.
    try {
      removeAllRowBlobs(states[stateId]);
      states[stateId].closeState();
      states[stateId] = null;
    }
    catch (Exception ex) {}
    resetState(stateId);
    if (stateId < firstFreeState) {
      firstFreeState = stateId;
    }
  }

  /**
   * Allocates a State in a open slot in the States array.
   * @return int
   */
  private final int allocateState() {
    // A slot counts as free when it is null or its `State` has no model. It is initialised with
    // the shared model and its index returned. `firstFreeState` is left pointing at the returned
    // slot; the next call sees that slot's model and moves past it.
    int length = states.length;
    while (firstFreeState < length) {
      if (states[firstFreeState] == null) {
        states[firstFreeState] = new State();
      }
      if (states[firstFreeState].model == null) {
        ensureDataStoreModel();
        states[firstFreeState].init(dataStoreModel);
        return firstFreeState;
      }
      firstFreeState++;
    }
    // arrays is full, enlarge it
    State[] tempStateArray = new State[length + 8];
    System.arraycopy(states, 0, tempStateArray, 0, length);
    states = tempStateArray;
    return allocateState(); // try again
  }

  /**
   * Stores the cursor in a new State and sends its metadata.
   * @param cursor MetaCursor
   * @throws SQLException
   */
  private final void registerResultCursor(MetaCursor cursor) throws SQLException {
    // The cursor is initialised before a slot is taken, so a failure here leaves no slot
    // allocated.
    cursor.initialize();

    int stateId = allocateState(); // allocates cursor table if needed
    states[stateId].resultCursor = cursor;

    // The reply is a 72 with the slot id, cursor metadata and the first rows, as built by
    // `writeResultMetadata`.
    writeStateResult(stateId);
  }

  /**
   * Reads four strings and registers a descriptor cursor of the given type.
   * @param type int
   * @throws SQLException
   */
  private final void handleCursorRequest(int type) throws SQLException {
    // The four strings are read in this order: catalog, schema, table, then the type-specific
    // argument.
    String catalog = reader.readString();
    String schema = reader.readString();
    String table = reader.readString();
    String other = reader.readString();
    MetaCursor cursor = new DescriptorCursor(
        this.dataStoreModel, type, catalog, schema, table, other);
    registerResultCursor(cursor);
  }

  /**
   * Registers a meta data cursor of the given type.
   * @param type int
   * @param types String[]
   * @param catalog String
   * @param schema String
   * @param table String
   * @param uniqueOnly boolean
   * @throws SQLException
   */
  private final void handleMetaQuery(int type, String[] types, String catalog, String schema,
                                     String table, boolean uniqueOnly) throws SQLException {
    // The query cursor is built over the shared model and registered like any result set, so the
    // client fetches it with the usual row requests.
    MetaCursor cursor = new MetaQueryCursor(dataStoreModel, type, types, catalog, schema, table,
                                    uniqueOnly);
    registerResultCursor(cursor);
  }

  /**
   * Reads a string array from from the stream.
   * @return String[]
   * @throws SQLException
   */
  private final String[] readStringArray() throws SQLException {
    // A negative length yields null, which is kept distinct from an empty array.
    int len = reader.readInt();
    if (len < 0)
      return null;
    String[] array = new String[len];
    for (int i = 0; i < len; ++i)
      array[i] = reader.readString();
    return array;
  }

  /**
   * Handle a mirror request.
   * @throws SQLException
   */
  private final void handleMirrorRequest() throws SQLException {
    // Every sub-request reads its arguments in a fixed order and calls `MirrorManager`. It replies
    // either with a 65 carrying data or with a bare acknowledge. Any exception is logged to the
    // mirror log, answered with an error reply, and then closes this connection; an unknown
    // sub-request only gets the invalid request reply.
    Exception error = null;

    int subReq = reader.readInt();
    try {
      switch (subReq) {
        // Starts a mirror synch for this connection's mirror id and replies with the length
        // returned.
        case 1: {
          long len = MirrorManager.getRequiredMirrorManager(this.con)
              .serverStartMirrorSynch(this.con, this.mirrorId);
          writer.writeReq((byte) 65);
          writer.writeLong(len);
          writer.send();
          break;
        }
        // Ends the synch at the client's current offset and replies with the resulting length.
        case 2: {
          long currentOffset = reader.readLong();
          long len = MirrorManager.getRequiredMirrorManager(this.con).serverEndMirrorSynch(
              this.con, currentOffset, false, true);
          writer.writeReq((byte) 65);
          writer.writeLong(len);
          writer.send();
          break;
        }
        // Mirror creation uses `getMirrorManager` with true rather than
        // `getRequiredMirrorManager`, which every other sub-request uses.
        case 3: {
          int minBufferSize = reader.readInt();
          long ddLsn = reader.readLong();
          int driverVersion = reader.readInt();
          long mirrorProtocol = reader.readLong();
          long maxDatabaseSize = reader.readLong();
          MirrorManager.getMirrorManager(this.con, true).serverMirrorCreate(this.con,
              minBufferSize, ddLsn, driverVersion, mirrorProtocol, maxDatabaseSize);
          this.acknowledge();
          break;
        }
        // Arguments in wire order: write LSN, system-suspend flag, set-seen flag, current LSN,
        // last-connection flag, forced flag.
        case 6: {
          long writeLsn = reader.readLong();
          boolean inSystemSuspend = reader.readBoolean();
          boolean setSeen = reader.readBoolean();
          long currentLsn = reader.readLong();
          boolean lastConnection = reader.readBoolean();
          boolean forced = reader.readBoolean();
          MirrorManager.getRequiredMirrorManager(this.con).serverCommitSetPrimary(
              this.con, writeLsn, inSystemSuspend, setSeen, currentLsn, lastConnection,
              forced);
          this.acknowledge();
          break;
        }
        // Reply layout: the forced LSN, then the anchor bytes prefixed by their length.
        case 7: {
          byte[] anchor = MirrorManager.serverReadAnchor(this.con);
          MirrorManager mirrorManager = MirrorManager.getRequiredMirrorManager(this.con);
          writer.writeReq((byte) 65);
          writer.writeLong(mirrorManager.getForcedLsn(this.con));
          writer.writeInt(anchor.length);
          writer.write(anchor, 0, anchor.length);
          writer.send();
          break;
        }
        // Attach: the boolean after the status string is read and discarded to keep the stream
        // aligned. The mirror id is adopted from the client's status, and the synch-init flag is
        // handed over once and then cleared. The reply holds two status strings; the second is
        // always from a newly created, empty `MirrorStatus`.
        case 9:
        case 10: {
          MirrorStatus statusObj = new MirrorStatus(reader.readString());
          reader.readBoolean();

          MirrorStatus returnStatus = new MirrorStatus();
          long lsn = reader.readLong();

          MirrorManager mirrorManager = MirrorManager.getRequiredMirrorManager(this.con);
          this.mirrorId = statusObj.id;
          boolean synchInit = this.mirrorSynchInit;
          this.mirrorSynchInit = false;
          mirrorManager.serverAttach(
              this.con, statusObj, returnStatus, lsn, synchInit);
          writer.writeReq((byte) 65);
          writer.writeString(reader, returnStatus.toString());
          returnStatus = new MirrorStatus();
          writer.writeString(reader, returnStatus.toString());
          writer.send();
          break;
        }
        case 11: {
          MirrorStatus statusObj = new MirrorStatus(reader.readString());
          MirrorManager mirrorManager = MirrorManager.getRequiredMirrorManager(this.con);
          mirrorManager.serverDetach(this.con, statusObj);
          this.acknowledge();
          break;
        }
        case 12: {
          long mirrorTag = reader.readLong();
          long writePos = reader.readLong();
          MirrorManager.getRequiredMirrorManager(this.con).serverForceLog(
              this.con, this.mirrorId, mirrorTag, writePos);
          this.acknowledge();
          break;
        }
        // Fails over with the client's escalation count, then replies with the updated mirror list
        // in the same layout as the connect reply.
        case 15: {
          MirrorManager mirrorManager = MirrorManager.getRequiredMirrorManager(this.con);
          int escalationCount = reader.readInt();
          mirrorManager.failOver(this.con, escalationCount, true);
          writer.writeReq((byte) 65);
          this.writeMirrorList(this.con);
          writer.send();
          break;
        }
        case 16: {
          MirrorStatus status = new MirrorStatus();
          MirrorManager mirrorManager = MirrorManager.getRequiredMirrorManager(this.con);
          mirrorManager.getMirrorStatus(this.con, status);
          writer.writeReq((byte) 65);
          writer.writeString(reader, status.toString());
          writer.send();
          break;
        }
        // Replies with a count followed by one status string per mirror; the count is 0 when the
        // list is null.
        case 17: {
          MirrorManager.getRequiredMirrorManager(this.con);
          MirrorStatus[] mirrors = MirrorManager.getMirrors(this.con);
          writer.writeReq((byte) 65);
          if (mirrors == null) {
            MirrorManager.getMirrors(this.con);
            writer.writeInt(0);
          }
          else {
            int len = mirrors.length;
            writer.writeInt(mirrors.length);
            for (int i = 0; i < len; ++i) {
              writer.writeString(reader, mirrors[i].toString());
            }
          }
          writer.send();
          break;
        }
        // The key is read as exactly `keySize` bytes after the timestamp and the metadata size;
        // the reply is a single boolean.
        case 18: {
          long timestamp = reader.readLong();
          int mdSize = reader.readInt();
          int keySize = reader.readInt();
          byte[] key = new byte[keySize];
          reader.read(key, 0, keySize);
          MirrorManager mirrorManager = MirrorManager.getRequiredMirrorManager(this.con);
          writer.writeReq((byte) 65);
          writer.writeBoolean(
              mirrorManager.serverHasLogRecord(this.con, timestamp, key, mdSize));
          writer.send();
          break;
        }
        // Replies with the log block read from the given start and length, prefixed by its byte
        // count.
        case 19: {
          int start = reader.readInt();
          int len = reader.readInt();
          MirrorManager mirrorManager = MirrorManager.getRequiredMirrorManager(this.con);
          writer.writeReq((byte) 65);
          byte[] buffer = mirrorManager.serverReadLogBlock(con, start, len);
          writer.writeInt(buffer.length);
          writer.write(buffer, 0, buffer.length);
          writer.send();
          break;
        }
        case 20: {
          long pos = reader.readLong();
          long checkSum = reader.readLong();
          MirrorManager.getRequiredMirrorManager(this.con).serverSetLastKnownReplay(
              this.con, pos, checkSum);
          this.acknowledge();
          break;
        }
        // Copies the block range with the client's timeout and acknowledges only after the copy
        // call returns.
        case 21: {
          long start = reader.readLong();
          long len = reader.readLong();
          int timeout = reader.readInt();
          MirrorManager.getRequiredMirrorManager(this.con).serverCopyBlocks(this.con,
              start, len, timeout);
          this.acknowledge();
          break;
        }
        case 22: {
          long checkLsn = reader.readLong();
          long length = reader.readLong();
          MirrorManager.getRequiredMirrorManager(this.con).checkLog(this.con, checkLsn,
              length);
          writer.writeReq((byte) 65);
          writer.send();
          break;
        }
        // Truncates the read-only mirror named by the status string using the given count, then
        // acknowledges.
        case 23: {
          MirrorStatus mirror = new MirrorStatus(reader.readString());
          int count = reader.readInt();
          MirrorManager.getRequiredMirrorManager(this.con).serverTruncateReadOnlyTo(
              this.con, mirror, count);
          this.acknowledge();
          break;
        }
        case 24: {
          MirrorManager mirrorManager = MirrorManager.getRequiredMirrorManager(this.con);
          writer.writeReq((byte) 65);
          writer.writeBoolean(mirrorManager.isVerifiedPrimary(this.con));
          writer.send();
          break;
        }
        default:
          sendInvalidRequest();
      }
    }
    catch (Exception ex) {
      error = ex;
      PrintLogContext printLogContext = SqlHelp.getPrintLogContext(this.con);
      if (printLogContext != null && printLogContext.logMirror) {
        printLogContext.printStackTrace(512, ex);
      }
      this.runtimeError(ex);
    }
    // The close happens after the error reply, so the client receives the failure before the
    // stream goes away.
    if (error != null) {
      this.close();
    }
  }

  /**
   * Handles a DatabaseInfo Request.
   * @throws SQLException
   */
  private final void handleDatabaseInfoRequest() throws SQLException {
    // Codes 1–12 and 34 answer directly with reply 72. Codes 13–27 and 31–33 build metadata query
    // cursors, codes 28–30 build descriptor cursors, and any other code gets the invalid request
    // reply.
    int infoCode = reader.read();
    switch (infoCode) {
      case 1:
        writer.writeReq((byte) 72);
        writer.writeString(reader, con.getFileName());
        writer.send();
        break;

      case 2:
        writer.writeReq((byte) 72);
        writer.writeString(reader, con.getUserName());
        writer.send();
        break;

      case 3:
        writer.writeReq((byte) 72);
        writer.writeBoolean(con.isReadOnly());
        writer.send();
        break;

      case 4:
        writer.writeReq((byte) 72);
        writer.writeString(reader, DataStoreConnection.getProductVersion());
        writer.send();
        break;

      case 5:
        writer.writeReq((byte) 72);
        writer.writeString(reader, "BOOLEAN");
        writer.send();
        break;

      case 6:
        writer.writeReq((byte) 72);
        writer.writeString(reader, "ABS,ACOS,ASIN,ATAN,ATAN2,CEILING,COS,COT,DEGREES,EXP,FLOOR,LOG,LOG10,MOD,PI,POWER,RADIANS,RAND,ROUND,SIGN,SIN,SQRT,TAN,TRUNCATE");
        writer.send();
        break;

      case 7:
        writer.writeReq((byte) 72);
        writer.writeString(reader, "ASCII,CHAR,CONCAT,DIFFERENCE,INSERT,LCASE,LEFT,LENGTH,LOCATE,LTRIM,REPEAT,REPLACE,RIGHT,RTRIM,SOUNDEX,SPACE,SUBSTRING,UCASE");
        writer.send();
        break;

      case 8:
        writer.writeReq((byte) 72);
        writer.writeString(reader, "IFNULL,USER");
        writer.send();
        break;

      case 9:
        writer.writeReq((byte) 72);
        writer.writeString(reader, "CURDATE,CURTIME,DAYNAME,DAYOFMONTH,DAYOFWEEK,DAYOFYEAR,HOUR,MINUTE,MONTH,MONTHNAME,NOW,QUARTER,SECOND,TIMESTAMPADD,TIMESTAMPDIFF,WEEK,YEAR");
        writer.send();
        break;

      case 10:
        writer.writeReq((byte) 72);
        writer.writeString(reader, "!");
        writer.send();
        break;

      case 11:
        writer.writeReq((byte) 72);
        writer.writeString(reader, "");
        writer.send();
        break;

      case 12:
        writer.writeReq((byte) 72);
        writer.writeInt(con.getMaxRowLength());
        writer.send();
        break;

      // meta data queries
      case 13: {
        String catalog = reader.readString();
        String schema = reader.readString();
        // Catalog and schema are read into locals first, so the wire order is catalog, schema,
        // then the string array of table types.
        handleMetaQuery(1, readStringArray(), catalog, schema, null, false);
        break;
      }
      case 14:
        handleMetaQuery(11, null, null, null, null, false);
        break;
      case 15:
        // Java evaluates arguments left to right, so the three `readString` calls consume catalog,
        // schema and table in wire order.
        handleMetaQuery(3, null, reader.readString(),
                        reader.readString(), reader.readString(), false);
        break;
      case 16:
        handleMetaQuery(2, null, reader.readString(),
                        reader.readString(), null, false);
        break;
      case 17:
        handleMetaQuery(5, null, reader.readString(),
                        reader.readString(), null, false);
        break;
      case 18:
        handleMetaQuery(10, null, null, null, null, false);
        break;
      case 19:
        // The third string holds the unique-only flag as text and counts as true only when it
        // equals `true`.
        handleMetaQuery(6, null, reader.readString(),
                        reader.readString(), null, reader.readString().equals(String.valueOf(true)));
        break;
      case 20:
        handleMetaQuery(12, null, null, null, null, false);
        break;
      case 21:
        handleMetaQuery(4, null, reader.readString(),
                        reader.readString(), null, false);
        break;
      case 22:
        handleMetaQuery(7, null, reader.readString(), reader.readString(),
                        reader.readString(), false);
        break;
      case 23:
        handleMetaQuery(0, null, null, null, null, false);
        break;
      case 24:
        handleMetaQuery(13, null, null, null, null, false);
        break;
      case 25:
        handleMetaQuery(9, null, reader.readString(),
                        reader.readString(), reader.readString(), false);
        break;
      case 26:
        handleMetaQuery(8, null, reader.readString(),
                        reader.readString(), null, false);
        break;
      case 27:
        handleMetaQuery(14, null, null, null, null, false);
        break;
      // cursor requests
      case 28:
        handleCursorRequest(15);
        break;
      case 29:
        handleCursorRequest(16);
        break;
      case 30:
        handleCursorRequest(17);
        break;
      case 31:
        handleMetaQuery(18, null, null, null, null, false);
        break;
      case 32:
        handleMetaQuery(19, null, null, null, null, false);
        break;
      case 33:
        handleMetaQuery(20, null, null, null, null, false);
        break;
      case 34:
        writer.writeReq((byte) 72);
        writer.writeInt(con.getVersion());
        writer.send();
        break;
      default:
        this.sendInvalidRequest();
    }
  }

  /**
   * Writes out a response with the result cursor metadata.
   * @param stateId int
   * @throws SQLException
   */
  private final void writeStateResult(int stateId) throws SQLException {
    // Reply 72: slot id plus metadata, sent as one message.
    writer.writeReq((byte) 72);
    writeResultMetadata(stateId);
    writer.send();
  }

  /**
   * Writes out the batch metadata.
   * @param stateId int
   * @param counts int[]
   * @param ex BatchUpdateException
   * @throws SQLException
   * @throws IOException
   */
  private final void writeBatchResult(int stateId, int[] counts, BatchUpdateException ex) throws
      SQLException, IOException {
    // Reply 79: the update count list (0 entries for null), a completed flag, and on failure the
    // exception's message, SQL state and error code.
    writer.writeReq((byte) 79);
    if (counts == null)
      writer.writeInt(0);
    else {
      writer.writeInt(counts.length);
      for (int i = 0; i < counts.length; ++i)
        writer.writeInt(counts[i]);
    }

    writer.writeBoolean(ex == null); // completed?
    if (ex != null) {
      writer.writeString(reader, ex.getMessage());
      writer.writeString(reader, ex.getSQLState());
      writer.writeInt(ex.getErrorCode());
    }
    writer.send();
  }

  /**
   * Writes out rows of data.
   * @param cursor Cursor
   * @param pos long
   * @param numRows int
   * @param direction boolean
   */
  private final void writeRows(Cursor cursor, long pos, int numRows, boolean direction) {
    // Position 0 moves to the first row, and a positive position is sought unless the cursor is
    // calculated. A negative position keeps the cursor where it is, so a fetch continues from the
    // previous one.
    boolean valid = true;
    // move to the correct row
    if (pos == 0)
      valid = cursor.first();
    else if (pos > 0 && !cursor.isCalc())
      valid = cursor.findPosition(pos);
    if (valid) {
      // Rows are copied straight into the writer's buffer behind a 2-byte row count slot.
      // `copyRow` returns a negative length when the row does not fit in the space left, which
      // ends the batch early.
      byte[] buffer = writer.getBuffer();
      // reserve space for the row count
      int lengthPos = writer.reserve(2);
      int rowCount = 0;
      int offset = writer.reserve(0);
      int remainingLength = buffer.length - offset;
      while (valid && rowCount < numRows) {
        // copy data into send buffer; stop if there is not enough room
        int len = cursor.copyRow(buffer, offset, remainingLength);
        if (len < 0)
          break;
        ++rowCount;
        // update offsets
        remainingLength -= len;
        offset += len;
        // try to change rows
        valid = direction ? cursor.prior() : cursor.next();
      }
      // A negative count tells the client that a non-table result is exhausted. Example: 3 rows
      // copied, then `next()` fails on a calculated set, giving -3.
      if (!valid && !cursor.isTable())
        rowCount = -rowCount; // signal at end of calc set
      // The count is filled in afterwards at the reserved slot. The writer is then advanced by the
      // bytes copied after that slot, so the send includes them.
      writer.putShortAt( (short) rowCount, lengthPos);
      writer.advance(offset - (lengthPos + 2));
    }
    else {
      // An unreachable start position sends a 0 count and no rows.
      writer.putShort( (short) 0);
    }
  }

  /**
   * Writes out the result cursor metadata.
   * @param stateId int
   * @throws SQLException
   */
  private final void writeResultMetadata(int stateId) throws SQLException {
    // A negative id means there is no result set; only the id is written and the client gets no
    // metadata.
    writer.writeInt(stateId);
    if (stateId >= 0) {
      Cursor cursor = states[stateId].resultCursor;
      Column[] cols = cursor.getColumns();
      int maxSize = SqlHelp.getMaxRowSize(cursor);
      // The buffer is made at least one maximum row plus a byte large, so the first `copyRow` in
      // `writeRows` has room for a full row.
      writer.ensureCapacity(maxSize + 1);

      // estimated row count; -1 when the cursor is not a table
      writer.writeLong(cursor.isTable() ? cursor.getEstimatedRowCount() : -1L);
      writer.writeInt(maxSize);
      writer.writeInt(cols.length);
      // One byte per column data type, in column order.
      for (int i = 0; i < cols.length; i++)
        writer.write(cols[i].getDataType());
      // Up to 10000 rows from the first one go out with the metadata; in practice the count is
      // limited by the buffer space left.
      writeRows(cursor, 0, 10000, false);
    }
  }

  /**
   * Write out the parameter information for every parameter in the State.
   * @param stateId int
   * @throws SQLException
   */
  private final void writeParameterInfo(int stateId) throws SQLException {
    // Reply 72: the parameter count (0 when there is no info), then for each parameter its type
    // and mode bytes, precision, scale and object type name.
    PData params = states[stateId].getParameterInfo();
    writer.writeReq((byte) 72);
    if (params == null) {
      writer.writeInt(0);
    }
    else {
      writer.writeInt(params.types.length);
      for (int i = 0; i < params.types.length; ++i) {
        writer.write(params.types[i]);
        writer.write(params.modes[i]);
        writer.writeInt(params.precision[i]);
        writer.writeInt(params.scales[i]);
        writer.writeString(reader, params.objectTypenames[i]);
      }
    }
    writer.send();
  }

  /**
   * Read from the `$MIRROR_PROTOCOL$` property at connect. `writeMirrorList` compares it with 3
   * when a mirror manager stub exists.
   */
  private int mirrorProtocol;

  /**
   * If this is a mirrored server, write out the list of mirrors.
   * @param con DataStoreConnection
   * @throws SQLException
   */

  private final void writeMirrorList(DataStoreConnection con) throws SQLException {
    // When a mirror manager stub is present and the client's protocol is not 3, the mismatch is
    // reported through `SqlState`.
    if (MirrorManager.getMirrorManagerStub(con) != null && mirrorProtocol != 3) {
      SqlState.mirrorProtocolMismatch();
    }
    MirrorStatus[] mirrors = MirrorManager.getMirrors(con);
    MirrorManager manager;
    // Without mirrors only a zero count is written, and the redirect and id fields are omitted.
    if (mirrors == null || mirrors.length < 1) {
      // short circuit; no mirrors
      writer.writeInt(0);
      return;
    }
    MirrorManager.getRequiredMirrorManager(con).registerServer(this.server);
    long myId = MirrorManager.getMirrorId(con);
    writer.writeInt(mirrors.length);
    // bump the server round robin counter
    int roundRobin = ++this.server.roundRobinCounter;
    int currentIndex = -1; // index of this mirror
    int firstReadOnly = -1;
    int firstPrimary = -1;
    int nReadOnly = 0; // number of readonlys to balance
    int i;

    for (i = 0; i < mirrors.length; ++i) {
      MirrorStatus mirror = mirrors[i];
      if (mirror.id == myId) {
        currentIndex = i;
      }

      // The scan records the first read-only index and the number of read-only mirrors. The
      // primary index is overwritten on each match, so it ends as the last `PRIMARY` entry.
      if (mirror.type.equals("READONLY")) {
        if (firstReadOnly == -1) {
          firstReadOnly = i;
        }
        // keep a count for use in balancing
        ++nReadOnly;
      }
      else if (mirror.type.equals("PRIMARY")) {
        firstPrimary = i;
      }

      mirrors[i] = mirror;
    }

    String noRedirect =  properties.getProperty("nO_redirecT$");
    int redirectTo = -1;

    // If this server's id is not in the list, the primary's index stands in for the current one.
    if (currentIndex == -1 && firstPrimary != -1) {
      currentIndex = firstPrimary;
    }
    // Redirection is only considered when the current mirror is a `DIRECTORY` and the
    // `nO_redirecT$` property is absent or starts with `f`.
    if (currentIndex != -1 && mirrors[currentIndex].type.equals("DIRECTORY")
        && (noRedirect == null || noRedirect.startsWith("f"))) {
      if (con.isReadOnlyTx() && firstReadOnly > -1) {
        // read only transaction; pick a read only mirror round robin
        int offset = roundRobin % nReadOnly;
        int iter = 0;
        for (i = 0; i < mirrors.length; ++i) {
          if (mirrors[i].type.equals("READONLY")) {
            if (iter == offset) {
              redirectTo = i;
              break;
            }
            ++iter;
          }
        }
      }
      else if (firstPrimary > -1) {
        redirectTo = firstPrimary;
      }
    }

    // Written in this order: the redirect index (-1 for none), this server's mirror id, then one
    // status string per mirror. This server's own entry gets the manager's extended status copied
    // in first.
    writer.writeInt(redirectTo);
    writer.writeLong(myId);
    for (i = 0; i < mirrors.length; ++i) {
      MirrorStatus mirror = mirrors[i];
      if (mirror.id == myId) {
        manager = MirrorManager.getMirrorManager(con, false);
        manager.copyExtendedMirrorStatus(con, mirror);
      }
      writer.writeString(reader, mirror.toString());
    }
  }

  /**
   * Writes the transaction state (auto commit, isolation and role) ahead of
   * an execute response.
   * @throws SQLException
   */
  private final void writeTransactionState() throws SQLException {
    // Written as an 80 ahead of the 67 execute reply, in the same send, whenever the session
    // generation changed during the execute.
    String roleName = con.getRoleName();
    writer.writeReq((byte) 80);
    writer.writeBoolean(queryEngine.isAutoCommit());
    writer.writeInt(con.getTxIsolation());
    writer.writeString(reader, roleName);
  }

  /**
   *  Executes a ServerEvent.
   * @throws SQLException
   */
  private void executeServerEvent() throws SQLException {
    // The event receives the connection and runs while the caller still holds the query engine
    // lock.
    try {
        serverExecuteEvent.execute(con);
    }
    finally {
      serverExecuteEvent = null;

    }
  }

  /**
   * The main handler for all incoming requests from the client.
   * This is where a request switch is done.
   * @param reader StreamReader
   * @throws IOException
   * @throws SQLException
   */
  final synchronized void dispatchRequest(StreamReader reader) throws IOException, SQLException {
    // The reader and writer for this request are stored in fields, because every helper writes its
    // reply through them.
    this.writer = reader.writer;
    this.writer.setStreamId(this.streamId);
    this.reader = reader;
    // A connection closed from elsewhere answers with an error and then shuts down with
    // `keepReading` 1, which leaves the socket open. A removed connection only answers with the
    // error.
    if (closed) {
      connectionError(null);
      shutdown(1, false);
      return;
    }
    else if (removed) {
      connectionError(null);
      return;
    }

    // After a connect, replies use the store's protocol version instead of the one the writer
    // arrived with.
    if (storeVersion != writer.protocolVersion) {
      writer.setProtocolVersion(storeVersion);
    }

  switch (this.reader.request) {

    // Handshake: the stream is registered with the server and its id is sent back as a fixed int.
    // A refused registration gets a connection error.
    case 1: {
      // handshake; registers this connection with the server
      writer.multiplex.handshake();
      boolean connected = server.addConnection(this);
      if (connected) {
        writer.writeReq((byte) 65);
        writer.writeFixedInt(this.streamId);
        writer.send();
        writer.setStreamId(this.streamId);
      }
      else {
        connectionError(null);
      }

      break;
    }

    // Prepare: a slot is allocated and the SQL parsed under the engine lock. The reply 67 gives
    // the slot id, whether it is updateable, and the count from parsing. On failure,
    // `autoRollback` runs and a parse-type error is sent.
    case 3: {
      // prepare a statement
      int stmtId;
      try {
        String sql = reader.readString();
        boolean mkUpdateable = reader.readBoolean();

        checkConnectionOpen();
        int updateCount;
        boolean updateable;
        synchronized (queryEngine) {
          stmtId = allocateState();
          State state = states[stmtId];
          state.sql = sql;
          state.mkUpdateable = mkUpdateable;
          updateCount = queryEngine.parse(state);
          queryEngine.autoCommit();
          state.prepared = true;
          updateable = state.isUpdateable();
        }

        writer.writeReq((byte) 67);
        writer.writeInt(stmtId);
        writer.writeBoolean(updateable);
        writer.writeInt(updateCount);
        writer.send();
      }
      catch (Exception ex) {
        if (rollbackIfAutoCommit()) {
          sendGeneralError(ex);
        }
      }
      break;
    }

    // Parameter indexes are 1-based on the wire. Errors are stored in `paramEx` rather than
    // replied to, since this request has no reply, and are raised by the next execute.
    case 5: {
      // send a single parameter
      int stmtId = reader.readInt();
      try {
        int index = reader.readInt() - 1;
        byte streamType = reader.read();
        // try to get the parameter
        Variant value = queryEngine.getParameterValue(states[stmtId].ast, index);
        // For an unknown index the value is still read into a scratch `Variant`, so the following
        // requests stay in step with the stream.
        if (value == null) { // invalid parameter
          reader.readValue(streamType, new Variant(), null); // read past it, so the next requests are in step
          sendInvalidArgument(index + 1);
          break;
        }
        // Input stream types, including type 18, are read as streams; everything else is read as a
        // plain value.
        if (streamType == Variant.INPUTSTREAM || streamType == 18) {
          reader.readInputStream(value, streamType, true);
        }
        else {
          reader.readValue(streamType, value, null);
        }

        QueryEngine.setParameter(states[stmtId], index, value);
      }
      catch (Exception ex) {
        states[stmtId].paramEx = ex;
      }
      break;
    }

    // Execute: an error stored from parameter requests is thrown unless `doReset` is set, in which
    // case it is discarded. The previous result cursor is closed before running. The reply is 67
    // with the update count as a long plus result metadata, where slot id -1 means no result set.
    case 7: {
      // execute a previously prepared statement
      int stmtId = -1;
      boolean doReset = false;
      try {
        stmtId = reader.readInt();
        doReset = reader.readBoolean();
        State state = states[stmtId];

        // check for stored exceptions from parameters
        Exception ex = state.paramEx;
        if (ex != null) {
          state.paramEx = null;
          if (!doReset)
            throw ex;
        }

        checkConnectionOpen();
        closeResultCursor(stmtId);

        long updateCount;
        int resultStateId;
        // The session generation is sampled before execution; a change afterwards triggers the
        // transaction state record ahead of the reply.
        int sessionGen = SqlHelp.getSessionGen(this.con);
        synchronized(queryEngine) {
          queryEngine.execute(state);
          if (serverExecuteEvent != null) {
            executeServerEvent();
          }
          updateCount = state.updateCount;
        }
        if (doReset) {
          resetState(stmtId);
        }

        if (state.resultCursor != null)
          resultStateId = stmtId;
        else
          resultStateId = -1;
        queryEngine.autoCommit();
        if (sessionGen != SqlHelp.getSessionGen(this.con)){
          writeTransactionState();
        }
        writer.writeReq((byte) 67);
        writer.writeLong(updateCount);

        // write out the result meta data (if any)
        writeResultMetadata(resultStateId);
        writer.send();
      } catch (Throwable ex) {
        // On failure, `autoRollback` runs before the error reply; a `SQLException` keeps its own
        // state and code.
        if (doReset)
        resetState(stmtId);

        if (rollbackIfAutoCommit()) {
          runtimeError( ex);

        }
      }
      break;
    }

    // Parse and execute in an existing slot, all under the engine lock. Unlike request 7, the
    // reply also carries the updateable flag before the metadata.
    case 25: {
      // parse and execute a statement in an existing State
      try {
        String sql = reader.readString();
        int stmtId = reader.readInt();
        boolean mkUpdateable = reader.readBoolean();

        checkConnectionOpen();
        synchronized (queryEngine) {
          closeResultCursor(stmtId);
          resetState(stmtId);
          State state = states[stmtId];
          state.sql = sql;
          state.mkUpdateable = mkUpdateable;

          try {
            queryEngine.parse(state);
          }
          catch (Exception e) {
            if (rollbackIfAutoCommit()) {
              sendGeneralError(e);
            }
          }
          // When parsing leaves no AST, the error reply has already gone out, and break leaves the
          // request switch.
          if (state.ast == null)
            break;
          int sessionGen = SqlHelp.getSessionGen(this.con);
          queryEngine.execute(state);
          if (serverExecuteEvent != null) {
            executeServerEvent();
          }
          long updateCount = state.updateCount;

          int resultStateId;
          if (state.resultCursor != null)
            resultStateId = stmtId;
          else
            resultStateId = -1;

          queryEngine.autoCommit();
          if (sessionGen != SqlHelp.getSessionGen(this.con)){
            writeTransactionState();
          }
          writer.writeReq((byte) 67);
          writer.writeLong(updateCount);
          writer.writeBoolean(state.isUpdateable());
          writeResultMetadata(resultStateId);
          writer.send();
        }
      } catch (Throwable ex) {
        if (rollbackIfAutoCommit()) {
          runtimeError( ex);
        }
      }
      break;
    }

    // Stream parameter: the type byte is skipped, and the value gets a `ClientStream` over the
    // packet id that reads its data from the client through this writer and reader. No data
    // follows inline, so an unknown index needs no read-past.
    case 28: {
      // parameter delivered as a stream from the client
      int stmtId = reader.readInt();
      try {
        int index = reader.readInt() - 1;
        reader.read();
        int packetId = reader.readInt();

        // try to get the parameter
        Variant value = queryEngine.getParameterValue(states[stmtId].ast, index);
        if (value == null) { // invalid parameter
          sendInvalidArgument(index + 1);
          break;
        }
        value.setInputStream(new ClientStream(writer, reader, packetId));
        QueryEngine.setParameter(states[stmtId], index, value);
      }
      catch (Exception ex) {
        states[stmtId].paramEx = ex;
      }
      break;
    }

    // Generated keys: the slot's result cursor is replaced by a generated-keys cursor and its
    // metadata is sent. A negative id sends only the id.
    case 30: {
      // generated keys
      int stmtId = reader.readInt();
      checkConnectionOpen();

      if (stmtId >= 0) {
        State state = states[stmtId];
        synchronized (queryEngine) {
          closeResultCursor(stmtId);
        }
        state.resultCursor = state.getGeneratedKeysCursor(con);
      }

      writer.writeReq((byte) 67);
      writeResultMetadata(stmtId);
      writer.send();
      break;
    }

    // Connect: the name is followed by a count and that many key/value string pairs. On success
    // the reply is a 65 with the store version and the mirror list.
    case 47: {
      // connect; the connection name and properties follow
      boolean opened = false;
      try {
        connectionName = reader.readString();
        int numProps = reader.readInt();
        properties = new Properties();
        while (numProps > 0) {
          properties.put(reader.readString(), reader.readString());
          --numProps;
        }
        if (openConnection()) {
          storeVersion = SqlHelp.getStoreVersion(con);

          writer.writeReq((byte) 65);
          writer.writeInt(storeVersion);
          writeMirrorList(con);
          writer.send();
          opened = true;
        }
      }
      catch (TxException ex) {
        // Transaction error 6020 is answered as a closed connection; other transaction errors are
        // answered as connection errors.
        if (ex.getErrorCode() == 6020)
          sendConnectionClosed();
        else
          connectionError(ex);
      }
      catch (Exception ex) {
        // The loopback shutdown signal from `openConnection` is rethrown instead of being
        // answered.
        if (ex.getMessage() == "shutdownServer") {
          throw (RuntimeException)ex;
        }
        connectionError(ex);
      }
      finally {
        // A failed connect releases this stream, closes the socket when no streams remain, and
        // drops the connection.
        if (!opened) {
          if (multiplex.releaseStream() < 1)
            multiplex.closeSocket();
          this.releaseConnection(false);
        }
      }
      break;
    }

    // All remaining requests share one handler, so any `Exception` they throw becomes a runtime
    // error reply.
    default:
      try {
        switch (reader.request) {
          // Disconnect: shuts down keeping the socket open, and passes true through to the
          // connection close. A flag value below 1 also disconnects the multiplex.
          case 2: {
            int flags = reader.readInt();
            shutdown(1, true);
            if (flags < 1)
              multiplex.disconnect();
            break;
          }

          case 4: {
            // remove prepared statement
            int stmtId = reader.readInt();
            releaseState(stmtId);
            break;
          }

          // Parameter index 0 is set to null and any stored parameter error is cleared; no reply
          // is sent.
          case 6: {
            int stmtId = reader.readInt();
            QueryEngine.setParameter(states[stmtId], 0, null);
            states[stmtId].paramEx = null;
            break;
          }

          // Reply 69 carries the rows from `writeRows`. The row count arrives as a single value
          // from `read()`.
          case 9: { // fetch rows
            int stmtId = reader.readInt();
            long startRow = reader.readLong();
            int numRows = reader.read();
            boolean direction = reader.readBoolean();

            writer.writeReq((byte) 69);
            writeRows(states[stmtId].resultCursor, startRow, numRows, direction);
            writer.send();
            break;
          }

          case 10: { // close cursor
            int stmtId = reader.readInt();

            // Slots with no AST, such as those created by metadata requests, are released whole;
            // statement slots keep their statement and only lose the cursor.
            if (states[stmtId].ast == null) {
              // not really a cursor; just close everything
              releaseState(stmtId);
            }
            else {
              closeResultCursor(stmtId);
            }
            break;
          }

          case 11: { // get field names for cursor
            int stmtId = reader.readInt();
            // The string is read and ignored so that the stream stays aligned.
            reader.readString();
            Column[] cols = states[stmtId].resultCursor.getColumns();
            writer.writeReq((byte) 70);
            writer.writeInt(cols.length);
            for (int i = 0; i < cols.length; i++) {
              writer.writeString(reader, cols[i].getColumnName());
            }
            writer.send();
            break;
          }

          case 12: { // get field descriptors
            int stmtId = reader.readInt();
            Column[] cols = states[stmtId].resultCursor.getColumns();
            writer.writeReq((byte) 71);
            writer.writeInt(cols.length);
            for (int i = 0; i < cols.length; i++) {
              Column col = cols[i];
              int dataType = col.getDataType();
              // Each descriptor is length-prefixed through `reserve`/`putLength`. Its fields are
              // name, type, precision, scale and flags, plus a class name only for `OBJECT`
              // columns.
              int lengthPos = writer.reserve(2);
              writer.writeString(reader, col.getColumnName());
              writer.writeInt(dataType);
              writer.writeInt(col.getPrecision());
              writer.writeInt(col.getScale());
              writer.writeInt(QueryEngine.getColumnFlags(states[stmtId], i, dataType));
              if (dataType == Variant.OBJECT)
                writer.writeString(reader, col.getJavaClass());
              else
                writer.writeString(reader, null); // no refclass
              writer.putLength(lengthPos);
            }
            writer.send();
            break;
          }

          case 13:
            handleDatabaseInfoRequest();
            break;

          // Requests 14 and 23 change settings and send no reply; request 16 acknowledges.
          case 14: {
            boolean newAutoCommit = reader.readBoolean();
            queryEngine.setAutoCommit(newAutoCommit);
            break;
          }
          case 15: {
            writer.writeReq((byte) 73);
            writer.writeBoolean(queryEngine.isAutoCommit());
            writer.send();
            break;
          }
          case 16: {
            boolean newReadOnly = reader.readBoolean();
            con.setReadOnlyTx(newReadOnly);
            this.acknowledge();
            break;
          }
          case 17: {
            writer.writeReq((byte) 74);
            writer.writeBoolean(con.isReadOnlyTx());
            writer.send();
            break;
          }

          case 18: {
            queryEngine.commit();
            this.acknowledge();
            break;
          }

          // If the rollback leaves the connection closed, the connection is marked removed, which
          // also closes the socket, before the acknowledge is written.
          case 19: {
            try {
            queryEngine.rollback(null);
            }
            finally {
              DataStoreConnection connection = con;
              if (connection != null && !connection.isOpen()) {
                this.markRemoved(0);
              }
            }
            this.acknowledge();
            break;
          }

          // Blob chunk: when `alreadyFetched` is true, the open stream is taken from the slot's
          // list, and a missing one fails with an `IOException`. Otherwise the cursor is
          // positioned on the row and a new blob stream is opened and recorded, which drops blobs
          // of other rows.
          case 20: {
            int stmtId = reader.readInt();
            int parId = reader.readInt();
            RowBlob rowBlob;
            // true: the blob was already fetched for this parameter
            boolean alreadyFetched = reader.readBoolean();
            if (alreadyFetched) {
              rowBlob = findRowBlob(states[stmtId], parId);
              if (rowBlob == null)
                throw new IOException(Res.bundle.getString(14));
            }
            else {
              final int col = reader.readInt();
              final long row = reader.readLong();
              // position the cursor on the row to be used
              final Cursor cursor = states[stmtId].resultCursor;
              if (!cursor.isCalc())
                cursor.findPosition(row);
              final InputStream blob = SqlHelp.getBlob(cursor, col, reader.buffer, reader.readPosition);
              rowBlob = addRowBlob(states[stmtId], parId, row, blob);
            }

            // The request is ended before the reply is started, after `getBlob` was given the
            // reader's buffer and read position.
            reader.endRequest();
            writer.writeReq((byte) 65);
            // The reply carries data taken from the recorded blob stream, which stays open in the
            // list for later requests with `alreadyFetched` true.
            writer.readChunk(rowBlob.blob);
            writer.send();
            break;
          }
          case 21: {
            int stmtId = reader.readInt();
            int parId = reader.readInt();

            // A release for a slot that is already gone is ignored.
            if (states[stmtId] != null) {
              removeRowBlob(states[stmtId], parId);
            }
            break;
          }

          case 23: {
            int newIso = reader.readInt();
            con.setTxIsolation(newIso);
            break;
          }
          case 24:
            writer.writeReq((byte) 75);
            writer.writeInt(con.getTxIsolation());
            writer.send();
            break;
          case 26:
            JXAServer.handleRequest(this, writer, reader);
            break;
          case 27:
            writer.writeString(reader, con.getFileName());
            writer.send();
            break;

          // The index is converted from 1-based. A failed check is stored in `paramEx` for the
          // next execute instead of being answered now.
          case 31: {
            int stmtId = reader.readInt();
            int paramIndex = reader.readInt();
            ensureQueryEngine();
            try {
              QueryEngine.checkOutputParameter(states[stmtId], --paramIndex);
            }
            catch (Exception ex) {
              states[stmtId].paramEx = ex;
            }
            break;
          }

          // Reply 65 with the output parameter's type byte, followed by its value.
          case 32: {
            int stmtId = reader.readInt();
            int paramIndex = reader.readInt();
            ensureQueryEngine();
            Variant value = QueryEngine.getParameterValue(states[stmtId], --paramIndex);
            writer.writeReq((byte) 65);
            writer.write(value.getType());
            writer.writeVariant(reader, value);
            writer.send();
            break;
          }

          case 33: {
            int stmtId = reader.readInt();
            State state = states[stmtId];
            String sql = reader.readString();
            state.addBatch(sql);
            break;
          }
          case 34: {
            int stmtId = reader.readInt();
            states[stmtId].addBatch(queryEngine);
            break;
          }
          case 35: {
            int stmtId = reader.readInt();
            states[stmtId].clearBatch();
            break;
          }
          // A `BatchUpdateException` still produces a normal 79 reply, carrying the partial counts
          // and the failure details; other exceptions become an error reply.
          case 36: {
            int stmtId = reader.readInt();
            try {
              int[] result = states[stmtId].executeBatch(queryEngine);
              writeBatchResult(stmtId, result, null);
            }
            catch (BatchUpdateException ex) {
              writeBatchResult(stmtId, ex.getUpdateCounts(), ex);
            }
            break;
          }
          // Reserves a slot without parsing anything and replies with its id.
          case 37: {
            // reserve state to execute statement
            writer.writeReq((byte) 65);
            writer.writeInt(allocateState());
            writer.send();
            break;
          }
          case 38: {
            int stmtId = reader.readInt();
            states[stmtId].rowLimit = reader.readInt();
            break;
          }
          case 39: {
            int stmtId = reader.readInt();
            states[stmtId].fieldLimit = reader.readInt();
            break;
          }
          // Requests 40 to 42 change rows through the slot's `State` and acknowledge only after
          // the change returns.
          case 40: {
            int stmtId = reader.readInt();
            State state = states[stmtId];
            Variant[] values = readVariants();
            state.insert(queryEngine, values);
            this.acknowledge();
            break;
          }

          case 41: {
            int stmtId = reader.readInt();
            State state = states[stmtId];
            Variant[] values = readVariants();
            state.update(queryEngine, values);
            this.acknowledge();
            break;
          }

          case 42: {
            int stmtId = reader.readInt();
            State state = states[stmtId];
            long row = reader.readLong();
            state.delete(queryEngine, row);
            this.acknowledge();
            break;
          }
          // A savepoint is identified to the client by connection id, sequence and LSN. Request 44
          // rebuilds it from those three values to roll back.
          case 43: {
            Savepoint savepoint = BSavepoint.create(null);
            queryEngine.setSavepoint(savepoint);
            writer.writeReq((byte) 65);
            writer.writeInt(savepoint.getConId());
            writer.writeInt(savepoint.getSequence());
            writer.writeLong(savepoint.getLsn());
            writer.send();
            break;
          }
          case 44: {
            int conId = reader.readInt();
            int sequence = reader.readInt();
            long lsn = reader.readLong();
            BSavepoint savepoint = new BSavepoint(null, conId, sequence, lsn);
            queryEngine.rollback(savepoint);
            this.acknowledge();
            break;
          }

          case 45: {
            // get the parameter info for the called state
            int stmtId = reader.readInt();
            writeParameterInfo(stmtId);
            break;
          }

          // Reads a stream parameter into a scratch `Variant`. When the given length is positive,
          // it replies with a stream of that many zero bytes.
          case 46: {
            Variant var = new Variant();
            int length = reader.readInt();
            reader.readInputStream(var, Variant.INPUTSTREAM, true);
            if (length > 0) {
              writer.writeReq((byte) 65);
              writer.writeInputStream(reader, new ByteArrayInputStream(new byte[length]));
              writer.send();
            }
            break;
          }

          // Mirror block write: bit value 4 in `finalPacket` selects a log block instead of a data
          // block. The segment is read into the reused row buffer first. Failures are logged to
          // the mirror log and replied to, but unlike request 49 they do not close the connection.
          case 48:
            try {
              int slot = reader.readInt();
              int logicalOffset = reader.readInt();
              int segmentOffset = reader.readInt();
              int segmentLength = reader.readInt();
              int finalPacket = reader.readInt();
              boolean logBlock = (finalPacket & 4) != 0;
              if (this.rowBuffer == null || this.rowBuffer.length < segmentLength) {
                this.rowBuffer = new byte[segmentLength];
              }
              // receive the data into the buffer
              reader.read(this.rowBuffer, 0, segmentLength);
              this.con.getDataStore();
              MirrorManager mirrorManager = MirrorManager.getRequiredMirrorManager(this.con);
              if (logBlock) {
                mirrorManager.writeLogBlock(this.con, this.mirrorId, this.rowBuffer, segmentOffset, segmentLength, slot, logicalOffset, finalPacket);
              }
              else {
                mirrorManager.writeBlock(this.con, this.mirrorId, this.rowBuffer, logicalOffset, segmentLength);
              }
            }
            catch (Throwable ex) {
              if (logContext.logMirror) {
                MirrorManager.printStackTrace(logContext, this.connectionName, ex);
              }
              runtimeError(ex);
            }
            break;

          case 49:
            handleMirrorRequest();
            break;

          default:
            sendInvalidRequest();
            break;
        }
      }
      catch (Exception ex) {
        runtimeError(ex);
      }
      break;
    }
  }

  /**
   * A count is followed by one type byte per value. `UNASSIGNED_NULL` is followed by a single byte
   * that is skipped, which leaves that `Variant` freshly constructed.
   */
  private final Variant[] readVariants() throws SQLException {
    int count =  reader.readInt();
    Variant[] values = new Variant[count];
    for (int inx = 0; inx < count; ++inx) {
      values[inx] = new Variant();
      byte streamType = reader.read();
      if ( streamType == Variant.UNASSIGNED_NULL){
        reader.read();
      }
      else {
        reader.readValue(streamType, values[inx], null);
      }
    }
    return values;
  }

  /**
   * Reply 65 with no payload.
   */
  public final void acknowledge() throws SQLException {
    writer.writeReq((byte) 65);
    writer.send();
  }

  public final void closeWithSeparateThread() {
    // Removal, including closing the socket, happens on the calling thread; the rest of the
    // shutdown is handed to a `ConnectionCloser` thread.
    markRemoved(0);
    ConnectionCloser closer = new ConnectionCloser();
    closer.connection = this;
    closer.start();
  }

  public final void close(boolean immediate) {
    // Shuts down with `keepReading` 0, so the socket is closed as well.
    shutdown(0, immediate);
  }

  public final void close() {
    close( false);
  }

  final void releaseConnection(boolean fileWillClose) {
    // `setCon(null)` hands back the previous connection, so only the first caller gets a
    // connection and runs the cleanup below.
    DataStoreConnection connection = setCon( null);
    if (connection != null) {
      synchronized (this) {
        // Model close errors are ignored. The engine is dropped and the close is logged even if
        // closing the model failed.
        try {
          try {
            if (dataStoreModel != null) {
              dataStoreModel.close();
            }
          }
          finally {
            queryEngine = null;
            if (logContext.logConnect)
              SqlLog.close(logContext, connection, connection.getFileName());
          }
        }
        catch (Exception e) {}
      }
      if (connection != null)
        logContext = null;

      // The database connection is closed last, and its errors are ignored.
      try {
        if (connection != null)
          connection.close( fileWillClose);
      }
      catch (Exception ex) {}
    }

    // Removal from the server runs even when no connection was open.
    synchronized (this) {
      try {
        if (server != null)
          server.removeConnection( this);
      }
      catch (Exception ex) {}
    }
  }

  /**
   * Removes this connection from the server and releases its stream.
   * @param keepReading int
   */
  final void markRemoved(int keepReading) {
    // Runs only once. `removed` is set in a finally block, so a failure while releasing the stream
    // still marks the connection removed. A `keepReading` below 1 also closes the socket.
    if (!removed) {
      server.recordDisconnect( this);
      try {
        multiplex.releaseStream();
        if (keepReading < 1)
          multiplex.closeSocket();
      } finally {
        removed = true;
      }
    }
  }

  /**
   * Marks this connection removed and releases its resources.
   * @param keepReading int
   * @param waitForTransaction boolean
   */
  private final void shutdown( int keepReading, boolean waitForTransaction) {
    // The stream is released before the database connection is closed.
    markRemoved( keepReading);
    releaseConnection( waitForTransaction);
  }

  public final int getPort() {
    return multiplex.getPort();
  }

  public final InetAddress getInetAddress() {
    return multiplex.getInetAddress();
  }

  public final String getFileName() {
    DataStoreConnection con = getCon();
    if (con == null) {
      return null;
    }
    else {
      return con.getFileName();
    }
  }

  public final String getHostName() {
    // Resolved once and cached. The result is null when no multiplex is attached.
    if (hostName == null) {
      if (multiplex == null) {
        return null;
      }

      try {
        hostName = getInetAddress().getHostName();
      }
      catch (Exception ex) {
        hostName = ex.getMessage();
      }
    }
    return hostName;
  }

  public final String getName() {
    // Cached as the hexadecimal hash code of the connection; null while no connection is open.
    if (name == null) {
      DataStoreConnection con = getCon();
      if (con == null) {
        return null;
      }
      else if (con == null) {
        name = "<closed>";
      }
      else {
        name = Integer.toHexString (con.hashCode ());
      }
    }
    return name;
  }

  public final String getUserName() {
    DataStoreConnection con = getCon();
    if (con == null)
      return null;
    else
      return con.getUserName();
  }

  void attach(ServerSocketMultiplex multiplex) {
    // Binds this connection to the multiplex and its server and starts with an empty slot array,
    // so the first `allocateState` grows it to 8.
    this.server = multiplex.server;
    this.multiplex = multiplex;
    states = new State[0];
  }
}
