package com.borland.datastore.driver;

import com.borland.datastore.DataStoreConnection;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;

import java.io.IOException;
import java.sql.SQLException;

/**
 * The network server: accepts sockets on loopback and serves their connections.
 */
public class DataStoreServer {
  /** The accepting thread; null once the server has shut down. */
  Thread listener;
  int roundRobinCounter;
  private int port;

  int getPort() {
    return port;
  }

  ServerConnection findConnection(int conNum, long conTime) { throw new UnsupportedOperationException(); }

  /** Fills one row per connection of this server into dataSet. */
  DataSet fillConnections(DataStoreConnection con, StorageDataSet dataSet) { throw new UnsupportedOperationException(); }

  void recordConnect(ServerConnection connection) throws SQLException { throw new UnsupportedOperationException(); }

  /** Registers a connection at its handshake and gives it its stream id. */
  boolean addConnection(ServerConnection connection) throws IOException, SQLException { throw new UnsupportedOperationException(); }

  void removing(ServerConnection connection) { throw new UnsupportedOperationException(); }

  void removeConnection(ServerConnection connection) { throw new UnsupportedOperationException(); }
}
