/*
 * Base of statements that change rows of one target table; it keeps the target reference, the new
 * values wrapped in a ValueList, and the named columns as an array, which is null when none were
 * named.
 */
package com.borland.datastore.q2;

abstract class DmlStatement extends QueryStatement {
  ValueList valuesNode;
  ForeignRef target;
  Expr[] columnList;
  int updateCount;

  DmlStatement(int queryId, ForeignRef source, ExprList values, ForeignRef target, ExprList columns) {
    super(queryId);
    this.target = target;
    valuesNode = values == null ? null : new ValueList(values);
    columnList = ExprList.toArray(columns);
  }

  /**
   * Reuse is allowed only while the target table still has a data set.
   */
  boolean isReusable(ConnectionSource connection) {
    return target.table.getDataSet() != null;
  }

  void resolveAll(Expr[] exprs, Session session, int types) {
    for(int i = 0; exprs != null && i < exprs.length; i++)
      exprs[i] = exprs[i].resolve(session, types);
  }

  // One flag per table column: 1 if the column list names it.
  byte[] getColumnFlags() {
    byte[] flags = new byte[target.getTableInfo().columns.length];
    // Needs a non-null column list whose entries unwrap to resolved ColumnRefs.
    for(Expr e : columnList)
      flags[((ColumnRef) e.unwrap()).column.ordinal] = 1;
    return flags;
  }
}
