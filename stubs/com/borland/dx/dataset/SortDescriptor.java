// Stand-in for the library class: a sort (index) of a data set.
package com.borland.dx.dataset;

public class SortDescriptor {
  // options: bit 1 case-insensitive, bit 2 unique, 0xe primary (contains unique)
  private final String indexName;
  private final String[] keys;
  private final boolean[] descending;
  private final int options;

  public SortDescriptor(String indexName, String[] keys, boolean[] descending, String locale, int options) {
    this.indexName = indexName;
    this.keys = keys;
    this.descending = descending;
    this.options = options;
  }

  public String getIndexName() {
    return indexName;
  }

  public String[] getKeys() {
    return keys;
  }

  public boolean[] getDescending() {
    return descending;
  }

  public int getOptions() {
    return options;
  }

  public boolean isCaseInsensitive() {
    return (options & 1) != 0;
  }

  public boolean isUnique() {
    return (options & 2) != 0;
  }

  public boolean isPrimary() {
    return (options & 0xe) == 0xe;
  }
}
