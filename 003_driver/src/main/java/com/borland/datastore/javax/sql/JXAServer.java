package com.borland.datastore.javax.sql;

import com.borland.datastore.driver.ServerConnection;
import com.borland.datastore.driver.StreamReader;
import com.borland.datastore.driver.StreamWriter;

import java.sql.SQLException;

/**
 * The server side of XA (request 26): drives the connection's transaction.
 */
public class JXAServer {
  public static void handleRequest(ServerConnection con, StreamWriter writer, StreamReader reader)
      throws SQLException { throw new UnsupportedOperationException(); }
}
