/*
 * Joins two SocketMultiplex ends over a loopback socket: a StreamWriter writes on the client end,
 * and a StreamReader over the server end reads what arrives. The tests check that longs, strings,
 * variants and streams keep their values when they span packets or start close to the end of the
 * send buffer. They also check that the server handshake needs the preamble that writeHeader
 * sends.
 */
package com.borland.datastore.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.borland.dx.dataset.Variant;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Timestamp;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;

/** Packets and values as StreamWriter writes them and StreamReader reads them. */
public class WireTest {
  SocketMultiplex serverSide;
  StreamWriter out;
  StreamReader in;

  @Before
  public void connect() throws IOException {
    // The listener accepts one connection and is closed by try-with-resources; the accepted socket
    // stays open after that.
    try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      out = new StreamWriter(new SocketMultiplex(new Socket(listener.getInetAddress(), listener.getLocalPort())));
      serverSide = new SocketMultiplex(listener.accept());
    }
    in = new StreamReader(new StreamWriter(serverSide));
  }

  @Test
  public void valuesKeepTheirFormsAcrossPackets() throws Exception {
    // 128 and -129 lie just outside the signed byte range, and the others are the extremes of int
    // and long.
    long[] longs = {0, -1, 128, -129, Integer.MIN_VALUE, Long.MAX_VALUE, Long.MIN_VALUE};
    String big = "ab\u0416".repeat(5000); // beyond the send buffer: chunks in several packets
    Object[] values = {null, (short) -300, 1.5f, -2.25d, new BigDecimal("-1234567890123456789.0123"), true,
        Timestamp.valueOf("2021-03-04 05:06:07.123456789"), "x".repeat(40), 42L};
    int[] types = {Variant.ASSIGNED_NULL, Variant.SHORT, Variant.FLOAT, Variant.DOUBLE, Variant.BIGDECIMAL, Variant.BOOLEAN,
        Variant.TIMESTAMP, Variant.STRING, Variant.OBJECT};
    // writeHeader writes the preamble that handshake checks at 295. handshakeNeedsThePreamble
    // shows that leaving it out throws IOException.
    out.writeHeader();
    out.writeReq((byte) 5);
    for (long v : longs)
      out.writeLong(v);
    out.writeStringEncoded(in, big, true);
    for (int i = 0; i < values.length; i++) {
      Variant v = new Variant();
      if (values[i] == null)
        v.setAssignedNull();
      else
        v.setAsObject(values[i], types[i]);
      // Each value is preceded by its type byte, because readValue at 303 is given the type from
      // in.read().
      out.write(types[i]);
      out.writeVariant(in, v);
    }
    out.writeReq((byte) 4);
    out.send();

    in.setPacket(serverSide.nextPacket(-1));
    serverSide.handshake(); // the preamble came first
    in.nextRequest();
    assertEquals(5, in.request);
    for (long v : longs)
      assertEquals(v, in.readLong());
    assertEquals(big, in.readString());
    for (Object value : values) {
      Variant v = new Variant();
      in.readValue(in.read(), v, null);
      // Values are compared as text, so numbers and the Timestamp compare by their string forms,
      // and null gives "null" on both sides.
      assertEquals(String.valueOf(value), String.valueOf(v.isNull() ? null : v.getAsObject()));
    }
    in.nextRequest();
    assertEquals(4, in.request); // the next record of the last packet
    // nextRequest returns false once the packet has no records left.
    assertFalse(in.nextRequest());
  }

  // A stream (3 or 5 bytes free) or a long string (12 bytes free) begun near the buffer's end.
  @Test
  public void longValuesStartWithLittleRoomLeft() throws Exception {
    byte[] blob = new byte[300];
    Arrays.fill(blob, (byte) 7);
    String big = "s".repeat(300);
    for (int free : new int[] {3, 5, 12}) {
      out.writeReq((byte) 5);
      // After advancing by skip, exactly free bytes remain in the buffer. With free 3, for
      // example, the stream's first bytes must fit into 3.
      int skip = out.getBuffer().length - out.getWritePosition() - free;
      out.advance(skip);
      // A free of 3 or 5 tests a stream, and a free of 12 tests a long string.
      if (free < 12)
        out.writeInputStream(in, new ByteArrayInputStream(blob));
      else
        out.writeStringEncoded(in, big, true);
      out.send();
      in.setPacket(serverSide.nextPacket(-1));
      in.nextRequest();
      // The reader skips the same filler bytes before reading the value.
      in.readPosition += skip;
      if (free < 12) {
        Variant v = new Variant();
        in.readValue(Variant.INPUTSTREAM, v, null);
        assertArrayEquals(blob, v.getInputStream().readAllBytes());
      } else
        assertEquals(big, in.readString());
    }
  }

  @Test(expected = IOException.class)
  public void handshakeNeedsThePreamble() throws Exception {
    out.writeReq((byte) 1);
    out.send();
    in.setPacket(serverSide.nextPacket(-1));
    serverSide.handshake();
  }
}
