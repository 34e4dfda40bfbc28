/*
 * Gives JDBC row access to a Cursor whose rows are addressed by zero-based position. A one-based
 * row counter, clamped between before-first and after-last, is the only position state kept here.
 * Every move goes through go, which probes the cursor with findPosition, and the row count is
 * found once by probing forward and then cached. Value getters copy the cursor's current value
 * into a Variant and convert it, and the same object answers ResultSetMetaData from the cursor's
 * columns. Updates, inserts and deletes pass the values gathered by BResult to
 * LDriverStatement.change, keyed by cursor position.
 */
package com.borland.datastore.driver;

import com.borland.datastore.Cursor;
import com.borland.datastore.PrintLogContext;
import com.borland.datastore.jdbc.BResult;
import com.borland.datastore.jdbc.MetaCursor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * The driver's result set over a Cursor, whose rows it reaches by position. It is also its own
 * ResultSetMetaData. Updates go to the statement's query engine, which writes them to the table.
 */
public class LDriverResult extends BResult implements ResultSetMetaData {
  /**
   * Package-visible, and read by every row, value and column method, so it has to be set before
   * any of them runs.
   */
  Cursor cursor;
  private long row;        // JDBC row number: 0 before the first row, count() + 1 after the last
  private long rows = -1;  // the row count, once known
  /**
   * Set by each value read that gets past its checks, and read back by wasNull.
   */
  private boolean wasNull;
  /**
   * Set by close, after which check rejects the row and value calls.
   */
  private boolean closed;

  /**
   * Starts forward-only and read-only with fetch size 0. init replaces all of these settings for a
   * statement's result.
   */
  public LDriverResult() {
    super(null, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.FETCH_FORWARD, 0);
  }

  /**
   * Stores the statement, cursor and settings without resetting row or the cached count, so
   * calling it on a result already read keeps the old position and count.
   */
  void init(PrintLogContext logContext, Statement statement, Cursor cursor, int resultSetType, int concurrency,
            int fetchDirection, int fetchSize) throws SQLException {
    this.statement = statement;
    this.cursor = cursor;
    this.resultSetType = resultSetType;
    this.concurrency = concurrency;
    this.fetchDirection = fetchDirection;
    this.fetchSize = fetchSize;
  }

  /**
   * The statement's own check runs before the closed test, so a problem with the statement is
   * reported first.
   */
  private void check() throws SQLException {
    if (statement != null)
      ((LDriverStatement) statement).check();
    if (closed)
      SqlState.invalidMethod();
  }

  /**
   * Probes positions 0, 1, 2 and so on until findPosition fails, so a cursor with 3 rows gives
   * rows = 3 after four probes. The count is cached, so rows added or removed afterwards are not
   * counted.
   */
  private long count() {
    if (rows < 0)
      for (rows = 0; cursor.findPosition(rows); rows++);
    return rows;
  }

  /** Moves to row r, kept between 0 (before the first) and count() + 1 (after the last). */
  private boolean go(long r) throws SQLException {
    check();
    // Pending column updates are dropped on every move, so updated values have to be sent by
    // updateRow or insertRow before moving.
    cancelRowUpdates();
    // Example with 3 rows: go(5) sets row 4 (after last) and go(-2) sets row 0. Both return false
    // without touching the cursor.
    row = Math.max(0, Math.min(r, count() + 1));
    // findPosition is called only for a real row, with the zero-based index, which leaves the
    // cursor on the row that value reads.
    return row > 0 && row <= count() && cursor.findPosition(row - 1);
  }

  private boolean scroll(long r) throws SQLException {
    // Every move except next is refused on a forward-only result, even beforeFirst or a move to
    // the current row.
    if (resultSetType == TYPE_FORWARD_ONLY)
      SqlState.invalidFetchDirection();
    return go(r);
  }

