package com.borland.datastore.q2;

import com.borland.dx.dataset.Variant;

/**
 * A column named in a statement; its value is that of the current row of the table reference it belongs
 * to.
 */
class ColumnRef extends Expr {
  final TableName name;
  ColumnHolder column;

  ColumnRef(int queryId, TableName name, Object a3, Object a4, Object a5) {
    super(queryId);
    this.name = name;
    text = name.toString();
  }

  Expr resolve(Session session, int types) {
    if(column == null)
      column = session.findColumn(name);
    resultInfo = new ExprInfo(this, column.dataType.variantType);
    return this;
  }

  void execute(ConnectionSource connection) {
    Variant v = new Variant();
    ForeignRef source = column.source;
    if(column.ordinal < 0)
      v.setLong(source.rowId);
    else
      v.setVariant(source.values[column.ordinal]);
    connection.value = v;
  }
}
