/*
 * Runs a DataStoreServer in its own thread on a loopback port that the system picks, then drives
 * it through ProtocolClient with raw request codes. The tests check reply codes, rows, streams
 * pulled in both directions, SQL states after errors, and administration calls. Before each test a
 * new datastore file is created in a temporary folder, holding table T with the single row ID 1
 * and B null. The server is shut down after each test.
 */
package com.borland.datastore.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.borland.dx.dataset.Variant;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.net.InetAddress;
import java.sql.SQLException;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A client speaking the protocol to a server on loopback. */
public class ServerTest {
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();
  DataStoreServer server;
  Thread serving;
  ProtocolClient c;
  String file;

  @Before
  public void start() throws Exception {
    // Port 0 lets the system choose a free port, which getPort reads back for the client.
    server = new DataStoreServer(0, InetAddress.getLoopbackAddress());
    serving = new Thread(server::run);
    serving.start();
    file = new File(dir.getRoot(), "s.jds").getPath();
    c = new ProtocolClient(server.getPort());
    // The properties "create" and "true" make the server create the file, and connect also
    // allocates c.st, which exec and readBlob use.
    c.connect(file, "create", "true");
    c.exec("CREATE TABLE T (ID INT, B BLOB)");
    c.exec("INSERT INTO T (ID) VALUES (1)");
  }

  @After
  public void stop() {
    server.shutdown();
  }

  /**
   * Reads one reply through ProtocolClient.reply, which throws SQLException on code 66. Reaching
   * fail therefore means no error came, and an error's SQLState must match.
   */
  void expectError(String sqlState, int reply) throws Exception {
    try {
      c.reply(reply);
      fail();
    } catch (SQLException e) {
      assertEquals(sqlState, e.getSQLState());
    }
  }

  @Test
  public void connectToRows() throws Exception {
    // Request 3 prepares a statement, and the first int of reply 67 is its handle q.
    c.send(3, "SELECT ID FROM T WHERE ID = ?", false);
    int q = c.reply(67).readInt();
    // Request 5 binds parameter 1 of q: the INT type byte goes into the request and the value
    // follows it.
    c.add(5, q, 1, (byte) Variant.INT).out.writeInt(1);
    c.send(7, q, false);
    // Request 7 executes q; a query's reply starts with -1, where the insert at 165 gives its
    // update count 1.
    assertEquals(-1, c.reply(67).readLong());
    assertEquals(Arrays.asList(Arrays.asList(1)), c.result());
  }

  @Test
  public void streamIsPulledAndReadBackInChunks() throws Exception {
    byte[] blob = new byte[9000];
    Arrays.fill(blob, (byte) 5);
    c.send(3, "INSERT INTO T (ID, B) VALUES (2, ?)", false);
    int q = c.reply(67).readInt();
    // The parameter is sent as INPUTSTREAM with the id 9 instead of a value. The server answers 78
    // with that id, the client writes the 9000 bytes, and only then does reply 67 come.
    c.add(28, q, 1, (byte) Variant.INPUTSTREAM, 9).send(7, q, false);
    assertEquals(9, c.reply(78).readInt()); // the server asks for stream 9
    c.out.writeStream(new ByteArrayInputStream(blob));
    assertEquals(1, c.reply(67).readLong());
    // Stream columns come back as "<stream>" because rows() skips their bytes, so the content has
    // to be fetched with readBlob.
    assertEquals(Arrays.asList(Arrays.asList(2, "<stream>")), c.exec("SELECT ID, B FROM T WHERE ID = 2"));
    assertArrayEquals(blob, readBlob(1, 1));
    // a string too long for a row is sent out of line, like a blob
    String s = "y".repeat(30000);
    c.exec("CREATE TABLE L (S VARCHAR)");
    c.exec("INSERT INTO L VALUES ('" + s + "')");
    assertEquals(Arrays.asList(Arrays.asList("<stream>")), c.exec("SELECT S FROM L"));
    assertEquals(s, new String(readBlob(0, 0), "UTF-8"));
  }

  /**
   * col and row are passed in request 20 as they stand.
   */
  byte[] readBlob(int col, int row) throws Exception {
    ByteArrayOutputStream read = new ByteArrayOutputStream();
    // The first request 20 carries false, the row and 0L. Each reply 65 carries one chunk, and
    // each later request with true asks for the next one. An empty reply ends the loop, so 9000
    // bytes may span several replies.
    for (c.send(20, c.st, col, false, row, 0L); c.reply(65).available() > 0; c.send(20, c.st, col, true))
      read.write(c.in.buffer, c.in.readPosition, c.in.available());
    return read.toByteArray();
  }

  @Test
  public void errorsAnswer66AndLaterRequestsStayInStep() throws Exception {
    c.send(25, "SELEC 1", c.st, false);
    expectError("42000", 67);
    // An error message longer than the reply buffer must still arrive whole and leave the next
    // reply in step.
    c.send(25, "SELEC " + "x".repeat(6000), c.st, false); // a message longer than the reply buffer
    expectError("42000", 67);
    c.send(50);
    expectError("HZ309", 65);
    c.send(3, "SELECT ID FROM T WHERE ID = ?", false);
    int q = c.reply(67).readInt();
    // There is no parameter 3, yet its 5000-character value is still sent. The error 22023 is its
    // own reply, the execute's reply 67 follows it, and that reply still returns the row.
    c.add(5, q, 3, (byte) Variant.STRING).out.writeStringEncoded(c.in, "x".repeat(5000), true); // no parameter 3
    c.add(5, q, 1, (byte) Variant.INT).out.writeInt(1);
    c.send(7, q, false);
    expectError("22023", 67);
    c.reply(67).readLong();
    assertEquals(Arrays.asList(Arrays.asList(1)), c.result());
    // Request 30 with -1 names no statement and answers 67 without a result.
    c.send(30, -1); // generated keys of no statement: no result
    c.reply(67);
    assertNull(c.result());
  }

  @Test
  public void infoAndAdministration() throws Exception {
    // Info request 13 with kind 1 returns the file path. Kind 23 returns a result whose third row
    // describes T.
    c.send(13, (byte) 1);
    assertEquals(file, c.reply(72).readString());
    c.send(13, (byte) 23); // the tables
    c.reply(72);
    assertEquals(Arrays.asList(null, null, "T", "TABLE"), c.result().get(2).subList(0, 4));
    ProtocolClient other = new ProtocolClient(server.getPort());
    other.connect(file);
    // Index 0 is taken as c's connection and index 1 as other's.
    ServerConnection sc = server.connected.get(0), otherSc = server.connected.get(1);
    assertEquals(2, DB_ADMIN.GET_CONNECTIONS(sc).getRowCount());
    // The connection is picked by its stream id and connect time. Once it is closed, other's next
    // request gets 08006.
    assertTrue(DB_ADMIN.CLOSE_CONNECTION(sc, otherSc.streamId, otherSc.connectTime));
    other.send(37);
    c = other;
    expectError("08006", 65);
    try {
      // A connect that fails does not shut the server down, since the connect at 226 is still
      // served.
      new ProtocolClient(server.getPort()).connect(file + "x", "shutdownServer", "true"); // a failed connect
      fail();
    } catch (SQLException e) {
      assertEquals("08006", e.getSQLState());
    }
    try {
      // A successful connect with shutdownServer gets no reply, so reply meets EOFException. The
      // test waits up to 5 seconds for the serving thread, then checks that listener is null.
      new ProtocolClient(server.getPort()).connect(file, "shutdownServer", "true");
      fail();
    } catch (EOFException e) {
      serving.join(5000);
      assertNull(server.listener);
    }
  }
}