  public boolean next() throws SQLException { return go(row + 1); }
  public boolean previous() throws SQLException { return scroll(row - 1); }
  public boolean first() throws SQLException { return scroll(1); }
  public boolean last() throws SQLException { return scroll(count()); }
  public void beforeFirst() throws SQLException { scroll(0); }
  public void afterLast() throws SQLException { scroll(count() + 1); }
  /**
   * A negative r counts from the end. With 3 rows, absolute(-1) goes to row 3, absolute(-4) goes
   * to 0 (before first), and absolute(0) also goes to 0.
   */
  public boolean absolute(int r) throws SQLException { return scroll(r >= 0 ? r : count() + 1 + r); }
  /**
   * The offset is added to the unclamped row and go clamps the sum, so relative(-10) from row 2
   * lands before the first row.
   */
  public boolean relative(int r) throws SQLException { return scroll(row + r); }
  /**
   * After the last row, row is count() + 1, which is reported here as 0.
   */
  public int getRow() { return row <= count() ? (int) row : 0; }
  /**
   * All four position tests are false on an empty result, because count() is 0.
   */
  public boolean isBeforeFirst() { return row == 0 && count() > 0; }
  public boolean isAfterLast() { return row > count() && count() > 0; }
  public boolean isFirst() { return row == 1 && count() > 0; }
  public boolean isLast() { return row > 0 && row == count(); }

  /** The position of the current row in the cursor; fails off the rows. */
  protected long rowNumber() throws SQLException {
    // Guards the code that acts on the current row: value, updateRow and deleteRow all use the
    // zero-based position returned here.
    if (row < 1)
      SqlState.invalidBeforeFirst();
    if (row > count())
      SqlState.invalidAfterLast();
    return row - 1;
  }

  protected int columnCount() { return cursor.getColumns().length; }

  private Column column(int col) throws SQLException {
    // Column indexes are one-based, so 0 or anything past columnCount() is rejected.
    if (col < 1 || col > columnCount())
      SqlState.invalidColumnIndex();
    return cursor.getColumns()[col - 1];
  }

  public int findColumn(String colName) throws SQLException {
    Column[] c = cursor.getColumns();
    // Names are compared ignoring case and the first match wins, so of two columns with the same
    // name the later one is reachable only by index.
    for (int i = 0; i < c.length; i++)
      if (c[i].getColumnName().equalsIgnoreCase(colName))
        return i + 1;
    SqlState.invalidColumnIndex();
    return 0;
  }

  /** A copy of the value of col in the current row converted to type (none for 0); null for null. */
  private Variant value(int col, int type) throws SQLException {
    // The checks run in order: result open, column index valid, cursor on a row. A failure leaves
    // wasNull as it was.
    check();
    column(col);
    rowNumber();
    // The value is copied so that convertForType changes the copy and not the value held by the
    // cursor.
    Variant v = new Variant();
    v.setVariant(cursor.getValue(col - 1));
    wasNull = v.isNull();
    if (wasNull)
      return null;
    // Type 0, used by getObject, skips conversion and returns the value in its stored type.
    if (type != 0)
      convertForType(v, type);
    return v;
  }

