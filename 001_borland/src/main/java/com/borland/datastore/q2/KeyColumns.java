package com.borland.datastore.q2;

/**
 * The columns of a key or index, each with its descending flag.
 */
class KeyColumns {
  private final String[] names;
  private final boolean[] descending;

  KeyColumns(String[] names, boolean[] descending) {
    this.names = names;
    this.descending = descending;
  }

  String[] names() {
    return names;
  }

  boolean[] descending() {
    return descending;
  }
}
