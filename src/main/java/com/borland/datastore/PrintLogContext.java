package com.borland.datastore;

import java.io.PrintWriter;

/**
 * Log settings of one connection: the flags callers test before logging, the enabled mask bits
 * (64 errors, 512 mirror) and the sink (the connection's diagWriter), null while nothing is logged.
 */
public class PrintLogContext {
  public boolean logPrepare;
  public boolean logConnect;
  public boolean logErrors;
  public boolean logMirror;
  public int filter;
  public PrintWriter out;

  public PrintWriter getPrintLogMultiplex() {
    return out;
  }

  public void printStackTrace(int mask, Throwable ex) {
    if (out != null && (filter & mask) != 0) {
      ex.printStackTrace(out);
      out.flush();
    }
  }
}