  public boolean wasNull() { return wasNull; }
  public String getString(int col) throws SQLException { Variant v = value(col, Variant.STRING); return v == null ? null : v.getString(); }
  /**
   * A null maps to false, 0 or null as JDBC requires, and wasNull tells a stored zero apart from a
   * null.
   */
  public boolean getBoolean(int col) throws SQLException { Variant v = value(col, Variant.BOOLEAN); return v != null && v.getBoolean(); }
  public byte getByte(int col) throws SQLException { Variant v = value(col, Variant.BYTE); return v == null ? 0 : v.getByte(); }
  public short getShort(int col) throws SQLException { Variant v = value(col, Variant.SHORT); return v == null ? 0 : v.getShort(); }
  public int getInt(int col) throws SQLException { Variant v = value(col, Variant.INT); return v == null ? 0 : v.getInt(); }
  public long getLong(int col) throws SQLException { Variant v = value(col, Variant.LONG); return v == null ? 0 : v.getLong(); }
  public float getFloat(int col) throws SQLException { Variant v = value(col, Variant.FLOAT); return v == null ? 0 : v.getFloat(); }
  public double getDouble(int col) throws SQLException { Variant v = value(col, Variant.DOUBLE); return v == null ? 0 : v.getDouble(); }
  public BigDecimal getBigDecimal(int col) throws SQLException { Variant v = value(col, Variant.BIGDECIMAL); return v == null ? null : v.getBigDecimal(); }
  /**
   * The scale is applied to the converted value by scaledBigDecimal from BResult.
   */
  public BigDecimal getBigDecimal(int col, int scale) throws SQLException { Variant v = value(col, Variant.BIGDECIMAL); return v == null ? null : scaledBigDecimal(v, scale); }
  /**
   * Converts to the stream type, then takes its object form as the byte array.
   */
  public byte[] getBytes(int col) throws SQLException { Variant v = value(col, Variant.INPUTSTREAM); return v == null ? null : (byte[]) v.getAsObject(); }
  public Date getDate(int col) throws SQLException { Variant v = value(col, Variant.DATE); return v == null ? null : v.getDate(); }
  public Time getTime(int col) throws SQLException { Variant v = value(col, Variant.TIME); return v == null ? null : v.getTime(); }
  public Timestamp getTimestamp(int col) throws SQLException { Variant v = value(col, Variant.TIMESTAMP); return v == null ? null : v.getTimestamp(); }
  /**
   * The Calendar is ignored, so these return the same values as the plain getters.
   */
  public Date getDate(int col, Calendar cal) throws SQLException { return getDate(col); }
  public Time getTime(int col, Calendar cal) throws SQLException { return getTime(col); }
  public Timestamp getTimestamp(int col, Calendar cal) throws SQLException { return getTimestamp(col); }
  public InputStream getBinaryStream(int col) throws SQLException { Variant v = value(col, Variant.INPUTSTREAM); return v == null ? null : v.getInputStream(); }
  public InputStream getAsciiStream(int col) throws SQLException { Variant v = value(col, 256); return v == null ? null : v.getInputStream(); }
  public InputStream getUnicodeStream(int col) throws SQLException { Variant v = value(col, 512); return v == null ? null : v.getInputStream(); }
  public Object getObject(int col) throws SQLException { Variant v = value(col, 0); return v == null ? null : v.getAsObject(); }

  /**
   * Checked before each change is sent: the result must be open, then concurrency must be
   * CONCUR_UPDATABLE. The statement is cast to LDriverStatement, which does the write.
   */
  private LDriverStatement updatable() throws SQLException {
    check();
    if (concurrency != CONCUR_UPDATABLE)
      SqlState.requireUpdatableConcurrency();
    return (LDriverStatement) statement;
  }

  public void insertRow() throws SQLException {
    super.insertRow();
    // -1 as the row marks an insert for change, while updateRow passes the current position and
    // deleteRow passes null values.
    updatable().change(getValues(), -1);
  }

  public void updateRow() throws SQLException {
    super.updateRow();
    LDriverStatement s = updatable();
    // With no columns changed nothing is sent, but the pending values are still cleared below.
    if (getValues() != null)
      s.change(getValues(), rowNumber());
    // Drops the pending values once they are sent.
    cancelRowUpdates();
  }

  public void deleteRow() throws SQLException {
    super.deleteRow();
    // Null values tell change to delete the row at the current position. rowNumber fails first
    // when the result is not on a row.
    updatable().change(null, rowNumber());
  }

  /**
   * A second call does not close the cursor again.
   */
  public void close() {
    if (!closed)
      cursor.close();
    closed = true;
  }

  public boolean isClosed() { return closed; }
  public int getHoldability() { return HOLD_CURSORS_OVER_COMMIT; }
  /**
   * The same object serves as its own metadata, so column information comes from the current
   * cursor's columns.
   */
  public ResultSetMetaData getMetaData() { return this; }

  //------------------------------------- ResultSetMetaData --------------------------------------//

