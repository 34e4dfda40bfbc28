// Stand-in for the library class: one typed value, with an assigned and an unassigned null.
package com.borland.dx.dataset;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;

public class Variant {
  public static final int UNASSIGNED_NULL = 0;
  public static final int ASSIGNED_NULL = 1;
  public static final int BYTE = 2;
  public static final int SHORT = 3;
  public static final int INT = 4;
  public static final int LONG = 5;
  public static final int FLOAT = 6;
  public static final int DOUBLE = 7;
  public static final int BIGDECIMAL = 10;
  public static final int BOOLEAN = 11;
  public static final int INPUTSTREAM = 12;
  public static final int DATE = 13;
  public static final int TIME = 14;
  public static final int TIMESTAMP = 15;
  public static final int STRING = 16;
  public static final int OBJECT = 17;

  private static final String[] NAMES = {"UNASSIGNED_NULL", "ASSIGNED_NULL", "BYTE", "SHORT", "INT", "LONG",
    "FLOAT", "DOUBLE", null, null, "BIGDECIMAL", "BOOLEAN", "INPUTSTREAM", "DATE", "TIME", "TIMESTAMP", "STRING",
    "OBJECT"};

  private int type;
  private Object value; // boxed value of the type; byte[] or InputStream for INPUTSTREAM; null for the nulls

  public static String typeName(int type) {
    return type >= 0 && type < NAMES.length && NAMES[type] != null ? NAMES[type] : "UNKNOWN(" + type + ")";
  }

  public int getType() {
    return type;
  }

  public boolean isNull() {
    return value == null;
  }

  public boolean isUnassignedNull() {
    return type == UNASSIGNED_NULL;
  }

  public void setUnassignedNull() {
    set(UNASSIGNED_NULL, null);
  }

  public void setAssignedNull() {
    set(ASSIGNED_NULL, null);
  }

  public void setVariant(Variant v) {
    type = v.type;
    value = v.getAsObject();
  }

  // The value as stored: boxed, byte[] for INPUTSTREAM (a stream is read in), null for both nulls.
  public Object getAsObject() {
    if (value instanceof InputStream)
      value = read((InputStream) value);
    return value;
  }

  // Stores value converted to type; a null value gives the unassigned null for type 0, else the assigned null.
  public void setAsObject(Object value, int type) {
    set(type, value == null ? null : convert(value, type));
  }

  private void set(int t, Object o) {
    type = o == null && t != UNASSIGNED_NULL ? ASSIGNED_NULL : t;
    value = o;
  }

  private Object as(int t) {
    return value == null ? null : type == t ? getAsObject() : convert(getAsObject(), t);
  }

  public byte getByte() {
    Object o = as(BYTE);
    return o == null ? 0 : (Byte) o;
  }

  public void setByte(byte v) {
    set(BYTE, v);
  }

  public short getShort() {
    Object o = as(SHORT);
    return o == null ? 0 : (Short) o;
  }

  public void setShort(short v) {
    set(SHORT, v);
  }

  public int getInt() {
    Object o = as(INT);
    return o == null ? 0 : (Integer) o;
  }

  public void setInt(int v) {
    set(INT, v);
  }

  public long getLong() {
    Object o = as(LONG);
    return o == null ? 0 : (Long) o;
  }

  public void setLong(long v) {
    set(LONG, v);
  }

  public float getFloat() {
    Object o = as(FLOAT);
    return o == null ? 0 : (Float) o;
  }

  public void setFloat(float v) {
    set(FLOAT, v);
  }

  public double getDouble() {
    Object o = as(DOUBLE);
    return o == null ? 0 : (Double) o;
  }

  public void setDouble(double v) {
    set(DOUBLE, v);
  }

  public boolean getBoolean() {
    Object o = as(BOOLEAN);
    return o != null && (Boolean) o;
  }

  public void setBoolean(boolean v) {
    set(BOOLEAN, v);
  }

  public BigDecimal getBigDecimal() {
    return (BigDecimal) as(BIGDECIMAL);
  }

  public void setBigDecimal(BigDecimal v) {
    set(BIGDECIMAL, v);
  }

  public String getString() {
    return (String) as(STRING);
  }

