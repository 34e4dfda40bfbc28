package com.borland.datastore.q2;

/**
 * A table, column or index name with the names that qualify it; toString gives the dotted name back,
 * which is also a table's stream name.
 */
class TableName {
  static final TableName ROW_ID = new TableName(null, "INTERNALROW");

  final TableName qualifier;
  final String name;

  TableName(TableName qualifier, String name) {
    this.qualifier = qualifier;
    this.name = name;
  }

  static TableName fromString(String s) {
    int i = s.lastIndexOf('.');
    return new TableName(i < 0 ? null : fromString(s.substring(0, i)), s.substring(i + 1));
  }

  public String toString() {
    return qualifier == null ? name : qualifier + "." + name;
  }
}
