package com.borland.datastore.q2;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;

/**
 * A table named in a statement, with its alias or null. While a query runs, values and rowId hold the
 * table's current row.
 */
class ForeignRef extends Expr {
  final StreamRef stream;
  final TableName alias;
  TableObj table;
  Variant[] values;
  long rowId;

  ForeignRef(TableName name, TableName alias) {
    super(0);
    stream = new StreamRef(name);
    this.alias = alias;
    text = name.toString();
  }

  StreamRef streamRef() {
    return stream;
  }

  ForeignRef getTableRef() {
    return this;
  }

  // Acquires the table and makes its columns, and its row id as INTERNALROW, visible in the session.
  void resolveTable(Session session, int types) {
    TableName owner = alias != null ? alias : stream.name;
    table = session.model.acquireTable(session, 0, stream.name, owner, 0);
    values = new Variant[table.columns.length];
    for(int i = 0; i < values.length; i++) {
      values[i] = new Variant();
      table.columns[i].source = this;
    }
    ColumnHolder rowId = new ColumnHolder(owner, new Column("INTERNALROW", "INTERNALROW", Variant.LONG), -1, 0);
    rowId.source = this;
    session.columns.addColumns(new ColumnHolder[] {rowId}, false);
  }

  TableInfo getTableInfo() {
    return table;
  }
}
