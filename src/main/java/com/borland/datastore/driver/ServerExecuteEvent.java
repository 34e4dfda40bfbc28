package com.borland.datastore.driver;

import com.borland.datastore.DataStoreConnection;

import java.sql.SQLException;

/**
 * Work run once right after the next statement executes, while the query engine is locked.
 */
public interface ServerExecuteEvent {
  void execute(DataStoreConnection con) throws SQLException;
}
