/*
 * Adapts the query engine's per-statement State to the JDBC Statement, PreparedStatement and
 * CallableStatement interfaces, with all parsing, execution, batching and row writes routed
 * through the owning LDriverConnection. The call order is init, then parse (directly or through
 * run), then execution. run parses new text if it is given, executes, ends the connection's
 * transaction according to whether each step succeeded, and wraps any resultCursor in an
 * LDriverResult kept in result until the next run, getMoreResults or close. The inherited fields
 * sql, resultCursor, updateCount, rowLimit, fieldLimit and mkUpdateable carry state between this
 * class and the engine. Index-based parameter setters all funnel into setObject, which builds a
 * Variant and stores it at the zero-based engine slot; named parameters and out parameters go to
 * ns instead.
 */
package com.borland.datastore.driver;

import static com.borland.datastore.driver.SqlState.ns;

import com.borland.datastore.q2.ConvertVariant;
import com.borland.datastore.q2.QueryEngine;
import com.borland.datastore.q2.State;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * A statement of the local driver: its state for the query engine, and the JDBC statement on it.
 * The statements this engine runs have input parameters only, so the out parameters of a
 * CallableStatement are not supported.
 */
public class LDriverStatement extends State implements CallableStatement {
  /**
   * The owning connection, set by init. Every method that takes the connection lock synchronizes
   * on this object, and check dereferences it, so init must run before any other call.
   */
  LDriverConnection connection;
  /**
   * The requested result set type, passed unchanged to each LDriverResult that run creates.
   */
  int resultSetType;
  /**
   * The requested concurrency. run hands it to the result only when isUpdateable() holds, and
   * CONCUR_READ_ONLY otherwise.
   */
  int concurrency;
  /**
   * The open result of the last execution, or null. closeResult replaces it on every run, and
   * getMoreResults and close clear it.
   */
  private LDriverResult result;
  /**
   * Set once by close and never reset, so check rejects every later call that goes through it.
   */
  private boolean closed;

  /**
   * Binds the statement to its connection and result options. It must precede parse, because parse
   * and check both use connection.
   */
  void init(LDriverConnection connection, int resultSetType, int concurrency) {
    this.connection = connection;
    this.resultSetType = resultSetType;
    this.concurrency = concurrency;
    // The inherited flag is true only for CONCUR_UPDATABLE, so a CONCUR_READ_ONLY request leaves
    // the engine building a read-only cursor.
    mkUpdateable = concurrency == ResultSet.CONCUR_UPDATABLE;
    init(connection.model);
  }

  /**
   * Parses sql on the connection.
   */
  void parse(String sql) throws SQLException {
    // The text is stored on the inherited field before the call, so the statement passed as this
    // already carries the new SQL.
    this.sql = sql;
    connection.parseStatement(this);
  }

  /**
   * Ends a prepare: a statement that failed to parse is released; the transaction ends as the
   * prepare did.
   */
  void endPrepare(boolean failed, boolean succeeded) throws SQLException {
    // The state is released only on failure, but the transaction is ended in both cases, with
    // succeeded choosing how it ends.
    if (failed)
      closeState();
    connection.endTransaction(succeeded);
  }

  /** Fails on a closed statement or connection. */
  void check() throws SQLException {
    // The connection is checked first, so a statement on a closed connection reports the
    // connection error rather than the statement one.
    connection.failIfClosed();
    if (closed)
      SqlState.statementHasBeenClosed();
  }

  /**
   * Closes the current result, if any, and clears the field. A second call therefore does nothing.
   */
  private void closeResult() throws SQLException {
    if (result != null)
      result.close();
    result = null;
  }

