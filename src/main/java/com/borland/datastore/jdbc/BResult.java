package com.borland.datastore.jdbc;

import com.borland.datastore.q2.ConvertVariant;
import com.borland.dx.dataset.Variant;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 *  (SQL package internal class). Base of the jdbc result sets. Keeps the buffer of values
 *  for the current or insert row and passes the name based accessors on to the index based ones.
 */
public abstract class BResult implements ResultSet 
{
  /**
   * Column indexes start at 1, as in JDBC. The same value also sizes the extra trailing slot of
   * values, which holds the row number.
   */
  static final int FIRST_INDEX = 1;

  /**
   * This value is stored in the trailing slot of values when a current row is loaded for update.
   * That slot is what tells the current row apart from the insert row.
   */
  protected abstract long rowNumber() throws SQLException;
  protected abstract int columnCount() throws SQLException;

  public abstract int findColumn(String colName) throws SQLException;

  //-- Subclasses should implement these methods and only these methods --//
  //-------------------------------------------------------------------------//


  public abstract Date getDate(int columnIndex, Calendar cal) throws SQLException;
  public abstract BigDecimal getBigDecimal(int columnIndex) throws SQLException;
  public abstract Object getObject(int columnIndex) throws SQLException;

  public abstract InputStream getBinaryStream(int col) throws SQLException;
  public abstract InputStream getAsciiStream(int col) throws SQLException;
  public abstract InputStream getUnicodeStream(int col) throws SQLException;
  public abstract Time getTime(int col) throws SQLException;
  public abstract Date getDate(int col) throws SQLException;
  public abstract Timestamp getTimestamp(int col) throws SQLException;
  public abstract String getString(int col) throws SQLException;
  public abstract boolean getBoolean(int col) throws SQLException;
  public abstract byte getByte(int col) throws SQLException;
  public abstract short getShort(int col) throws SQLException;
  public abstract int getInt(int col) throws SQLException;
  public abstract long getLong(int col) throws SQLException;
  public abstract float getFloat(int col) throws SQLException;
  public abstract double getDouble(int col) throws SQLException;
  public abstract byte [] getBytes(int col) throws SQLException;
  public abstract BigDecimal getBigDecimal(int col, int scale) throws SQLException;
  public abstract boolean wasNull();  

  public abstract boolean last() throws SQLException;
  public abstract boolean first() throws SQLException;
  public abstract boolean previous() throws SQLException;
  public abstract boolean relative(int rows) throws SQLException;
  public abstract boolean absolute(int row) throws SQLException;
  public abstract int getRow();
  public abstract boolean isLast() throws SQLException;
  public abstract boolean isFirst();
  public abstract boolean isAfterLast(); 
  public abstract boolean isBeforeFirst();
  public abstract void afterLast() throws SQLException;
  public abstract void beforeFirst() throws SQLException;
  public abstract ResultSetMetaData getMetaData() throws SQLException;
  public abstract void close() throws SQLException;

  //-- End of subclass implementors methods --//
  //-----------------------------------------//

  abstract public boolean next() throws SQLException;

  /**
   * True while values holds the pending column values of the current row or of the insert row.
   * Clearing it discards them, and the next update starts from a reset buffer.
   */
  boolean loaded;
  protected Statement statement;
  /**
   * selectColumn sets this right before each update writes into it, so it only has meaning inside
   * a single update call.
   */
  private Variant current; // purely shorthand to avoid specifying argument
  /**
   * Holds one Variant per column plus one trailing slot for the row number. It is allocated on
   * first use and reused afterwards.
   */
  Variant values[];

  protected int concurrency;
  protected int resultSetType;
  protected int fetchSize;
  protected int fetchDirection;

  /**
   * The arguments are stored as given. Fetch size and fetch direction are only checked by their
   * setters.
   */
  protected BResult(Statement statement, int resultSetType, int concurrency, int fetchDirection, int fetchSize) {
    this.statement = statement;
    this.resultSetType = resultSetType;
    this.concurrency = concurrency;
    this.fetchDirection = fetchDirection;
    this.fetchSize = fetchSize;
   }

