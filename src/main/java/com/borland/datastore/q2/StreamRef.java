/*
 * Carries one TableName, whose dotted form is a table's stream name.
 */
package com.borland.datastore.q2;

class StreamRef {
  TableName name;

  StreamRef(TableName name) {
    this.name = name;
  }
}
