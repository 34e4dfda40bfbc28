package com.borland.datastore.driver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The server side of a client socket: reads its packets and hands each request to the
 * ServerConnection of its stream. A packet of an unknown stream (0 for a new one) starts a new
 * connection, which its handshake (request 1) moves to the stream id the server gives it.
 */
class ServerSocketMultiplex extends SocketMultiplex implements Runnable {
  DataStoreServer server;
  private int streams;
  private final HashMap<Integer, ServerConnection> connections = new HashMap<Integer, ServerConnection>();

  ServerSocketMultiplex(DataStoreServer server, Socket socket) throws IOException {
    super(socket);
    this.server = server;
  }

  public void run() {
    StreamReader reader = new StreamReader(new StreamWriter(this));
    try {
      while (true) {
        reader.setPacket(nextPacket(-1));
        int id = reader.streamId;
        ServerConnection con = connections.get(id);
        if (con == null) {
          con = new ServerConnection();
          con.attach(this);
          synchronized (this) {
            ++streams;
          }
        }
        // a continuation (22) left over from a stream value read only in part is dropped
        while (reader.nextRequest() && reader.request != 22)
          con.dispatchRequest(reader);
        connections.remove(id);
        connections.put(con.streamId, con);
      }
    } catch (RuntimeException e) {
      if ("shutdownServer".equals(e.getMessage()))
        server.shutdown();
      else
        e.printStackTrace();
    } catch (Exception e) {
      // the socket was closed
    } finally {
      closeSocket();
      for (ServerConnection con : new ArrayList<ServerConnection>(connections.values()))
        con.close();
      reader.writer.release();
    }
  }

  /** Releases one logical stream; returns how many are still open. */
  synchronized int releaseStream() {
    return --streams;
  }

  void closeSocket() {
    try {
      socket.close();
    } catch (IOException e) {
    }
  }

  /** The client leaves: its socket is closed, and with it the connections still on it. */
  void disconnect() {
    closeSocket();
  }

  int getPort() {
    return socket.getPort();
  }

  InetAddress getInetAddress() {
    return socket.getInetAddress();
  }
}
