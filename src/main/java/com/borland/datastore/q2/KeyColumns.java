/*
 * Holds a key's column names and, at the same index, whether that column sorts descending.
 */
package com.borland.datastore.q2;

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
