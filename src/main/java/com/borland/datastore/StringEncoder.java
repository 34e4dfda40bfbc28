package com.borland.datastore;

import java.nio.charset.StandardCharsets;

/**
 * Encodes strings as UTF-8 for the wire. What does not fit the given room is held here and read
 * out in pieces.
 */
public class StringEncoder {
  private byte[] held;
  private int heldPos;
  private int length;

  /**
   * Writes the bytes of s at off and returns false when they fit in maxLen; otherwise keeps them
   * and returns true. flag is false from every caller.
   */
  public boolean encode(String s, byte[] b, int off, int maxLen, boolean flag) {
    byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
    length = bytes.length;
    if (length <= maxLen) {
      System.arraycopy(bytes, 0, b, off, length);
      held = null;
      return false;
    }
    held = bytes;
    heldPos = 0;
    return true;
  }

  /** The encoded length of the last string. */
  public int encodedLength() {
    return length;
  }

  /** Copies up to len held bytes; 0 when none are left. */
  public int readHeld(byte[] b, int off, int len) {
    if (held == null)
      return 0;
    int n = Math.min(len, held.length - heldPos);
    System.arraycopy(held, heldPos, b, off, n);
    heldPos += n;
    if (heldPos == held.length)
      held = null;
    return n;
  }
}
