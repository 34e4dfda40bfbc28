/*
 * Each test opens connections on a store file created in its own temporary folder and calls
 * DB_ADMIN there, reading results back through the DataSets, ResultSets and streams it returns.
 * The tests cover database properties, the status log and its filters, locks with privilege lists,
 * VERIFY's error counts, and refusal of admin procedures to a user without administrator rights.
 */
package com.borland.datastore;

import static org.junit.Assert.*;

import com.borland.datastore.driver.DB_ADMIN;
import com.borland.datastore.driver.LDriverConnection;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// DB_ADMIN's procedures through connections of the local JDBC driver.
public class DbAdminTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Every call within one test opens the same a.jds, so a second connection joins the store the
   * first one created.
   */
  private Connection connect(String user) throws Exception {
    Properties p = new Properties();
    p.setProperty("user", user);
    p.setProperty("password", "pw");
    p.setProperty("create", "true");
    return DriverManager.getConnection("jdbc:datastore:" + new File(tmp.getRoot(), "a.jds").getPath(), p);
  }

  private static String read(InputStream in) throws Exception {
    try (InputStream i = in) {
      return new String(i.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /**
   * Passes only if r throws a DataSetException whose message contains message; fail's
   * AssertionError is not caught and ends the test.
   */
  private static void fails(String message, Runnable r) {
    try {
      r.run();
      fail(message);
    } catch (DataSetException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
  }

  @Test
  public void alteredPropertiesReadBackAndBadListsFail() throws Exception {
    Connection c = connect("ADMIN");
    // Only this connection is open, so the count is 1.
    assertEquals(1, DB_ADMIN.GET_DATABASE_STATUS(c).getInt("CONNECTIONS"));
    // Entries may be separated by commas or by newlines; this list mixes both.
    DB_ADMIN.ALTER_DATABASE(c, "B_LOG_DIR=" + tmp.getRoot() + ",MAX_OPEN_LOGS=7\nSOFT_COMMIT=true");
    DataSet p = DB_ADMIN.GET_DATABASE_PROPS(c);
    assertEquals(tmp.getRoot().getPath(), p.getString("B_LOG_DIR"));
    assertEquals(7, p.getInt("MAX_OPEN_LOGS"));
    // LOG_ENABLED is not set here and still reads back as true.
    assertTrue(p.getBoolean("SOFT_COMMIT") && p.getBoolean("LOG_ENABLED"));
    fails("NO_SUCH is not a valid database property name", () -> DB_ADMIN.ALTER_DATABASE(c, "NO_SUCH=1"));
    // A property name without "=value" is refused.
    fails("No value given for the database property MAX_LOG_SIZE", () -> DB_ADMIN.ALTER_DATABASE(c, "MAX_LOG_SIZE"));
    c.close();
  }

  @Test
  public void statusLogRecordsConnectionsAndFiltersReadBack() throws Exception {
    Connection c = connect("ADMIN");
    DB_ADMIN.ALTER_DATABASE(c, "RECORD_STATUS=true");
    DB_ADMIN.SET_DATABASE_STATUS_LOG_FILTER(c, 1);
    DB_ADMIN.SET_STATUS_LOG_FILTER(c, 2);
    assertEquals(1, DB_ADMIN.GET_DATABASE_STATUS_LOG_FILTER(c));
    assertEquals(2, DB_ADMIN.GET_STATUS_LOG_FILTER(c));
    // With RECORD_STATUS on, opening and closing this second ADMIN connection writes the open and
    // close entries checked below.
    connect("ADMIN").close();
    int id = DB_ADMIN.GET_NEWEST_STATUS_LOG_ID(c);
    // A single status log exists, so the newest and oldest ids are equal.
    assertEquals(id, DB_ADMIN.GET_OLDEST_STATUS_LOG_ID(c));
    String log = read(DB_ADMIN.GET_STATUS_LOG(c, id, 0));
    assertTrue(log, log.contains("open ADMIN") && log.contains("close ADMIN"));
    // The third argument starts the read that far in: offset 5 returns the log minus its first 5
    // characters.
    assertEquals(log.substring(5), read(DB_ADMIN.GET_STATUS_LOG(c, id, 5)));
    // An id past the newest log is refused.
    assertThrows(DataSetException.class, () -> DB_ADMIN.GET_STATUS_LOG(c, id + 1, 0));
    c.close();
  }

  @Test
  public void locksAndPrivileges() throws Exception {
    Connection c = connect("ADMIN"), c2 = connect("ADMIN");
    c.createStatement().executeUpdate("CREATE TABLE T (ID INT)");
    c2.setAutoCommit(false);
    // With auto-commit off, c2's uncommitted insert keeps its lock on T, which GET_LOCKS on c then
    // reports.
    c2.createStatement().executeUpdate("INSERT INTO T VALUES (1)");
    DataSet locks = DB_ADMIN.GET_LOCKS(c);
    assertEquals("T", locks.getString("StoreName"));
    // A new store has no role grants, database privileges or procedure privileges, so each result
    // set is empty.
    for (ResultSet rs : new ResultSet[] {DB_ADMIN.GET_ROLE_GRANTS(c, true), DB_ADMIN.GET_DATABASE_PRIVILEGES(c, false),
      DB_ADMIN.GET_PROCEDURE_PRIVILEGES(c)})
      assertFalse(rs.next());
    c2.close();
    c.close();
  }

  @Test
  public void verifyLogsStreamsAndCountsBadRowsUpToStopOnError() throws Exception {
    Connection c = connect("ADMIN");
    for (String t : new String[] {"T1", "T2", "T3"})
      c.createStatement().executeUpdate("CREATE TABLE " + t + " (ID INT)");
    int[] errors = {-1};
    String[] log = new String[1];
    // The pattern "%" matches every table, the /SYS ones included, as the log shows.
    DB_ADMIN.VERIFY(c, "%", 0, 1, errors, log);
    assertEquals(0, errors[0]);
    assertTrue(log[0], log[0].contains("verifying: /SYS/USERS") && log[0].contains("verifying: T3"));
    Database db = ((LDriverConnection) c).getCon().db();
    for (long i = 0; i < 9; i++)
      db.streams.get("T" + (1 + i / 3)).rows.put(100 + i, new Object[0]);
    // "T_" matches T1 to T3; all 9 bad rows count because the fourth argument, 10, is above 9.
    DB_ADMIN.VERIFY(c, "T_", 0, 10, errors, log);
    assertEquals(9, errors[0]);
    // T1 holds 3 bad rows, but the fourth argument 2 caps the count at 2.
    DB_ADMIN.VERIFY(c, "T1", 0, 2, errors, log);
    assertEquals(2, errors[0]);
    c.close();
  }

  @Test
  public void adminProceduresNeedAdministratorRights() throws Exception {
    Connection c = connect("ADMIN");
    // Adds user BOB directly to the users table with a hashed password and STARTUP | WRITE rights,
    // without administrator rights.
    PreparedStatement s = c.prepareStatement("INSERT INTO \"/SYS/USERS\" VALUES (?, ?, ?, ?)");
    s.setInt(1, 2);
    s.setString(2, "BOB");
    s.setString(3, Database.hash("BOB", "pw"));
    s.setInt(4, Database.STARTUP | Database.WRITE);
    s.executeUpdate();
    Connection bob = connect("BOB");
    String m = Res.bundle.getString(98);
    fails(m, () -> DB_ADMIN.GET_DATABASE_STATUS(bob));
    fails(m, () -> DB_ADMIN.ALTER_DATABASE(bob, "MAX_OPEN_LOGS=3"));
    // A user without administrator rights may still read the properties, and MAX_OPEN_LOGS stays 4
    // because the ALTER was refused.
    assertEquals(4, DB_ADMIN.GET_DATABASE_PROPS(bob).getInt("MAX_OPEN_LOGS"));
    bob.close();
    c.close();
  }
}
