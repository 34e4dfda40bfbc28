/*
 * Transaction errors carry a numeric code and a message from the resource bundle; fail() always
 * throws and never returns normally.
 */
package com.borland.datastore;

public class TxException extends DataStoreException {
  // 6020: the connection is closed.
  static final int LOCK_TIMEOUT = 6001, SAVEPOINT = 6002, NOT_TRANSACTIONAL = 6003, CLOSED = 6020;

  public TxException(int errorCode, String message) {
    super(errorCode, message);
  }

  static TxException fail(int code, int res, Object... args) {
    throw new TxException(code, Res.bundle.format(res, args));
  }
}