  /**
   * Converts the variant in place to the requested Variant type. For the two streaming requests (256,
   * 512), only a type 16 string or a type 12 value read through getInputStream can be wrapped; any
   * other source type is reported as a type mismatch. IOExceptions and runtime exceptions reach
   * the caller as SQLExceptions.
   */
  protected static final void convertForType(Variant varnt, int requestedType)
      throws SQLException {
    try {
      int varntType = varnt.getType();
      if (requestedType == 256 || requestedType == 512) {
        // streaming type requested.
        if (varntType == Variant.STRING) {
          varnt.setInputStream(new ConvStream(requestedType, varnt.getString(), null));
        } else if (varntType == Variant.INPUTSTREAM) {
          varnt.setInputStream(new ConvStream(requestedType, varnt.getInputStream()));
        } else {
          SqlState.throwTypeMismatch(requestedType, varntType);
        }
      } else if (requestedType == Variant.STRING && varntType == Variant.INPUTSTREAM) {
        // string requested from a stream value
        ConvStream cv = new ConvStream(256, varnt.getInputStream());
        // The stream is read fully into the string before it is closed. Closing it first would
        // leave nothing to read.
        varnt.setString(cv.convertToString());
        cv.close();
      } else {
        // Do the conversion.
        ConvertVariant.convertVariant(varnt, requestedType, -1, 0);
      }

    } catch (java.io.IOException ill) {
      SqlState.throwIo(ill);
    } catch (RuntimeException ex) {
      SqlState.runtimeError(ex);
    }
  }

  /**
   * Closes the result set when it is garbage collected. A SQLException from close is dropped
   * because there is no caller to report it to.
   */
  public void finalize() {
    try {
      close();
    } catch (SQLException ex) {
      // ignore
    } 
  }

  /**
   * Every update passes through here, so the first update on a row loads the buffer. That load
   * throws if the result set is not CONCUR_UPDATABLE. Valid indexes run from 1 to columnCount.
   * With 3 columns, values has 4 slots: columns 1..3 map to slots 0..2, and column 4 is rejected
   * because slot 3 holds the row number.
   */
  private void selectColumn(int column) throws SQLException {
    if (!loaded) {
      ensureValues(false);
    }
    if (column < FIRST_INDEX || column >= values.length) {
      SqlState.invalidColumnIndex();
    }
    current = values[column - FIRST_INDEX];
  }

  /**
   * The name is resolved to an index first, then goes through the same range check.
   */
  private void selectColumn(String column) throws SQLException {
    selectColumn(findColumn(column));
  }

  /**
   * Does nothing while a buffer is loaded, so repeated updates on one row accumulate. Otherwise
   * every slot, including the row-number slot, is reset to unassigned null.
   */
  private void ensureValues(boolean insert) throws SQLException {
    if (!loaded) {
      if (concurrency != ResultSet.CONCUR_UPDATABLE) {
        SqlState.requireUpdatableConcurrency();
      }
      if (values == null) {
        // The array is sized only once; columnCount() is not consulted again on later loads.
        values = new Variant[columnCount() + FIRST_INDEX];
        for (int i=0 ; i<values.length; i++) {
          values[i] = new Variant();
        }
      } else {
        for (int i=0 ; i<values.length; i++) {
          values[i].setUnassignedNull();
        }
      }

      // the extra last slot holds the row number; it stays unassigned on the insert row
      if (!insert) {
        values[values.length - FIRST_INDEX].setLong(rowNumber());
      }
      loaded = true;
    }
  }

  /**
   * Callers get null, not a buffer of unassigned nulls, when no row is loaded.
   */
  protected Variant[] getValues() {
    // we only want values if they have been loaded.
    return loaded ? values:null;
  }

  /**
   * The insert row is recognized only by its row-number slot being unassigned, which
   * ensureValues(true) leaves that way. loaded is tested first, so values is never read before it
   * is allocated.
   */
  boolean isInsertRowUnassigned() {
    return loaded && values[values.length - FIRST_INDEX].isUnassignedNull();
  }

