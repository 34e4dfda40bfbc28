package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

public class DataStoreException extends DataSetException {
  // Codes of the store; 2011 (file not found) lets the JDBC driver create the file on demand.
  static final int GENERIC = 2001, NOT_FOUND = 2011, NO_STREAM = 2012, EXISTS = 2013, INVALID_FILE = 2014,
      READ_ONLY = 2020, NO_RIGHTS = 2021, LOGIN = 2022;

  public DataStoreException(int errorCode, String message) {
    super(errorCode, message);
  }

  // Throws the exception with the message of com.borland.datastore.ResTable at index res.
  static DataStoreException fail(int code, int res, Object... args) {
    throw new DataStoreException(code, Res.bundle.format(res, args));
  }
}
