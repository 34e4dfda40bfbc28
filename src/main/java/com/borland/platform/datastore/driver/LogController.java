package com.borland.platform.datastore.driver;

import com.borland.datastore.PrintLogContext;

/**
 * Whether a log context writes anywhere. Its flags need no refreshing before callers test them:
 * SqlLog.setDriverLogFilters sets them.
 */
public class LogController {
  public static boolean isLogging(PrintLogContext logContext) {
    return logContext != null && logContext.getPrintLogMultiplex() != null;
  }
}