  public void setString(String v) {
    set(STRING, v);
  }

  // A fresh stream over the value's bytes on every call.
  public InputStream getInputStream() {
    Object o = as(INPUTSTREAM);
    return o == null ? null : new ByteArrayInputStream((byte[]) o);
  }

  public void setInputStream(InputStream v) {
    set(INPUTSTREAM, v);
  }

  public void setByteArray(byte[] v, int length) {
    set(INPUTSTREAM, v == null ? null : Arrays.copyOf(v, length));
  }

  public Object getObject() {
    return type == INPUTSTREAM ? getInputStream() : value;
  }

  public void setObject(Object v) {
    set(OBJECT, v);
  }

  public Date getDate() {
    return (Date) as(DATE);
  }

  public void setDate(Date v) {
    set(DATE, v);
  }

  public Time getTime() {
    return (Time) as(TIME);
  }

  public void setTime(Time v) {
    set(TIME, v);
  }

  public Timestamp getTimestamp() {
    return (Timestamp) as(TIMESTAMP);
  }

  public void setTimestamp(Timestamp v) {
    set(TIMESTAMP, v);
  }

  public String toString() {
    return value == null ? "null" : String.valueOf(as(STRING));
  }

  // Converts a non-null value to the Java class of type; unknown types keep the value.
  static Object convert(Object o, int t) {
    try {
      switch (t) {
        case BYTE: return num(o).byteValue();
        case SHORT: return num(o).shortValue();
        case INT: return num(o).intValue();
        case LONG: return num(o).longValue();
        case FLOAT: return num(o).floatValue();
        case DOUBLE: return num(o).doubleValue();
        case BIGDECIMAL:
          return o instanceof BigDecimal ? o : o instanceof Number ? new BigDecimal(o.toString()) : num(o);
        case BOOLEAN:
          if (o instanceof String) {
            String s = ((String) o).trim();
            if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))
              return Boolean.valueOf(s);
          }
          return o instanceof Boolean ? o : num(o).signum() != 0;
        case STRING:
          return o instanceof BigDecimal ? ((BigDecimal) o).toPlainString()
              : o instanceof byte[] ? new String((byte[]) o, StandardCharsets.UTF_8) : o.toString();
        case DATE:
          return o instanceof Date ? o : new Date(o instanceof String ? stamp((String) o).getTime() : millis(o));
        case TIME:
          if (o instanceof String && ((String) o).trim().length() <= 8)
            return Time.valueOf(((String) o).trim());
          return o instanceof Time ? o : new Time(o instanceof String ? stamp((String) o).getTime() : millis(o));
        case TIMESTAMP:
          return o instanceof Timestamp ? o : o instanceof String ? stamp((String) o) : new Timestamp(millis(o));
        case INPUTSTREAM:
          if (o instanceof InputStream)
            return read((InputStream) o);
          return o instanceof String ? ((String) o).getBytes(StandardCharsets.UTF_8) : (byte[]) o;
        default:
          return o;
      }
    } catch (RuntimeException e) {
      if (e instanceof DataSetException)
        throw e;
      throw new DataSetException(DataSetException.CONVERSION, "Cannot convert "
          + o.getClass().getName() + " value to " + typeName(t), e);
    }
  }

  private static BigDecimal num(Object o) {
    if (o instanceof BigDecimal)
      return (BigDecimal) o;
    if (o instanceof Number)
      return new BigDecimal(o.toString());
    if (o instanceof Boolean)
      return (Boolean) o ? BigDecimal.ONE : BigDecimal.ZERO;
    if (o instanceof java.util.Date)
      return BigDecimal.valueOf(((java.util.Date) o).getTime());
    return new BigDecimal(((String) o).trim());
  }

  private static long millis(Object o) {
    return o instanceof java.util.Date ? ((java.util.Date) o).getTime() : num(o).longValue();
  }

  private static Timestamp stamp(String s) {
    s = s.trim();
    return s.length() <= 10 ? new Timestamp(Date.valueOf(s).getTime()) : Timestamp.valueOf(s);
  }

  private static byte[] read(InputStream in) {
    try {
      return in.readAllBytes();
    } catch (IOException e) {
      DataSetException.IOException(e);
      return null;
    }
  }
}
