// Stand-in for the library class: a current-row cursor over the rows of a StorageDataSet.
package com.borland.dx.dataset;

public abstract class DataSet extends ReadWriteRow {
  int row = -1;
  boolean inserting, edited;

  abstract StorageDataSet storage();

  public abstract boolean open();

  public abstract void close();

  Column[] columns() {
    return storage().columns;
  }

  // The rows; a closed data set is opened on first use.
  MatrixData data() {
    StorageDataSet s = storage();
    if (!s.open)
      s.open();
    return s.md;
  }

  void changed() {
    edited = true;
  }

  public int getRowCount() {
    return data().getRowCount();
  }

  public boolean inBounds() {
    return row >= 0 && row < getRowCount();
  }

  // Posts pending changes and moves to row index (clamped to -1 .. rowCount); true if it is a row.
  public boolean goToRow(int index) {
    post();
    row = Math.max(-1, Math.min(index, getRowCount()));
    load();
    return inBounds();
  }

  public boolean first() {
    return goToRow(0);
  }

  public boolean next() {
    return goToRow(row + 1);
  }

  void load() {
    MatrixData md = data();
    Variant[] v = vals();
    if (inBounds())
      md.getRow(md.getInternalRow(row), v);
    else
      for (Variant x : v)
        x.setUnassignedNull();
    edited = false;
  }

  // Starts a new row, added by post().
  public void insertRow(boolean before) {
    post();
    inserting = true;
    clearValues();
    edited = false;
  }

  public void post() {
    if (inserting) {
      data().addRow(vals().clone());
      inserting = edited = false;
      row = getRowCount() - 1;
    } else if (edited && inBounds()) {
      MatrixData md = data();
      md.updateRow(md.getInternalRow(row), vals().clone());
      edited = false;
    }
  }
}
