// Stand-in for the library class: the unchecked exception of data set operations, with an error code.
package com.borland.dx.dataset;

public class DataSetException extends RuntimeException {
  // Codes of this stand-in (the store's own codes are 2000 and up).
  public static final int GENERIC = 1, NOT_FOUND = 2, IO = 3, CHAIN = 4, CONVERSION = 5;

  private final int errorCode;

  public DataSetException(int errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
  }

  public DataSetException(int errorCode, String message, Throwable cause) {
    super(message, cause);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }

  // Rethrows ex: a DataSetException as it is, any other one wrapped with its message.
  public static void throwExceptionChain(Exception ex) {
    if (ex instanceof DataSetException)
      throw (DataSetException) ex;
    throw new DataSetException(CHAIN, ex.getMessage(), ex);
  }

  public static void IOException(java.io.IOException ex) {
    throw new DataSetException(IO, ex.getMessage(), ex);
  }
}
