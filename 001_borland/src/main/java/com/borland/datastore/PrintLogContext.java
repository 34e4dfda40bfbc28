package com.borland.datastore;

import java.io.PrintStream;

/**
 * Log settings of one connection: the flags callers test before logging, the enabled mask bits
 * (64 errors, 512 mirror) and the sink, null while nothing is logged.
 */
public class PrintLogContext {
  public boolean logPrepare;
  public boolean logConnect;
  public boolean logErrors;
  public boolean logMirror;
  public int filter;
  public PrintStream out;

  public PrintStream getPrintLogMultiplex() {
    return out;
  }

  public void printStackTrace(int mask, Throwable ex) {
    if (out != null && (filter & mask) != 0)
      ex.printStackTrace(out);
  }
}
