package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.Variant;
import java.util.ArrayList;

/**
 * Rows with a current position, 0 being the first row: a table's rows, read through its data set, or rows
 * added by the query engine or a calculating subclass. An added row may hold values after its columns
 * (the engine keeps the table row id of an updatable result there).
 */
public class Cursor {
  protected Column[] columns;
  private ArrayList<Variant[]> rows;
  StorageDataSet dataSet; // of a table cursor
  private boolean ownsDataSet;
  private Variant[] values;
  private int position = -1;

  public Cursor(Column[] columns) {
    this.columns = columns;
    rows = new ArrayList<>();
  }

  private Cursor(StorageDataSet dataSet, boolean ownsDataSet) {
    this.dataSet = dataSet;
    this.ownsDataSet = ownsDataSet;
    columns = dataSet.getColumns();
    values = new Variant[columns.length];
    for(int i = 0; i < values.length; i++)
      values[i] = new Variant();
  }

  // A cursor on the table; with reuse, on the data set reuse reads.
  static Cursor open(DataStoreConnection con, String tableName, Cursor reuse) {
    if(reuse != null && reuse.dataSet != null)
      return new Cursor(reuse.dataSet, false);
    TableDataSet table = new TableDataSet();
    table.setStore(con);
    table.setStoreName(tableName);
    table.open();
    return new Cursor(table, true);
  }

  public void addRow(Variant[] row) {
    rows.add(row);
  }

  private int count() {
    return rows != null ? rows.size() : dataSet.getMatrixData().getRowCount();
  }

  // Moves to the row at position p; false (before the first or after the last row) if there is none.
  private boolean go(long p) {
    int n = count();
    position = (int) Math.max(-1, Math.min(p, n));
    if(position < 0 || position == n)
      return false;
    if(rows != null)
      values = rows.get(position);
    else {
      MatrixData md = dataSet.getMatrixData();
      md.getRow(md.getInternalRow(position), values);
    }
    return true;
  }

  public boolean first() {
    return go(0);
  }

  public boolean next() {
    return go(position + 1);
  }

  public boolean prior() {
    return go(position - 1);
  }

  public boolean findPosition(long row) {
    return go(row);
  }

  public boolean isTable() {
    return rows == null;
  }

  public boolean isCalc() {
    return false;
  }

  public void close() {
    if(ownsDataSet)
      dataSet.close();
    ownsDataSet = false;
  }

  public int getEstimatedRowCount() {
    return count();
  }

  public Variant getValue(int column) {
    return values[column];
  }

  // The cursor is used anew: back before the first row.
  public void newGen() {
    position = -1;
  }

  public Column[] getColumns() {
    return columns;
  }

  // The row's values as the network server sends them (Packer.packVariant); < 0 if they do not fit room.
  public int copyRow(byte[] buf, int off, int room) {
    int n = 0;
    for(int i = 0; i < columns.length; i++) {
      Variant v = getValue(i);
      // A string longer than SqlHelp.getMaxRowSize counts goes out of line, as a blob read with request 20.
      if(v.getType() == Variant.STRING && v.getString().length() > 1024) {
        if(n >= room)
          return -1;
        buf[off + n++] = Variant.INPUTSTREAM;
        continue;
      }
      int len = Packer.packVariant(buf, off + n, room - n, v);
      if(len < 0)
        return -1;
      n += len;
    }
    return n;
  }
}
