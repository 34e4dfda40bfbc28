/*
 * Throws the engine's errors as DataSetExceptions carrying a code and a message built from the
 * names passed in. Each helper formats its text and hands it to fail, which holds the single
 * throw. Callers such as Session.findColumn therefore still write a return after the call, since
 * Java cannot see that it never returns.
 */
package com.borland.datastore.q2;

import com.borland.dx.dataset.DataSetException;

/**
 * The engine's errors. Every method throws.
 */
class QueryError extends DataSetException {
  private QueryError(int code, String message) {
    super(code, message);
  }

  /**
   * Declared without a throws clause, which the language allows only because DataSetException is
   * unchecked.
   */
  private static void fail(int code, String message) {
    throw new QueryError(code, message);
  }

  static void notSupported() {
    fail(0, "Operation not supported");
  }

  static void notFound(int code, String name) {
    fail(code, name + " not found");
  }

  static void dropIndexFailed(int code, String table, String index) {
    fail(code, "Cannot drop index " + index + " of " + table);
  }

  static void duplicateIndex(String index, String table) {
    fail(0, "Index " + index + " already exists on " + table);
  }

  static void duplicateTable(String table) {
    fail(0, "Table " + table + " already exists");
  }

  static void columnNotFound(int code, String column) {
    fail(code, "Column " + column + " not found");
  }

  static void openFailed() {
    fail(0, "Cannot open the connection");
  }

  static void valueCountMismatch(int location) {
    fail(0, "The number of values differs from the number of columns (at character " + location + ")");
  }

  static void typeMismatch(String text, String columnType, String valueType) {
    fail(0, text + ": a value of type " + valueType + " cannot be given to a column of type " + columnType);
  }

  static void syntax(String sql, int position) {
    fail(0, "Syntax error at " + position + " in: " + sql);
  }

  /**
   * The index is zero-based but shown one-based: index 0 reports Parameter 1.
   */
  static void badParameter(int index) {
    fail(0, "Parameter " + (index + 1) + " is not set or does not exist");
  }

  static void notUpdatable() {
    fail(0, "The result cannot be updated");
  }
}
