package com.borland.datastore.q2;

import com.borland.dx.dataset.Variant;

/**
 * A constant, a ? parameter or an operator: AND, OR, NOT, IS NULL, ||, EXISTS and the comparisons.
 * Truth values are BOOLEAN variants; unknown is a null, and a null operand makes || and a comparison null.
 */
class Op extends Expr {
  static final int CONST = 0, PARAM = 1, AND = 2, OR = 3, NOT = 4, ISNULL = 5, CONCAT = 6, EXISTS = 7,
      EQ = 8, NE = 9, LT = 10, LE = 11, GT = 12, GE = 13;

  final int op;
  Expr left;
  Expr right;
  Variant value;       // CONST
  int index;           // PARAM: its position among the statement's parameters
  ColumnHolder column; // PARAM: the column it is given to, if any
  SelectExpr query;    // EXISTS

  Op(int op, Expr left, Expr right) {
    super(0);
    this.op = op;
    this.left = left;
    this.right = right;
  }

  Expr resolve(Session session, int types) {
    int t = op == CONCAT ? Variant.STRING : op <= NOT ? Variant.BOOLEAN : -6;
    if(left != null)
      left = left.resolve(session, t);
    if(right != null)
      right = right.resolve(session, op >= EQ ? left.getTypeInfo().type.variantType : t);
    // A parameter compared with a value takes the value's type.
    if(op >= EQ && left instanceof Op && ((Op) left).op == PARAM)
      left = left.resolve(session, right.getTypeInfo().type.variantType);
    if(query != null)
      query.resolve(session, -7);
    if(op == CONST)
      t = value.getType();
    else if(op == PARAM)
      t = types >= 0 ? types : resultInfo != null ? resultInfo.type.variantType : Variant.STRING;
    else if(op != CONCAT)
      t = Variant.BOOLEAN;
    resultInfo = new ExprInfo(this, t);
    return this;
  }

  void bindColumn(ColumnHolder column, boolean b) {
    this.column = column;
  }

  void execute(ConnectionSource c) {
    Variant r = new Variant();
    switch(op) {
      case CONST:
        r.setVariant(value);
        break;
      case PARAM:
        Variant p = c.state.params[index];
        if(p == null || p.isUnassignedNull())
          QueryError.badParameter(index);
        r.setVariant(p);
        break;
      case EXISTS:
        r.setBoolean(query.exists(c));
        break;
      case ISNULL:
        left.execute(c);
        r.setBoolean(c.value.isNull());
        break;
      case NOT:
        setTruth(r, 1 - truth(left, c));
        break;
      case AND:
      case OR: {
        // AND stops at false, OR at true; otherwise an unknown side makes the result unknown.
        int stop = op == AND ? 0 : 1, x = truth(left, c), y = x == stop ? x : truth(right, c);
        setTruth(r, x == stop || y == stop ? stop : x == 2 || y == 2 ? 2 : 1 - stop);
        break;
      }
      default: {
        left.execute(c);
        Variant x = c.value;
        right.execute(c);
        if(x.isNull() || c.value.isNull())
          r.setAssignedNull();
        else if(op == CONCAT)
          r.setString(x.getString() + c.value.getString());
        else {
          int k = ConvertVariant.compare(x, c.value);
          r.setBoolean(op == EQ ? k == 0 : op == NE ? k != 0 : op == LT ? k < 0 : op == LE ? k <= 0 : op == GT ? k > 0 : k >= 0);
        }
      }
    }
    c.value = r;
  }

  // 1 true, 0 false, 2 unknown (so that 1 - t negates a known value).
  static int truth(Expr e, ConnectionSource c) {
    e.execute(c);
    return c.value.isNull() ? 2 : c.value.getBoolean() ? 1 : 0;
  }

  private static void setTruth(Variant r, int t) {
    if(t == 1 || t == 0)
      r.setBoolean(t == 1);
    else
      r.setAssignedNull();
  }
}