  /** Parses sql unless it is null, then runs the statement; true if it gave a result. */
  private boolean run(String sql, boolean isUpdate) throws SQLException {
    // Executes a statement and returns true when it produced a result set. A closed statement
    // fails before anything else happens. The previous result is closed before the new execution
    // replaces it.
    check();
    closeResult();
    // A null sql means the statement was already parsed (the parameterless execute forms), so
    // parsing is skipped and the existing plan is reused.
    if (sql != null) {
      boolean success = false;
      try {
        parse(sql);
        success = true;
      } finally {
        // The transaction is ended as failed only when parse threw. After a good parse it stays
        // open into the execution below.
        if (!success)
          connection.endTransaction(false);
      }
    }
    boolean success = false;
    try {
      connection.executeStatement(this, isUpdate);
      success = true;
    } finally {
      // The transaction is ended after every execution attempt, whether it passed or failed, and
      // success decides the outcome. A thrown exception still propagates after this.
      connection.endTransaction(success);
    }
    // An update, or a statement that left no cursor, yields no result, and result stays null from
    // closeResult.
    if (isUpdate || resultCursor == null)
      return false;
    result = new LDriverResult();
    // For example, a statement prepared with CONCUR_UPDATABLE whose cursor is not updateable gets
    // a CONCUR_READ_ONLY result. Fetching is always forward, and the last argument is 0.
    result.init(connection.logContext, this, resultCursor, resultSetType,
                isUpdateable() ? concurrency : ResultSet.CONCUR_READ_ONLY, ResultSet.FETCH_FORWARD, 0);
    return true;
  }

  /**
   * Writes a row of the result through the engine: with values and no row an insert, with both an
   * update, with a row only a delete.
   */
  void change(Variant[] values, long row) throws SQLException {
    // The branch is chosen by the arguments. Null values means delete, whatever row is. Values
    // with a negative row means insert. Otherwise it is an update, and row is not passed to it.
    // The whole change holds the connection lock.
    synchronized (connection) {
      check();
      boolean success = false;
      try {
        QueryEngine engine = connection.getParser();
        if (values == null)
          delete(engine, row);
        else if (row < 0)
          insert(engine, values);
        else
          update(engine, values);
        success = true;
      } catch (DataSetException e) {
        // A DataSetException leaves success false, so the finally block below ends the transaction
        // as failed. On success no transaction end happens here.
        SqlState.runtimeError(connection.logContext, e);
      } finally {
        if (!success)
          connection.endTransaction(false);
      }
    }
  }

  /**
   * Returns result, which is null when the statement produced no cursor, because run cleared it
   * first.
   */
  public ResultSet executeQuery(String sql) throws SQLException { run(sql, false); return result; }
  /**
   * A negative updateCount is reported as 0 (for example, -1 becomes 0), and the long count is
   * narrowed to int.
   */
  public int executeUpdate(String sql) throws SQLException { run(sql, true); return updateCount < 0 ? 0 : (int) updateCount; }
  public boolean execute(String sql) throws SQLException { return run(sql, false); }
  /**
   * Passing null makes run skip parsing and re-execute the statement that parse or a prepare
   * already set up.
   */
  public ResultSet executeQuery() throws SQLException { return executeQuery(null); }
  public int executeUpdate() throws SQLException { return executeUpdate(null); }
  public boolean execute() throws SQLException { return execute(null); }
  public ResultSet getResultSet() { return result; }
  /**
   * Reports -1 while a result set is open, following the JDBC rule that a count and a result set
   * are not both current.
   */
  public int getUpdateCount() { return result != null ? -1 : (int) updateCount; }
  /**
   * Closing the result and setting the count to -1 makes getResultSet return null and
   * getUpdateCount return -1, which JDBC reads as no more results.
   */
  public boolean getMoreResults() throws SQLException { closeResult(); updateCount = -1; return false; }
  public boolean getMoreResults(int current) throws SQLException { return getMoreResults(); }

  /**
   * Runs the accumulated batch under the connection lock and ends the transaction as the batch
   * did. An exception ends it as failed and then propagates.
   */
  public int[] executeBatch() throws SQLException {
    synchronized (connection) {
      check();
      boolean success = false;
      try {
        int[] counts = executeBatch(connection.getParser());
        success = true;
        return counts;
      } finally {
        connection.endTransaction(success);
      }
    }
  }

