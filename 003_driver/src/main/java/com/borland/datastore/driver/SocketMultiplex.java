package com.borland.datastore.driver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.sql.SQLException;

/**
 * A socket that carries the packets of several logical streams.
 */
class SocketMultiplex {
  Socket socket;
  private OutputStream out;

  SocketMultiplex(Socket socket) throws IOException {
    this.socket = socket;
    out = socket.getOutputStream();
  }

  StreamBuf allocateBuffer() {
    return new StreamBuf(4096);
  }

  void releaseBuffer(StreamBuf buf) {
  }

  synchronized void sendPacket(StreamBuf buf, int len) throws IOException {
    out.write(buf.data, 0, len);
    out.flush();
  }

  static String errorMessage(SocketMultiplex multiplex, Exception ex) {
    return multiplex == null ? ex.getMessage() : multiplex.socket.getRemoteSocketAddress() + ": " + ex.getMessage();
  }

  /** Checks the client's preamble (StreamWriter.writeHeader) and answers it. */
  void handshake() throws IOException, SQLException { throw new UnsupportedOperationException(); }
}
