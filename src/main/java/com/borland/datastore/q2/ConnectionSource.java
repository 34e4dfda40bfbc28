package com.borland.datastore.q2;

import com.borland.datastore.Cursor;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * What a statement runs with: the connection's model, the statement's state and the value of the last
 * expression run. The connection is also its own transaction and lock manager.
 */
class ConnectionSource {
  final ConnectionSource txManager = this, locks = this;
  DataStoreModel model;
  State state;
  Variant value;

  void setUpdateCount(int count) {
    state.updateCount = count;
  }

  // A JDBC connection on the same store, from the local JDBC driver.
  Connection getConnection() throws SQLException {
    return com.borland.datastore.driver.LDriverConnection.share(model.con);
  }

  // The store's transaction begins with its first change, so there is nothing to do.
  void begin(boolean write) {
  }

  // Query cursors already hold their rows, apart from the tables they were read from.
  Cursor materialize(ConnectionSource connection, Cursor cursor, boolean a, boolean b) {
    return cursor;
  }

  DataRow newRow(StorageDataSet table, String[] columnNames) {
    return columnNames == null ? new DataRow(table) : new DataRow(table, columnNames);
  }

  void lock(String lockName, int mode) {
    model.con.lockTableStream(lockName);
  }
}
