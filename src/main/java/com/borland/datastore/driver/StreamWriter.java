/*
 * Serializes driver requests and typed values into a packet buffer borrowed from a SocketMultiplex
 * and sends them as packets tagged with a stream id. Each packet starts with a 9-byte header
 * filled by flushPacket, so writing always resumes at offset 9. writeReq puts down a request code
 * and records its offset in markPosition, and the typed write methods append tagged values after
 * it. When a value does not fit, flushOrCompact either sends everything before the mark and moves
 * the unfinished request to the packet start, or grows the buffer when no request is marked.
 * Values too large for one packet are split into length-prefixed chunks, and each packet after the
 * first opens with request 22. readFromReader works the other way: it asks for data with request
 * 78 and copies replies out of a StreamReader.
 */
package com.borland.datastore.driver;

import com.borland.datastore.DateTimeUtil;
import com.borland.datastore.Packer;
import com.borland.datastore.PrintLogContext;
import com.borland.datastore.ReadAheadInputStream;
import com.borland.datastore.StringDecoder;
import com.borland.datastore.StringEncoder;
import com.borland.dx.dataset.Variant;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public class StreamWriter {
  public PrintLogContext logContext;
  /**
   * Written into bytes 5 to 8 of every packet header by flushPacket.
   */
  int streamId;
  private Object lock = new Object();
  private int batchCount;
  private int rowCount;
  private StreamReader currentReader;
  private StreamReader lastReader;
  /**
   * Set by setProtocolVersion to 1, 2 or 3 and passed to DateTimeUtil when dates, times and
   * timestamps are turned into longs.
   */
  int dateMode;
  boolean legacyProtocol;
  int protocolVersion;
  StringDecoder decoder;

  private StringEncoder encoder;
  /**
   * Offset of the most recent request code written by writeReq. resetPosition sets it to 9, the
   * first byte after the packet header, and flushOrCompact reads 9 as no pending request.
   */
  private int markPosition;
  /**
   * Next free byte in buffer. When a packet is sent, this value is the packet length stored in its
   * header.
   */
  private int writePosition;
  /**
   * Same array as streamBuf.data. growBuffer replaces both together, so the multiplex sends the
   * array being written.
   */
  private byte[] buffer;
  private StreamBuf streamBuf;
  protected SocketMultiplex multiplex;

  static final byte[] header = new byte[] { (byte) 179, (byte) 216, (byte) 15, (byte) 241 };
  /**
   * Extra headroom that ensureCapacity adds beyond the size the caller asks for.
   */
  private static final int reserveSize = 11;

  /**
   * Sends the 4 header bytes, followed by the fixed-width int 7, as a packet of their own.
   */
  final void writeHeader() throws SQLException {
    write(header, 0, header.length);
    writeFixedInt(7);
    send();
  }

  final int getStreamId() {
    return streamId;
  }

  final void setStreamId(int streamId) {
    this.streamId = streamId;
  }

  /**
   * Dispatches on the Variant type to the matching typed writer. Both null kinds become the single
   * byte 128, and type 18 is written as an input stream. Types not listed write nothing.
   */
  final void writeVariant(StreamReader reader, Variant value) throws SQLException {
    int type = value.getType();
    switch (type) {
      case Variant.UNASSIGNED_NULL:
      case Variant.ASSIGNED_NULL:
        write(128);
        break;
      case Variant.BYTE:
        writeByte(value.getByte());
        break;
      case Variant.SHORT:
        writeShort(value.getShort());
        break;
      case Variant.INT:
        writeInt(value.getInt());
        break;
      case Variant.LONG:
        writeLong(value.getLong());
        break;
      case Variant.BIGDECIMAL:
        writeBigDecimal(value.getBigDecimal());
        break;
      case Variant.FLOAT:
        writeFloat(value.getFloat());
        break;
      case Variant.DOUBLE:
        writeDouble(value.getDouble());
        break;
      case Variant.BOOLEAN:
        writeBoolean(value.getBoolean());
        break;
      case Variant.STRING:
        writeStringEncoded(reader, value.getString(), true);
        break;
      case Variant.INPUTSTREAM:
      case 18:
        writeInputStream(reader, value.getInputStream());
        break;
      case Variant.OBJECT:
        writeObject(reader, value.getObject());
        break;
      case Variant.TIMESTAMP:
        writeTimestamp(value.getTimestamp(), null);
        break;
      case Variant.DATE:
        writeDate(value.getDate(), null);
        break;
      case Variant.TIME:
        writeTime(value.getTime(), null);
        break;
    }
  }

  final void handleIoError(IOException e) throws SQLException {
    SqlState.handleIOException(this.logContext, e);
  }

  /**
   * Java-serializes the object into memory, with the initial size set to the space left in the
   * buffer. The bytes then go through writeInputStream, so the same inline or chunked form
   * applies.
   */
  final void writeObject(StreamReader reader, Object value) throws SQLException {
    try {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream(buffer.length - this.writePosition);
      ObjectOutputStream stream = new ObjectOutputStream(byteStream);
      stream.writeObject(value);
      stream.close();
      writeInputStream(reader, new ByteArrayInputStream(byteStream.toByteArray()));
    } catch (IOException e) {
      SqlState.handleIOException(this.logContext, e);
    }
  }

  public final void writeTimestamp(Timestamp value, Calendar calendar) throws SQLException {
    if (value == null) {
      writeNull();
      return;
    }
    // 14 bytes cover the tag byte, up to 9 bytes for the packed long and 4 for the nanos.
    if (this.writePosition + 14 > buffer.length)
      flushOrCompact(14);

    // The tag byte is reserved now because its value depends on how many bytes follow.
    int lenPos = this.writePosition++;
    long date = DateTimeUtil.getTimestampAsLong(value, dateMode, calendar);
    int nanos = value.getNanos();
    writeLong(date);
    if (nanos != 0) {
      Packer.packInt(buffer, this.writePosition, nanos);
      this.writePosition += 4;
    }
    // length tag written back into the reserved byte
    this.buffer[lenPos] = (byte) (32 + (this.writePosition - lenPos));
  }

  public final void writeTime(Time value, Calendar calendar) throws SQLException {
    if (value == null) {
      writeNull();
      return;
    }
    writeLong(DateTimeUtil.getTimeAsLong(value, dateMode, calendar));
  }

  public final void writeDate(Date value, Calendar calendar) throws SQLException {
    if (value == null) {
      writeNull();
      return;
    }
    writeLong(DateTimeUtil.getDateAsLong(value, dateMode, calendar));
  }

  public final void writeInputStream(StreamReader reader, InputStream in) throws SQLException {
    try {
      // Rewinds streams that support reset. The IOException from streams that do not is ignored,
      // and writing starts at their current position.
      in.reset();
    } catch (IOException e) {
    }

    try {

      // first, get a small sample of the inputStream to see if it would fit in the buffer
      int freeSpace = buffer.length - this.writePosition;
      ReadAheadInputStream sample = new ReadAheadInputStream(freeSpace);
      // setInputStream reads ahead into a sample sized to the free space, and its result decides
      // between the inline form and chunks.
      int inputLength = sample.setInputStream(in);

      // The inline form needs up to 3 header bytes plus the data. Example: 40 bytes of input with
      // 100 free gives 16, 0, 40 and the data, 43 bytes, so it stays inline. 98 bytes of input
      // would need 101 and is chunked.
      if (freeSpace < inputLength + 3) {
        // send the stream in chunks; the tag, a chunk length and a byte of data must fit
        if (freeSpace < 6)
          flushOrCompact(6);
        // Tag 72 opens the chunked form: a series of 4-byte lengths, each followed by that many
        // bytes, ended by a chunk of length 0.
        buffer[this.writePosition++] = 72;
        while (true) {
          // The chunk length is packed here once the chunk is filled. A zero-length chunk ends the
          // value and stays in the buffer for the caller's next send.
          int lenPos = this.writePosition;
          this.writePosition += 4;

          int room = buffer.length - this.writePosition;
          int bytesRead = 0, totalRead = 0;
          while (room > 0 && (bytesRead = sample.read(buffer, this.writePosition, room)) >= 1) {
            this.writePosition += bytesRead;
            room -= bytesRead;
            totalRead += bytesRead;
          }
          Packer.packInt(buffer, lenPos, totalRead);
          if (totalRead < 1)
            break;  // done with appending
          send();  // send what we have in buffer so far
          // Each later packet opens with request 22, which carries the next chunk.
          writeReq((byte) 22);
        }
      } else {
        if (inputLength < 0)
          inputLength = 0;
        // The short form is one byte of 32 plus the length, for 0 to 31 bytes (tags 32 to 63).
        // Longer data gets tag 16 and a two-byte big-endian length.
        if (31 >= inputLength)
          buffer[this.writePosition++] = (byte) (32 + inputLength);
        else {  // else not smaller than 32 byte string
          buffer[this.writePosition++] = 16;
          buffer[this.writePosition++] = (byte) ((inputLength >> 8) & 0xFF);
          buffer[this.writePosition++] = (byte) (inputLength & 0xFF);
        }
        // The read-ahead sample already holds all inputLength bytes, so a single read copies them.
        sample.read(buffer, this.writePosition, inputLength);
        this.writePosition += inputLength;
      }
    } catch (IOException e) {
      SqlState.handleIOException(this.logContext, e);
    }
  }

  /**
   * Appends whatever one read call returns into the remaining buffer space, without growing or
   * flushing. End of stream leaves the position unchanged.
   */
  final void readChunk(InputStream in) throws IOException {
    int bytesRead = in.read(buffer, this.writePosition, buffer.length - this.writePosition);
    if (bytesRead > 0) {
      this.writePosition += bytesRead;
    }
  }

  final void writeStringEncoded(StreamReader reader, final String str, boolean remote) throws SQLException {
    // 8 bytes are kept back from the free space as room for the last encoded character.
    int maxLen = buffer.length - this.writePosition - 8;
    if (str == null) {
      writeNull();
      return;
    }
    // minLen is the header size: 1 byte for up to 31 characters, 3 otherwise.
    int minLen = (31 < str.length()) ? 3 : 1;
    // As used below, a false result means the bytes are already in the buffer after a gap of
    // minLen bytes. A true result means the encoder holds them and readHeld copies them out.
    boolean encoded = encoder.encode(str, buffer, this.writePosition + minLen, maxLen - minLen, false);
    int encodedLen = encoder.encodedLength();
    if (maxLen < encodedLen + minLen) {
      // writeString and writeStringNoEx pass remote false and go to SqlState.reportStringTooLong.
      // writeVariant passes true and goes straight to chunking.
      if (!remote) {
        SqlState.reportStringTooLong(str);
      }
      if (maxLen < 6) {
        // room for the tag, a chunk length and a byte of data, besides the 8 kept for the last character
        flushOrCompact(6 - maxLen);
      }

      // send too large string in chunks
      buffer[this.writePosition++] = 72;
      while (true) {
        int lenPos = this.writePosition;
        this.writePosition += 4;

        int bytesRead = 0, totalRead = 0;
        int room = buffer.length - this.writePosition - 8;  // leave a little extra room for the last character
        while (room > 0 && (bytesRead = encoder.readHeld(buffer, this.writePosition, room)) >= 1) {
          this.writePosition += bytesRead;
          room -= bytesRead;
          totalRead += bytesRead;
        }
        Packer.packInt(buffer, lenPos, totalRead);
        if (totalRead < 1)
          break;  // done with appending
        send(); // send what we have in buffer so far
        writeReq((byte) 22);
      }
      return;
    }
    if (31 >= encodedLen)
      buffer[this.writePosition++] = (byte) (32 + encodedLen);
    else {  // else not smaller than 32 byte string
      // A string of up to 31 characters can encode to more than 31 bytes; 20 two-byte characters
      // give 40. Those bytes sit after a 1-byte gap and are moved 2 bytes on to make room for the
      // 3-byte header.
      if (!encoded && (minLen == 1))
        System.arraycopy(buffer, this.writePosition + minLen, buffer, this.writePosition + 3, encodedLen);
      buffer[this.writePosition++] = 16;
      buffer[this.writePosition++] = (byte) ((encodedLen >> 8) & 0xFF);
      buffer[this.writePosition++] = (byte) (encodedLen & 0xFF);
    }
    if (encoded) {
      encoder.readHeld(buffer, this.writePosition, encodedLen);
    }
    this.writePosition += encodedLen;
  }

  private final void writeNull() throws SQLException {
    if (this.writePosition >= buffer.length) {
      flushOrCompact(1);
    }
    // Null marker byte -64. writeBigDecimal uses the same byte for a null value.
    this.buffer[this.writePosition++] = -64;
  }

  final void writeString(StreamReader reader, String str) throws SQLException {
    writeStringEncoded(reader, str, false);
  }

  /**
   * Same as writeString, but any SQLException is dropped, so the caller gets no sign of failure.
   */
  public final void writeStringNoEx(StreamReader reader, String str) {
    try {
      writeStringEncoded(reader, str, false);
    } catch (SQLException exc) {
    }
  }

  public final void writeBoolean(boolean value) throws SQLException {
    if (this.writePosition >= buffer.length)
      flushOrCompact(1);
    // true is written as 96 and false as 32.
    this.buffer[this.writePosition++] = (byte) (32 + ((value) ? 64 : 0));
  }

  final void writeDouble(double value) throws SQLException {
    if (this.writePosition + 9 > buffer.length) {
      flushOrCompact(9);
    }
    this.writePosition += Packer.packDouble(buffer, this.writePosition, value, false);
  }

  final void writeFloat(float value) throws SQLException {
    if (this.writePosition + 5 > buffer.length) {
      flushOrCompact(5);
    }
    this.writePosition += Packer.packFloat(buffer, this.writePosition, value, false);
  }

  final void writeBigDecimal(BigDecimal value) throws SQLException {
    // 32 bytes are made available before packing, whatever the value's actual size.
    if (this.writePosition + 32 > buffer.length) {
      flushOrCompact(32);
    }
    if (value == null)
      buffer[this.writePosition++] = -64;
    else {
      this.writePosition += Packer.packBigDecimal(buffer, this.writePosition, value, 128, 128, value.scale(), true);
    }
  }

  public final void writeLong(long value) throws SQLException {
    if (this.writePosition + 9 > buffer.length) {
      flushOrCompact(9);
    }
    this.writePosition += Packer.packAsciiLong(buffer, this.writePosition, value, true /* prefix */);
  }

  final void writeShort(short value) throws SQLException {
    if (this.writePosition + 3 > buffer.length) {
      flushOrCompact(3);
    }
    this.writePosition += Packer.packAsciiShort(buffer, this.writePosition, value, true /* prefix */);
  }


  /**
   * Fills buf with up to len bytes from the reader, asking the peer for data first when needed.
   */
  final int readFromReader(StreamReader reader, int packetId, byte[] buf, int offset, int len, ClientStream stream) throws IOException {
    int startOffset = offset;

    // Code 78 with the packet id is sent only on the first request. Later refills just wait on
    // reader.nextContinuation(). Returns the byte count copied, which is 0 once the reader has nothing
    // more, and endOfStream is then set.
    while (len > 0) {
      // A refill is needed before the first copy, and again whenever every byte the reader holds
      // has been copied.
      if (!stream.requested || (reader.readPosition == reader.readLimit)) {
        try {
          // Sending the request and waiting for the reply happen under this writer's monitor, so
          // other synchronized users of the writer do not interleave with them.
          synchronized (this) {
            if (!stream.requested) {
              writeReq((byte) 78);
              writeInt(packetId);
              send();
              reader.nextContinuation();
            } else {
              reader.nextContinuation();
            }
          }
        } catch (SQLException exc) {
          // The error becomes an IOException, the only checked exception this method declares.
          throw new IOException(SocketMultiplex.errorMessage(this.multiplex, exc));
        }
      }
      stream.requested = true;

      int available = reader.available();
      if (available > len)
        available = len;
      else if (available < 1) {
        stream.endOfStream = true;
      }
      len -= available;
      if (available <= 0)
        break;
      System.arraycopy(reader.buffer, reader.readPosition, buf, offset, available);
      reader.readPosition += available;
      offset += available;

    }
    return offset - startOffset;
  }

  /**
   * Copies an InputStream to the peer as a run of request-22 packets, with one buffer of data per
   * request.
   */
  final void writeStream(InputStream in) throws SQLException {
    boolean first = true;
    while (true) {
      // The first request joins the bytes already pending when at least 32 bytes remain.
      // Otherwise, and for every later request, the buffer is sent first.
      if (first && this.writePosition <= buffer.length - 32) {
        // the first request is added to the pending buffer content
      } else
        send();
      first = false;
      writeReq((byte) 22);
      int readLen = buffer.length - this.writePosition;
      int bytesRead = 0;
      try {
        // At end of stream the loop stops, leaving a final request 22 with no data, which the send
        // below delivers.
        if ((bytesRead = in.read(buffer, this.writePosition, readLen)) < 1)
          break;
        this.writePosition += bytesRead;
      } catch (IOException e) {
        SqlState.handleIOException(this.logContext, e);
      }
    }
    send();
  }

  final void writeByte(byte value) throws SQLException {
    // The byte is widened and written in the short encoding.
    writeShort(value);
  }

  public final void writeInt(int value) throws SQLException {
    if (this.writePosition + 5 > buffer.length) {
      flushOrCompact(5);
    }

    this.writePosition += Packer.packAsciiInt(buffer, this.writePosition, value, true /* prefix */);
  }

  /**
   * Unlike writeInt, this always writes four bytes with no prefix.
   */
  final void writeFixedInt(int value) throws SQLException {
    if (this.writePosition + 4 > buffer.length) {
      flushOrCompact(4);
    }
    Packer.packInt(buffer, this.writePosition, value);
    this.writePosition += 4;
  }

  /**
   * Copies in pieces, so data longer than the free space goes through flushOrCompact. Example: a
   * 1024-byte buffer at position 1000 given 50 bytes copies 24, finds the buffer full, and calls
   * flushOrCompact(26) for the rest.
   */
  public final void write(byte[] b, int off, int len) throws SQLException {
    while (len > 0) {
      int avail = buffer.length - this.writePosition;
      int cnt = len;

      if (cnt > avail)
        cnt = avail;
      len -= cnt;
      System.arraycopy(b, off, buffer, this.writePosition, cnt);
      off += cnt;
      this.writePosition += cnt;
      if (this.writePosition >= buffer.length) {
        flushOrCompact(len);
      }
    }
  }

  public final void write(int b) throws SQLException {
    if (this.writePosition >= buffer.length) {
      flushOrCompact(1);
    }
    buffer[this.writePosition++] = (byte) b;
  }

  private final void flushOrCompact(int len) throws SQLException {
    // A mark above 9 means a request started after other complete content, and that content can be
    // sent on its own.
    if (this.markPosition > 9) {
      // send everything before the mark and move the pending request to the packet start
      int endMark = this.markPosition;
      int endPos = this.writePosition;
      this.writePosition = this.markPosition;
      // send uses the mark as the packet length, so only the bytes before the request leave. send
      // then resets both positions to 9.
      send();
      // Moves the unfinished request from the old mark to offset 9, so the caller keeps writing
      // after it.
      System.arraycopy(buffer, endMark, buffer, this.markPosition, endPos - endMark);
      this.writePosition = this.markPosition + (endPos - endMark);
    } else { // if we don't have a mark
      // With no earlier content to send, the current request must stay whole, so the buffer is
      // enlarged instead.
      growBuffer(len);
    }
  }

  // Fill in the packet header and send the packet
  private final void flushPacket(int iLen) throws SQLException {
    try {
      // Header layout: byte 0 is -73, bytes 1 to 4 hold the packet length including the 9 header
      // bytes, and bytes 5 to 8 hold the stream id.
      buffer[0] = -73;
      Packer.packInt(buffer, 1, iLen);
      Packer.packInt(buffer, 5, streamId);
      multiplex.sendPacket(streamBuf, iLen);
    } catch (IOException e) {
      // The IOException is rewrapped with the multiplex's error message before SqlState handles
      // it.
      SqlState.handleIOException(this.logContext, new IOException(SocketMultiplex.errorMessage(this.multiplex, e)));
    }
  }

  public final void send() throws SQLException {
    flushPacket(writePosition);
    resetPosition();
  }

  // Writes a request code and marks its position
  public final void writeReq(byte message) throws SQLException {
    // Pending content is sent first unless the code byte and 32 more bytes fit, so each request
    // starts with room for its first values.
    if (this.writePosition + 1 + 32 >= buffer.length) {
      send();
    }
    markPosition = this.writePosition;
    buffer[this.writePosition] = message;
    ++this.writePosition;
  }

  final void rewindAndWriteReq(byte message) throws SQLException {
    // Drops the bytes written after the last request code, replacing that request with the new
    // one. The mark must be at least 4 and have data after it.
    if (this.writePosition > markPosition && markPosition >= 4)
      this.writePosition = markPosition;  // rewind to the mark position so that a new request can be written
    writeReq(message);
  }

  final void resetPosition() {
    this.writePosition = 9;
    this.markPosition = this.writePosition;
  }

  final void putShort(short value) {
    Packer.packShort(buffer, this.writePosition, value);
    this.writePosition += 2;
  }

  /**
   * Overwrites a short at an earlier position, such as space taken by reserve.
   */
  final void putShortAt(short v, int at) {
    Packer.packShort(buffer, at, v);
  }

  /**
   * Stores at the given position the byte count from it to the current position, so a short
   * reserved there counts itself. Example: reserve(2) returns 20 and 10 more bytes follow, so 12
   * is stored.
   */
  final void putLength(int markWritePosition) {
    Packer.packShort(buffer, markWritePosition, this.writePosition - markWritePosition);
  }

  /**
   * There is no capacity check here or in putShort and advance. ensureCapacity beforehand provides
   * the room.
   */
  final int reserve(int size) {
    int position = this.writePosition;
    this.writePosition += size;
    return position;
  }

  final void ensureCapacity(int size) {
    // Example: a 1024-byte buffer at position 1000 with size 20 needs 1000 + 20 + 11 = 1031 bytes,
    // so growBuffer(7) yields 2048.
    if ((this.writePosition + size + StreamWriter.reserveSize) > buffer.length)
      growBuffer((this.writePosition + size + StreamWriter.reserveSize) - buffer.length);
  }

  private final void growBuffer(int size) {
    // the buffer at least doubles
    int newSize = buffer.length + buffer.length;
    if (size > buffer.length)
      newSize += size;
    byte[] newBuffer = new byte[newSize];
    // Only the bytes up to writePosition are carried over.
    System.arraycopy(buffer, 0, newBuffer, 0, this.writePosition);
    buffer = newBuffer;
    streamBuf.data = newBuffer;
  }

  final int advance(int len) {
    this.writePosition += len;
    return len;
  }

  final int getWritePosition() {
    return this.writePosition;
  }

  final byte[] getBuffer() {
    return buffer;
  }

  public final boolean isClosed() {
    return buffer == null;
  }

  final void release() {
    // Returns the buffer to the multiplex once. isClosed is true afterwards, and a second call
    // does nothing.
    if (buffer != null) {
      multiplex.releaseBuffer(streamBuf);
      buffer = null;
      encoder = null;
      decoder = null;
    }
  }

  final void setProtocolVersion(int version) {
    this.protocolVersion = version;
    legacyProtocol = version < 14;
    // Example: version 400000 gives legacyProtocol false and dateMode 2. Versions below 327680
    // give dateMode 1.
    dateMode = version >= 655360 ? 3 : version >= 327680 ? 2 : 1;
  }

  /**
   * The buffer comes from the multiplex, and writing starts after the 9-byte header.
   */
  StreamWriter(SocketMultiplex multiplex) {
    this.multiplex = multiplex;
    this.streamBuf = multiplex.allocateBuffer();
    buffer = this.streamBuf.data;
    encoder = new StringEncoder();
    decoder = new StringDecoder(false);
    resetPosition();
  }
}