  /**
   * Retrieves the column value; the value will be converted
   * first to a Time object in local time zone
   *
   * @param colName the SQL name of the column
   * @return the column value; if the value is SQL NULL, return null
   * @exception SQLException if a database access error occurs
   */
  public Time getTime(String colName, Calendar calendar) throws SQLException {
    return getTime(findColumn(colName), calendar);
  }

  /**
   * Retrieves the column value; the value will be converted
   * first to a Timestamp object in the specified local time zone
   *
   * @param columnIndex the first column index is 1, the second is 2, ...
   * @return the column value; if the value is SQL NULL, return null
   * @exception SQLException if a database access error occurs
   */
  public abstract Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException;

  /**
   * Retrieves the column value; the value will be converted
   * first to a Timestamp object in the specified local time zone
   *
   * @param colName the SQL name of the column
   * @return the column value; if the value is SQL NULL, return null
   * @exception SQLException if a database access error occurs
   */
  public Timestamp getTimestamp(String colName, Calendar cal) throws SQLException {
    return getTimestamp(findColumn(colName), cal);
  }

  /**
   * Retrieves the column value; the value will be converted
   * first to a Time object in the specified local time zone
   *
   * @param columnIndex the first column index is 1, the second is 2, ...
   * @return the column value; if the value is SQL NULL, return null
   * @exception SQLException if a database access error occurs
   */
  public abstract Time getTime(int columnIndex, Calendar cal) throws SQLException;

  /**
   * Retrieves the column value; the value will be converted
   * first to a Date object in local time zone
   *
   * @param colName the SQL name of the column
   * @return the column value; if the value is SQL NULL, return null
   * @exception SQLException if a database access error occurs
   */
  public Date getDate(String colName, Calendar calendar) throws SQLException {
    return getDate(findColumn(colName), calendar);
  }

  public void updateArray(String colName, Array x) throws SQLException {
    throw new UnsupportedOperationException();
  }

  public void updateArray(int col, Array x) throws SQLException {
    throw new UnsupportedOperationException();
  }

  public void updateClob(String colName, Clob x) throws SQLException {
    throw new UnsupportedOperationException();
  }

  public void updateClob(int col, Clob x) throws SQLException {
    throw new UnsupportedOperationException();
  }

  public void updateBlob(String colName, Blob x) throws SQLException {
    throw new UnsupportedOperationException();
  }

  public void updateBlob(int col, Blob x) throws SQLException {
    throw new UnsupportedOperationException();
  }

  public void updateRef(String colName, Ref x) throws SQLException {
    throw new UnsupportedOperationException();
  }

  public void updateRef(int col, Ref x) throws SQLException {
    throw new UnsupportedOperationException();
  }

  /**
   * Retrieves the column value as a Java URL object
   *
   * @param colName the SQL name of the column
   * @return the column value
   * @exception SQLException if a database access error occurs
   */
  public URL getURL(String colName) throws SQLException {
    return getURL(findColumn(colName));
  }

  /**
   * Retrieves the column value as a Java URL object
   *
   * @param col the first column index is 1, the second is 2, ...
   * @return the column value
   * @exception SQLException if a database access error occurs
   */
  public URL getURL(int col) throws SQLException {
    String value = getString(col);
    try {
      return value == null ? null : new URL(value);
    } catch (MalformedURLException e) {
      // Only the parse message is kept; the MalformedURLException itself is not attached.
      throw new SQLException(e.getMessage());
    }
  }

  //--------------------------------------------- ResultSet interface ---------------------------//
  // -- These are basically just used as pass-through methods to our JDBC implementation.

  public Array getArray(String colName) throws SQLException {
    // notSupported always throws. This return, like the others after it, is only there for the
    // compiler.
    SqlState.notSupported();
    return null;
  }

  public Clob getClob(String colName) throws SQLException {
    SqlState.notSupported();
    return null;
  }

  public Blob getBlob(String colName) throws SQLException {
    SqlState.notSupported();
    return null;
  }

  public Ref getRef(String colName) throws SQLException {
    SqlState.notSupported();
    return null;
  }

  public Object getObject(String colName, java.util.Map map) throws SQLException {
    return getObject(findColumn(colName), map);
  }

  public Array getArray(int i) throws SQLException {
    SqlState.notSupported();
    return null;
  }

