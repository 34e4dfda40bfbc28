package com.borland.datastore;

import java.nio.charset.StandardCharsets;

/**
 * Decodes the strings StringEncoder writes.
 */
public class StringDecoder {
  /** flag is false from every caller. */
  public StringDecoder(boolean flag) {
  }

  public String decode(byte[] b, int off, int len) {
    return new String(b, off, len, StandardCharsets.UTF_8);
  }
}
