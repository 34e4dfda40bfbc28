package com.borland.datastore;

import java.io.File;

/** The connection that creates a datastore file and shuts it down, closing every connection on it. */
public class DataStore extends DataStoreConnection {
  boolean shuttingDown, autoShutdown;
  TxManager txManager;

  public DataStore() {
    internals.store = this;
  }

  // No licence limits the number of connections (0: no limit).
  public static int getMaxConnections() {
    return 0;
  }

  // Creates the file (with the user name and password as its administrator when a password is set)
  // and opens it.
  public void create() {
    synchronized (globalLock) {
      if (fileName == null)
        DataStoreException.fail(DataStoreException.NOT_FOUND, 28, (Object) null);
      Database.create(new File(fileName).getAbsoluteFile(), userName, password, txManager);
    }
    open();
  }

  public void open() {
    synchronized (globalLock) {
      if (database != null)
        return;
      super.open();
      if (database.store == null)
        database.store = this;
      if (txManager != null && database.tx != txManager)
        database.setTx(txManager);
    }
  }

  // The TxManager the file takes when this store creates or opens it.
  public void setTxManager(TxManager txManager) {
    this.txManager = txManager;
    if (database != null)
      database.setTx(txManager);
  }

  boolean isAutoShutdown() {
    return autoShutdown;
  }

  // Sorting is done in memory.
  public void setMaxSortBuffer(int size) {
  }

  public void shutdown() {
    shutdown(true, true);
  }

  // Closes this store (all connections on its file when force), committing when commit is set.
  void shutdown(boolean force, boolean commit) {
    synchronized (globalLock) {
      Database db = database;
      if (db == null)
        return;
      shuttingDown = true;
      try {
        if (force)
          for (DataStoreConnection c : db.cons.toArray(new DataStoreConnection[0]))
            if (c != this)
              c.close(commit);
        close(commit);
      } finally {
        shuttingDown = false;
      }
    }
  }

  // Reopens a store that shut itself down.
  void wakeUp() {
    if (autoShutdown && database == null)
      open();
  }
}
