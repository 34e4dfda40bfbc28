/*
 * Before each test create builds a new store file with user admin and password secret, then shuts
 * it down. Tests reopen that file through DataStoreConnections and work on table T through
 * TableDataSets, using rows to read T's contents back as a string. They check that rows persist,
 * that passwords are checked, how rollback and savepoints work, read-only refusal, lock waits
 * between two connections, and that the file holds only committed work.
 */
package com.borland.datastore;

import static org.junit.Assert.*;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.Variant;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The datastore through Internals, as a data set on a DataStoreConnection uses it.
public class StoreTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private String file;

  @Before
  public void create() throws Exception {
    file = new File(tmp.getRoot(), "t.jds").getPath();
    DataStore ds = new DataStore();
    ds.setFileName(file);
    ds.setUserName("admin");
    ds.setPassword("secret");
    ds.setTxManager(new TxManager());
    ds.create();
    // Shutting down leaves a closed, existing file for each test's connections to open.
    ds.shutdown();
  }

  private DataStoreConnection connect(String password) {
    DataStoreConnection c = new DataStoreConnection();
    c.setFileName(file);
    c.setUserName("Admin");
    c.setPassword(password);
    c.open();
    return c;
  }

  /**
   * Only T is given columns, four of them; opening it with these columns on a new store is what
   * creates it.
   */
  private static TableDataSet table(DataStoreConnection c, String name) {
    TableDataSet t = new TableDataSet();
    t.setStore(c);
    t.setStoreName(name);
    if (name.equals("T"))
      t.setColumns(new Column[] {new Column("ID", null, Variant.INT), new Column("NAME", null, Variant.STRING),
        new Column("AMOUNT", null, Variant.BIGDECIMAL), new Column("DAY", null, Variant.DATE)});
    t.open();
    return t;
  }

  private static void add(TableDataSet t, int id, String name) {
    t.insertRow(false);
    t.setInt("ID", id);
    t.setString("NAME", name);
    t.post();
  }

  /**
   * Opens a fresh view of T and joins each row's ID and NAME with spaces; a null name appends
   * "null", e.g. "1one 2null".
   */
  private static String rows(DataStoreConnection c) {
    StringBuilder b = new StringBuilder();
    TableDataSet t = table(c, "T");
    for (t.first(); t.inBounds(); t.next())
      b.append(t.getInt("ID")).append(t.getString("NAME")).append(' ');
    t.close();
    return b.toString().trim();
  }

  @Test
  public void tableRowsPersistAndWrongPasswordIsRefused() {
    DataStoreConnection c = connect("secret");
    TableDataSet t = table(c, "T");
    add(t, 1, "one");
    t.insertRow(false);
    t.setInt("ID", 2);
    t.setString("AMOUNT", "12.50");
    // AMOUNT and DAY are set from strings and are read back below as the same strings.
    t.setString("DAY", "2001-02-03");
    t.post();
    c.commit();
    t.close();
    c.close();

    c = connect("secret");
    TableDataSet r = table(c, "T");
    assertEquals(4, r.getColumns().length);
    r.first();
    r.next();
    assertEquals("12.50 2001-02-03", r.getString("AMOUNT") + " " + r.getString("DAY"));
    // Row 2 never got a NAME, so it reads as "2null".
    assertEquals("1one 2null", rows(c));
    StorageDataSet dir = c.openDirectory();
    String names = "";
    for (dir.first(); dir.inBounds(); dir.next())
      if (dir.getShort("State") == 1 && dir.getShort("Type") == Database.TABLE)
        names += dir.getString(2) + " ";
    assertEquals("/SYS/METHODS /SYS/USERS T ", names);
    c.close();
    try {
      connect("wrong");
      fail();
    } catch (DataStoreException e) {
      // A wrong password fails on open with bundle message 77.
      assertEquals(Res.bundle.getString(77), e.getMessage());
    }
  }

  @Test
  public void rollbackAndSavepointUndoChanges() {
    DataStoreConnection c = connect("secret");
    TableDataSet t = table(c, "T");
    add(t, 1, "a");
    c.commit();
    add(t, 2, "b");
    Savepoint sp = c.setSavepoint("sp");
    add(t, 3, "c");
    t.first();
    t.setString("NAME", "z");
    t.post();
    // Deletes the row at internal row 1, here 2b; after renaming row 1 to z the table reads "1z
    // 3c".
    MatrixData.deleteRow(t, t.getMatrixData().getInternalRow(1));
    assertEquals("1z 3c", rows(c));
    // Rolling back to sp undoes 3c, the rename and the delete, leaving "1a 2b".
    assertTrue(c.rollback(sp));
    assertEquals("1a 2b", rows(c));
    // A full rollback also undoes 2b and drops sp, so rolling back to it afterwards throws message
    // 21.
    c.rollback();
    assertEquals("1a", rows(c));
    try {
      c.rollback(sp);
      fail();
    } catch (TxException e) {
      assertEquals(Res.bundle.format(21, "sp"), e.getMessage());
    }
    c.close();
  }

  @Test
  public void readOnlyConnectionRefusesWrite() {
    DataStoreConnection w = connect("secret");
    // Creates T on a writable connection first, so the read-only one has a table to open.
    table(w, "T").close();
    w.close();
    DataStoreConnection c = new DataStoreConnection();
    c.setFileName(file);
    c.setUserName("admin");
    c.setPassword("secret");
    c.setReadOnly(true);
    try {
      add(table(c, "T"), 1, "x");
      fail();
    } catch (DataStoreException e) {
      // The write is refused with message 124, which names the file.
      assertEquals(Res.bundle.format(124, file), e.getMessage());
    }
    c.close();
  }

  @Test
  public void secondWriterTimesOutOnTheTableLock() {
    DataStoreConnection a = connect("secret"), b = connect("secret");
    add(table(a, "T"), 1, "a");
    a.commit();
    add(table(a, "T"), 2, "b");
    DataSet locks = a.dumpLocks();
    // a's uncommitted insert holds a lock on T, with the state shown as bundle string 5.
    assertEquals("T " + Res.bundle.getString(5), locks.getString("StoreName") + " " + locks.getString("State"));
    // b waits only a short time, so its insert times out with message 23 naming b, T and a as the
    // holder.
    b.setLockWaitTime(100);
    TableDataSet tb = table(b, "T");
    try {
      add(tb, 3, "c");
      fail();
    } catch (TxException e) {
      assertEquals(Res.bundle.format(23, b.name(), "T", a.name()), e.getMessage());
    }
    a.commit();
    // Once a commits its lock is released and b's insert goes through.
    add(tb, 3, "c");
    b.close();
    a.close();
  }

  @Test
  public void fileHoldsOnlyCommittedWork() throws Exception {
    DataStoreConnection a = connect("secret"), b = connect("secret");
    add(table(a, "T"), 1, "a");
    a.commit();
    add(table(b, "T"), 2, "b");
    a.setDatabaseStatusLogFilter(1); // writes the file while b's change is open
    File copy = new File(file + ".copy");
    Files.copy(new File(file).toPath(), copy.toPath());
    String f = file;
    // rows and connect read the file field, so switching it opens the copy; only the committed 1a
    // is in it.
    file = copy.getPath();
    DataStoreConnection c = connect("secret");
    assertEquals("1a", rows(c));
    c.close();
    file = f;
    b.close(false);
    a.close();
    // b closed without its change being committed, so the reopened original also holds only 1a.
    assertEquals("1a", rows(connect("secret")));
  }
}
