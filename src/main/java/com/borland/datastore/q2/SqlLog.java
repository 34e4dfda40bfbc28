/*
 * Writes one-line entries for connect, prepare and close to the log context's multiplexed stream,
 * each prefixed with the connection's identity hash in hex. Exceptions go to the DriverManager log
 * writer instead. print writes whatever it is given, whatever the flags set by
 * setDriverLogFilters.
 */
package com.borland.datastore.q2;

import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.PrintLogContext;
import java.io.PrintWriter;
import java.sql.DriverManager;

/**
 * Writes the driver's log lines to the log context's stream.
 */
public class SqlLog {
  // An error, to the JDBC log writer.
  public static void ex(Throwable ex) {
    PrintWriter w = DriverManager.getLogWriter();
    if(w != null)
      ex.printStackTrace(w);
  }

  public static void prepare(PrintLogContext log, DataStoreConnection con, State state, String sql) {
    print(log, con, "prepare: " + sql);
  }

  public static void close(PrintLogContext log, DataStoreConnection con, String fileName) {
    print(log, con, "close: " + fileName);
  }

  public static void connect(PrintLogContext log, DataStoreConnection con, String url) {
    print(log, con, "connect: " + url);
  }

  // filters names the kinds to log, e.g. "connect,prepare,errors,mirror".
  public static void setDriverLogFilters(PrintLogContext log, String filters) {
    // Matching is by substring after lower-casing, so "Errors" sets logErrors, and any name
    // containing "connect" turns on connect logging.
    String f = filters.toLowerCase();
    log.logConnect = f.contains("connect");
    log.logPrepare = f.contains("prepare");
    log.logErrors = f.contains("error");
    log.logMirror = f.contains("mirror");
    // Only the error and mirror flags feed the numeric filter; connect and prepare stay as
    // booleans.
    log.filter = (log.logErrors ? 64 : 0) | (log.logMirror ? 512 : 0);
  }

  private static void print(PrintLogContext log, DataStoreConnection con, String line) {
    PrintWriter out = log.getPrintLogMultiplex();
    if(out != null) {
      out.println(Integer.toHexString(System.identityHashCode(con)) + " " + line);
      out.flush();
    }
  }
}
