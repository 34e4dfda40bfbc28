/*
 * Base for non-query statements, whose defaults report no cursor, no column list, zero updates, a
 * row id of -1 and reusability; subclasses override what applies.
 */
package com.borland.datastore.q2;

import com.borland.datastore.Cursor;

abstract class QueryStatement extends Expr {
  boolean isReusable(ConnectionSource connection) {
    return true;
  }

  boolean isQuery() {
    return false;
  }

  QueryStatement asStatement() {
    return this;
  }

  Expr[] getColumnList() {
    return null;
  }

  int getUpdateCount() {
    return 0;
  }

  long getRowId() {
    return -1;
  }

  Cursor openCursor() {
    return null;
  }

  Cursor getCursor() {
    return null;
  }

  QueryStatement(int queryId) {
    super(queryId);
  }
}
