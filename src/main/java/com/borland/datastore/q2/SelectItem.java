package com.borland.datastore.q2;

/**
 * An item of a select list, with its alias or null.
 */
class SelectItem extends Expr {
  Expr expr;
  final String alias;

  SelectItem(int queryId, Expr expr, Object alias) {
    super(queryId);
    this.expr = expr;
    this.alias = (String) alias;
    text = expr.text;
  }

  Expr resolve(Session session, int types) {
    expr = expr.resolve(session, types);
    resultInfo = expr.resultInfo;
    return this;
  }

  void execute(ConnectionSource connection) {
    expr.execute(connection);
  }

  Expr unwrap() {
    return expr.unwrap();
  }
}
