/*
 * Adapts a DataStoreConnection to the StoreInternals and StoreListener contracts used by datasets.
 * Most methods pass the call to the connection or its database. Table lookup and open calls first
 * open the connection. Table existence checks, emptying, property updates and table opening each
 * run under the connection's monitor.
 */
package com.borland.datastore;

import com.borland.dx.dataset.AggManager;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreInternals;
import com.borland.dx.dataset.TableDataSet;

import java.util.Locale;

public class Internals implements StoreListener, StoreInternals {

  DataStoreConnection connection;
  /**
   * autoShutdown and wakeUp do nothing while this is null.
   */
  DataStore store;

  public boolean rollback(Object savepoint) {
    return connection.rollback( (Savepoint) savepoint);
  }

  public Object setSavepoint(String name) {
    return connection.setSavepoint(name);
  }

  public final void autoShutdown() {
    DataStore dataStore = store;
    // Shutdown is attempted only for an auto-shutdown store that is not already shutting down.
    if (dataStore != null && dataStore.isAutoShutdown() && !dataStore.shuttingDown) {
      // The global lock is taken before the store's own monitor, and shutdown runs with both held.
      synchronized (DataStoreConnection.globalLock) {
        synchronized (store) {
          dataStore.shutdown(false, true);
        }
      }
    }
  }

  public final boolean isSortable(Column col) {
    // Every column is reported sortable, whatever its type.
    return true;
  }

  public static final void flush(DataStoreConnection dsc) {
    dsc.flushData();
  }

  public Object getOpenMonitor(StorageDataSet dataset) {
    open();
    return connection.getMonitor();
  }

  public void deleteDuplicates(StorageDataSet dataset) {
    // Duplicate rows are kept in a companion table named after the store name plus "$DUPS$", so a
    // store name Orders gives Orders$DUPS$.
    String storeName = dataset.getStoreName() + "$DUPS$";
    open();
    // The table is closed for this connection before it is dropped.
    connection.database.closeTable(connection, storeName);
    connection.database.dropTable(connection, storeName);
  }

  public StorageDataSet getDuplicates(StorageDataSet dataset) {
    final String storeName = dataset.getStoreName() + "$DUPS$";
    // Returns null when no duplicates table exists; otherwise it returns a newly opened
    // TableDataSet bound to this connection.
    if (connection.database.tableExists(connection, storeName, Database.TABLE)) {
      TableDataSet table = new TableDataSet();
      table.setStore(connection);
      table.setStoreName(storeName);
      table.open();
      return table;
    }
    return null;
  }

  // does table have listener?

  public final boolean findListener(StoreListener listener) {
    return connection.database.listeners.contains(listener);
  }

  public void wakeUp() {
    if (store != null)
      store.wakeUp();
  }

  public Locale getLocale() {
    // Returns a null locale when the connection has no database.
    if (connection.database != null) {
      return connection.database.getLocale();
    }
    return null;
  }

  public boolean isDataStore() {
    return connection.isDataStore();
  }

  public boolean isReadOnly(String tableName) {
    // Writable only when the connection's rights include the WRITE bit and the database itself is
    // not read-only; tableName is not consulted. For example, WRITE rights on a read-only database
    // still give true.
    if ( (connection.getRights() & Database.WRITE) != 0 && !connection.database.isReadOnly()) {
      return false;
    }
    return true;
  }

  public boolean exists(StorageDataSet dataset) {
    synchronized (connection) {
      open();
      return connection.database.tableExists(connection, dataset.getStoreName(), Database.TABLE);
    }
  }

  public StorageDataSet[] empty(StorageDataSet dataset) {
    synchronized (connection) {
      open();
      return connection.database.emptyTable(connection, dataset);
    }
  }

  public void rename(String oldName, String newName) {
    connection.database.renameTable(connection, oldName, newName);
  }

  public void updateProperties(StorageDataSet dataset) {
    synchronized (connection) {
      connection.prepareUpdate();
      connection.database.updateProperties(connection, dataset);
    }
  }

  public void attach(StorageDataSet dataset) {
    connection.attach(dataset);
  }

  public MatrixData open(StorageDataSet dataset, MatrixData md,
                         int mode, int parent, AggManager am, boolean masterPend) {
    // Here the connection is opened before its monitor is taken, whereas exists and empty open it
    // inside the lock.
    open();
    synchronized (connection) {
      return connection.database.openTable(this.connection, dataset, md, mode, parent, am, masterPend);
    }
  }

  public void open() {
    connection.open();
  }

  // Throws unless the user of con has ADMINISTRATOR rights.
  public static void adminRequired(DataStoreConnection con) {
    // Opening first means the rights are read from an open connection.
    con.open();
    if ((con.getRights() & Database.ADMIN) == 0)
      throw new DataStoreException(DataStoreException.NO_RIGHTS, Res.bundle.getString(98));
  }

  Internals(DataStoreConnection dataStoreConnection) {
    connection = dataStoreConnection;
  }
}
