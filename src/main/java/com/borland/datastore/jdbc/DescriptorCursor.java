package com.borland.datastore.jdbc;

import com.borland.datastore.StreamProperties;
import com.borland.datastore.q2.DataStoreModel;
import com.borland.dx.dataset.ForeignKeyDescriptor;
import com.borland.dx.dataset.StorageDataSet;

import java.sql.DatabaseMetaData;

/**
 * Meta data cursor of the foreign keys: kind 15 those of a table (imported), 16 those referring to
 * a table (exported), 17 those of the other table referring to a table (cross reference).
 */
public class DescriptorCursor extends MetaCursor {
  String table;

  public DescriptorCursor(DataStoreModel model, int kind, String catalog, String schema, String table,
                          String other) {
    this.model = model;
    connection = model.con;
    this.kind = kind;
    this.table = table;
    pattern = kind == 15 ? table : kind == 17 ? other : null;
    properties = new StreamProperties();
    setColumns("PKTABLE_CAT PKTABLE_SCHEM PKTABLE_NAME PKCOLUMN_NAME FKTABLE_CAT FKTABLE_SCHEM FKTABLE_NAME"
               + " FKCOLUMN_NAME KEY_SEQ# UPDATE_RULE# DELETE_RULE# FK_NAME PK_NAME DEFERRABILITY#");
  }

  void load() {
    for (dataSet.first(); dataSet.inBounds(); dataSet.next()) {
      if (!matchTable())
        continue;
      StorageDataSet t = openTable(currentValue);
      ForeignKeyDescriptor[] keys = t.getForeignKeys();
      t.close();
      for (int k = 0; keys != null && k < keys.length; k++) {
        ForeignKeyDescriptor fk = keys[k];
        if (kind != 15 && !fk.referencedTableName.equals(table))
          continue;
        String[] pk = fk.referencedColumns != null ? fk.referencedColumns : primaryKey(fk.referencedTableName);
        // The store knows no referential actions: rows that are referred to cannot go.
        for (int i = 0; i < fk.referencingColumns.length; i++)
          row(null, null, fk.referencedTableName, pk == null ? null : pk[i], null, null, currentValue,
              fk.referencingColumns[i], i + 1, DatabaseMetaData.importedKeyNoAction,
              DatabaseMetaData.importedKeyNoAction, fk.name, null, DatabaseMetaData.importedKeyNotDeferrable);
      }
    }
  }
}
