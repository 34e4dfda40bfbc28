package com.borland.datastore.q2;

import com.borland.dx.dataset.Column;

/**
 * A column of a table reference. column and dataColumn are the same Column; an ordinal of -1 is the
 * internal row id.
 */
class ColumnHolder {
  TableName owner;
  Column column;
  Column dataColumn;
  DataType dataType;
  int ordinal;
  ForeignRef source; // the reference whose current row holds the value

  ColumnHolder(TableName owner, Column column, int ordinal, int mode) {
    this.owner = owner;
    this.column = dataColumn = column;
    this.ordinal = ordinal;
    dataType = new DataType(column.getDataType());
  }

  boolean hasDefault() {
    return column.getDefault() != null;
  }
}
