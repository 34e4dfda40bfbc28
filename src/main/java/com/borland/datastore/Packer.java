package com.borland.datastore;

import com.borland.dx.dataset.Variant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * Byte encodings of the wire protocol, big-endian. A prefixed ("ascii") integer is a tag byte
 * 0x80 + n followed by the n low bytes of the value in two's complement (n = 0 for 0), so its length
 * shows in its first byte, which is never the null tag 0xC0.
 */
public class Packer {

  public static void packInt(byte[] b, int off, int v) {
    b[off] = (byte) (v >> 24);
    b[off + 1] = (byte) (v >> 16);
    b[off + 2] = (byte) (v >> 8);
    b[off + 3] = (byte) v;
  }

  public static void packShort(byte[] b, int off, int v) {
    b[off] = (byte) (v >> 8);
    b[off + 1] = (byte) v;
  }

  public static int unpackInt(byte[] b, int off) {
    return (b[off] << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
  }

  public static short unpackShort(byte[] b, int off) {
    return (short) ((b[off] << 8) | (b[off + 1] & 0xFF));
  }

  /**
   * Writes v in as few bytes as hold it, after a tag byte if prefix; returns the bytes written.
   */
  public static int packAsciiLong(byte[] b, int off, long v, boolean prefix) {
    int n = v == 0 ? 0 : 1;
    while (n < 8 && (v << (64 - 8 * n) >> (64 - 8 * n)) != v)
      n++;
    int p = off;
    if (prefix)
      b[p++] = (byte) (0x80 + n);
    for (int i = n - 1; i >= 0; i--)
      b[p++] = (byte) (v >> (8 * i));
    return p - off;
  }

  public static int packAsciiInt(byte[] b, int off, int v, boolean prefix) {
    return packAsciiLong(b, off, v, prefix);
  }

  public static int packAsciiShort(byte[] b, int off, short v, boolean prefix) {
    return packAsciiLong(b, off, v, prefix);
  }

  /** Length of the prefixed value at off, tag included. */
  public static int asciiLength(byte[] b, int off) {
    return 1 + (b[off] & 0x3F);
  }

  public static long unpackAsciiLong(byte[] b, int off) {
    int n = b[off] & 0x3F;
    long v = n == 0 ? 0 : b[off + 1];
    for (int i = 2; i <= n; i++)
      v = (v << 8) | (b[off + i] & 0xFF);
    return v;
  }

  /** The float's bits as a prefixed int; flag is false from every caller. */
  public static int packFloat(byte[] b, int off, float v, boolean flag) {
    return packAsciiInt(b, off, Float.floatToIntBits(v), true);
  }

  public static float unpackFloat(byte[] b, int off) {
    return Float.intBitsToFloat((int) unpackAsciiLong(b, off));
  }

  /** The double's bits as a prefixed long; flag is false from every caller. */
  public static int packDouble(byte[] b, int off, double v, boolean flag) {
    return packAsciiLong(b, off, Double.doubleToLongBits(v), true);
  }

  public static double unpackDouble(byte[] b, int off) {
    return Double.longBitsToDouble(unpackAsciiLong(b, off));
  }

  /**
   * The scale as a prefixed int, then 0x80 + n and the n bytes of the unscaled value (n at most
   * 26, so at most 32 bytes in all). precision, maxScale and flag are the fixed 128, 128, true of the
   * callers.
   */
  public static int packBigDecimal(byte[] b, int off, BigDecimal v, int precision, int maxScale, int scale,
                                   boolean flag) {
    byte[] unscaled = v.setScale(scale).unscaledValue().toByteArray();
    if (unscaled.length > 26)
      throw new ArithmeticException(v.toString());
    int p = off + packAsciiInt(b, off, scale, true);
    b[p++] = (byte) (0x80 + unscaled.length);
    System.arraycopy(unscaled, 0, b, p, unscaled.length);
    return p + unscaled.length - off;
  }

  public static int bigDecimalLength(byte[] b, int off) {
    int p = off + asciiLength(b, off);
    return p - off + asciiLength(b, p);
  }

  public static BigDecimal unpackBigDecimal(byte[] b, int off) {
    int scale = (int) unpackAsciiLong(b, off);
    int p = off + asciiLength(b, off);
    int n = b[p] & 0x3F;
    byte[] unscaled = new byte[n];
    System.arraycopy(b, p + 1, unscaled, 0, n);
    return new BigDecimal(n == 0 ? BigInteger.ZERO : new BigInteger(unscaled), scale);
  }

  /**
   * A row value for Cursor.copyRow: its Variant type byte, then the value as StreamWriter.writeVariant
   * writes it. Stream values carry no data here; a client reads them in chunks (request 20).
   * @return the bytes written, -1 if they do not fit in room
   */
  public static int packVariant(byte[] b, int off, int room, Variant v) {
    byte[] tmp = new byte[33];
    int type = v.getType();
    tmp[0] = (byte) type;
    int n = 1;
    byte[] data = null;
    switch (type) {
      case Variant.UNASSIGNED_NULL:
      case Variant.ASSIGNED_NULL:
        tmp[n++] = (byte) 128;
        break;
      case Variant.BYTE:
        n += packAsciiLong(tmp, n, v.getByte(), true);
        break;
      case Variant.SHORT:
        n += packAsciiLong(tmp, n, v.getShort(), true);
        break;
      case Variant.INT:
        n += packAsciiLong(tmp, n, v.getInt(), true);
        break;
      case Variant.LONG:
        n += packAsciiLong(tmp, n, v.getLong(), true);
        break;
      case Variant.FLOAT:
        n += packFloat(tmp, n, v.getFloat(), false);
        break;
      case Variant.DOUBLE:
        n += packDouble(tmp, n, v.getDouble(), false);
        break;
      case Variant.BIGDECIMAL:
        n += packBigDecimal(tmp, n, v.getBigDecimal(), 128, 128, v.getBigDecimal().scale(), true);
        break;
      case Variant.BOOLEAN:
        tmp[n++] = (byte) (v.getBoolean() ? 96 : 32);
        break;
      case Variant.DATE:
        n += packAsciiLong(tmp, n, DateTimeUtil.getDateAsLong(v.getDate(), 0, null), true);
        break;
      case Variant.TIME:
        n += packAsciiLong(tmp, n, DateTimeUtil.getTimeAsLong(v.getTime(), 0, null), true);
        break;
      case Variant.TIMESTAMP: {
        int nanos = v.getTimestamp().getNanos();
        n += 1 + packAsciiLong(tmp, n + 1, DateTimeUtil.getTimestampAsLong(v.getTimestamp(), 0, null), true);
        if (nanos != 0) {
          packInt(tmp, n, nanos);
          n += 4;
        }
        tmp[1] = (byte) (32 + n - 1);
        break;
      }
      case Variant.STRING:
        data = v.getString().getBytes(StandardCharsets.UTF_8);
        break;
      case Variant.OBJECT:
        try {
          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          ObjectOutputStream out = new ObjectOutputStream(bytes);
          out.writeObject(v.getObject());
          out.close();
          data = bytes.toByteArray();
        }
        catch (IOException e) {
          throw new IllegalArgumentException(e);
        }
        break;
    }
    if (data != null) {
      if (data.length > 31) {
        tmp[n++] = 16;
        packShort(tmp, n, data.length);
        n += 2;
      }
      else
        tmp[n++] = (byte) (32 + data.length);
    }
    int len = n + (data == null ? 0 : data.length);
    if (len > room || (data != null && data.length > 65535))
      return -1;
    System.arraycopy(tmp, 0, b, off, n);
    if (data != null)
      System.arraycopy(data, 0, b, off + n, data.length);
    return len;
  }
}
