package com.borland.datastore;

/**
 * File access of the datastore blocks.
 */
public class BlockStream {
  /**
   * The file I/O mode named by name; 0 leaves the default. The store has one file access mode, so
   * every name leaves it.
   */
  public static int getFileIO(String name) {
    return 0;
  }
}
