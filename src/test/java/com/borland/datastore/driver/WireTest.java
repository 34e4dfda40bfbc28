package com.borland.datastore.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.borland.dx.dataset.Variant;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Timestamp;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;

/** The packet and value forms, as StreamWriter writes them and StreamReader reads them. */
public class WireTest {
  SocketMultiplex clientSide, serverSide;
  StreamWriter out;
  StreamReader in;

  @Before
  public void connect() throws IOException {
    try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      clientSide = new SocketMultiplex(new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort()));
      serverSide = new SocketMultiplex(listener.accept());
    }
    out = new StreamWriter(clientSide);
    in = new StreamReader(new StreamWriter(serverSide));
  }

  @Test
  public void valuesKeepTheirFormsAcrossPackets() throws Exception {
    long[] longs = {0, 1, -1, 127, 128, -129, 65535, Integer.MIN_VALUE, Long.MAX_VALUE, Long.MIN_VALUE};
    String big = "ab\u0416".repeat(5000); // beyond the 4 KB buffer: chunks in several packets
    Object[] values = {null, (short) -300, 70000, 1.5f, -2.25d, new BigDecimal("-1234567890123456789.0123"), true,
        Timestamp.valueOf("2021-03-04 05:06:07.123456789"), Timestamp.valueOf("2021-03-04 05:06:07"), "x", 42L};
    int[] types = {1, 3, 4, 6, 7, 10, 11, 15, 15, 16, 17};
    out.writeHeader();
    out.setStreamId(3);
    out.writeReq((byte) 5);
    for (long v : longs)
      out.writeLong(v);
    out.writeString(in, null);
    out.writeString(in, "y".repeat(40));
    out.writeStringEncoded(in, big, true);
    for (int i = 0; i < values.length; i++) {
      Variant v = new Variant();
      if (values[i] == null)
        v.setAssignedNull();
      else
        v.setAsObject(values[i], types[i]);
      out.write(types[i]);
      out.writeVariant(in, v);
    }
    out.writeReq((byte) 4);
    out.writeInt(-7);
    out.send();

    in.setPacket(serverSide.nextPacket(-1));
    serverSide.handshake(); // the preamble came first
    assertTrue(in.nextRequest());
    assertEquals(5, in.request);
    for (long v : longs)
      assertEquals(v, in.readLong());
    assertEquals(null, in.readString());
    assertEquals("y".repeat(40), in.readString());
    assertEquals(big, in.readString());
    for (int i = 0; i < values.length; i++) {
      Variant v = new Variant();
      in.readValue(in.read(), v, null);
      assertEquals(String.valueOf(values[i]), String.valueOf(v.isNull() ? null : v.getAsObject()));
    }
    assertTrue(in.nextRequest());
    assertEquals(-7, in.readInt());
    assertFalse(in.nextRequest());
  }

  @Test(expected = IOException.class)
  public void handshakeNeedsThePreamble() throws Exception {
    out.writeReq((byte) 1);
    out.send();
    in.setPacket(serverSide.nextPacket(-1));
    serverSide.handshake();
  }

  @Test
  public void streamParameterIsPulledWith78AndSentIn22s() throws Exception {
    byte[] data = new byte[10000];
    for (int i = 0; i < data.length; i++)
      data[i] = (byte) i;
    in.streamId = 9;
    ClientStream stream = new ClientStream(in.writer, in, 77);
    CompletableFuture<byte[]> read = CompletableFuture.supplyAsync(() -> {
      try {
        return stream.readAllBytes();
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    });
    StreamReader answers = new StreamReader(out);
    answers.setPacket(clientSide.nextPacket(-1));
    assertTrue(answers.nextRequest());
    assertEquals(78, answers.request);
    assertEquals(77, answers.readInt());
    out.setStreamId(9);
    out.writeStream(new ByteArrayInputStream(data));
    assertArrayEquals(data, read.get(10, TimeUnit.SECONDS));
  }
}
