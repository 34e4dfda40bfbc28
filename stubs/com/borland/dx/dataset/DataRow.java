// Stand-in for the library class: a detached row with the columns (all or named ones) of a data set.
package com.borland.dx.dataset;

public class DataRow extends ReadWriteRow {
  public DataRow(DataSet dataSet) {
    columns = dataSet.columns().clone();
  }

  // Ordinal i of this row is columnNames[i].
  public DataRow(DataSet dataSet, String[] columnNames) {
    columns = new Column[columnNames.length];
    for (int i = 0; i < columnNames.length; i++)
      columns[i] = dataSet.columns()[dataSet.ordinal(columnNames[i])];
  }
}
