package com.borland.datastore;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads up to capacity bytes of a stream ahead, to learn whether it fits; then gives the buffered
 * bytes and after them the rest of the stream.
 */
public class ReadAheadInputStream extends InputStream {
  private final byte[] ahead;
  private int aheadLen;
  private int pos;
  private InputStream in;

  public ReadAheadInputStream(int capacity) {
    ahead = new byte[capacity];
  }

  /**
   * Returns the whole length when the stream ends within capacity (-1 when it is empty), or
   * capacity + 1 when it is longer.
   */
  public int setInputStream(InputStream in) throws IOException {
    this.in = in;
    pos = 0;
    aheadLen = 0;
    int n;
    while (aheadLen < ahead.length && (n = in.read(ahead, aheadLen, ahead.length - aheadLen)) > 0)
      aheadLen += n;
    if (aheadLen < ahead.length)
      return aheadLen == 0 ? -1 : aheadLen;
    return ahead.length + 1;
  }

  public int read() throws IOException {
    return pos < aheadLen ? ahead[pos++] & 0xFF : in.read();
  }

  public int read(byte[] b, int off, int len) throws IOException {
    if (pos < aheadLen) {
      int n = Math.min(len, aheadLen - pos);
      System.arraycopy(ahead, pos, b, off, n);
      pos += n;
      return n;
    }
    return in.read(b, off, len);
  }
}
