package com.borland.datastore.driver;

import com.borland.datastore.Packer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A socket that carries the packets of several logical streams. A packet is the byte 0xB7, its
 * length and its stream id (4 bytes each), then its records (see StreamWriter). Packets read while
 * waiting for another stream are kept until their stream asks for them.
 */
class SocketMultiplex {
  Socket socket;
  private OutputStream out;
  private final DataInputStream in;
  private final ArrayList<byte[]> pending = new ArrayList<byte[]>();
  /** Protocol version of the peer's preamble (StreamWriter.writeHeader); 0 until it came. */
  private int preamble;

  SocketMultiplex(Socket socket) throws IOException {
    this.socket = socket;
    out = socket.getOutputStream();
    in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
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
    return multiplex.socket.getRemoteSocketAddress() + ": " + ex.getMessage();
  }

  /** The client must have opened the socket with the preamble of protocol 7. */
  void handshake() throws IOException {
    if (preamble != 7)
      throw new IOException(errorMessage(this, new IOException("preamble " + preamble)));
  }

  /**
   * The next packet of the stream, or of any stream for -1; waits for the socket when none is kept.
   */
  byte[] nextPacket(int streamId) throws IOException {
    for (int i = 0; i < pending.size(); ++i) {
      if (streamId < 0 || Packer.unpackInt(pending.get(i), 5) == streamId)
        return pending.remove(i);
    }
    while (true) {
      byte[] packet = readPacket();
      if (streamId < 0 || Packer.unpackInt(packet, 5) == streamId)
        return packet;
      pending.add(packet);
    }
  }

  /** Reads a packet; a preamble is taken here. */
  private byte[] readPacket() throws IOException {
    byte[] header = StreamWriter.header;
    while (true) {
      byte[] head = new byte[9];
      in.readFully(head);
      int len = Packer.unpackInt(head, 1);
      if (head[0] != -73 || len < 9)
        throw new IOException(errorMessage(this, new IOException("packet " + head[0])));
      byte[] packet = Arrays.copyOf(head, len);
      in.readFully(packet, 9, len - 9);
      if (len != 13 + header.length || !Arrays.equals(packet, 9, 9 + header.length, header, 0, header.length))
        return packet;
      preamble = Packer.unpackInt(packet, 9 + header.length);
    }
  }
}
