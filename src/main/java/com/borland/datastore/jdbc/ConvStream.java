package com.borland.datastore.jdbc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A String or byte stream seen as one of the two JDBC character streams: 256 ASCII (one byte per
 * character) or 512 Unicode (two bytes per character, big-endian).
 */
class ConvStream extends InputStream {
  private final InputStream in;
  private final Charset charset;

  /**
   * @param charset the encoding of the bytes; null takes the one of streamType
   */
  ConvStream(int streamType, String value, String charset) {
    this.charset = charset != null ? Charset.forName(charset) : charsetOf(streamType);
    in = new ByteArrayInputStream(value.getBytes(this.charset));
  }

  ConvStream(int streamType, InputStream in) {
    this.in = in;
    charset = charsetOf(streamType);
  }

  private static Charset charsetOf(int streamType) {
    return streamType == 512 ? StandardCharsets.UTF_16BE : StandardCharsets.ISO_8859_1;
  }

  String convertToString() throws IOException {
    return new String(in.readAllBytes(), charset);
  }

  public int read() throws IOException {
    return in.read();
  }

  public int read(byte[] b, int off, int len) throws IOException {
    return in.read(b, off, len);
  }

  public void close() throws IOException {
    in.close();
  }
}