  public Clob getClob(int i) throws SQLException {
    SqlState.notSupported();
    return null;
  }

  public Blob getBlob(int i) throws SQLException {
    SqlState.notSupported();
    return null;
  }

  public Ref getRef(int i) throws SQLException {
    SqlState.notSupported();
    return null;
  }

  /**
   * The type map is ignored; the result is the same as getObject(columnIndex).
   */
  public Object getObject(int columnIndex, java.util.Map map) throws SQLException {
    return getObject(columnIndex);
  }

  public Statement getStatement() {
    return statement;
  }

  //--------------------------------------------------- Update interface ---------------------------//

  /**
   * Leaves the insert row if the cursor is on it.
   */
  public void moveToCurrentRow() throws SQLException {
    // Only the insert row is left here. Pending updates to a current row stay buffered.
    if (isInsertRowUnassigned()) {
      loaded = false;
    }
  }

  public void moveToInsertRow() throws SQLException {
    // Clearing loaded first makes ensureValues reset every slot, which drops any pending updates
    // of the current row. The call throws unless the result set is CONCUR_UPDATABLE.
    loaded = false;
    ensureValues(true);
  }

  public void cancelRowUpdates() throws SQLException {
    // Drops the buffer whether the cursor is on a current row or on the insert row. Afterwards the
    // cursor no longer counts as being on the insert row: the next update loads with
    // ensureValues(false) and writes the row number.
    loaded = false;
  }
  public void refreshRow() throws SQLException {
    SqlState.notSupported();
  }

  /**
   * Only validates the cursor position, in the order insert row, before first, after last. Nothing
   * here removes a row or clears the buffer.
   */
  public void deleteRow() throws SQLException {
    if (isInsertRowUnassigned()) {
      SqlState.invalidOnInsertRow();
    } else if (isBeforeFirst()) {
      SqlState.invalidBeforeFirst();
    } else if (isAfterLast()) {
      SqlState.invalidAfterLast();
    }
  }

  /**
   * Checks that the cursor is on a row that can be updated.
   *
   * @exception SQLException if the cursor is on the insert row, before the first or after the last row
   */
  public void updateRow() throws SQLException {
    // The buffer stays loaded after this check, so the updated values remain pending.
    if (isInsertRowUnassigned()) {
      SqlState.invalidOnInsertRow();
    } else if (isBeforeFirst()) {
      SqlState.invalidBeforeFirst();
    } else if (isAfterLast()) {
      SqlState.invalidAfterLast();
    }
  }

  /**
   * Checks that the cursor is on the insert row.
   *
   * @exception SQLException if the cursor is not on the insert row
   */
  public void insertRow() throws SQLException {
    if (!isInsertRowUnassigned()) {
      SqlState.notOnInsertRow();
    }
  }

  public void updateObject(String colName, Object x) throws SQLException {
    // A scale of -1 means the value is not rescaled.
    updateObject(findColumn(colName), x, -1);
  }

  public void updateObject(String colName, Object x, int scale) throws SQLException {
    updateObject(findColumn(colName), x, scale);
  }

  public void updateCharacterStream(String colName, java.io.Reader x, int length) throws SQLException {
    SqlState.notSupported();
  }

  public void updateBinaryStream(String colName, InputStream x, int length) throws SQLException {
    selectColumn(colName);
    // The length argument is not used; the stream is stored as given.
    current.setInputStream(x);
  }

  public void updateAsciiStream(String colName, InputStream x, int length) throws SQLException {
    selectColumn(colName);
    current.setInputStream(x);
  }

  public void updateTimestamp(String colName, Timestamp x) throws SQLException {
    selectColumn(colName);
    current.setTimestamp(x);
  }

  public void updateTime(String colName, Time x) throws SQLException {
    selectColumn(colName);
    current.setTime(x);
  }

  public void updateDate(String colName, Date x) throws SQLException {
    selectColumn(colName);
    current.setDate(x);
  }

  public void updateBytes(String colName, byte[] x) throws SQLException {
    selectColumn(colName);
    // A null array throws NullPointerException on x.length. updateNull is the way to store a null.
    current.setByteArray(x, x.length);
  }

