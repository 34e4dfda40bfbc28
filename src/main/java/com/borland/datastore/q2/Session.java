package com.borland.datastore.q2;

import com.borland.dx.dataset.Variant;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The context a statement is resolved in. The session is also its own node factory, type context,
 * constants and table and column lists: the columns of the tables acquired in a scope are visible in it
 * and in the scopes entered from it, the innermost first.
 */
class Session {
  final Session constants = this, factory = this, typeContext = this, tables = this, columns = this;
  final ExprInfo noResult = new ExprInfo(null, Variant.UNASSIGNED_NULL);
  final DataStoreModel model;
  final State transaction;
  private final ArrayList<ColumnHolder> visible = new ArrayList<>();
  private final ArrayList<Integer> scopes = new ArrayList<>();

  Session(DataStoreModel model, State transaction) {
    this.model = model;
    this.transaction = transaction;
  }

  void enterScope(ForeignRef target, int mode) {
    scopes.add(visible.size());
  }

  void exitScope(ForeignRef target, int mode) {
    visible.subList(scopes.remove(scopes.size() - 1), visible.size()).clear();
  }

  // Tables are reached through their columns.
  void addTable(TableObj table, boolean b) {
  }

  void addColumns(ColumnHolder[] columns, boolean b) {
    Collections.addAll(visible, columns);
  }

  // Names match ignoring case; a qualified name also matches the table name or alias.
  ColumnHolder findColumn(TableName name) {
    int end = visible.size();
    for(int s = scopes.size() - 1; s >= 0; end = scopes.get(s--))
      for(int i = scopes.get(s); i < end; i++) {
        ColumnHolder h = visible.get(i);
        if(h.column.getColumnName().equalsIgnoreCase(name.name)
           && (name.qualifier == null || name.qualifier.toString().equalsIgnoreCase(h.owner.toString())))
          return h;
      }
    QueryError.columnNotFound(0, name.toString());
    return null;
  }

  ValueList createValueList(int queryId, ExprList values) {
    return new ValueList(values);
  }

  Expr createConstant(int queryId, Variant value) {
    Op c = new Op(Op.CONST, null, null);
    c.value = value;
    c.text = String.valueOf(value);
    return c;
  }

  Expr createColumnRef(int queryId, TableName name, Object a3, Object a4, Object a5) {
    return new ColumnRef(queryId, name, a3, a4, a5);
  }
}
