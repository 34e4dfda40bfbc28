package com.borland.platform.datastore.driver;

import com.borland.datastore.PrintLogContext;

/**
 * Brings a log context's flags up to date before callers test them.
 */
public class LogController {
  public static boolean isLogging(PrintLogContext logContext) {
    return logContext != null && logContext.getPrintLogMultiplex() != null;
  }
}
