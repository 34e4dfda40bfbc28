// Stand-in for the library's in-memory row storage, used by a data set without a store.
package com.borland.dx.dataset;

import java.util.ArrayList;

class MemoryData extends MatrixData {
  private final StorageDataSet ds;
  private final ArrayList<Object[]> rows = new ArrayList<>(); // by internal row id; null once deleted
  private final ArrayList<Long> live = new ArrayList<>();     // ids in storage order

  MemoryData(StorageDataSet ds) {
    this.ds = ds;
  }

  public int getRowCount() {
    return live.size();
  }

  public long getInternalRow(int index) {
    return live.get(index);
  }

  private Object[] row(long id) {
    Object[] r = id >= 0 && id < rows.size() ? rows.get((int) id) : null;
    if (r == null)
      throw new DataSetException(DataSetException.NOT_FOUND, "No row with internal id " + id);
    return r;
  }

  public void getRow(long internalRow, Variant[] values) {
    Object[] r = row(internalRow);
    for (int i = 0; i < values.length && i < ds.columns.length; i++)
      values[i].setAsObject(i < r.length ? r[i] : null, ds.columns[i].getDataType());
  }

  // Values converted to the column types; auto-increment columns left null get the row id.
  private Object[] toRow(long id, Variant[] values) {
    Column[] c = ds.columns;
    Object[] r = new Object[c.length];
    for (int i = 0; i < r.length && i < values.length; i++) {
      if (c[i].isAutoIncrement() && values[i].isNull())
        values[i].setLong(id);
      r[i] = values[i].isNull() ? null : Variant.convert(values[i].getAsObject(), c[i].getDataType());
    }
    return r;
  }

  public long addRow(Variant[] values) {
    long id = rows.size();
    Object[] r = toRow(id, values);
    checkUnique(ds, -1, values);
    rows.add(r);
    live.add(id);
    return id;
  }

  public void updateRow(long internalRow, Variant[] values) {
    row(internalRow);
    Object[] r = toRow(internalRow, values);
    checkUnique(ds, internalRow, values);
    rows.set((int) internalRow, r);
  }

  public void deleteRow(long internalRow) {
    row(internalRow);
    rows.set((int) internalRow, null);
    live.remove(Long.valueOf(internalRow));
  }

  public void deleteAllRows() {
    for (long id : live)
      rows.set((int) id, null);
    live.clear();
  }

  void dropColumn(int k) {
    for (int i = 0; i < rows.size(); i++) {
      Object[] r = rows.get(i);
      if (r != null && k < r.length) {
        Object[] n = new Object[r.length - 1];
        System.arraycopy(r, 0, n, 0, k);
        System.arraycopy(r, k + 1, n, k, n.length - k);
        rows.set(i, n);
      }
    }
  }

  // Checks every row against the unique sorts (after a schema change).
  void checkAll() {
    Variant[] v = new Variant[ds.columns.length];
    for (int i = 0; i < v.length; i++)
      v[i] = new Variant();
    for (long id : live) {
      getRow(id, v);
      checkUnique(ds, id, v);
    }
  }
}
