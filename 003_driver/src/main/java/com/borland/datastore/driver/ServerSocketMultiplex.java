package com.borland.datastore.driver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * The server side of a client socket: reads its packets and hands each request to the
 * ServerConnection of its stream.
 */
class ServerSocketMultiplex extends SocketMultiplex {
  DataStoreServer server;
  private int streams;

  ServerSocketMultiplex(DataStoreServer server, Socket socket) throws IOException {
    super(socket);
    this.server = server;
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

  void disconnect() { throw new UnsupportedOperationException(); }

  int getPort() {
    return socket.getPort();
  }

  InetAddress getInetAddress() {
    return socket.getInetAddress();
  }
}