  public int getColumnCount() { return columnCount(); }
  public String getColumnName(int col) throws SQLException { return column(col).getColumnName(); }
  public String getColumnLabel(int col) throws SQLException { return getColumnName(col); }
  public int getColumnType(int col) throws SQLException { return MetaCursor.sqlType(column(col).getDataType()); }
  public String getColumnTypeName(int col) throws SQLException { return MetaCursor.sqlTypeName(column(col).getDataType()); }
  /**
   * Class names indexed by data type code. A code outside the table falls back to Object.
   */
  private static final String[] CLASSES = ("Object Object Byte Short Integer Long Float Double Object Object"
      + " java.math.BigDecimal Boolean [B java.sql.Date java.sql.Time java.sql.Timestamp String Object").split(" ");
  public String getColumnClassName(int col) throws SQLException {
    int t = column(col).getDataType();
    String c = t >= 0 && t < CLASSES.length ? CLASSES[t] : "Object";
    // Short names get java.lang. in front, so Integer becomes java.lang.Integer, while
    // java.math.BigDecimal and the byte-array class name [B stay as they are.
    return c.indexOf('.') < 0 && c.charAt(0) != '[' ? "java.lang." + c : c;
  }
  /**
   * A negative precision or scale from a column comes out as 0, and the display size reuses the
   * precision.
   */
  public int getPrecision(int col) throws SQLException { return Math.max(column(col).getPrecision(), 0); }
  public int getScale(int col) throws SQLException { return Math.max(column(col).getScale(), 0); }
  public int getColumnDisplaySize(int col) throws SQLException { return getPrecision(col); }
  public boolean isAutoIncrement(int col) throws SQLException { return column(col).isAutoIncrement(); }
  /**
   * Only string columns count as case sensitive.
   */
  public boolean isCaseSensitive(int col) throws SQLException { return column(col).getDataType() == Variant.STRING; }
  public boolean isSearchable(int col) throws SQLException { return true; }
  public boolean isCurrency(int col) throws SQLException { return false; }
  public int isNullable(int col) throws SQLException { return columnNullableUnknown; }
  /**
   * Signed means a type code between Variant.BYTE and Variant.BIGDECIMAL inclusive, so this relies
   * on the order of those Variant constants.
   */
  public boolean isSigned(int col) throws SQLException { int t = column(col).getDataType(); return t >= Variant.BYTE && t <= Variant.BIGDECIMAL; }
  public String getSchemaName(int col) { return ""; }
  public String getTableName(int col) { return ""; }
  public String getCatalogName(int col) { return ""; }
  /**
   * column(col) runs first, so an invalid index is reported even though the answer depends only on
   * concurrency.
   */
  public boolean isReadOnly(int col) throws SQLException { column(col); return concurrency != CONCUR_UPDATABLE; }
  public boolean isWritable(int col) throws SQLException { return !isReadOnly(col); }
  public boolean isDefinitelyWritable(int col) throws SQLException { return false; }

  //------------------------------------- JDBC 4: not supported ----------------------------------//

