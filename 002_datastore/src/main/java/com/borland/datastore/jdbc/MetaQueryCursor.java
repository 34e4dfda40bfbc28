package com.borland.datastore.jdbc;

import com.borland.datastore.q2.DataStoreModel;
import com.borland.dx.dataset.Column;

/**
 * Meta data cursor of the kinds 0 to 14 and 18 to 20.
 */
public class MetaQueryCursor extends MetaCursor {
  String[] types;
  String catalog;
  String schema;
  boolean inColumns;

  public MetaQueryCursor(DataStoreModel model, int kind, String[] types, String catalog, String schema,
                         String pattern, boolean inColumns) {
    this.model = model;
    connection = model.con;
    this.kind = kind;
    this.types = types;
    this.catalog = catalog;
    this.schema = schema;
    this.pattern = pattern;
    this.inColumns = inColumns;
    columns = new Column[0];
  }

  void load() {
    throw new UnsupportedOperationException();
  }
}
