package com.borland.datastore;

import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Store;
import com.borland.dx.dataset.StoreInternals;

import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * A connection to a datastore file. With a transactional store (enabled TxManager) its changes
 * form a transaction that commit makes durable and rollback undoes; without one they are written
 * at once.
 */
public class DataStoreConnection implements Store {
  static final Object globalLock = new Object();

  Database database;
  final Internals internals = new Internals(this);
  String fileName, userName = "", password = "";
  boolean readOnly, readOnlyTx, ignoreCommit, txRequired, commitOnClose = true;
  int lockWaitTime = 10000, txIsolation = java.sql.Connection.TRANSACTION_READ_UNCOMMITTED, statusLogFilter;
  int rights, id, sessionGen, savepointSeq;
  Object logContext, serverId;
  PrintWriter diagWriter;
  final ArrayList<Runnable> undo = new ArrayList<>();
  final ArrayList<Savepoint> savepoints = new ArrayList<>();

  public StoreInternals getStoreInternals() {
    return internals;
  }

  String name() {
    return userName + "#" + id;
  }

  Database db() {
    Database db = database;
    if (db == null)
      TxException.fail(TxException.CLOSED, 31, fileName, userName);
    return db;
  }

  // Before con changes the stream name: checks read-only and rights, then locks the stream.
  void writing(String name, int right) {
    Database db = db();
    if (readOnly || readOnlyTx || db.readOnly)
      DataStoreException.fail(DataStoreException.READ_ONLY, 124, fileName);
    if ((rights & right) == 0 || (name.startsWith("/SYS/") && (rights & Database.ADMIN) == 0))
      DataStoreException.fail(DataStoreException.NO_RIGHTS, (rights & right) == 0 ? 47 : 98);
    db.lock(this, name);
  }

  void addUndo(Runnable r) {
    if (database.transactional())
      undo.add(r);
  }

  private void undoTo(int n) {
    while (undo.size() > n)
      undo.remove(undo.size() - 1).run();
  }

  Object getMonitor() {
    return db();
  }

  void flushData() {
    db().write();
  }

  boolean isDataStore() {
    return true;
  }

  // The rights of the user (bits: 1 STARTUP, 2 ADMINISTRATOR, 8 WRITE, 16 CREATE, 32 DROP, 64 RENAME),
  // without the writing ones on a read-only connection.
  int getRights() {
    return readOnly ? rights & ~(Database.WRITE | Database.CREATE | Database.DROP | Database.RENAME) : rights;
  }

  void prepareUpdate() {
    open();
  }

  // A data set keeps no state in its connection.
  void attach(StorageDataSet dataSet) {
  }

  public void open() {
    synchronized (globalLock) {
      if (database == null)
        Database.open(this);
    }
  }

  public boolean isOpen() {
    return database != null;
  }

  public void close() {
    close(commitOnClose);
  }

  // Commits (commit true) or rolls back the open transaction and closes the connection.
  public void close(boolean commit) {
    synchronized (globalLock) {
      Database db = database;
      if (db == null)
        return;
      synchronized (db) {
        if (!undo.isEmpty()) {
          if (commit)
            commit();
          else
            rollback();
        }
        database = null;
        db.closed(this);
      }
      if (db.cons.size() == 1)
        for (StoreListener l : db.listeners.toArray(new StoreListener[0]))
          l.autoShutdown();
    }
  }

  public void commit() {
    Database db = database;
    if (db == null || ignoreCommit)
      return;
    synchronized (db) {
      boolean changed = !undo.isEmpty();
      undo.clear();
      savepoints.clear();
      db.release(this);
      if (changed) {
        db.write();
        db.status(this, 2, "commit " + name());
      }
    }
  }

  public void rollback() {
    Database db = db();
    synchronized (db) {
      requireTransactional(db);
      boolean changed = !undo.isEmpty();
      undoTo(0);
      savepoints.clear();
      db.release(this);
      if (changed)
        db.status(this, 2, "rollback " + name());
    }
  }

  private void requireTransactional(Database db) {
    if (!db.transactional())
      TxException.fail(TxException.NOT_TRANSACTIONAL, 119, fileName, name());
  }

  public Savepoint setSavepoint(String name) {
    Savepoint sp = new Savepoint(name, 0, 0, 0);
    setSavepoint(sp);
    return sp;
  }

