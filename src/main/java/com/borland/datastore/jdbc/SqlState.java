/*
 * Builds and throws SQLExceptions whose message and SQLState both come from one localized resource
 * entry per code: the text before the first colon is the SQLState and the text after it is the
 * message. Each helper below the throw-method divider maps a failure to a fixed code and hands it
 * to a private routine. That routine throws the bare message, fills arguments in with
 * MessageFormat, or attaches the causing Throwable in an ExceptionChain. When a cause is attached,
 * it is also logged while connection logging flag 64 is on. The printStackTrace overrides print
 * that chain instead of this exception's own trace whenever one was attached.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.driver.BConnection;
import com.borland.datastore.q2.SqlLog;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ChainedException;
import com.borland.jb.util.ExceptionChain;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.text.MessageFormat;

/**
 * Utilities for throwing SQL Exceptions in the correct form. The messages and sql state
 * codes are taken from the localized resources, split at the first colon.
 */
public class SqlState extends SQLException implements ChainedException 
{
  /**
   * Only throwWrapped and throwException set this chain. It stays null on every other instance,
   * which makes printStackTrace fall back to the ordinary trace.
   */
  private ExceptionChain exceptionChain;

  /**
   * The codes 256 and 512 are the streaming requests that BResult.convertForType accepts, so they
   * take their names from resources 29 and 35. Any other code is named by Variant.typeName.
   */
  private static String describeType(int type) 
  {
    if (type == 256) {
      return Res.bundle.getString(29);
    } else if (type == 512) {
      return Res.bundle.getString(35);
    } 
    return Variant.typeName(type);
  }

  public SqlState(String reason, String sqlstate) {
    super(reason,sqlstate);
  }

  private static void throwWrapped(int code, Throwable ex) throws SQLException {
    // The cause's original message fills placeholder {0} of the code's message. The cause is also
    // appended to the chain so that its stack trace is kept.
    Object args[] = {ExceptionChain.getOriginalMessage(ex)};
    SqlState sqlEx = new SqlState(format(code, args),sqlState(code));
    sqlEx.exceptionChain = new ExceptionChain(); 
    sqlEx.exceptionChain.append(ex); 
    log(ex);
    throw sqlEx;
  }

  public final static void log(Throwable ex) { 
    if (BConnection.isLogging(64)) {
      SqlLog.ex(ex);
    }
  }

  /**
   * With cause true, the reason is the original exception's message. With cause false, it is the
   * message of code.
   */
  private static void throwException(int code, Exception ex, boolean cause) 
      throws SQLException {
    String reason = null;
    if (cause) {
      reason = ExceptionChain.getOriginalMessage(ex);
    } else {
      reason = message(code);
    }
    // The cause is logged before the throw, so it is recorded even if the caller swallows the
    // SQLException.
    log(ex); 
    SqlState sqlEx = new SqlState(reason,sqlState(code));
    sqlEx.exceptionChain = new ExceptionChain(); 
    sqlEx.exceptionChain.append(ex); 
    throw sqlEx;
  }

  private static void throwWithArgs(int code, Object arg1, Object arg2)
      throws SQLException {
    Object args[] = {arg1, arg2};
    // No chain is attached here, so printStackTrace shows only this exception's trace.
    throw new SqlState(format(code, args),sqlState(code));

  }

  private static void throwWithArg(int code, Object arg)
      throws SQLException {
    Object args[] = {arg};
    throw new SqlState(format(code, args), sqlState(code));
  }

  private static void throwCode(int code)
      throws SQLException {
    throw new SqlState(message(code), sqlState(code));
  }

  private static void throwWithMessage(int code, String message)
      throws SQLException {
    throw new SqlState(message, sqlState(code));
  }

  static final String format(int code, Object[] args) {
    // MessageFormat replaces {0}, {1} in the resource text. For example, code 21 receives the
    // target and source type names.
    return MessageFormat.format(message(code),args);
  }

  static final String message(int code) {
    String msg = Res.bundle.getString(code);
    // If the entry has no colon, indexOf gives -1 and the whole entry is returned as the message.
    return msg.substring(msg.indexOf(':')+1,msg.length());
  }

  static final String sqlState(int code) {
    String msg = Res.bundle.getString(code);
    // Every entry passed here must contain a colon. Without one, substring(0, -1) throws
    // StringIndexOutOfBoundsException instead of the intended SQLException.
    return msg.substring(0,msg.indexOf(':'));
  }

  //------------------------------------ throwXXX methods -------------------------------------------//

  public static void connectError(String message) throws SQLException {
    throwWithMessage(43, message);
  }


