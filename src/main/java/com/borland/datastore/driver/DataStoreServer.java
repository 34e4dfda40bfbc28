package com.borland.datastore.driver;

import com.borland.datastore.DataStoreConnection;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;

/**
 * The network server: accepts sockets and serves the datastores its clients connect to.
 * <pre>java com.borland.datastore.driver.DataStoreServer [-port=n] [-bind=address]</pre>
 * It listens on the loopback address unless -bind names another, and stops when a client on
 * 127.0.0.1 connects with the property shutdownServer=true.
 */
public class DataStoreServer {
  /** null once the server has shut down. */
  volatile ServerSocket listener;
  int roundRobinCounter;
  private final int port;
  private int lastStreamId;
  /** Connections past their handshake, and those of them with an open store. */
  final ArrayList<ServerConnection> connections = new ArrayList<ServerConnection>();
  final ArrayList<ServerConnection> connected = new ArrayList<ServerConnection>();

  public DataStoreServer(int port, InetAddress address) throws IOException {
    listener = new ServerSocket(port, 50, address);
    this.port = listener.getLocalPort();
  }

  public static void main(String[] args) throws IOException {
    int port = 7654;
    InetAddress address = InetAddress.getLoopbackAddress();
    for (String arg : args) {
      if (arg.startsWith("-port="))
        port = Integer.parseInt(arg.substring(6));
      else if (arg.startsWith("-bind="))
        address = InetAddress.getByName(arg.substring(6));
      else {
        System.err.println("usage: DataStoreServer [-port=n] [-bind=address]");
        return;
      }
    }
    DataStoreServer server = new DataStoreServer(port, address);
    System.out.println("listening on " + address.getHostAddress() + ":" + server.getPort());
    server.run();
  }

  /**
   * Accepts sockets until the server shuts down.
   */
  public void run() {
    ServerSocket l = listener;
    try {
      while (l != null) {
        Thread t = new Thread(new ServerSocketMultiplex(this, l.accept()));
        t.setDaemon(true);
        t.start();
      }
    }
    catch (IOException e) {
      // closed by shutdown
    }
  }

  public synchronized void shutdown() {
    ServerSocket l = listener;
    listener = null;
    try {
      if (l != null)
        l.close();
    }
    catch (IOException e) {
    }
    for (ServerConnection con : new ArrayList<ServerConnection>(connections))
      con.closeWithSeparateThread();
  }

  public int getPort() {
    return port;
  }

  /**
   * Gives the connection its stream id; false once the server shuts down.
   */
  synchronized boolean addConnection(ServerConnection con) {
    if (listener == null)
      return false;
    con.streamId = ++lastStreamId;
    connections.add(con);
    return true;
  }

  synchronized void recordConnect(ServerConnection con) {
    connected.add(con);
  }

  synchronized void recordDisconnect(ServerConnection con) {
    connected.remove(con);
  }

  synchronized void removeConnection(ServerConnection con) {
    connected.remove(con);
    connections.remove(con);
  }

  synchronized ServerConnection findConnection(int conNum, long conTime) {
    for (ServerConnection con : connected) {
      if (con.streamId == conNum && con.connectTime == conTime)
        return con;
    }
    return null;
  }

  /**
   * One row per connection with an open store: its number and connect time (which
   * DB_ADMIN.CLOSE_CONNECTION takes), the client's address and port, the file and the user.
   */
  synchronized DataSet fillConnections(DataStoreConnection con, StorageDataSet set) {
    if (set.getColumns() == null || set.getColumns().length == 0) {
      set.addColumn(new Column("ID", "ID", Variant.INT));
      set.addColumn(new Column("CONNECT_TIME", "CONNECT_TIME", Variant.LONG));
      set.addColumn(new Column("HOST", "HOST", Variant.STRING));
      set.addColumn(new Column("PORT", "PORT", Variant.INT));
      set.addColumn(new Column("FILE_NAME", "FILE_NAME", Variant.STRING));
      set.addColumn(new Column("USER_NAME", "USER_NAME", Variant.STRING));
      set.open();
    }
    for (ServerConnection sc : connected) {
      set.insertRow(false);
      set.setInt("ID", sc.streamId);
      set.setLong("CONNECT_TIME", sc.connectTime);
      set.setString("HOST", sc.getHostName());
      set.setInt("PORT", sc.getPort());
      set.setString("FILE_NAME", sc.getFileName());
      set.setString("USER_NAME", sc.getUserName());
      set.post();
    }
    return set;
  }
}
