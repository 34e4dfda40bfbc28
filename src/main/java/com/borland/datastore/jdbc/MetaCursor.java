package com.borland.datastore.jdbc;

import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.SqlCalcCursor;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.StreamProperties;
import com.borland.datastore.q2.DataStoreModel;
import com.borland.datastore.q2.QueryEngine;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.PatternMatch;

import java.sql.Types;

/**
 * Base class for the cursors returned from the DatabaseMetaData methods.
 */
abstract public class MetaCursor  extends SqlCalcCursor
{
  DataSet dataSet;
  Column[] columns;
  int columnCount;
  StreamProperties properties;
  DataStoreConnection connection;
  DataStoreModel model;
  int kind; // selects which system table is read

  String currentValue;
  String pattern;
  PatternMatch matcher;
  int position;
  int matchColumn;

  /**
   * Parses the property text of column 5 into properties. -32768 is Short.MIN_VALUE, the same
   * value isTypeUnset compares against.
   */
  final boolean parseRowProperties() 
  {
    // column 5 holds the property text of the row
    String propText = dataSet.getString(5);
    return SqlHelp.parseProperties(connection, properties, propText, -32768);
  }

  final boolean isTypeUnset() {
    return dataSet.getShort("Type") == -32768;
  }
  final boolean isStateActive() {
    return 1 == dataSet.getShort("State");
  }

  public void close() {
    // dataSet stays null when open ran with a kind that opens no data set.
    if (dataSet != null){
      dataSet.close();
    }
  }

  /**
   * Returns the array of columns.
   */
  public Column[] getColumns() {
    return columns;
  }

  void open() {
    // Directory kinds match on column 2 and /SYS/METHODS kinds match on column 0. Any other kind
    // leaves dataSet and matcher null.
    switch (kind) {
      case 0 :
      case 2 :
      case 3 :
      case 4 :
      case 15 :
      case 16 :
      case 17 : 
      {
        DataSetView dv = new DataSetView();
        dv.setStorageDataSet(connection.openDirectory());
        dv.open();
        dataSet = dv;
        matcher = createPattern(pattern);
        matchColumn = 2;
        break;
      }
      case 1 :
      case 5 : 
      {
        TableDataSet tds = new TableDataSet();
        tds.setStoreName("/SYS/METHODS");
        tds.setStore(model.con);
        tds.open();
        dataSet = tds;
        matcher = createPattern(pattern);
        matchColumn = 0;
        break;
      }
      default :
        break;
    }
    // A bit hacky but ensures that we always initialize
    int[] fieldMap = new int[columnCount];
    for (int i=0 ; i<fieldMap.length;i++) {
      fieldMap[i] = -1;
    }
    init(connection, null, fieldMap, columnCount, columns, false);
  }

  private final PatternMatch createPattern(String match) 
  {
    // A null pattern gives a null matcher, which matchCurrent treats as matching every row.
    PatternMatch pm = null;
    if (match != null) {
      pm = QueryEngine.createPatternMatch(0, match , (char)0);
    }
    return pm;
  }

  abstract void load();

  /**
   * Opens the cursor and loads its rows, before it is handed out as a result.
   */
  public final void initialize() {
    open();
    load();
  }

  final boolean matchCurrent()
  {
    String postulant = dataSet.getString(matchColumn);
     boolean found = true;
     if (matcher != null) {
      found = matcher.match(postulant);
     }
     // Weed it out -- return false, iterate to next row in subclasses
     if (!found) return false;

     // currentValue changes only for rows that are accepted.
     currentValue = postulant;
     return true;
  }

  final void addColumn(String name, int type) {
    // columns must already be large enough. columnCount is both the next free slot and the count
    // that open passes to init.
    columns[columnCount] = new Column(name,null,type);
    columnCount++;
  }

  final void addColumn(String name) {
    addColumn(name, Variant.STRING);
  }

  private static final int[] SQL_TYPES = {Types.NULL, Types.NULL, Types.TINYINT, Types.SMALLINT, Types.INTEGER,
    Types.BIGINT, Types.REAL, Types.DOUBLE, Types.OTHER, Types.OTHER, Types.DECIMAL, Types.BOOLEAN, Types.VARBINARY,
    Types.DATE, Types.TIME, Types.TIMESTAMP, Types.VARCHAR, Types.JAVA_OBJECT};
  private static final String[] SQL_NAMES = ("NULL NULL TINYINT SMALLINT INTEGER BIGINT REAL DOUBLE OTHER OTHER"
    + " DECIMAL BOOLEAN VARBINARY DATE TIME TIMESTAMP VARCHAR OBJECT").split(" ");

  /** The java.sql.Types code of a Variant type. */
  public static int sqlType(int type) {
    return type >= 0 && type < SQL_TYPES.length ? SQL_TYPES[type] : Types.OTHER;
  }

  /** The SQL name of a Variant type, as CREATE TABLE takes it. */
  public static String sqlTypeName(int type) {
    return type >= 0 && type < SQL_NAMES.length ? SQL_NAMES[type] : "OTHER";
  }

  /**
   * Sets the columns from their names: INT for a name ending in '#', BOOLEAN for '?', else STRING.
   */
  final void setColumns(String names) {
    String[] n = names.length() == 0 ? new String[0] : names.split(" ");
    columns = new Column[n.length];
    for (String s : n) {
      char c = s.charAt(s.length() - 1);
      if (c == '#' || c == '?')
        addColumn(s.substring(0, s.length() - 1), c == '#' ? Variant.INT : Variant.BOOLEAN);
      else
        addColumn(s);
    }
  }

  /** Adds a row of the given values, missing ones null. */
  final void row(Object... values) {
    Variant[] r = new Variant[columnCount];
    for (int i = 0; i < r.length; i++) {
      r[i] = new Variant();
      r[i].setAsObject(i < values.length ? values[i] : null, columns[i].getDataType());
    }
    addRow(r);
  }

  /** The table called name, opened for its sorts and foreign keys; the caller closes it. */
  final StorageDataSet openTable(String name) {
    StorageDataSet t = new StorageDataSet();
    t.setStore(connection);
    t.setStoreName(name);
    t.open();
    return t;
  }

  /** The key columns of the primary sort of the table, null if it has none. */
  final String[] primaryKey(String table) {
    StorageDataSet t = openTable(table);
    try {
      for (SortDescriptor s : t.getSorts())
        if (s.isPrimary())
          return s.getKeys();
      return null;
    } finally {
      t.close();
    }
  }

  /** True while the directory row is a live table stream that the pattern matches. */
  final boolean matchTable() {
    return isStateActive() && isTypeUnset() && matchCurrent();
  }
}