  // Sets savepoint (made by a driver) to the present point of the transaction.
  public void setSavepoint(Savepoint savepoint) {
    Database db = db();
    synchronized (db) {
      requireTransactional(db);
      savepoint.conId = id;
      savepoint.sequence = ++savepointSeq;
      savepoint.lsn = undo.size();
      savepoints.add(savepoint);
    }
  }

  // Undoes the changes made since the savepoint, which stays set; later savepoints are dropped. A
  // savepoint is known by its connection id and sequence (a driver may rebuild it from those).
  public boolean rollback(Savepoint savepoint) {
    Database db = db();
    synchronized (db) {
      requireTransactional(db);
      int i = savepoints.size() - 1;
      while (i >= 0 && (savepoint.getConId() != id || savepoints.get(i).sequence != savepoint.getSequence()))
        i--;
      if (i < 0)
        TxException.fail(TxException.SAVEPOINT, 21, savepoint.name != null ? savepoint.name : savepoint.getSequence());
      undoTo((int) savepoints.get(i).lsn);
      savepoints.subList(i + 1, savepoints.size()).clear();
      return true;
    }
  }

  public DataStore getDataStore() {
    Database db = db();
    synchronized (db) {
      if (db.store == null) {
        db.store = new DataStore();
        db.store.fileName = fileName;
        db.store.database = db;
      }
      return db.store;
    }
  }

  public static String getProductVersion() {
    return Res.bundle.getString(129);
  }

  public int getVersion() {
    return Database.VERSION;
  }

  // The file has no blocks; rows have no size limit.
  public int getBlockSize() {
    return 4096;
  }

  public int getMaxRowLength() {
    return 0;
  }

  public boolean isReadOnly() {
    return readOnly || (database != null && database.readOnly);
  }

  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName == null ? "" : userName;
  }

  public void setPassword(String password) {
    this.password = password == null ? "" : password;
  }

  // This store has no roles.
  public String getRoleName() {
    return null;
  }

  // Settings of a block cache, row locks and temporary files, which this store does not have.
  public void setTempDirName(String tempDirName) {
  }

  public void setRemarks(String remarks) {
  }

  public void setTableLockTables(String tables) {
  }

  public void setMaxRowLocks(int maxRowLocks) {
  }

  public void setReadOnlyTxDelay(int delay) {
  }

  public void setMinCacheSize(int minCacheSize) {
  }

  public void setFileIO(int fileIO) {
  }

  // Milliseconds to wait for a table lock held by another transaction.
  public void setLockWaitTime(int lockWaitTime) {
    this.lockWaitTime = lockWaitTime;
  }

  // Kept for the drivers; readers see the rows as they are (uncommitted changes included).
  public int getTxIsolation() {
    return txIsolation;
  }

  public void setTxIsolation(int isolation) {
    txIsolation = isolation;
    sessionGen++;
  }

  public boolean isReadOnlyTx() {
    return readOnlyTx;
  }

  // A read-only transaction refuses writes.
  public void setReadOnlyTx(boolean readOnlyTx) {
    this.readOnlyTx = readOnlyTx;
    sessionGen++;
  }

  public StorageDataSet openDirectory() {
    open();
    return db().directory();
  }

  public void lockTableStream(String storeName) {
    open();
    db().lock(this, storeName);
  }

  public void closeStream(String storeName) {
    db().closeTable(this, storeName);
  }

  public void deleteStream(String storeName) {
    db().dropTable(this, storeName);
  }

  // The held table locks and the waiting requests: Connection, StoreName, Lock, State.
  public DataSet dumpLocks() {
    return db().dumpLocks();
  }

  public String makeStatusLogName(int logId) {
    return db().statusLogName(logId);
  }

  public int getNewestLogId() {
    return db().logId(true);
  }

  public int getOldestLogId() {
    return db().logId(false);
  }

  public int getDatabaseStatusLogFilter() {
    return db().logFilter;
  }

  public void setDatabaseStatusLogFilter(int filter) {
    Database db = db();
    synchronized (db) {
      db.logFilter = filter;
      db.write();
    }
  }

  public int getStatusLogFilter() {
    return statusLogFilter;
  }

  public void setStatusLogFilter(int filter) {
    statusLogFilter = filter;
  }
}
