package com.borland.datastore.driver;

import java.io.IOException;
import java.io.InputStream;

/**
 * A stream parameter whose data the client sends when the server asks for it (request 78).
 */
class ClientStream extends InputStream {
  private final StreamWriter writer;
  private final StreamReader reader;
  /** Sent back with request 78, so the client knows which stream to send. */
  private final int packetId;
  boolean requested;
  boolean endOfStream;

  /**
   * The data comes in packets of the reader's stream, read by a reader of its own, so that the
   * request packet being handled stays whole.
   */
  ClientStream(StreamWriter writer, StreamReader reader, int packetId) {
    this.writer = writer;
    this.reader = new StreamReader(writer);
    this.reader.streamId = reader.streamId;
    this.packetId = packetId;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    if (endOfStream)
      return -1;
    int n = writer.readFromReader(reader, packetId, b, off, len, this);
    return n < 1 && len > 0 ? -1 : n;
  }

  public int read() throws IOException {
    byte[] one = new byte[1];
    return read(one, 0, 1) < 1 ? -1 : one[0] & 0xFF;
  }
}
