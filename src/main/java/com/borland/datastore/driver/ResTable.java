/*
 * Supplies the driver's message table, which Res loads by this class name. The constructor fills
 * strings once, and a message's position in the array is its int key. Entries may hold
 * MessageFormat placeholders such as {0}.
 */
package com.borland.datastore.driver;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable extends StringArrayResourceBundle {
  /**
   * A public no-argument constructor lets ResourceBundle.getBundle create the class by its name.
   */
  public ResTable() {
    // Entries are looked up by int key, so keep the order; null entries are not used.
    strings = new String[] {
      null, "{0}", "The database could not be opened read-only", "The database is read-only",
      "The mirror protocol of the client does not match", "String too long: {0}", "I/O error: {0}", null,
      "{0} is not a valid database property name", null, null, null, null, null,
      "The blob of the row was not found", null, null, null, null,
      "A TXMANAGER_BIRTHSTAMP can only be given when {0} is created", "{0}", null, null, "{0}\n{1}", null, null,
      null, "Invalid request", null, null, null, null, null, null, "{0}", null, null, null, "Connection error",
      null, "The connection has been closed", null, null, null, null,
      "The server can only be shut down from the local host, not from {0}",
      "No value given for the database property {0}", "Invalid argument",
    };
  }
}
