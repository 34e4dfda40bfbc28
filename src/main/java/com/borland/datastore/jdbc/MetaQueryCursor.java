/*
 * Fills JDBC DatabaseMetaData result sets for one kind of meta data. The constructor picks the
 * column list from COLUMNS by kind, and for kinds 2 and 5 it may compile a column name pattern.
 * load then walks dataSet row by row, keeps streams that pass matchTable (procedures use
 * matchCurrent) and adds result rows through row. Table and column rows come from the stream name
 * and its parsed row properties. Primary key and index rows come from opening each table and
 * reading its sort descriptors.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.StreamProperties;
import com.borland.datastore.q2.DataStoreModel;
import com.borland.datastore.q2.QueryEngine;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.jb.util.PatternMatch;

import java.sql.DatabaseMetaData;
import java.util.Arrays;

/**
 * Meta data cursor of the kinds 0 tables, 1 procedures, 2 columns, 3 primary keys, 4 index info,
 * 5 procedure columns, 6 schemas, 7 catalogs and 8 table types, with the columns JDBC gives them;
 * other kinds have no columns. There are no catalogs or schemas: a table is named by its stream.
 */
public class MetaQueryCursor extends MetaCursor {
  /**
   * The array is indexed by kind. load gives columns whose names end in # int values, and gives
   * NON_UNIQUE? a boolean.
   */
  private static final String[] COLUMNS = {
    "TABLE_CAT TABLE_SCHEM TABLE_NAME TABLE_TYPE REMARKS TYPE_CAT TYPE_SCHEM TYPE_NAME SELF_REFERENCING_COL_NAME"
      + " REF_GENERATION",
    "PROCEDURE_CAT PROCEDURE_SCHEM PROCEDURE_NAME RESERVED1 RESERVED2 RESERVED3 REMARKS PROCEDURE_TYPE#"
      + " SPECIFIC_NAME",
    "TABLE_CAT TABLE_SCHEM TABLE_NAME COLUMN_NAME DATA_TYPE# TYPE_NAME COLUMN_SIZE# BUFFER_LENGTH# DECIMAL_DIGITS#"
      + " NUM_PREC_RADIX# NULLABLE# REMARKS COLUMN_DEF SQL_DATA_TYPE# SQL_DATETIME_SUB# CHAR_OCTET_LENGTH#"
      + " ORDINAL_POSITION# IS_NULLABLE SCOPE_CATALOG SCOPE_SCHEMA SCOPE_TABLE SOURCE_DATA_TYPE# IS_AUTOINCREMENT"
      + " IS_GENERATEDCOLUMN",
    "TABLE_CAT TABLE_SCHEM TABLE_NAME COLUMN_NAME KEY_SEQ# PK_NAME",
    "TABLE_CAT TABLE_SCHEM TABLE_NAME NON_UNIQUE? INDEX_QUALIFIER INDEX_NAME TYPE# ORDINAL_POSITION# COLUMN_NAME"
      + " ASC_OR_DESC CARDINALITY# PAGES# FILTER_CONDITION",
    "PROCEDURE_CAT PROCEDURE_SCHEM PROCEDURE_NAME COLUMN_NAME COLUMN_TYPE# DATA_TYPE# TYPE_NAME PRECISION# LENGTH#"
      + " SCALE# RADIX# NULLABLE# REMARKS",
    "TABLE_SCHEM TABLE_CATALOG", "TABLE_CAT", "TABLE_TYPE"};

  String[] types;
  boolean uniqueOnly;
  /**
   * Built only when types[0] is non-null; while it stays null, kind 2 reports every column of a
   * table.
   */
  private PatternMatch columnMatch;

