package com.borland.datastore;

/**
 * File access of the datastore blocks.
 */
public class BlockStream {
  /**
   * The file I/O mode named by name; 0 leaves the default.
   */
  public static int getFileIO(String name) {
    if (name == null)
      return 0;
    throw new UnsupportedOperationException();
  }
}
