/*
 * Creates a transactional datastore in a temporary folder, opens it through a DataStoreConnection,
 * and runs SQL through a QueryEngine over a DataStoreModel. state() parses a State and binds its
 * parameters, run() executes it and autocommits, returning the update count, and rows() renders
 * the result cursor as text. Each test starts with dept holding rows 1 sales and 2 dev, and an
 * empty emp with a primary key, a foreign key to dept and a unique index on code. The tests cover
 * DDL, parameters, null logic, deletes, constraints and updatable results.
 */
package com.borland.datastore.q2;

import static org.junit.Assert.*;

import com.borland.datastore.Cursor;
import com.borland.datastore.DataStore;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.TxManager;
import com.borland.dx.dataset.Variant;
import java.io.File;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// SQL run through QueryEngine on a transactional datastore, as the drivers run it.
public class QueryEngineTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private QueryEngine engine;

  @Before
  public void open() throws Exception {
    String file = new File(tmp.getRoot(), "q.jds").getPath();
    DataStore store = new DataStore();
    store.setFileName(file);
    store.setUserName("admin");
    store.setTxManager(new TxManager());
    store.create();
    // The store is created with a TxManager and shut down before the connection opens the same
    // file by name.
    store.shutdown();
    DataStoreConnection con = new DataStoreConnection();
    con.setFileName(file);
    con.setUserName("admin");
    con.open();
    engine = new QueryEngine(new DataStoreModel(con));
    run("CREATE TABLE dept (id INT PRIMARY KEY, name VARCHAR(20))");
    run("CREATE TABLE emp (id INT, name VARCHAR(20), code VARCHAR(5), dept INT, PRIMARY KEY (id),"
        + " CONSTRAINT emp_dept FOREIGN KEY (dept) REFERENCES dept (id))");
    run("CREATE UNIQUE INDEX emp_code ON emp (code)");
    run("INSERT INTO dept VALUES (1, 'sales')");
    run("INSERT INTO dept VALUES (2, 'dev')");
  }

  /**
   * sql must be set before parse, and parameters are bound after it with 0-based indexes. value()
   * turns an Integer into INT and anything else into STRING.
   */
  private State state(String sql, Object... params) throws Exception {
    State s = new State();
    s.init(engine.model);
    s.sql = sql;
    engine.parse(s);
    for(int i = 0; i < params.length; i++)
      QueryEngine.setParameter(s, i, value(params[i]));
    return s;
  }

  private long run(String sql, Object... params) throws Exception {
    State s = state(sql, params);
    engine.execute(s);
    // Each run commits; rows() only executes.
    engine.autoCommit();
    return s.updateCount;
  }

  // The rows of a query, one column separated by commas, rows by semicolons.
  private String rows(String sql) throws Exception {
    State s = state(sql);
    engine.execute(s);
    StringBuilder b = new StringBuilder();
    Cursor c = s.resultCursor;
    // Columns are joined by commas and every row ends with a semicolon, so one emp row reads
    // "10,ann,null,1;", with nulls printed as null.
    for(boolean on = c.first(); on; on = c.next())
      for(int i = 0; i < c.getColumns().length; i++)
        b.append(c.getValue(i)).append(i + 1 < c.getColumns().length ? "," : ";");
    return b.toString();
  }

  /**
   * A refusal must be a RuntimeException whose message contains the fragment. fail throws
   * AssertionError, which this catch does not take.
   */
  private void refused(String sql, String message) throws Exception {
    try {
      run(sql);
      fail(sql);
    }
    catch(RuntimeException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
  }

  @Test
  public void tablesAreCreatedFilledQueriedChangedAndDropped() throws Exception {
    assertEquals(1, run("INSERT INTO emp (id, name, dept) VALUES (?, ?, ?)", 10, "ann", 1));
    assertEquals("10,ann,null,1;", rows("SELECT * FROM emp"));
    // The default reaches only new rows, so ann keeps a null grade while bob gets B.
    run("ALTER TABLE emp ADD grade VARCHAR(2) DEFAULT 'B'");
    run("INSERT INTO emp (id, name) VALUES (11, 'bob')");
    assertEquals("ann,null;bob,B;", rows("SELECT name, grade FROM emp"));
    run("ALTER TABLE emp DROP grade");
    assertEquals("ann;bob;", rows("SELECT e.name FROM emp e"));
    run("DROP INDEX emp_code ON emp");
    run("DROP TABLE emp");
    refused("SELECT * FROM emp", "EMP not found");
  }

  @Test
  public void parametersAreTakenInOrderAndCountsMustMatch() throws Exception {
    State s = state("INSERT INTO emp (id, name, code) VALUES (?, ?, ?)");
    // Parameter types come from the target columns, so the first one is INT from id.
    assertEquals(3, s.getParameterInfo().types.length);
    assertEquals(Variant.INT, s.getParameterInfo().types[0]);
    try {
      engine.execute(s);
      fail("parameters not set");
    }
    catch(RuntimeException e) {
      // The message counts from 1 while setParameter counts from 0.
      assertEquals("Parameter 1 is not set or does not exist", e.getMessage());
    }
    // The same parsed State is executed twice with new values, adding two rows.
    for(int i = 0; i < 2; i++) {
      QueryEngine.setParameter(s, 0, value(20 + i));
      QueryEngine.setParameter(s, 1, value("p" + i));
      QueryEngine.setParameter(s, 2, value("c" + i));
      engine.execute(s);
    }
    assertEquals("20,p0,c0;21,p1,c1;", rows("SELECT id, name, code FROM emp"));
    refused("INSERT INTO emp (id, name) VALUES (1)", "The number of values differs from the number of columns");
    refused("INSERT INTO dept VALUES (3)", "The number of values differs from the number of columns");
  }

  private static Variant value(Object o) {
    Variant v = new Variant();
    v.setAsObject(o, o instanceof Integer ? Variant.INT : Variant.STRING);
    return v;
  }

  @Test
  public void whereHandlesNullsConcatenationAndSubqueries() throws Exception {
    run("INSERT INTO emp VALUES (10, 'ann', 'a', 1)");
    run("INSERT INTO emp VALUES (11, 'bob', NULL, 2)");
    run("INSERT INTO emp (id, name) VALUES (12, 'cy')");
    assertEquals("bob;cy;", rows("SELECT name FROM emp WHERE code IS NULL"));
    // a comparison with a null is unknown, so NOT of it is not true either
    assertEquals("ann;", rows("SELECT name FROM emp WHERE NOT code <> 'a' OR dept = 9"));
    // cy has a null dept, so the join drops her.
    assertEquals("ann/sales;bob/dev;", rows("SELECT e.name || '/' || d.name AS who FROM emp e, dept d WHERE e.dept = d.id"));
    // sales has ann, whose code is not null, and is excluded; dev's only employee bob has a null
    // code, so only dev remains.
    assertEquals("dev;", rows("SELECT name FROM dept d WHERE NOT EXISTS"
                              + " (SELECT * FROM emp WHERE emp.dept = d.id AND code IS NOT NULL)"));
    // An empty string stays empty, but concatenating it with NULL gives null.
    assertEquals(",null;", rows("SELECT '' AS a, '' || NULL AS b FROM dept WHERE id = 1"));
  }

  @Test
  public void deletesReportTheRowsTheyRemoved() throws Exception {
    for(int i = 0; i < 14; i++)
      run("INSERT INTO emp (id, name) VALUES (?, 'e')", i);
    assertEquals(0, run("DELETE FROM emp WHERE id > 20"));
    // Ids run from 0 to 13, so 0 and 1 are removed.
    assertEquals(2, run("DELETE FROM emp WHERE id < 2"));
    // This removes ids 3 to 13, which is 11 rows, and leaves id 2 for the final delete.
    assertEquals(11, run("DELETE FROM emp WHERE id > 2")); // more than fit the id buffer
    assertEquals(1, run("DELETE FROM emp"));
    assertEquals("", rows("SELECT * FROM emp"));
  }

  @Test
  public void constraintsRefuseDuplicatesAndOrphans() throws Exception {
    run("INSERT INTO emp VALUES (10, 'ann', 'a', 1)");
    // The primary key refuses id 10, the next line's unique index refuses code 'a', and dept 9
    // breaks the EMP_DEPT foreign key.
    refused("INSERT INTO emp VALUES (10, 'bob', 'b', 1)", "duplicate");
    refused("INSERT INTO emp VALUES (11, 'bob', 'a', 1)", "duplicate");
    refused("INSERT INTO emp VALUES (11, 'bob', 'b', 9)", "EMP_DEPT");
    refused("CREATE TABLE dept (x INT)", "DEPT already exists");
    run("DROP INDEX emp_code ON emp");
    // With the unique index dropped, a second code 'a' is accepted.
    run("INSERT INTO emp VALUES (11, 'bob', 'a', 2)");
    assertEquals("10;11;", rows("SELECT id FROM emp WHERE code = 'a'"));
  }

  @Test
  public void anUpdateShowsInTheResultAndOnlyTableColumnsAreUpdatable() throws Exception {
    State s = state("SELECT name, id FROM dept WHERE id > 1");
    // mkUpdateable is set before execute, and the change is read back through the same
    // resultCursor.
    s.mkUpdateable = true;
    engine.execute(s);
    s.update(engine, new Variant[] {value("devel"), new Variant(), value(0)});
    assertEquals("devel", s.resultCursor.getValue(0).getString());
    State t = state("SELECT name || '' FROM dept");
    t.mkUpdateable = true;
    // A computed column makes the query not updatable.
    assertFalse(t.isUpdateable());
  }
}