  /**
   * @param types the table types of kind 0; for kinds 2 and 5 the column name pattern (one element)
   * @param pattern the pattern of table (or procedure) names
   * @param uniqueOnly for kind 4: unique indexes only
   */
  public MetaQueryCursor(DataStoreModel model, int kind, String[] types, String catalog, String schema,
                         String pattern, boolean uniqueOnly) {
    this.model = model;
    connection = model.con;
    this.kind = kind;
    this.types = types;
    this.pattern = pattern;
    this.uniqueOnly = uniqueOnly;
    properties = new StreamProperties();
    setColumns(kind < COLUMNS.length ? COLUMNS[kind] : "");
    if ((kind == 2 || kind == 5) && types != null && types[0] != null)
      columnMatch = QueryEngine.createPatternMatch(0, types[0], (char)0);
  }

  void load() {
    // Kind 8 rows are constant and are added before the dataSet check, so they appear even without
    // a dataSet.
    if (kind == 8) {
      row("SYSTEM TABLE");
      row("TABLE");
    }
    // Kind 5 stops here as well, so procedure columns always come back empty.
    if (dataSet == null || kind == 5)
      return;
    for (dataSet.first(); dataSet.inBounds(); dataSet.next()) {
      // The CLASS value in column 1 becomes REMARKS, and currentValue serves as both the procedure
      // name and the specific name.
      if (kind == 1) {
        // a row of /SYS/METHODS: NAME, CLASS
        if (matchCurrent())
          row(null, null, currentValue, null, null, null, dataSet.getString(1),
              DatabaseMetaData.procedureResultUnknown, currentValue);
        continue;
      }
      if (!matchTable())
        continue;
      String table = currentValue;
      if (kind == 0) {
        // Type is judged by name alone: a stream under /SYS/ is a system table. A null types array
        // accepts both types; otherwise the type must be listed exactly.
        String type = table.startsWith("/SYS/") ? "SYSTEM TABLE" : "TABLE";
        if (types == null || Arrays.asList(types).contains(type))
          row(null, null, table, type);
      } else if (kind == 2 && parseRowProperties()) {
        // When parseRowProperties returns false, the table adds no column rows.
        Column[] c = properties.getColumns();
        for (int i = 0; i < c.length; i++) {
          String name = c[i].getColumnName();
          if (columnMatch != null && !columnMatch.match(name))
            continue;
          // Negative precision or scale is clamped to 0, so a precision of -1 gives 0 for both
          // COLUMN_SIZE and CHAR_OCTET_LENGTH. Every column is reported nullable, and
          // ORDINAL_POSITION counts from 1.
          int type = c[i].getDataType(), size = Math.max(c[i].getPrecision(), 0);
          row(null, null, table, name, sqlType(type), sqlTypeName(type), size, null, Math.max(c[i].getScale(), 0),
              10, DatabaseMetaData.columnNullable, null, c[i].getDefault(), null, null, size, i + 1, "YES", null,
              null, null, null, c[i].isAutoIncrement() ? "YES" : "NO", "NO");
        }
      } else if (kind == 3 || kind == 4) {
        StorageDataSet t = openTable(table);
        try {
          // The loop conditions decide what a sort adds. Kind 3 adds only the keys of the primary
          // sort, with KEY_SEQ counting from 1. Kind 4 adds every key of a sort that is unique, or
          // of any sort when uniqueOnly is false.
          for (SortDescriptor s : t.getSorts()) {
            String[] keys = s.getKeys();
            boolean[] desc = s.getDescending();
            for (int i = 0; kind == 3 && s.isPrimary() && i < keys.length; i++)
              row(null, null, table, keys[i], i + 1, s.getIndexName());
            // NON_UNIQUE is the negation of isUnique. ASC_OR_DESC is D only when getDescending is
            // non-null and marks that key.
            for (int i = 0; kind == 4 && (s.isUnique() || !uniqueOnly) && i < keys.length; i++)
              row(null, null, table, !s.isUnique(), null, s.getIndexName(), DatabaseMetaData.tableIndexOther, i + 1,
                  keys[i], desc != null && desc[i] ? "D" : "A");
          }
        } finally {
          // Closing in finally releases the opened table even when reading its sorts throws.
          t.close();
        }
      }
    }
  }
}
