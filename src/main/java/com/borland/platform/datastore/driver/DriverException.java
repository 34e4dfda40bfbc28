/*
 * A SQLException type whose static helper hands a throwable to ExceptionChain.getOriginalMessage.
 */
package com.borland.platform.datastore.driver;

import com.borland.jb.util.ExceptionChain;

import java.sql.SQLException;

public class DriverException extends SQLException {
  public static String getOriginalMessage(Throwable ex) {
    return ExceptionChain.getOriginalMessage(ex);
  }
}
