package com.borland.datastore.q2;

import com.borland.dx.dataset.Variant;

/**
 * A node of a parsed statement. resolve binds names and types (types is the Variant type a value should
 * take, or -6 for columns, -7 for a statement, -9 for a table); execute leaves a value in
 * connection.value.
 */
abstract class Expr {
  ExprInfo resultInfo;
  int location;
  String text;
  Op[] params; // of a statement: its ? markers, in order

  Expr(int queryId) {
  }

  void execute(ConnectionSource connection) {
  }

  Expr resolve(Session session, int types) {
    return this;
  }

  String getText() {
    return text;
  }

  ExprInfo getTypeInfo() {
    return resultInfo;
  }

  CursorSource getCursorSource() {
    return null;
  }

  Expr unwrap() {
    return this;
  }

  void bindColumn(ColumnHolder column, boolean b) {
  }

  // Values are converted to the column type when they are stored.
  Expr convert(Session session, DataType from, DataType to) {
    return this;
  }

  static Variant defaultValue(Session context, ColumnHolder column) {
    Variant v = new Variant();
    String d = column.column.getDefault();
    if(d == null)
      v.setAssignedNull();
    else {
      v.setString(d);
      ConvertVariant.convertVariant(v, column.dataType.variantType, -1, d);
    }
    return v;
  }
}