  public void updateString(String colName, String x) throws SQLException {
    selectColumn(colName);
    current.setString(x);
  }

  public void updateBigDecimal(String colName, BigDecimal bd) throws SQLException {
    selectColumn(colName);
    current.setBigDecimal(bd);
  }

  public void updateDouble(String colName, double d) throws SQLException {
    selectColumn(colName);
    current.setDouble(d);
  }

  public void updateFloat(String colName, float f) throws SQLException {
    selectColumn(colName);
    current.setFloat(f);
  }

  public void updateLong(String colName, long l) throws SQLException {
    selectColumn(colName);
    current.setLong(l);
  }

  public void updateInt(String colName, int i) throws SQLException {
    selectColumn(colName);
    current.setInt(i);
  }

  public void updateShort(String colName, short s) throws SQLException {
    selectColumn(colName);
    current.setShort(s);
  }

  public void updateByte(String colName, byte b) throws SQLException {
    selectColumn(colName);
    current.setByte(b);
  }

  public void updateBoolean(String colName, boolean b) throws SQLException {
    selectColumn(colName);
    current.setBoolean(b);
  }

  public void updateNull(String colName) throws SQLException {
    selectColumn(colName);
    // This stores an assigned null, unlike the unassigned null that ensureValues puts in untouched
    // slots. An explicit null can therefore be told apart from a column that was never updated.
    current.setAssignedNull();
  }

  public void updateObject(int colIndex, Object x) throws SQLException {
    updateObject(colIndex, x, -1);
  }

  /**
   * Updates the column with a java.lang.Object value.
   *
   * @param colIndex the first column is 1, the second is 2
   * @param x the new object to be put in the column
   * @param scale for BigDecimal values the number of digits after the
   * decimal point, if not negative. For all other objects this is ignored.
   * @exception SQLException if a database access error occurs
   */
  public void updateObject(int colIndex, Object x, int scale) throws SQLException {
    selectColumn(colIndex);
    current.setObject(x);
    // The type test below reads the type after setFromObject has run, so these two calls must stay
    // in this order. A negative scale, as passed by the overloads without a scale, leaves the
    // value as it is.
    ConvertVariant.setFromObject(current);
    if (current.getType() == Variant.BIGDECIMAL && scale >= 0) {
      ConvertVariant.convertVariant(current, Variant.BIGDECIMAL, scale, 0);
    }
  }

  /**
   * Not supported.
   *
   * @exception SQLException always
   */
  public void updateCharacterStream(int col, java.io.Reader x, int length) throws SQLException {
    SqlState.notSupported();
  }

  /**
   * Updates the column with a binary stream.
   *
   * @param col the first column is 1, the second is 2
   * @param x the new data stream for the column
   * @param length the length of the stream
   * @exception SQLException if a database access error occurs
   */
  public void updateBinaryStream(int col, InputStream x, int length) throws SQLException {
    selectColumn(col);
    current.setInputStream(x);
  }

  /**
   * Updates the column with an ascii stream.
   *
   * @param col the first column is 1, the second is 2
   * @param x the new data stream for the column
   * @param length the length of the stream
   * @exception SQLException if a database access error occurs
   */
  public void updateAsciiStream(int col, InputStream x, int length) throws SQLException {
    selectColumn(col);
    current.setInputStream(x);
  }

  /**
   * Update a column with an Timestamp value.
   *
   * @param col the first column is 1, the second is 2
   * @param x the new value of the column
   * @exception SQLException if a database access error occurs
   */
  public void updateTimestamp(int col, Timestamp x) throws SQLException {
    selectColumn(col);
    current.setTimestamp(x);
  }

  /**
   * Update a column with a Time value.
   *
   * @param col the first column is 1, the second is 2
   * @param x the new value of the column
   * @exception SQLException if a database access error occurs
   */
  public void updateTime(int col, Time x) throws SQLException {
    selectColumn(col);
    current.setTime(x);
  }


  /**
   * Update a column with an Date value.
   *
   * @param col the first column is 1, the second is 2
   * @param x the new value of the column
   * @exception SQLException if a database access error occurs
   */
  public void updateDate(int col, Date x) throws SQLException {
    selectColumn(col);
    current.setDate(x);
  }

