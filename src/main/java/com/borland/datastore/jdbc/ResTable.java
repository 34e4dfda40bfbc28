/*
 * Keys are array positions, and SqlState.message and SqlState.sqlState both split each entry at
 * its first colon into a message and an SQLSTATE. A null position only keeps the later keys at
 * their indexes.
 */
package com.borland.datastore.jdbc;

import com.borland.jb.util.StringArrayResourceBundle;

/**
 * "SQLSTATE:message" per key (SqlState splits at the first colon); 27, 29 and 35 are used whole.
 */
public class ResTable extends StringArrayResourceBundle {
  /**
   * Placeholders are filled by MessageFormat in SqlState.format with the arguments in the order
   * the helper passes them. For example, key 32 with "5" and "3" gives "Value 5 is out of range,
   * the maximum is 3". An entry with no colon must not reach sqlState, since indexOf gives -1 and
   * substring(0, -1) throws.
   */
  public ResTable() {
    // SqlState looks entries up by int key, so keep the order; null entries are not used.
    strings = new String[] {
      null, "HY000:The result set concurrency must be CONCUR_UPDATABLE to update it", null, null, null,
      "HY000:This result set cannot be updated", null, "HY024:Invalid fetch size",
      "07001:Not all parameters have been set", "HY000:No parameters were created", null,
      "HY010:There is no current statement", "HY106:A forward-only result set only fetches forward",
      "24000:Not allowed while on the insert row", "24000:Invalid operation on the insert row",
      "24000:Not on the insert row", "HY000:Invalid parameter {1} of {0}", "HY000:Invalid write",
      "08003:The database engine is closed", "HY010:Method called out of sequence", null,
      "22018:Cannot convert {1} to {0}", null, null, "HY000:Database engine error", "HY000:{0}", "22000:{0}",
      "An I/O error occurred", "42000:{0}", "ASCII stream", "22018:Possible type conversion error",
      "22001:Name too long: {0}", "22003:Value {0} is out of range, the maximum is {1}",
      "07009:Invalid column index or name", "HY000:I/O error", "Unicode stream", "25006:The database is read-only", null,
      "HY024:The fetch size must not exceed the maximum row count", "24000:The current row is the insert row",
      "22023:Invalid value {0}", "08003:The connection has been closed", "HY000:The value is locked",
      "08001:Cannot connect", "HY010:The statement has been closed", "0A000:Not supported",
      "24000:The cursor is after the last row", "HY000:The result set is not updatable",
      "24000:The cursor is before the first row", "22018:Conversion failed",
    };
  }
}
