// Stand-in for the library class: a row or key failed a constraint.
package com.borland.dx.dataset;

public class ValidationException extends DataSetException {
  public static final int DUPLICATE_KEY = 100, KEY_COLUMN_MISMATCH = 101, FOREIGN_KEY_VIOLATION = 102;

  public ValidationException(int errorCode, String message) {
    super(errorCode, message);
  }

  public static void duplicateKey(String indexName) {
    throw new ValidationException(DUPLICATE_KEY, "Duplicate key value for unique index " + indexName);
  }

  public static void foreignKeyColumnMismatch(String keyName) {
    throw new ValidationException(KEY_COLUMN_MISMATCH,
        "Foreign key " + keyName + ": referencing and referenced columns do not match");
  }

  public static void foreignKeyViolation(String keyName, String query) {
    throw new ValidationException(FOREIGN_KEY_VIOLATION, "Foreign key " + keyName + " is violated by rows of: " + query);
  }
}
