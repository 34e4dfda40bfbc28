/*
 * Wraps ArrayList so parsed lists of expressions can be created, inserted into and turned into
 * arrays.
 */
package com.borland.datastore.q2;

import java.util.ArrayList;

/**
 * An ordered list of expressions, null entries allowed.
 */
class ExprList extends ArrayList<Expr> {
  static ExprList create() {
    return new ExprList();
  }

  void insert(int index, Expr e) {
    add(index, e);
  }

  /**
   * A null list stays null rather than becoming an empty array.
   */
  static Expr[] toArray(ExprList list) {
    return list == null ? null : list.toArray(new Expr[list.size()]);
  }

  static ExprList fromArray(Expr[] exprs) {
    ExprList list = new ExprList();
    for(Expr e : exprs)
      list.add(e);
    return list;
  }
}