  /**
   * Update a column with an byte array value.
   *
   * @param col the first column is 1, the second is 2
   * @param x the new value of the column
   * @exception SQLException if a database access error occurs
   */
  public void updateBytes(int col, byte[] x) throws SQLException {
    selectColumn(col);
    // A null array throws NullPointerException on x.length.
    current.setByteArray(x, x.length);
  }

  /**
   * Update a column of the current row, or the insert row, with a String value.
   *
   * @param col the first column is 1, the second is 2
   * @param x the new column value
   * @exception SQLException if a database access error occurs
   */
  public void updateString(int col, String x) throws SQLException {
    selectColumn(col);
    current.setString(x);
  }

  /**
   * Update a column of the current row, or the insert row, with a BigDecimal value.
   *
   * @param col the first column is 1, the second is 2
   * @param bd the new column value
   * @exception SQLException if a database access error occurs
   */
  public void updateBigDecimal(int col, BigDecimal bd) throws SQLException {
    selectColumn(col);
    current.setBigDecimal(bd);
  }

  /**
   * Update a column of the current row, or the insert row, with a Double value.
   *
   * @param col the first column is 1, the second is 2
   * @param d the new column value
   * @exception SQLException if a database access error occurs
   */
  public void updateDouble(int col, double d) throws SQLException {
    selectColumn(col);
    current.setDouble(d);
  }

  /**
   * Update a column of the current row, or the insert row, with a float value.
   *
   * @param col the first column is 1, the second is 2
   * @param f the new column value
   * @exception SQLException if a database access error occurs
   */
  public void updateFloat(int col, float f) throws SQLException {
    selectColumn(col);
    current.setFloat(f);
  }

  /**
   * Update a column of the current row, or the insert row, with an integer value.
   *
   * @param col the first column is 1, the second is 2
   * @param i the new column value
   * @exception SQLException if a database access error occurs
   */
  public void updateInt(int col, int i) throws SQLException {
    selectColumn(col);
    current.setInt(i);
  }

  /**
   * Update a column of the current row, or the insert row, with a long value.
   *
   * @param col the first column is 1, the second is 2
   * @param l the new column value
   * @exception SQLException if a database access error occurs
   */
  public void updateLong(int col, long l) throws SQLException {
    selectColumn(col);
    current.setLong(l);
  }

  /**
   * Update a column of the current row, or the insert row, with a short value.
   *
   * @param col the first column is 1, the second is 2
   * @param s the new column value
   * @exception SQLException if a database access error occurs
   */
  public void updateShort(int col, short s) throws SQLException {
    selectColumn(col);
    current.setShort(s);
  }

  /**
   * Update a column of the current row, or the insert row, with a Byte value.
   *
   * @param col the first column is 1, the second is 2
   * @param b the new column value
   * @exception SQLException if a database access error occurs
   */
  public void updateByte(int col, byte b) throws SQLException {
    selectColumn(col);
    current.setByte(b);
  }

  /**
   * Update a column of the current row, or the insert row, with a boolean value.
   *
   * @param col the first column is 1, the second is 2
   * @param b the new column value
   * @exception SQLException if a database access error occurs
   */
  public void updateBoolean(int col, boolean b) throws SQLException {
    selectColumn(col);
    current.setBoolean(b);
  }

  /**
   * Give a nullable column of the current row, or the insert row, a null value.
   *
   * @param col the first column is 1, the second is 2
   * @exception SQLException if a database access error occurs
   */
  public void updateNull(int col) throws SQLException {
    selectColumn(col);
    current.setAssignedNull();
  }

  /**
   * Deleted rows are never reported.
   */
  public boolean rowDeleted() { 
    return false;
  }

  /**
   * Inserted rows are never reported.
   */
  public boolean rowInserted() { 
    return false;
  }

  /**
   * Updated rows are never reported.
   */
  public boolean rowUpdated() {
    return false;
  }

  public int getConcurrency() {
    return (concurrency);
  }

  public int getType() {
    return (resultSetType);
  }

  public int getFetchSize() {
    return fetchSize;
  }

