package com.borland.datastore.driver;

import com.borland.datastore.Packer;

import java.io.IOException;
import java.net.Socket;
import java.sql.SQLException;

/**
 * The primary's side of SYNCH_MIRROR: sends a datastore file to a mirror through the server of the
 * mirror (connect 47, mirror requests 49, blocks 48).
 */
public class MirrorClient {
  final SocketMultiplex mux;
  final StreamWriter out;
  final StreamReader in;

  /** Opens a stream to the server at the other end of socket: preamble and handshake (1). */
  MirrorClient(Socket socket) throws IOException, SQLException {
    mux = new SocketMultiplex(socket);
    out = new StreamWriter(mux);
    in = new StreamReader(out);
    out.writeHeader();
    send(1);
    out.setStreamId(Packer.unpackInt(reply().buffer, in.readPosition));
  }

  /**
   * Copies image to file on the server at host:port, as the mirror of status (MirrorStatus text);
   * returns the length of the mirror's file after the copy.
   */
  public static long synch(String host, int port, String file, String status, byte[] image) throws SQLException {
    try (Socket socket = new Socket(host, port)) {
      MirrorClient c = new MirrorClient(socket);
      c.send(47, file, 4, "create", "true", "$MIRROR_PROTOCOL$", "3", "$CON_PURPOSE$", "1", "nO_redirecT$", "true");
      c.out.setProtocolVersion(c.reply().readInt());
      c.send(49, 3, 4096, 0L, 0, 3L, (long) image.length).reply();
      c.send(49, 9, status, false, 0L).reply();
      c.send(49, 1).reply();
      for (int off = 0, n; off < image.length; off += n) {
        n = Math.min(4000, image.length - off);
        c.add(48, 0, off, 0, n, off + n == image.length ? 1 : 0).out.write(image, off, n);
        c.out.send();
      }
      long length = c.send(49, 2, (long) image.length).reply().readLong();
      c.send(49, 11, status).reply();
      c.send(2, 0);
      return length;
    } catch (IOException e) {
      SqlState.handleIOException(null, e);
      return 0;
    }
  }

  /** Adds a request: Integer, Long, Boolean, String in their forms, Byte raw. */
  MirrorClient add(int request, Object... values) throws SQLException {
    out.writeReq((byte) request);
    for (Object v : values) {
      if (v instanceof Integer)
        out.writeInt((Integer) v);
      else if (v instanceof Long)
        out.writeLong((Long) v);
      else if (v instanceof Boolean)
        out.writeBoolean((Boolean) v);
      else if (v instanceof Byte)
        out.write((Byte) v);
      else
        out.writeString(in, (String) v);
    }
    return this;
  }

  MirrorClient send(int request, Object... values) throws SQLException {
    add(request, values).out.send();
    return this;
  }

  /** The next reply; an error reply (66) is thrown. */
  private StreamReader reply() throws IOException, SQLException {
    in.setPacket(mux.nextPacket(-1));
    in.nextRequest();
    if (in.request == 66)
      throw new SQLException(in.readString(), in.readString(), in.readInt());
    return in;
  }
}
