package com.borland.datastore.driver;

import com.borland.datastore.Cursor;
import com.borland.datastore.PrintLogContext;
import com.borland.datastore.jdbc.BResult;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * The driver's result set over a Cursor.
 */
public class LDriverResult extends BResult {
  PrintLogContext logContext;
  Cursor cursor;

  public LDriverResult(Statement statement, int resultSetType, int concurrency, int fetchDirection, int fetchSize) {
    super(statement, resultSetType, concurrency, fetchDirection, fetchSize);
  }

  void init(PrintLogContext logContext, Statement statement, Cursor cursor, int resultSetType, int concurrency,
            int fetchDirection, int fetchSize) throws SQLException {
    throw new UnsupportedOperationException();
  }

  protected long rowNumber() throws SQLException { throw new UnsupportedOperationException(); }
  protected int columnCount() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean absolute(int col) throws SQLException { throw new UnsupportedOperationException(); }
  public void afterLast() throws SQLException { throw new UnsupportedOperationException(); }
  public void beforeFirst() throws SQLException { throw new UnsupportedOperationException(); }
  public void close() throws SQLException { throw new UnsupportedOperationException(); }
  public int findColumn(String colName) throws SQLException { throw new UnsupportedOperationException(); }
  public boolean first() throws SQLException { throw new UnsupportedOperationException(); }
  public InputStream getAsciiStream(int col) throws SQLException { throw new UnsupportedOperationException(); }
  public BigDecimal getBigDecimal(int col, int x) throws SQLException { throw new UnsupportedOperationException(); }
  public BigDecimal getBigDecimal(int col) throws SQLException { throw new UnsupportedOperationException(); }
  public InputStream getBinaryStream(int col) throws SQLException { throw new UnsupportedOperationException(); }
  public boolean getBoolean(int col) throws SQLException { throw new UnsupportedOperationException(); }
  public byte getByte(int col) throws SQLException { throw new UnsupportedOperationException(); }
  public byte[] getBytes(int col) throws SQLException { throw new UnsupportedOperationException(); }
  public Date getDate(int col, Calendar x) throws SQLException { throw new UnsupportedOperationException(); }
  public Date getDate(int col) throws SQLException { throw new UnsupportedOperationException(); }
  public double getDouble(int col) throws SQLException { throw new UnsupportedOperationException(); }
  public float getFloat(int col) throws SQLException { throw new UnsupportedOperationException(); }
  public int getHoldability() throws SQLException { throw new UnsupportedOperationException(); }
  public int getInt(int col) throws SQLException { throw new UnsupportedOperationException(); }
  public long getLong(int col) throws SQLException { throw new UnsupportedOperationException(); }
  public ResultSetMetaData getMetaData() throws SQLException { throw new UnsupportedOperationException(); }
  public Reader getNCharacterStream(String colName) throws SQLException { SqlState.notSupported(); return null; }
  public Reader getNCharacterStream(int col) throws SQLException { SqlState.notSupported(); return null; }
  public NClob getNClob(String colName) throws SQLException { SqlState.notSupported(); return null; }
  public NClob getNClob(int col) throws SQLException { SqlState.notSupported(); return null; }
  public String getNString(String colName) throws SQLException { SqlState.notSupported(); return null; }
  public String getNString(int col) throws SQLException { SqlState.notSupported(); return null; }
  public <T> T getObject(String colName, Class<T> x) throws SQLException { SqlState.notSupported(); return null; }
  public <T> T getObject(int col, Class<T> x) throws SQLException { SqlState.notSupported(); return null; }
  public Object getObject(int col) throws SQLException { throw new UnsupportedOperationException(); }
  public int getRow() { throw new UnsupportedOperationException(); }
  public RowId getRowId(String colName) throws SQLException { SqlState.notSupported(); return null; }
  public RowId getRowId(int col) throws SQLException { SqlState.notSupported(); return null; }
  public SQLXML getSQLXML(String colName) throws SQLException { SqlState.notSupported(); return null; }
  public SQLXML getSQLXML(int col) throws SQLException { SqlState.notSupported(); return null; }
  public short getShort(int col) throws SQLException { throw new UnsupportedOperationException(); }
  public String getString(int col) throws SQLException { throw new UnsupportedOperationException(); }
  public Time getTime(int col, Calendar x) throws SQLException { throw new UnsupportedOperationException(); }
  public Time getTime(int col) throws SQLException { throw new UnsupportedOperationException(); }
  public Timestamp getTimestamp(int col, Calendar x) throws SQLException { throw new UnsupportedOperationException(); }
  public Timestamp getTimestamp(int col) throws SQLException { throw new UnsupportedOperationException(); }
  public InputStream getUnicodeStream(int col) throws SQLException { throw new UnsupportedOperationException(); }
  public boolean isAfterLast() { throw new UnsupportedOperationException(); }
  public boolean isBeforeFirst() { throw new UnsupportedOperationException(); }
  public boolean isClosed() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean isFirst() { throw new UnsupportedOperationException(); }
  public boolean isLast() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
  public boolean last() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean next() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean previous() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean relative(int col) throws SQLException { throw new UnsupportedOperationException(); }
  public <T> T unwrap(Class<T> iface) throws SQLException { if (!iface.isInstance(this)) SqlState.notSupported(); return iface.cast(this); }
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
  public boolean wasNull() { throw new UnsupportedOperationException(); }
}
