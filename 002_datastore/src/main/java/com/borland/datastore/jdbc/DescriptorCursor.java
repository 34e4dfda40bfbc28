package com.borland.datastore.jdbc;

import com.borland.datastore.q2.DataStoreModel;
import com.borland.dx.dataset.Column;

/**
 * Meta data cursor of the kinds 15, 16 and 17 (key and reference descriptions of a table).
 */
public class DescriptorCursor extends MetaCursor {
  String qualifier;
  String conCatalog;
  String catalog;

  public DescriptorCursor(DataStoreModel model, int kind, String tableName, String qualifier, String conCatalog,
                          String catalog) {
    this.model = model;
    connection = model.con;
    this.kind = kind;
    pattern = tableName;
    this.qualifier = qualifier;
    this.conCatalog = conCatalog;
    this.catalog = catalog;
    columns = new Column[0];
  }

  void load() {
    throw new UnsupportedOperationException();
  }
}
