package com.borland.datastore.q2;

import com.borland.datastore.Cursor;
import com.borland.datastore.DataStoreConnection;
import com.borland.dx.dataset.StorageDataSet;

/**
 * A handle on an open table, kept in DataStoreModel's cache list. A handle found in a statement's
 * transaction reads that handle's data set (tree) instead of its own (table).
 */
class TableObj extends TableEntry {
  // Raised by every DDL statement: handles made before it no longer match the tables and go stale.
  static int ddlGeneration;

  boolean inUse;
  String fileName;
  TableObj next;
  int lastUsed;
  boolean dirty;
  Cursor cursor;
  State transaction;
  TableName owner;
  private StorageDataSet table;
  private StorageDataSet tree;
  private final int generation = ddlGeneration;

  TableObj(DataStoreConnection con, TableName owner, TableName name, Cursor cursor, StorageDataSet table,
           StorageDataSet tree, ColumnHolder[] columns, int mode) {
    this.owner = owner;
    this.cursor = cursor;
    this.table = table;
    this.tree = tree;
    this.columns = columns;
  }

  // Closes the cursor if close is set (otherwise another handle takes it over); safe to call twice.
  void release(boolean close) {
    if(close && cursor != null)
      cursor.close();
    cursor = null;
    table = tree = null;
  }

  // Null once released or stale.
  StorageDataSet getDataSet() {
    return generation != ddlGeneration ? null : table != null ? table : tree;
  }

  void bind(int mode, TableName owner) {
    for(ColumnHolder c : columns)
      c.owner = owner;
  }

  String getLockName() {
    return fileName;
  }
}
