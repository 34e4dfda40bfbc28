// Stand-in for the library class: a column of a data set.
package com.borland.dx.dataset;

public class Column implements Cloneable {
  private final String columnName;
  private final String caption;
  private final int dataType;
  int ordinal = -1;
  private String defaultValue, javaClass;
  private int precision = -1, scale = -1, maxInline = -1;
  private boolean autoIncrement, primaryKey;

  public Column(String columnName, String caption, int dataType) {
    this.columnName = columnName;
    this.caption = caption;
    this.dataType = dataType;
  }

  public String getColumnName() {
    return columnName;
  }

  public String getCaption() {
    return caption;
  }

  public int getDataType() {
    return dataType;
  }

  public int getOrdinal() {
    return ordinal;
  }

  public Column cloneColumn() {
    try {
      return (Column) clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e);
    }
  }

  public String getDefault() {
    return defaultValue;
  }

  public void setDefault(String value) {
    defaultValue = value;
  }

  public boolean isAutoIncrement() {
    return autoIncrement;
  }

  public void setAutoIncrement(boolean autoIncrement) {
    this.autoIncrement = autoIncrement;
  }

  // An auto-increment column marked as the primary key holds the internal row id (MatrixData.setPrimaryKey).
  public boolean isPrimaryKey() {
    return primaryKey;
  }

  void setPrimaryKey(boolean primaryKey) {
    this.primaryKey = primaryKey;
  }

  public int getPrecision() {
    return precision;
  }

  public void setPrecision(int precision) {
    this.precision = precision;
  }

  public int getScale() {
    return scale;
  }

  public void setScale(int scale) {
    this.scale = scale;
  }

  public int getMaxInline() {
    return maxInline;
  }

  public void setMaxInline(int maxInline) {
    this.maxInline = maxInline;
  }

  public String getJavaClass() {
    return javaClass;
  }

  public void setJavaClass(String javaClass) {
    this.javaClass = javaClass;
  }
}
