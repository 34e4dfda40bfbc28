/*
 * setUp gives each test the URL of a file in its own temporary folder, and open appends driver
 * options to it. emp builds DEPT and EMP, with a unique index on EMP's NAME and one employee in
 * department 7 but no DEPT rows. fails checks both the SQLState and part of the message, and rows
 * reads a query back as a string. The tests cover DML and transactions, result-set updates and
 * position errors, metadata, foreign keys, and error states.
 */
package com.borland.datastore.driver;

import static org.junit.Assert.*;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The local JDBC driver as a program uses it, through DriverManager.
public class LDriverTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private String url;

  @Before
  public void setUp() {
    url = "jdbc:datastore:" + new File(tmp.getRoot(), "d.jds").getPath();
  }

  /**
   * Options follow the URL as ";key=value" pairs, e.g. ";create=true".
   */
  private Connection open(String options) throws SQLException {
    return DriverManager.getConnection(url + options);
  }

  /**
   * Joins column 1 as an int and column 2 as a string for each row, separated by spaces, e.g.
   * "2two 4n4".
   */
  private static String rows(Statement st, String sql) throws SQLException {
    StringBuilder b = new StringBuilder();
    try (ResultSet rs = st.executeQuery(sql)) {
      while (rs.next())
        b.append(rs.getInt(1)).append(rs.getString(2)).append(' ');
    }
    return b.toString().trim();
  }

  /**
   * The AssertionError from fail is not a SQLException, so a statement that does not throw fails
   * the test; the exception's own message is the assertion message.
   */
  private static void fails(String state, String message, Sql sql) {
    try {
      sql.run();
      fail("no error");
    } catch (SQLException e) {
      assertEquals(e.getMessage(), state, e.getSQLState());
      assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
  }

  /**
   * Lets the lambdas throw SQLException, which Runnable does not allow.
   */
  interface Sql {
    void run() throws SQLException;
  }

  private Connection emp() throws SQLException {
    Connection c = open(";create=true");
    Statement st = c.createStatement();
    st.executeUpdate("CREATE TABLE DEPT (ID INT PRIMARY KEY, NAME VARCHAR(20))");
    st.executeUpdate("CREATE TABLE EMP (ID INT PRIMARY KEY, NAME VARCHAR(20), DEPT INT)");
    st.executeUpdate("CREATE UNIQUE INDEX EMP_NAME ON EMP (NAME)");
    // Department 7 has no DEPT row yet, which the foreign-key test relies on.
    st.executeUpdate("INSERT INTO EMP VALUES (1, 'ann', 7)");
    return c;
  }

  @Test
  public void createQueryUpdateAndReopenReadOnly() throws Exception {
    Properties info = new Properties();
    info.setProperty("create", "true");
    info.setProperty("logFilters", "connect");
    StringWriter log = new StringWriter();
    // With logFilters set to connect, the driver writes a "connect: url" line to this writer.
    info.put("diagWriter", new PrintWriter(log));
    Connection c = DriverManager.getConnection(url, info);
    // substring(15) removes the 15-character "jdbc:datastore:" and leaves the file path.
    assertTrue(new File(url.substring(15)).exists());
    assertTrue(log.toString().contains("connect: " + url));
    Statement st = c.createStatement();
    st.executeUpdate("CREATE TABLE T (ID INT PRIMARY KEY, NAME VARCHAR(20))");
    PreparedStatement ps = c.prepareStatement("INSERT INTO T VALUES (?, ?)");
    for (int i = 1; i <= 3; i++) {
      ps.setInt(1, i);
      ps.setString(2, "n" + i);
      assertEquals(1, ps.executeUpdate());
    }
    ResultSet rs = st.executeQuery("SELECT ID, NAME FROM T");
    assertTrue(rs.next());
    assertEquals(1, rs.getInt("ID"));
    assertEquals("n1", rs.getString(2));

    rs = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE)
        .executeQuery("SELECT ID, NAME FROM T");
    rs.absolute(2);
    rs.updateString("NAME", "two");
    rs.updateRow();
    rs.moveToInsertRow();
    rs.updateInt(1, 4);
    rs.updateString(2, "n4");
    rs.insertRow();
    rs.moveToCurrentRow();
    rs.first();
    rs.deleteRow();
    // Starting from 1n1 2n2 3n3, row 2 became "two", 4n4 was inserted and the first row deleted.
    assertEquals("2two 3n3 4n4", rows(st, "SELECT ID, NAME FROM T"));

    c.setAutoCommit(false);
    st.executeUpdate("DELETE FROM T WHERE ID = 3");
    c.commit();
    st.executeUpdate("DELETE FROM T");
    // The committed delete of 3 stays, and the delete of every row is rolled back.
    c.rollback();
    c.close();

    c = open(";readonly=true;fileio=mapped"); // the store's one file access mode serves any fileio
    assertTrue(c.isReadOnly());
    assertEquals("2two 4n4", rows(c.createStatement(), "SELECT ID, NAME FROM T"));
    c.close();
  }

  @Test
  public void foreignKeyCheckAndMetaData() throws Exception {
    Connection c = emp();
    Statement st = c.createStatement();
    String fk = "ALTER TABLE EMP ADD FOREIGN KEY (DEPT) REFERENCES DEPT (ID)";
    // EMP's DEPT 7 has no DEPT row, so adding the key fails with 23000; the message contains the
    // check query's text.
    fails("23000", "select internalrow from EMP", () -> st.executeUpdate(fk));
    st.executeUpdate("INSERT INTO DEPT VALUES (7, 'x')");
    st.executeUpdate(fk);

    DatabaseMetaData md = c.getMetaData();
    ResultSet rs = md.getTables(null, null, "%", new String[] {"TABLE"});
    // Tables come back in name order, DEPT before EMP.
    assertTrue(rs.next() && rs.getString("TABLE_NAME").equals("DEPT") && rs.next());
    assertEquals("EMP TABLE", rs.getString(3) + " " + rs.getString("TABLE_TYPE"));
    assertFalse(rs.next());
    rs = md.getColumns(null, null, "EMP", "NA%");
    assertTrue(rs.next());
    // 12 is java.sql.Types.VARCHAR, and NAME is column 2.
    assertEquals("NAME VARCHAR 12 2", rs.getString("COLUMN_NAME") + " " + rs.getString("TYPE_NAME") + " "
        + rs.getInt("DATA_TYPE") + " " + rs.getInt("ORDINAL_POSITION"));
    assertFalse(rs.next());
    rs = md.getPrimaryKeys(null, null, "EMP");
    assertTrue(rs.next());
    assertEquals("ID 1", rs.getString("COLUMN_NAME") + " " + rs.getShort("KEY_SEQ"));
    rs = md.getImportedKeys(null, null, "EMP");
    assertTrue(rs.next());
    assertEquals("DEPT.ID EMP.DEPT", rs.getString("PKTABLE_NAME") + "." + rs.getString("PKCOLUMN_NAME") + " "
        + rs.getString("FKTABLE_NAME") + "." + rs.getString("FKCOLUMN_NAME"));
    rs = md.getExportedKeys(null, null, "DEPT");
    assertTrue(rs.next() && rs.getString("FKTABLE_NAME").equals("EMP"));
    rs = md.getIndexInfo(null, null, "EMP", false, false);
    String indexes = "";
    while (rs.next())
      indexes += rs.getString("COLUMN_NAME") + rs.getBoolean("NON_UNIQUE") + " ";
    // Both the primary key on ID and the unique index on NAME report NON_UNIQUE false.
    assertEquals("IDfalse NAMEfalse ", indexes);
    c.close();
  }

  @Test
  public void updateInterfaceChecksPosition() throws Exception {
    Connection c = emp();
    ResultSet ro = c.createStatement().executeQuery("SELECT ID, NAME FROM EMP");
    ro.next();
    // A default statement's result set is read-only, so updates fail with HY000; being
    // forward-only, previous fails with HY106.
    fails("HY000", "CONCUR_UPDATABLE", () -> ro.updateString(2, "x"));
    fails("HY106", "forward", ro::previous);
    ResultSet rs = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE)
        .executeQuery("SELECT ID, NAME FROM EMP");
    // Before the first next, no row is current, so updates and deletes fail with 24000.
    fails("24000", "before the first", () -> rs.updateString(2, "x"));
    fails("24000", "before the first", rs::deleteRow);
    fails("24000", "Not on the insert row", rs::insertRow);
    rs.moveToInsertRow();
    fails("24000", "insert row", rs::updateRow);
    rs.updateInt(1, 2);
    rs.updateString(2, "ann");
    // ID 2 is new, but "ann" repeats a NAME under the unique index EMP_NAME.
    fails("23000", "duplicate key", rs::insertRow);
    rs.afterLast();
    fails("24000", "after the last", rs::deleteRow);
    // previous from after the last row lands on the last row.
    assertTrue(rs.previous() && rs.isLast());
    // The query has two columns, so index 3 and an unknown name both fail with 07009.
    fails("07009", "column", () -> rs.getString(3));
    fails("07009", "column", () -> rs.findColumn("NOPE"));
    c.close();
  }

  @Test
  public void errorStates() throws Exception {
    // Without create=true, opening a file that does not exist fails with 08001.
    fails("08001", "", () -> open(""));
    Connection c = emp();
    Statement st = c.createStatement();
    fails("42000", "SELEC", () -> st.executeQuery("SELEC * FROM EMP"));
    PreparedStatement ps = c.prepareStatement("INSERT INTO EMP VALUES (?, 'bob', 1)");
    ps.setString(1, "two");
    // "two" cannot become INT, so the update fails with 22000.
    fails("22000", "INT", ps::executeUpdate);
    ResultSet rs = st.executeQuery("SELECT ID, NAME FROM EMP");
    rs.next();
    fails("22018", "Cannot convert INT to ASCII stream", () -> rs.getAsciiStream(1));
    // Reading the NAME "ann" as an int fails with 22000, and the message names the value.
    fails("22000", "ann", () -> rs.getInt(2));
    st.executeUpdate("INSERT INTO EMP (ID) VALUES (2)");
    ResultSet noName = c.createStatement().executeQuery("SELECT NAME FROM EMP WHERE ID = 2");
    noName.next();
    assertNull(noName.getURL(1)); // a null is no URL
    c.close();
    fails("08003", "closed", () -> st.executeQuery("SELECT ID FROM EMP"));
    fails("08003", "closed", c::createStatement);
    // After close, the connection and the statements made on it fail with 08003.
    fails("08003", "closed", c::commit);
  }
}
