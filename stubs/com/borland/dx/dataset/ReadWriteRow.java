// Stand-in for the library class: read and write access to a row of named columns.
package com.borland.dx.dataset;

public class ReadWriteRow extends ReadRow {
  void changed() {
  }

  public Column hasColumn(String columnName) {
    int i = find(columnName);
    return i < 0 ? null : columns()[i];
  }

  public void setVariant(int ordinal, Variant value) {
    value(ordinal).setVariant(value);
    changed();
  }

  public void clearValues() {
    for (Variant v : vals())
      v.setUnassignedNull();
  }

  public void setString(String columnName, String value) {
    value(ordinal(columnName)).setString(value);
    changed();
  }

  public void setInt(String columnName, int value) {
    value(ordinal(columnName)).setInt(value);
    changed();
  }

  public void setLong(String columnName, long value) {
    value(ordinal(columnName)).setLong(value);
    changed();
  }

  public void setBoolean(String columnName, boolean value) {
    value(ordinal(columnName)).setBoolean(value);
    changed();
  }
}
