package com.borland.datastore.q2;

/**
 * The type of an expression's value and the expression that produces it.
 */
class ExprInfo {
  Expr expr;
  DataType type;

  ExprInfo(Expr expr, int variantType) {
    this.expr = expr;
    type = new DataType(variantType);
  }
}
