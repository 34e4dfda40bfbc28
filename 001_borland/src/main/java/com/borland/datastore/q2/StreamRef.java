package com.borland.datastore.q2;

/**
 * The stream a table reference names.
 */
class StreamRef {
  TableName name;

  StreamRef(TableName name) {
    this.name = name;
  }
}
