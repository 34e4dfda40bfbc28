package com.borland.datastore.driver;

import com.borland.datastore.Packer;
import com.borland.dx.dataset.Variant;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Reads the request records of one logical stream, in the format StreamWriter writes.
 */
public class StreamReader {
  StreamWriter writer;
  /** Code of the request being handled. */
  int request;
  byte[] buffer;
  int readPosition;
  int readLimit;
  /** Stream of the packet in buffer. */
  int streamId;

  StreamReader(StreamWriter writer) {
    this.writer = writer;
  }

  /** Takes a whole packet, header included, to read its records. */
  void setPacket(byte[] packet) {
    buffer = packet;
    streamId = Packer.unpackInt(packet, 5);
    readPosition = 9;
    readLimit = packet.length;
  }

  /** Reads the code of the packet's next record into request; false at the packet's end. */
  boolean nextRequest() {
    if (readPosition >= readLimit)
      return false;
    request = read();
    return true;
  }

  /**
   * Waits for the next packet of this stream (a continuation, code 22) and points readPosition and
   * readLimit at its data after the code.
   */
  void nextContinuation() throws IOException, SQLException {
    setPacket(writer.multiplex.nextPacket(streamId));
    if (!nextRequest() || request != 22)
      throw new IOException(SocketMultiplex.errorMessage(writer.multiplex, new IOException("request " + request)));
  }

  /** Marks the current request as read to its end: the rest of the packet is dropped. */
  void endRequest() {
    readPosition = readLimit;
  }

  int available() {
    return readLimit - readPosition;
  }

  public byte read() {
    return buffer[readPosition++];
  }

  public void read(byte[] b, int off, int len) {
    System.arraycopy(buffer, readPosition, b, off, len);
    readPosition += len;
  }

  public boolean readBoolean() {
    return read() == 0x60;
  }

  public long readLong() {
    long v = Packer.unpackAsciiLong(buffer, readPosition);
    readPosition += Packer.asciiLength(buffer, readPosition);
    return v;
  }

  public int readInt() {
    return (int) readLong();
  }

  public String readString() throws SQLException {
    byte[] bytes = readBytes();
    return bytes == null ? null : writer.decoder.decode(bytes, 0, bytes.length);
  }

  /**
   * The bytes of a string or stream value: 0xC0 null, 0x20 + length, 0x10 and a 2-byte length, or
   * 0x48 and chunks of a 4-byte length and data, ended by an empty chunk.
   */
  private byte[] readBytes() throws SQLException {
    int tag = read() & 0xFF;
    int len;
    if (tag == 0xC0)
      return null;
    if (tag == 0x48) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      while ((len = Packer.unpackInt(buffer, readPosition)) > 0) {
        out.write(buffer, readPosition + 4, len);
        readPosition += 4 + len;
        if (readPosition >= readLimit) {
          try {
            nextContinuation();
          } catch (IOException e) {
            SqlState.handleIOException(writer.logContext, e);
          }
        }
      }
      readPosition += 4;
      return out.toByteArray();
    }
    if (tag == 0x10) {
      len = (Packer.unpackShort(buffer, readPosition) & 0xFFFF);
      readPosition += 2;
    } else
      len = tag - 0x20;
    byte[] bytes = new byte[len];
    read(bytes, 0, len);
    return bytes;
  }

  /**
   * Reads a stream value into value. flag is true from every caller.
   */
  public void readInputStream(Variant value, int type, boolean flag) throws SQLException {
    value.setInputStream(new ByteArrayInputStream(readBytes()));
  }

  /**
   * Reads one value of the Variant type into value; calendar is null from every caller.
   */
  public void readValue(int type, Variant value, Calendar calendar) throws SQLException {
    if (type > Variant.ASSIGNED_NULL && type != Variant.BOOLEAN && type != Variant.INPUTSTREAM && type != 18
        && (buffer[readPosition] & 0xFF) == 0xC0) {
      readPosition++;
      value.setAssignedNull();
      return;
    }
    switch (type) {
      case Variant.UNASSIGNED_NULL: readPosition++; value.setUnassignedNull(); break;
      case Variant.ASSIGNED_NULL: readPosition++; value.setAssignedNull(); break;
      case Variant.BYTE: value.setByte((byte) readLong()); break;
      case Variant.SHORT: value.setShort((short) readLong()); break;
      case Variant.INT: value.setInt(readInt()); break;
      case Variant.LONG: value.setLong(readLong()); break;
      case Variant.FLOAT: value.setFloat(Packer.unpackFloat(buffer, readPosition)); readPosition += Packer.asciiLength(buffer, readPosition); break;
      case Variant.DOUBLE: value.setDouble(Packer.unpackDouble(buffer, readPosition)); readPosition += Packer.asciiLength(buffer, readPosition); break;
      case Variant.BIGDECIMAL: value.setBigDecimal(Packer.unpackBigDecimal(buffer, readPosition)); readPosition += Packer.bigDecimalLength(buffer, readPosition); break;
      case Variant.BOOLEAN: value.setBoolean(readBoolean()); break;
      case Variant.INPUTSTREAM: case 18: readInputStream(value, type, true); break;
      case Variant.DATE: value.setDate(new Date(readLong())); break;
      case Variant.TIME: value.setTime(new Time(readLong())); break;
      case Variant.TIMESTAMP: {
        // the tag counts itself, the long and the optional 4 bytes of nanos
        int end = readPosition + (read() & 0xFF) - 0x20;
        Timestamp ts = new Timestamp(readLong());
        if (end - readPosition >= 4) {
          ts.setNanos(Packer.unpackInt(buffer, readPosition));
          readPosition += 4;
        }
        value.setTimestamp(ts);
        break;
      }
      case Variant.STRING: value.setString(readString()); break;
      case Variant.OBJECT:
        try {
          value.setObject(new ObjectInputStream(new ByteArrayInputStream(readBytes())).readObject());
        } catch (IOException | ClassNotFoundException e) {
          SqlState.runtimeError(writer.logContext, e);
        }
        break;
      default: throw new SqlState(Res.bundle.getString(27), "HZ309");
    }
  }
}
