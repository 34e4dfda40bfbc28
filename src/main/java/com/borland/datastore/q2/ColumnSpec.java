package com.borland.datastore.q2;

/**
 * The data type of a column definition: a Variant type code, and -1 where no size was given.
 */
class ColumnSpec {
  int type;
  int precision = -1;
  int scale = -1;
  int maxInline = -1;
  String javaClass;
}
