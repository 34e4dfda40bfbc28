package com.borland.datastore.q2;

/**
 * The columns of a table, in ordinal order.
 */
class TableInfo {
  ColumnHolder[] columns;
}
