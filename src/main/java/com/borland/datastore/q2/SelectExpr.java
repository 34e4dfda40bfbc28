package com.borland.datastore.q2;

import com.borland.datastore.Cursor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.Variant;

/**
 * SELECT items FROM tables [WHERE condition], run as a nested loop over the tables; the result rows are
 * collected into a cursor. No items means all columns. A query of one table that selects only its
 * columns is updatable: each result row then also holds the table row id, after its columns.
 */
class SelectExpr extends QueryStatement {
  ForeignRef[] sources;
  Expr where;
  Expr[] items;
  Column[] columns;
  boolean updatable;

  SelectExpr(int queryId, boolean distinct, ExprList selectList, Object groupBy, ExprList from, Expr where,
             Object having, Object orderBy) {
    super(queryId);
    items = ExprList.toArray(selectList);
    Expr[] f = ExprList.toArray(from);
    sources = new ForeignRef[f.length];
    System.arraycopy(f, 0, sources, 0, f.length);
    this.where = where;
  }

  boolean isReusable(ConnectionSource connection) {
    for(ForeignRef f : sources)
      if(f.table.getDataSet() == null)
        return false;
    return true;
  }

  Expr resolve(Session session, int types) {
    session.enterScope(null, types);
    for(ForeignRef f : sources)
      f.resolveTable(session, -9);
    if(items.length == 0) {
      ExprList all = ExprList.create();
      for(ForeignRef f : sources)
        for(ColumnHolder h : f.table.columns) {
          ColumnRef r = new ColumnRef(0, new TableName(h.owner, h.column.getColumnName()), null, null, null);
          r.column = h;
          all.add(r);
        }
      items = ExprList.toArray(all);
    }
    updatable = sources.length == 1;
    columns = new Column[items.length];
    for(int i = 0; i < items.length; i++) {
      Expr e = items[i] = items[i].resolve(session, -6);
      ColumnHolder h = e.unwrap() instanceof ColumnRef ? ((ColumnRef) e.unwrap()).column : null;
      String alias = e instanceof SelectItem ? ((SelectItem) e).alias : null;
      updatable &= h != null && h.ordinal >= 0;
      int type = e.resultInfo.type.variantType;
      columns[i] = h != null && alias == null ? h.column
          : new Column(alias != null ? alias : "EXPR" + (i + 1), null, type > Variant.ASSIGNED_NULL ? type : Variant.STRING);
    }
    if(where != null)
      where = where.resolve(session, Variant.BOOLEAN);
    session.exitScope(null, types);
    resultInfo = session.constants.noResult;
    return this;
  }

  // A statement of its own: the result becomes the state's cursor, within its row and field limits.
  void execute(ConnectionSource connection) {
    Cursor result = new Cursor(columns);
    scan(connection, 0, result, connection.state);
    connection.state.resultCursor = result;
  }

  Cursor open(ConnectionSource connection) {
    Cursor result = new Cursor(columns);
    scan(connection, 0, result, null);
    return result;
  }

  boolean exists(ConnectionSource connection) {
    return scan(connection, 0, null, null);
  }

  // Loops over the rows of sources[level] and the ones after it; true stops the loop: a row is found when
  // result is null, or the row limit is reached.
  private boolean scan(ConnectionSource c, int level, Cursor result, State limits) {
    if(level == sources.length) {
      if(where != null && Op.truth(where, c) != 1)
        return false;
      if(result == null)
        return true;
      Variant[] row = new Variant[items.length + (updatable ? 1 : 0)];
      for(int i = 0; i < items.length; i++) {
        items[i].execute(c);
        row[i] = c.value;
        int max = limits == null ? 0 : limits.fieldLimit;
        if(max > 0 && row[i].getType() == Variant.STRING && row[i].getString().length() > max)
          row[i].setString(row[i].getString().substring(0, max));
      }
      if(updatable) {
        row[items.length] = new Variant();
        row[items.length].setLong(sources[0].rowId);
      }
      result.addRow(row);
      return limits != null && limits.rowLimit > 0 && result.getEstimatedRowCount() >= limits.rowLimit;
    }
    ForeignRef f = sources[level];
    MatrixData md = f.table.getDataSet().getMatrixData();
    for(int i = 0; i < md.getRowCount(); i++) {
      md.getRow(f.rowId = md.getInternalRow(i), f.values);
      if(scan(c, level + 1, result, limits))
        return true;
    }
    return false;
  }

  /**
   * Inserts (row < 0), updates or, with values null, deletes a row of the table through this updatable
   * query's result. values holds one value per result column (unassigned ones are left as they are); row
   * is a position in result.
   */
  void change(ConnectionSource c, Cursor result, Variant[] values, long row) {
    if(!updatable)
      QueryError.notUpdatable();
    TableObj t = sources[0].table;
    c.txManager.begin(true);
    c.locks.lock(t.getLockName(), 162);
    MatrixData md = t.getDataSet().getMatrixData();
    Variant[] r = new Variant[t.columns.length];
    for(int i = 0; i < r.length; i++)
      r[i] = new Variant();
    long id = -1;
    if(row >= 0) {
      if(!result.findPosition(row))
        QueryError.notFound(0, "Row " + row);
      md.getRow(id = result.getValue(items.length).getLong(), r);
      if(values == null) {
        md.deleteRow(id);
        return;
      }
    }
    for(int i = 0; i < items.length; i++)
      if(!values[i].isUnassignedNull()) {
        ColumnHolder h = ((ColumnRef) items[i].unwrap()).column;
        r[h.ordinal].setVariant(values[i]);
        ConvertVariant.convertVariant(r[h.ordinal], h.dataType.variantType, -1, h.column.getColumnName());
        if(id >= 0)
          result.getValue(i).setVariant(r[h.ordinal]);
      }
    if(id >= 0)
      md.updateRow(id, r);
    else
      md.addRow(r);
  }
}
