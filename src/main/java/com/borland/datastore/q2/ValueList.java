package com.borland.datastore.q2;

/**
 * The VALUES of an INSERT.
 */
class ValueList {
  Expr[] items;

  ValueList(ExprList values) {
    items = ExprList.toArray(values);
  }

  ValueList getValues() {
    return this;
  }
}
