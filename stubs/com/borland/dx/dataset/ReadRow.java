// Stand-in for the library class: read access to a row of named columns.
package com.borland.dx.dataset;

import java.util.Arrays;

public class ReadRow {
  Column[] columns = new Column[0];
  Variant[] values = new Variant[0];

  Column[] columns() {
    return columns;
  }

  // The value buffer, one Variant per column.
  Variant[] vals() {
    int n = columns().length;
    if (values.length != n) {
      Variant[] v = Arrays.copyOf(values, n);
      for (int i = Math.min(values.length, n); i < n; i++)
        v[i] = new Variant();
      values = v;
    }
    return values;
  }

  Variant value(int ordinal) {
    Variant[] v = vals();
    if (ordinal < 0 || ordinal >= v.length)
      throw new DataSetException(DataSetException.NOT_FOUND, "No column at ordinal " + ordinal);
    return v[ordinal];
  }

  // Exact name first, then ignoring case; -1 if absent.
  int find(String name) {
    Column[] c = columns();
    for (int i = 0; i < c.length; i++)
      if (c[i].getColumnName().equals(name))
        return i;
    for (int i = 0; i < c.length; i++)
      if (c[i].getColumnName().equalsIgnoreCase(name))
        return i;
    return -1;
  }

  int ordinal(String name) {
    int i = find(name);
    if (i < 0)
      throw new DataSetException(DataSetException.NOT_FOUND, "Column not found: " + name);
    return i;
  }

  public Column[] getColumns() {
    return columns();
  }

  public String getString(int ordinal) {
    return value(ordinal).getString();
  }

  public String getString(String columnName) {
    return value(ordinal(columnName)).getString();
  }

  public short getShort(String columnName) {
    return value(ordinal(columnName)).getShort();
  }

  public int getInt(String columnName) {
    return value(ordinal(columnName)).getInt();
  }

  public boolean getBoolean(String columnName) {
    return value(ordinal(columnName)).getBoolean();
  }

  // Copies the values of the columns that dest has too (matched by name).
  public void copyTo(ReadWriteRow dest) {
    Column[] c = columns();
    for (int i = 0; i < c.length; i++) {
      int j = dest.find(c[i].getColumnName());
      if (j >= 0)
        dest.setVariant(j, value(i));
    }
  }
}
