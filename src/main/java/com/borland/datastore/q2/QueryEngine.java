package com.borland.datastore.q2;

import com.borland.datastore.Savepoint;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.PatternMatch;
import java.sql.SQLException;

/**
 * Parses and runs the statements of one connection, and ends its transactions.
 */
public class QueryEngine extends ConnectionSource {
  private boolean autoCommit = true;

  public QueryEngine(DataStoreModel model) {
    this.model = model;
  }

  /**
   * Parses and resolves state.sql into state.ast (left null on failure); returns the number of ?
   * parameters.
   */
  public int parse(State state) throws SQLException {
    state.ast = null;
    state.executed = false;
    state.releaseTables();
    model.evictStale();
    Parser parser = new Parser(state.sql);
    QueryStatement ast = parser.statement();
    ast.params = parser.params.toArray(new Op[parser.params.size()]);
    ast.resolve(new Session(model, state), -7);
    if(state.params.length != ast.params.length)
      state.params = new Variant[ast.params.length];
    state.ast = ast;
    return ast.params.length;
  }

  // Runs state.ast; a statement that cannot run again, or whose tables changed, is parsed again first.
  public void execute(State state) throws SQLException {
    if(state.ast == null || state.executed && !state.ast.isReusable(this))
      parse(state);
    if(state.resultCursor != null)
      state.resultCursor.close();
    state.resultCursor = null;
    state.updateCount = -1;
    this.state = state;
    state.ast.execute(this);
    state.executed = true;
  }

  public boolean isAutoCommit() throws SQLException {
    return autoCommit;
  }

  public void setAutoCommit(boolean autoCommit) throws SQLException {
    if(autoCommit && !this.autoCommit)
      commit();
    this.autoCommit = autoCommit;
  }

  public void autoCommit() throws SQLException {
    if(autoCommit)
      commit();
  }

  public void autoRollback() throws SQLException {
    if(autoCommit)
      rollback(null);
  }

  public void commit() throws SQLException {
    model.con.commit();
  }

  // null rolls back the whole transaction.
  public void rollback(Savepoint savepoint) throws SQLException {
    if(savepoint == null)
      model.con.rollback();
    else
      model.con.rollback(savepoint);
  }

  public void setSavepoint(Savepoint savepoint) throws SQLException {
    model.con.setSavepoint(savepoint);
  }

  // A Variant to fill for parameter index of ast; null for an invalid index.
  public Variant getParameterValue(QueryStatement ast, int index) throws SQLException {
    return ast == null || index < 0 || index >= ast.params.length ? null : new Variant();
  }

  // The value of output parameter index; statements here have input parameters only, so it is the input.
  public static Variant getParameterValue(State state, int index) throws SQLException {
    if(index < 0 || index >= state.params.length)
      QueryError.badParameter(index);
    return state.params[index] != null ? state.params[index] : new Variant();
  }

  // (state, 0, null) clears all parameters.
  public static void setParameter(State state, int index, Variant value) throws SQLException {
    if(value == null && index == 0) {
      state.params = new Variant[state.params.length];
      return;
    }
    if(index < 0 || index >= state.params.length)
      QueryError.badParameter(index);
    Variant v = new Variant();
    v.setVariant(value);
    state.params[index] = v;
  }

  // 1 for a column of an updatable result.
  public static int getColumnFlags(State state, int column, int dataType) throws SQLException {
    return state.isUpdateable() ? 1 : 0;
  }

  // Statements here have no output parameters.
  public static void checkOutputParameter(State state, int index) throws SQLException {
    QueryError.notSupported();
  }

  // A LIKE pattern (% any run, _ one character), the one mode there is; callers give no escape character.
  public static PatternMatch createPatternMatch(int mode, String pattern, char escape) {
    PatternMatch match = new PatternMatch();
    match.setPattern(pattern);
    match.setMultiChar('%');
    match.setSingleChar('_');
    return match;
  }

  // A row written through the updatable result of state (see SelectExpr.change), committed in auto-commit
  // mode.
  void change(State state, Variant[] values, long row) throws SQLException {
    if(!state.isUpdateable() || state.resultCursor == null)
      QueryError.notUpdatable();
    this.state = state;
    ((SelectExpr) state.ast).change(this, state.resultCursor, values, row);
    autoCommit();
  }
}