  public static void requireUpdatableConcurrency() throws SQLException  
  {
    throwCode(1);
  }
  static void cannotUpdateResultSet() throws SQLException  
  {
    throwCode(5);
  }
  static void invalidFetchSize() throws SQLException  
  {
    throwCode(7);
  }
  static void unattachedParameters() throws SQLException  
  {
    throwCode(8);
  }
  static void noParametersCreated() throws SQLException  
  {
    throwCode(9);
  }
  static void throwNotSupportedAlt() throws SQLException  
  {
    // Throws the same code 45 as notSupported.
    throwCode(45);
  }
  public static void notSupported() throws SQLException  
  {
    throwCode(45);
  }
  static void throwInvalidParam(String method, int param) throws SQLException  
  {
    throwWithArgs(16, method, Integer.toString(param));
  }
  static void engineClosed() throws SQLException  
  {
    throwCode(18);
  }
  static void noCurrentStatement() throws SQLException  
  {
    throwCode(11);
  }
  public static void invalidFetchDirection() throws SQLException  
  {
    throwCode(12);
  }
  static void invalidOnInsertRowOperation() throws SQLException  
  {
    throwCode(14);
  }
  static void possibleTypeConversionError() throws SQLException  
  {
    throwCode(30);
  }
  static void throwNoMessage() throws SQLException  
  {
    // The whole entry 27 is used unsplit as the message, paired with the SQLState of code 34. It
    // is a plain SQLException, so no chain is attached.
    throw new SQLException(Res.bundle.getString(27), sqlState(34));
  }
  public static void runtimeError(Throwable ex) throws SQLException  
  {
    throwWrapped(26, ex);
  }
  public static void syntaxError(Exception ex) throws SQLException  
  {
    throwWrapped(28, ex);
  }
  static void throwInvalidName(String name) throws SQLException  
  {
    // "abcdefghijk" is reported as "abcdefghi..."; a name shorter than 9 characters as it is.
    String trim = name.length() < 9 ? name : name.substring(0,9)+"...";
    throwWithArg(31, trim);
  }
  static void throwValueRange(int value, int max) throws SQLException  
  {
    throwWithArgs(32, Integer.toString(value), Integer.toString(max));
  }
  public static void throwIo(IOException ex) throws SQLException  
  {
    // The reason is the fixed message of code 34, not the IOException's text. The IOException is
    // still chained and logged.
    throwException(34, ex, false);
  }
  static void currentRowIsInsertRow() throws SQLException  
  {
    throwCode(39);
  }
  static void throwConnect(Exception ex) throws SQLException  
  {
    // With cause true, the reason is the exception's own original message, while the SQLState
    // comes from code 43.
    throwException(43, ex, true);
  }
  static void resultSetNotUpdatable() throws SQLException  
  {
    throwCode(47);
  }
  static void engineException() throws SQLException  
  {
    throwCode(24);
  }
  static void throwLogged(Exception ex) throws SQLException  
  {
    throwException(25, ex, true);
  }
  public static void connectionHasBeenClosed() throws SQLException  
  {
    throwCode(41);
  }
  static void invalidOnInsertRow() throws SQLException  
  {
    throwCode(13);
  }
  static void notOnInsertRow() throws SQLException  
  {
    throwCode(15);
  }
  static void invalidWrite() throws SQLException  
  {
    throwCode(17);
  }
  public static void invalidMethod() throws SQLException  
  {
    throwCode(19);
  }
  static void throwTypeMismatch(int target, int source) throws SQLException  
  {
    // Both type codes go through describeType, so streaming requests and Variant types alike
    // appear by name.
    throwWithArgs(21, describeType(target), describeType(source));
  }
  public static void invalidColumnIndex() throws SQLException  
  {
    throwCode(33);
  }
  static void storeReadOnly() throws SQLException  
  {
    throwCode(36);
  }
  static void fetchSizeShouldBeMaxRows() throws SQLException  
  {
    throwCode(38);
  }
  static void throwValue(int value) throws SQLException  
  {
    throwWithArg(40, Integer.toString(value));
  }
  static void variantLocked() throws SQLException  
  {
    throwCode(42);
  }
  public static void statementHasBeenClosed() throws SQLException  
  {
    throwCode(44);
  }
  public static void invalidAfterLast() throws SQLException  
  {
    throwCode(46);
  }
  public static void invalidBeforeFirst() throws SQLException  
  {
    throwCode(48);
  }
  static void conversionFailed() throws SQLException  
  {
    throwCode(49);
  }

  public void printStackTrace(PrintWriter pw) {
    // A chained exception prints the chain, which includes the wrapped cause's trace.
    if (exceptionChain == null) {
      super.printStackTrace(pw);
      return;
    }
    exceptionChain.printStackTrace(pw);
  }

  public void printStackTrace(PrintStream p) {
    if (exceptionChain == null) {
      super.printStackTrace(p);
      return;
    }
    exceptionChain.printStackTrace(p);
  }

  public void printStackTrace() {
    // Routes through the PrintStream overload so that an attached chain is honored here as well.
    printStackTrace(System.err);
  }

  public ExceptionChain getExceptionChain() {
    return exceptionChain;
  }


}
