// Stand-in for the library class: a data set that owns its schema and rows (in memory, or in a store).
package com.borland.dx.dataset;

import java.util.Arrays;
import java.util.Properties;

public class StorageDataSet extends DataSet {
  SortDescriptor[] sorts = new SortDescriptor[0];
  ForeignKeyDescriptor[] foreignKeys;
  final Properties properties = new Properties();
  Store store;
  String storeName;
  MatrixData md;
  boolean open, needsRestructure;
  int resolvable = 1;

  StorageDataSet storage() {
    return this;
  }

  public void setStore(Store store) {
    this.store = store;
  }

  public String getStoreName() {
    return storeName;
  }

  public void setStoreName(String storeName) {
    this.storeName = storeName;
  }

  private boolean stored() {
    return store != null && storeName != null;
  }

  // With a store and a store name the rows come from the store; otherwise they are kept in memory.
  // Opening a stored set again reopens it (the store sees the changed schema).
  public boolean open() {
    if (open && !stored())
      return false;
    MatrixData old = md;
    md = null;
    open = false;
    md = stored() ? store.getStoreInternals().open(this, old, 0, -1, null, false)
        : old != null ? old : new MemoryData(this);
    open = true;
    inserting = false;
    row = 0;
    load();
    return true;
  }

  // A stored set lets go of its rows; an in-memory set keeps them for the next open.
  public void close() {
    if (stored())
      md = null;
    open = inserting = false;
    row = -1;
  }

  public MatrixData getMatrixData() {
    return data();
  }

  public void empty() {
    if (stored())
      store.getStoreInternals().empty(this);
    else
      data().deleteAllRows();
    inserting = false;
    goToRow(0);
  }

  public void deleteAllRows() {
    data().deleteAllRows();
    inserting = false;
    goToRow(0);
  }

  // Adds a row holding the values of row's columns (by name); other columns stay unassigned.
  public long addRowReturnInternalRow(ReadRow row) {
    Variant[] v = new Variant[columns.length];
    for (int i = 0; i < v.length; i++) {
      v[i] = new Variant();
      int j = row.find(columns[i].getColumnName());
      if (j >= 0)
        v[i].setVariant(row.value(j));
    }
    return data().addRow(v);
  }

  public Properties getProperties() {
    return properties;
  }

  public Column getColumn(String columnName) {
    return columns[ordinal(columnName)];
  }

  public void setColumns(Column[] columns) {
    Column[] old = this.columns;
    this.columns = columns.clone();
    schema(old, sorts, foreignKeys);
  }

  public void addColumn(Column column) {
    Column[] old = columns;
    columns = Arrays.copyOf(old, old.length + 1);
    columns[old.length] = column;
    schema(old, sorts, foreignKeys);
  }

  public void dropColumn(String columnName) {
    int k = ordinal(columnName);
    Column[] old = columns;
    columns = new Column[old.length - 1];
    System.arraycopy(old, 0, columns, 0, k);
    System.arraycopy(old, k + 1, columns, k, columns.length - k);
    if (md instanceof MemoryData)
      ((MemoryData) md).dropColumn(k);
    schema(old, sorts, foreignKeys);
  }

  public void changeColumn(int ordinal, Column column) {
    Column[] old = columns;
    columns = old.clone();
    columns[ordinal] = column;
    schema(old, sorts, foreignKeys);
  }

  // Adds the sort, or replaces the one with the same index name; unique sorts are checked on the rows.
  public void setSort(SortDescriptor sort) {
    SortDescriptor[] old = sorts;
    int i = 0;
    while (i < old.length && (sort.getIndexName() == null || !sort.getIndexName().equalsIgnoreCase(old[i].getIndexName())))
      i++;
    sorts = Arrays.copyOf(old, Math.max(old.length, i + 1));
    sorts[i] = sort;
    schema(columns, old, foreignKeys);
  }

  public SortDescriptor[] getSorts() {
    return sorts;
  }

  public ForeignKeyDescriptor[] getForeignKeys() {
    return foreignKeys;
  }

  public void setForeignKeys(ForeignKeyDescriptor[] keys) {
    ForeignKeyDescriptor[] old = foreignKeys;
    foreignKeys = keys;
    schema(columns, sorts, old);
  }

  // Drops the sort (by index name) or foreign key (by name) called name.
  void dropConstraint(String name) {
    SortDescriptor[] oldSorts = sorts;
    ForeignKeyDescriptor[] oldKeys = foreignKeys;
    for (int i = 0; i < sorts.length; i++)
      if (name.equalsIgnoreCase(sorts[i].getIndexName())) {
        sorts = remove(sorts, i);
        schema(columns, oldSorts, oldKeys);
        return;
      }
    for (int i = 0; foreignKeys != null && i < foreignKeys.length; i++)
      if (name.equalsIgnoreCase(foreignKeys[i].name)) {
        foreignKeys = foreignKeys.length == 1 ? null : remove(foreignKeys, i);
        schema(columns, oldSorts, oldKeys);
        return;
      }
    throw new DataSetException(DataSetException.NOT_FOUND, "Constraint not found: " + name);
  }

  private static <T> T[] remove(T[] a, int i) {
    T[] r = Arrays.copyOf(a, a.length - 1);
    System.arraycopy(a, i + 1, r, i, r.length - i);
    return r;
  }

  // After a schema change: renumbers the columns and, when open, checks the in-memory rows or has the
  // store persist the change. On failure the previous schema is put back.
  private void schema(Column[] oldColumns, SortDescriptor[] oldSorts, ForeignKeyDescriptor[] oldKeys) {
    for (int i = 0; i < columns.length; i++)
      columns[i].ordinal = i;
    try {
      if (md instanceof MemoryData)
        ((MemoryData) md).checkAll();
      else if (md != null && stored())
        store.getStoreInternals().updateProperties(this);
    } catch (RuntimeException e) {
      columns = oldColumns;
      sorts = oldSorts;
      foreignKeys = oldKeys;
      for (int i = 0; i < columns.length; i++)
        columns[i].ordinal = i;
      throw e;
    }
  }

  public boolean getNeedsRestructure() {
    return needsRestructure;
  }

  // Set by the store when it opens a set whose schema differs from the stored one.
  public void setNeedsRestructure(boolean needsRestructure) {
    this.needsRestructure = needsRestructure;
  }

  // Has the store rewrite the rows to the current schema.
  public void restructure() {
    if (md != null && stored())
      store.getStoreInternals().updateProperties(this);
    needsRestructure = false;
  }

  public void setResolvable(boolean resolvable) {
    this.resolvable = resolvable ? 1 : 0;
  }
}
