package com.borland.datastore.driver;

/**
 * Closes a server connection on its own thread.
 */
class ConnectionCloser extends Thread {
  ServerConnection connection;

  public void run() {
    connection.close();
  }
}