  public void setFetchSize(int size) throws SQLException {
    // Zero is accepted. A max of 0 means no row limit, and then any non-negative size passes. With
    // getMaxRows() at 100, a size of 100 passes and 101 is rejected.
    int max = statement.getMaxRows();
    if (size < 0 || (size > max && max > 0)) {
      SqlState.invalidFetchSize();
    }
    this.fetchSize = size;
  }

  public int getFetchDirection() {
    return fetchDirection;
  }

  public void setFetchDirection(int direction) throws SQLException {
    // A forward-only result set accepts only FETCH_FORWARD. Other result set types take any
    // direction unchecked.
    if (resultSetType == TYPE_FORWARD_ONLY && direction != FETCH_FORWARD) {
      SqlState.invalidFetchDirection();
    }
    this.fetchDirection = direction;
  }

  // Returns the value as a BigDecimal with the given scale, or null for a null value.
  protected static final BigDecimal scaledBigDecimal(Variant varnt, int scale) 
  {
    if (varnt.isNull()){ 
      return null;
    }
    BigDecimal decimalValue = varnt.getBigDecimal();
    
    // When the scale already matches, the value is returned as is and no new BigDecimal is made.
    if (decimalValue.scale() == scale){
      return (decimalValue);
    }
    // the scale is limited to 127
    if (scale > 127) { 
      scale = 127; 
    }  
    // Uses half-even rounding: 2.345 at scale 2 gives 2.34, and 2.355 gives 2.36.
    return (decimalValue.setScale(scale,java.math.BigDecimal.ROUND_HALF_EVEN));
  }

   /**
   * A column value as BigDecimal with full precision.
   */
  public BigDecimal getBigDecimal(String colName) throws SQLException {
    return getBigDecimal(findColumn(colName));
  }

  public Reader getCharacterStream(String colName) throws SQLException {
    SqlState.notSupported();
    return null;
  }

  public Reader getCharacterStream(int columnIndex) throws SQLException {
    SqlState.notSupported();
    return null;
  }

  public Object getObject(String colName) throws SQLException {
    return getObject(findColumn(colName));
  }

  public String getCursorName() throws SQLException {
    SqlState.notSupported();
    return null;
  }

  /**
   * No warnings are ever kept, so there is nothing to clear, and getWarnings always returns null.
   */
  public void clearWarnings() {
    // OK
  }

  public SQLWarning getWarnings() {
    return null;
  }

  public java.io.InputStream getBinaryStream(String colName) throws SQLException {
    return getBinaryStream(findColumn(colName));
  }

  public java.io.InputStream getUnicodeStream(String colName) throws SQLException {
    return getUnicodeStream(findColumn(colName));
  }

  public java.io.InputStream getAsciiStream(String colName) throws SQLException {
    return getAsciiStream(findColumn(colName));
  }

  public Timestamp getTimestamp(String colName) throws SQLException {
    return getTimestamp(findColumn(colName));
  }

  public Time getTime(String colName) throws SQLException {
    return getTime(findColumn(colName));
  }

  public Date getDate(String colName) throws SQLException {
    return getDate(findColumn(colName));
  }

  public byte[] getBytes(String colName) throws SQLException {
    return getBytes(findColumn(colName));
  }

  public BigDecimal getBigDecimal(String colName, int scale) throws SQLException {
    return getBigDecimal(findColumn(colName), scale);
  }

  public double getDouble(String colName) throws SQLException {
    return getDouble(findColumn(colName));
  }

  public float getFloat(String colName) throws SQLException {
    return getFloat(findColumn(colName));
  }

  public long getLong(String colName) throws SQLException {
    return getLong(findColumn(colName));
  }

  public int getInt(String colName) throws SQLException {
    return getInt(findColumn(colName));
  }

  public short getShort(String colName) throws SQLException {
    return getShort(findColumn(colName));
  }

  public byte getByte(String colName) throws SQLException {
    return getByte(findColumn(colName));
  }

  public boolean getBoolean(String colName) throws SQLException {
    return getBoolean(findColumn(colName));
  }

  public String getString(String colName) throws SQLException {
    return getString(findColumn(colName));
  }
}