  /**
   * Queues the current parameter values with the engine. This is not synchronized on the
   * connection, unlike executeBatch.
   */
  public void addBatch() throws SQLException { check(); addBatch(connection.getParser()); }

  /**
   * Builds a new forward-only, read-only result on each call. It is not stored in result, so
   * closeResult and close do not close it.
   */
  public ResultSet getGeneratedKeys() throws SQLException {
    check();
    LDriverResult keys = new LDriverResult();
    keys.init(connection.logContext, this, getGeneratedKeysCursor(connection.getCon()), ResultSet.TYPE_FORWARD_ONLY,
              ResultSet.CONCUR_READ_ONLY, ResultSet.FETCH_FORWARD, 0);
    return keys;
  }

  /**
   * closed is set before anything is released, so repeated or re-entrant calls do nothing. Only
   * closeState runs under the connection lock.
   */
  public void close() throws SQLException {
    if (!closed) {
      closed = true;
      closeResult();
      synchronized (connection) {
        closeState();
      }
    }
  }

  public boolean isClosed() { return closed; }
  public Connection getConnection() { return connection; }
  public int getResultSetType() { return resultSetType; }
  public int getResultSetConcurrency() { return concurrency; }
  public int getResultSetHoldability() { return ResultSet.HOLD_CURSORS_OVER_COMMIT; }
  /**
   * The row and field limits live in inherited State fields, and the setters store any value
   * unchecked.
   */
  public int getMaxRows() { return rowLimit; }
  public void setMaxRows(int max) { rowLimit = max; }
  public int getMaxFieldSize() { return fieldLimit; }
  public void setMaxFieldSize(int max) { fieldLimit = max; }
  /**
   * Timeouts, escape processing, fetch hints, warnings and pooling are not tracked. Their setters
   * ignore the argument and their getters return fixed values.
   */
  public int getQueryTimeout() { return 0; }
  public void setQueryTimeout(int seconds) {}
  public void setEscapeProcessing(boolean enable) {}
  public int getFetchDirection() { return ResultSet.FETCH_FORWARD; }
  public void setFetchDirection(int direction) {}
  public int getFetchSize() { return 0; }
  public void setFetchSize(int rows) {}
  public SQLWarning getWarnings() { return null; }
  public void clearWarnings() {}
  public void setPoolable(boolean poolable) {}
  public boolean isPoolable() { return false; }
  public void closeOnCompletion() throws SQLException { SqlState.notSupported(); }
  public boolean isCloseOnCompletion() { return false; }
  public void cancel() throws SQLException { SqlState.notSupported(); }
  public void setCursorName(String name) throws SQLException { SqlState.notSupported(); }
  public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException { return executeUpdate(sql); }
  public int executeUpdate(String sql, int[] columnIndexes) throws SQLException { return ns(); }
  public int executeUpdate(String sql, String[] columnNames) throws SQLException { return ns(); }
  public boolean execute(String sql, int autoGeneratedKeys) throws SQLException { return execute(sql); }
  public boolean execute(String sql, int[] columnIndexes) throws SQLException { return ns(); }
  public boolean execute(String sql, String[] columnNames) throws SQLException { return ns(); }
  /**
   * Metadata comes only from the current result. It is null before execution, after an update, and
   * after getMoreResults.
   */
  public ResultSetMetaData getMetaData() throws SQLException { return result == null ? null : result.getMetaData(); }
  public ParameterMetaData getParameterMetaData() throws SQLException { return ns(); }
  /**
   * True for any interface this class implements, such as PreparedStatement or CallableStatement,
   * since the object itself is the only wrapped instance.
   */
  public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }
  public <T> T unwrap(Class<T> iface) throws SQLException { if (!isWrapperFor(iface)) SqlState.notSupported(); return iface.cast(this); }

  //----------------------------------------- parameters -----------------------------------------//

  private void set(int index, Variant value) throws SQLException {
    // JDBC indexes start at 1 and engine slots at 0, so setInt(1, x) stores into slot 0. An engine
    // DataSetException is turned into an SQL error through SqlState.dataSetError.
    check();
    try {
      QueryEngine.setParameter(this, index - 1, value);
    } catch (DataSetException e) {
      SqlState.dataSetError(connection.logContext, e);
    }
  }

  /**
   * All index-based setters arrive here. Primitives come in boxed, such as an Integer from setInt.
   */
  public void setObject(int index, Object x) throws SQLException {
    Variant v = new Variant();
    if (x == null) {
      // A null argument becomes an assigned null Variant, so the parameter is set to SQL NULL
      // rather than left unset.
      v.setAssignedNull();
    } else {
      v.setObject(x);
      ConvertVariant.setFromObject(v);
    }
    set(index, v);
  }

  /**
   * Calls the engine directly with slot 0 and a null value instead of going through set, so no
   * index shift or DataSetException mapping applies.
   */
  public void clearParameters() throws SQLException { check(); QueryEngine.setParameter(this, 0, null); }
  /**
   * The sqlType and typeName are ignored. Every null parameter becomes the same assigned null.
   */
  public void setNull(int index, int sqlType) throws SQLException { setObject(index, null); }
  public void setNull(int index, int sqlType, String typeName) throws SQLException { setObject(index, null); }
  public void setBoolean(int index, boolean x) throws SQLException { setObject(index, x); }
  public void setByte(int index, byte x) throws SQLException { setObject(index, x); }
  public void setShort(int index, short x) throws SQLException { setObject(index, x); }
  public void setInt(int index, int x) throws SQLException { setObject(index, x); }
  public void setLong(int index, long x) throws SQLException { setObject(index, x); }
  public void setFloat(int index, float x) throws SQLException { setObject(index, x); }
  public void setDouble(int index, double x) throws SQLException { setObject(index, x); }
  public void setBigDecimal(int index, BigDecimal x) throws SQLException { setObject(index, x); }
  public void setString(int index, String x) throws SQLException { setObject(index, x); }
  public void setNString(int index, String x) throws SQLException { setObject(index, x); }
  public void setBytes(int index, byte[] x) throws SQLException { setObject(index, x); }
  public void setDate(int index, Date x) throws SQLException { setObject(index, x); }
  public void setTime(int index, Time x) throws SQLException { setObject(index, x); }
  public void setTimestamp(int index, Timestamp x) throws SQLException { setObject(index, x); }
  /**
   * The Calendar is ignored, and the value is stored as given.
   */
  public void setDate(int index, Date x, Calendar cal) throws SQLException { setObject(index, x); }
  public void setTime(int index, Time x, Calendar cal) throws SQLException { setObject(index, x); }
  public void setTimestamp(int index, Timestamp x, Calendar cal) throws SQLException { setObject(index, x); }
  /**
   * sqlType and scale are ignored, so the parameter's type comes from the Java value alone.
   */
  public void setObject(int index, Object x, int sqlType) throws SQLException { setObject(index, x); }
  public void setObject(int index, Object x, int sqlType, int scale) throws SQLException { setObject(index, x); }
  /**
   * A URL is stored as its text, and a null URL stays null.
   */
  public void setURL(int index, URL x) throws SQLException { setObject(index, x == null ? null : x.toString()); }
  /**
   * Byte streams are stored as the stream object itself, and any length argument is ignored.
   */
  public void setBinaryStream(int index, InputStream x) throws SQLException { setObject(index, x); }
  public void setBinaryStream(int index, InputStream x, int length) throws SQLException { setObject(index, x); }
  public void setBinaryStream(int index, InputStream x, long length) throws SQLException { setObject(index, x); }
  public void setAsciiStream(int index, InputStream x) throws SQLException { setObject(index, x); }
  public void setAsciiStream(int index, InputStream x, int length) throws SQLException { setObject(index, x); }
  public void setAsciiStream(int index, InputStream x, long length) throws SQLException { setObject(index, x); }
  public void setUnicodeStream(int index, InputStream x, int length) throws SQLException { setObject(index, x); }
  /**
   * Character streams are drained fully into a String before storing, and any length argument is
   * ignored.
   */
  public void setCharacterStream(int index, Reader x) throws SQLException { setObject(index, read(x)); }
  public void setCharacterStream(int index, Reader x, int length) throws SQLException { setObject(index, read(x)); }
  public void setCharacterStream(int index, Reader x, long length) throws SQLException { setObject(index, read(x)); }
  public void setNCharacterStream(int index, Reader x) throws SQLException { setObject(index, read(x)); }
  public void setNCharacterStream(int index, Reader x, long length) throws SQLException { setObject(index, read(x)); }

  /**
   * Reads a Reader to its end and returns the text, or returns null for a null reader.
   */
  private static String read(Reader x) throws SQLException {
    if (x == null)
      return null;
    StringBuilder b = new StringBuilder();
    // The chunk size only bounds each read call, and the result holds every character read.
    char[] buf = new char[4096];
    try {
      // The loop stops when read returns -1 at end of stream, and also on a 0 return.
      for (int n; (n = x.read(buf)) > 0;)
        b.append(buf, 0, n);
    } catch (IOException e) {
      // An IOException during reading goes to SqlState.throwIo, and the reader is not closed here.
      SqlState.throwIo(e);
    }
    return b.toString();
  }

  /**
   * Reference, LOB, array, row id and XML values have no Variant conversion path in this class.
   * Each of these setters goes to ns.
   */
  public void setRef(int index, Ref x) throws SQLException { ns(); }
  public void setBlob(int index, Blob x) throws SQLException { ns(); }
  public void setBlob(int index, InputStream x) throws SQLException { ns(); }
  public void setBlob(int index, InputStream x, long length) throws SQLException { ns(); }
  public void setClob(int index, Clob x) throws SQLException { ns(); }
  public void setClob(int index, Reader x) throws SQLException { ns(); }
  public void setClob(int index, Reader x, long length) throws SQLException { ns(); }
  public void setNClob(int index, NClob x) throws SQLException { ns(); }
  public void setNClob(int index, Reader x) throws SQLException { ns(); }
  public void setNClob(int index, Reader x, long length) throws SQLException { ns(); }
  public void setArray(int index, Array x) throws SQLException { ns(); }
  public void setRowId(int index, RowId x) throws SQLException { ns(); }
  public void setSQLXML(int index, SQLXML x) throws SQLException { ns(); }

  //------------------------------ CallableStatement: not supported ------------------------------//

  public void registerOutParameter(int index, int sqlType) throws SQLException { ns(); }
  public void registerOutParameter(int index, int sqlType, int scale) throws SQLException { ns(); }
  public void registerOutParameter(int index, int sqlType, String typeName) throws SQLException { ns(); }
  public void registerOutParameter(String name, int sqlType) throws SQLException { ns(); }
  public void registerOutParameter(String name, int sqlType, int scale) throws SQLException { ns(); }
  public void registerOutParameter(String name, int sqlType, String typeName) throws SQLException { ns(); }
  /**
   * Reading out parameters by index takes the same route as registering them, since no method here
   * records output values.
   */
  public boolean wasNull() throws SQLException { return ns(); }
  public String getString(int index) throws SQLException { return ns(); }
  public boolean getBoolean(int index) throws SQLException { return ns(); }
  public byte getByte(int index) throws SQLException { return ns(); }
  public short getShort(int index) throws SQLException { return ns(); }
  public int getInt(int index) throws SQLException { return ns(); }
  public long getLong(int index) throws SQLException { return ns(); }
  public float getFloat(int index) throws SQLException { return ns(); }
  public double getDouble(int index) throws SQLException { return ns(); }
  public BigDecimal getBigDecimal(int index, int scale) throws SQLException { return ns(); }
  public byte[] getBytes(int index) throws SQLException { return ns(); }
  public Date getDate(int index) throws SQLException { return ns(); }
  public Time getTime(int index) throws SQLException { return ns(); }
  public Timestamp getTimestamp(int index) throws SQLException { return ns(); }
  public Object getObject(int index) throws SQLException { return ns(); }
  public BigDecimal getBigDecimal(int index) throws SQLException { return ns(); }
  public Object getObject(int index, Map<String, Class<?>> map) throws SQLException { return ns(); }
  public Ref getRef(int index) throws SQLException { return ns(); }
  public Blob getBlob(int index) throws SQLException { return ns(); }
  public Clob getClob(int index) throws SQLException { return ns(); }
  public Array getArray(int index) throws SQLException { return ns(); }
  public Date getDate(int index, Calendar cal) throws SQLException { return ns(); }
  public Time getTime(int index, Calendar cal) throws SQLException { return ns(); }
  public Timestamp getTimestamp(int index, Calendar cal) throws SQLException { return ns(); }
  public URL getURL(int index) throws SQLException { return ns(); }
  public RowId getRowId(int index) throws SQLException { return ns(); }
  public NClob getNClob(int index) throws SQLException { return ns(); }
  public SQLXML getSQLXML(int index) throws SQLException { return ns(); }
  public String getNString(int index) throws SQLException { return ns(); }
  public Reader getNCharacterStream(int index) throws SQLException { return ns(); }
  public Reader getCharacterStream(int index) throws SQLException { return ns(); }
  public <T> T getObject(int index, Class<T> type) throws SQLException { return ns(); }
  /**
   * Reading by parameter name follows the index-based getters and goes to ns.
   */
  public String getString(String name) throws SQLException { return ns(); }
  public boolean getBoolean(String name) throws SQLException { return ns(); }
  public byte getByte(String name) throws SQLException { return ns(); }
  public short getShort(String name) throws SQLException { return ns(); }
  public int getInt(String name) throws SQLException { return ns(); }
  public long getLong(String name) throws SQLException { return ns(); }
  public float getFloat(String name) throws SQLException { return ns(); }
  public double getDouble(String name) throws SQLException { return ns(); }
  public byte[] getBytes(String name) throws SQLException { return ns(); }
  public Date getDate(String name) throws SQLException { return ns(); }
  public Time getTime(String name) throws SQLException { return ns(); }
  public Timestamp getTimestamp(String name) throws SQLException { return ns(); }
  public Object getObject(String name) throws SQLException { return ns(); }
  public BigDecimal getBigDecimal(String name) throws SQLException { return ns(); }
  public Object getObject(String name, Map<String, Class<?>> map) throws SQLException { return ns(); }
  public Ref getRef(String name) throws SQLException { return ns(); }
  public Blob getBlob(String name) throws SQLException { return ns(); }
  public Clob getClob(String name) throws SQLException { return ns(); }
  public Array getArray(String name) throws SQLException { return ns(); }
  public Date getDate(String name, Calendar cal) throws SQLException { return ns(); }
  public Time getTime(String name, Calendar cal) throws SQLException { return ns(); }
  public Timestamp getTimestamp(String name, Calendar cal) throws SQLException { return ns(); }
  public URL getURL(String name) throws SQLException { return ns(); }
  public RowId getRowId(String name) throws SQLException { return ns(); }
  public NClob getNClob(String name) throws SQLException { return ns(); }
  public SQLXML getSQLXML(String name) throws SQLException { return ns(); }
  public String getNString(String name) throws SQLException { return ns(); }
  public Reader getNCharacterStream(String name) throws SQLException { return ns(); }
  public Reader getCharacterStream(String name) throws SQLException { return ns(); }
  public <T> T getObject(String name, Class<T> type) throws SQLException { return ns(); }
  /**
   * Named setters go to ns. Only the index-based setters above reach QueryEngine.setParameter.
   */
  public void setURL(String name, URL x) throws SQLException { ns(); }
  public void setNull(String name, int sqlType) throws SQLException { ns(); }
  public void setNull(String name, int sqlType, String typeName) throws SQLException { ns(); }
  public void setBoolean(String name, boolean x) throws SQLException { ns(); }
  public void setByte(String name, byte x) throws SQLException { ns(); }
  public void setShort(String name, short x) throws SQLException { ns(); }
  public void setInt(String name, int x) throws SQLException { ns(); }
  public void setLong(String name, long x) throws SQLException { ns(); }
  public void setFloat(String name, float x) throws SQLException { ns(); }
  public void setDouble(String name, double x) throws SQLException { ns(); }
  public void setBigDecimal(String name, BigDecimal x) throws SQLException { ns(); }
  public void setString(String name, String x) throws SQLException { ns(); }
  public void setBytes(String name, byte[] x) throws SQLException { ns(); }
  public void setDate(String name, Date x) throws SQLException { ns(); }
  public void setTime(String name, Time x) throws SQLException { ns(); }
  public void setTimestamp(String name, Timestamp x) throws SQLException { ns(); }
  public void setDate(String name, Date x, Calendar cal) throws SQLException { ns(); }
  public void setTime(String name, Time x, Calendar cal) throws SQLException { ns(); }
  public void setTimestamp(String name, Timestamp x, Calendar cal) throws SQLException { ns(); }
  public void setAsciiStream(String name, InputStream x) throws SQLException { ns(); }
  public void setAsciiStream(String name, InputStream x, int length) throws SQLException { ns(); }
  public void setAsciiStream(String name, InputStream x, long length) throws SQLException { ns(); }
  public void setBinaryStream(String name, InputStream x) throws SQLException { ns(); }
  public void setBinaryStream(String name, InputStream x, int length) throws SQLException { ns(); }
  public void setBinaryStream(String name, InputStream x, long length) throws SQLException { ns(); }
  public void setCharacterStream(String name, Reader x) throws SQLException { ns(); }
  public void setCharacterStream(String name, Reader x, int length) throws SQLException { ns(); }
  public void setCharacterStream(String name, Reader x, long length) throws SQLException { ns(); }
  public void setNCharacterStream(String name, Reader x) throws SQLException { ns(); }
  public void setNCharacterStream(String name, Reader x, long length) throws SQLException { ns(); }
  public void setObject(String name, Object x) throws SQLException { ns(); }
  public void setObject(String name, Object x, int sqlType) throws SQLException { ns(); }
  public void setObject(String name, Object x, int sqlType, int scale) throws SQLException { ns(); }
  public void setNString(String name, String x) throws SQLException { ns(); }
  public void setRowId(String name, RowId x) throws SQLException { ns(); }
  public void setSQLXML(String name, SQLXML x) throws SQLException { ns(); }
  public void setBlob(String name, Blob x) throws SQLException { ns(); }
  public void setBlob(String name, InputStream x) throws SQLException { ns(); }
  public void setBlob(String name, InputStream x, long length) throws SQLException { ns(); }
  public void setClob(String name, Clob x) throws SQLException { ns(); }
  public void setClob(String name, Reader x) throws SQLException { ns(); }
  public void setClob(String name, Reader x, long length) throws SQLException { ns(); }
  public void setNClob(String name, NClob x) throws SQLException { ns(); }
  public void setNClob(String name, Reader x) throws SQLException { ns(); }
  public void setNClob(String name, Reader x, long length) throws SQLException { ns(); }
}
