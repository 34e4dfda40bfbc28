package com.borland.datastore.driver;

import com.borland.datastore.PrintLogContext;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ValidationException;
import com.borland.jb.util.ExceptionChain;

import java.io.IOException;
import java.sql.SQLException;
import java.text.MessageFormat;

/**
 * The driver's error helpers: the jdbc ones, plus those that log through a connection's log
 * context and those with messages of the driver's own table. Every throw helper always throws.
 */
public class SqlState extends com.borland.datastore.jdbc.SqlState {

  SqlState(String reason, String sqlState) {
    super(reason, sqlState);
  }

  /** Throws through notSupported(); the result type lets one line serve every method. */
  static <T> T ns() throws SQLException {
    notSupported();
    return null;
  }

  static String getMessage(int code, Object[] args) {
    return MessageFormat.format(Res.bundle.getString(code), args);
  }

  /**
   * The SQL state for a DataSetException error code: 23000 for the constraint checks of the data
   * sets, 22018 for a failed conversion, 40001 for a lock timeout (6001), else the default.
   */
  static String getSqlState(int errorCode, String defaultState) {
    return errorCode >= ValidationException.DUPLICATE_KEY && errorCode <= ValidationException.FOREIGN_KEY_VIOLATION
        ? "23000" : errorCode == DataSetException.CONVERSION ? "22018" : errorCode == 6001 ? "40001" : defaultState;
  }

  static void log(PrintLogContext logContext, Throwable ex) {
    if (logContext != null)
      logContext.printStackTrace(64, ex);
  }

  static void logException(PrintLogContext logContext, IOException ex) {
    log(logContext, ex);
  }

  private static void fail(PrintLogContext logContext, String sqlState, String message, Throwable cause)
      throws SQLException {
    log(logContext, cause);
    SqlState ex = new SqlState(message, sqlState);
    ex.initCause(cause);
    throw ex;
  }

  static void dataSetError(PrintLogContext logContext, DataSetException ex) throws SQLException {
    fail(logContext, getSqlState(ex.getErrorCode(), "22000"),
         getMessage(20, new Object[] {ExceptionChain.getOriginalMessage(ex)}), ex);
  }

  static void runtimeError(PrintLogContext logContext, Exception ex) throws SQLException {
    if (ex instanceof SQLException)
      throw (SQLException) ex;
    if (ex instanceof DataSetException)
      dataSetError(logContext, (DataSetException) ex);
    log(logContext, ex);
    runtimeError(ex);
  }

  static void syntaxError(PrintLogContext logContext, Exception ex) throws SQLException {
    log(logContext, ex);
    syntaxError(ex);
  }

  static void connectionError(PrintLogContext logContext, Exception ex) throws SQLException {
    log(logContext, ex);
    connectError(ExceptionChain.getOriginalMessage(ex));
  }

  static void handleIOException(PrintLogContext logContext, IOException ex) throws SQLException {
    fail(logContext, "08S01", getMessage(6, new Object[] {ex.getMessage()}), ex);
  }

  /** The connection was refused because the database is closing. */
  static void databaseClosing() throws SQLException {
    connectionHasBeenClosed();
  }

  /** Read-only was asked for, but the database opened writable. */
  static void cannotOpenReadOnly() throws SQLException {
    throw new SqlState(Res.bundle.getString(2), "HY000");
  }

  /** Writable was asked for, but the database opened read-only. */
  static void openedReadOnly() throws SQLException {
    throw new SqlState(Res.bundle.getString(3), "25006");
  }

  static void mirrorProtocolMismatch() throws SQLException {
    throw new SqlState(Res.bundle.getString(4), "08001");
  }

  // Reported to the DriverManager log; the string then goes out in chunks.
  static void reportStringTooLong(String str) {
    java.sql.DriverManager.println(getMessage(5, new Object[] {str.length() > 9 ? str.substring(0, 9) + "..." : str}));
  }
}