  public Reader getNCharacterStream(String colName) throws SQLException { SqlState.notSupported(); return null; }
  /**
   * Each JDBC 4 method in this block goes to SqlState.notSupported without reading its arguments.
   */
  public Reader getNCharacterStream(int col) throws SQLException { SqlState.notSupported(); return null; }
  public NClob getNClob(String colName) throws SQLException { SqlState.notSupported(); return null; }
  public NClob getNClob(int col) throws SQLException { SqlState.notSupported(); return null; }
  public String getNString(String colName) throws SQLException { SqlState.notSupported(); return null; }
  public String getNString(int col) throws SQLException { SqlState.notSupported(); return null; }
  public <T> T getObject(String colName, Class<T> x) throws SQLException { SqlState.notSupported(); return null; }
  public <T> T getObject(int col, Class<T> x) throws SQLException { SqlState.notSupported(); return null; }
  public RowId getRowId(String colName) throws SQLException { SqlState.notSupported(); return null; }
  public RowId getRowId(int col) throws SQLException { SqlState.notSupported(); return null; }
  public SQLXML getSQLXML(String colName) throws SQLException { SqlState.notSupported(); return null; }
  public SQLXML getSQLXML(int col) throws SQLException { SqlState.notSupported(); return null; }
  public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }
  /**
   * Same unwrap rule as BDatabaseMetaData: only a class this object is an instance of yields it.
   */
  public <T> T unwrap(Class<T> iface) throws SQLException { if (!iface.isInstance(this)) SqlState.notSupported(); return iface.cast(this); }
  /**
   * The stream, reader, lob and string update methods are refused with or without a length, like
   * the other JDBC 4 methods here.
   */
  public void updateAsciiStream(String colName, InputStream x, long length) throws SQLException { SqlState.notSupported(); }
  public void updateAsciiStream(String colName, InputStream x) throws SQLException { SqlState.notSupported(); }
  public void updateAsciiStream(int col, InputStream x, long length) throws SQLException { SqlState.notSupported(); }
  public void updateAsciiStream(int col, InputStream x) throws SQLException { SqlState.notSupported(); }
  public void updateBinaryStream(String colName, InputStream x, long length) throws SQLException { SqlState.notSupported(); }
  public void updateBinaryStream(String colName, InputStream x) throws SQLException { SqlState.notSupported(); }
  public void updateBinaryStream(int col, InputStream x, long length) throws SQLException { SqlState.notSupported(); }
  public void updateBinaryStream(int col, InputStream x) throws SQLException { SqlState.notSupported(); }
  public void updateBlob(String colName, InputStream x, long length) throws SQLException { SqlState.notSupported(); }
  public void updateBlob(String colName, InputStream x) throws SQLException { SqlState.notSupported(); }
  public void updateBlob(int col, InputStream x, long length) throws SQLException { SqlState.notSupported(); }
  public void updateBlob(int col, InputStream x) throws SQLException { SqlState.notSupported(); }
  public void updateCharacterStream(String colName, Reader x, long length) throws SQLException { SqlState.notSupported(); }
  public void updateCharacterStream(String colName, Reader x) throws SQLException { SqlState.notSupported(); }
  public void updateCharacterStream(int col, Reader x, long length) throws SQLException { SqlState.notSupported(); }
  public void updateCharacterStream(int col, Reader x) throws SQLException { SqlState.notSupported(); }
  public void updateClob(String colName, Reader x, long length) throws SQLException { SqlState.notSupported(); }
  public void updateClob(String colName, Reader x) throws SQLException { SqlState.notSupported(); }
  public void updateClob(int col, Reader x, long length) throws SQLException { SqlState.notSupported(); }
  public void updateClob(int col, Reader x) throws SQLException { SqlState.notSupported(); }
  public void updateNCharacterStream(String colName, Reader x, long length) throws SQLException { SqlState.notSupported(); }
  public void updateNCharacterStream(String colName, Reader x) throws SQLException { SqlState.notSupported(); }
  public void updateNCharacterStream(int col, Reader x, long length) throws SQLException { SqlState.notSupported(); }
  public void updateNCharacterStream(int col, Reader x) throws SQLException { SqlState.notSupported(); }
  public void updateNClob(String colName, Reader x, long length) throws SQLException { SqlState.notSupported(); }
  public void updateNClob(String colName, Reader x) throws SQLException { SqlState.notSupported(); }
  public void updateNClob(String colName, NClob x) throws SQLException { SqlState.notSupported(); }
  public void updateNClob(int col, Reader x, long length) throws SQLException { SqlState.notSupported(); }
  public void updateNClob(int col, Reader x) throws SQLException { SqlState.notSupported(); }
  public void updateNClob(int col, NClob x) throws SQLException { SqlState.notSupported(); }
  public void updateNString(String colName, String x) throws SQLException { SqlState.notSupported(); }
  public void updateNString(int col, String x) throws SQLException { SqlState.notSupported(); }
  public void updateRowId(String colName, RowId x) throws SQLException { SqlState.notSupported(); }
  public void updateRowId(int col, RowId x) throws SQLException { SqlState.notSupported(); }
  public void updateSQLXML(String colName, SQLXML x) throws SQLException { SqlState.notSupported(); }
  public void updateSQLXML(int col, SQLXML x) throws SQLException { SqlState.notSupported(); }
}
