/*
 * Before each test, two DataStoreServers start on loopback, each on its own thread; after each
 * test both are shut down. Mirror procedures run through DB_ADMIN on local JDBC connections to
 * files in the temporary folder, and url names those files as the servers reach them.
 * ProtocolClient sends raw requests to a server's port, with connect and xa wrapping the requests
 * they repeat.
 */
package com.borland.datastore.driver;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetAddress;
import java.sql.*;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

/** Mirrors and XA with two servers on loopback. */
public class MirrorTest {
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();
  DataStoreServer s1, s2;

  @Before
  public void start() throws Exception {
    // Clients and url read each server's port back through getPort.
    for (DataStoreServer s : new DataStoreServer[] {s1 = new DataStoreServer(0, InetAddress.getLoopbackAddress()),
      s2 = new DataStoreServer(0, InetAddress.getLoopbackAddress())})
      new Thread(s::run).start();
  }

  @After
  public void stop() {
    s1.shutdown();
    s2.shutdown();
  }

  String path(String name) {
    return new File(dir.getRoot(), name).getPath();
  }

  String url(DataStoreServer s, String name) {
    // Gives "localhost:port/path" for a file in the temporary folder, the form the mirror
    // procedures take.
    return "localhost:" + s.getPort() + "/" + path(name);
  }

  Connection open(String name) throws SQLException {
    // A local connection to the same file a server reaches through url, created if missing.
    return DriverManager.getConnection("jdbc:datastore:" + path(name) + ";create=true");
  }

  static void fails(String message, ThrowingRunnable r) {
    // Any exception type passes, as long as its message contains message.
    Throwable e = assertThrows(Exception.class, r);
    assertTrue(e.getMessage(), e.getMessage().contains(message));
  }

  // Connects a client of protocol 3 to name on s; the reply after the store version: the count of mirrors.
  static StreamReader connect(DataStoreServer s, String name, boolean readOnlyTx) throws Exception {
    ProtocolClient c = new ProtocolClient(s.getPort());
    // The 2 is the count of option pairs that follow; the request at 993 sends 4.
    c.send(47, name, 2, "$MIRROR_PROTOCOL$", "3", "readOnlyTx", "" + readOnlyTx);
    c.reply(65).readInt();
    return c.in;
  }

  // A mirror's server takes the blocks of a file as SYNCH_MIRROR sends them, here with data at a segment offset.
  @Test
  public void blocksAtASegmentOffsetBecomeTheMirrorsFile() throws Exception {
    try (Connection p = open("p.jds")) {
      p.createStatement().executeUpdate("CREATE TABLE T (ID INT)");
    }
    byte[] image = java.nio.file.Files.readAllBytes(new File(path("p.jds")).toPath());
    ProtocolClient c = new ProtocolClient(s2.getPort());
    c.send(47, path("m.jds"), 4, "create", "true", "$MIRROR_PROTOCOL$", "3", "$CON_PURPOSE$", "1", "nO_redirecT$", "true");
    c.out.setProtocolVersion(c.reply(65).readInt());
    for (Object[] request : new Object[][] {{3, 4096, 0L, 0, 3L, (long) image.length},
        {9, "5,READONLY,false,0," + url(s2, "m.jds"), false, 0L}, {1}}) {
      c.send(49, request);
      c.reply(65);
    }
    c.add(48, 0, 0, 3, image.length, 1).out.write(image, 0, image.length); // the file in one block
    c.out.send();
    // Ends the transfer with the image's length, after which m.jds opens locally and holds table
    // T.
    c.send(49, 2, (long) image.length);
    c.reply(65);
    try (Connection m = open("m.jds")) {
      assertTrue(m.getMetaData().getTables(null, null, "T", null).next());
    }
  }

  @Test
  public void mirrorsListedSynchedAndRedirectedTo() throws Exception {
    Connection p = open("p.jds");
    p.createStatement().executeUpdate("CREATE TABLE T (ID INT)");
    p.createStatement().executeUpdate("INSERT INTO T (ID) VALUES (7)");
    // url(s1, "p.jds") names this same file, so p is itself listed, while r and d are placed on
    // s2.
    long pid = DB_ADMIN.CREATE_MIRROR(p, url(s1, "p.jds")), rid = DB_ADMIN.CREATE_MIRROR(p, url(s2, "r.jds"));
    long did = DB_ADMIN.CREATE_MIRROR(p, url(s2, "d.jds"));
    DB_ADMIN.ALTER_MIRROR(p, "" + did, "TYPE=DIRECTORY");
    DB_ADMIN.SET_PRIMARY_MIRROR(p, pid, true, false);
    DB_ADMIN.VALIDATE_PRIMARY_MIRROR(p);
    // p finds its own entry, so its mirror id is pid.
    assertEquals(pid, DB_ADMIN.GET_MIRROR_ID(p));
    assertEquals("PRIMARY", DB_ADMIN.GET_THIS_MIRROR(p, false).getString("TYPE"));
    assertEquals(3, DB_ADMIN.GET_MIRRORS(p, null, false).getRowCount());
    DB_ADMIN.SYNCH_MIRROR(p, null);
    // After synching, r's LAST_RESPONSE equals the length of r.jds.
    assertEquals("" + new File(path("r.jds")).length(),
        DB_ADMIN.GET_MIRRORS(p, "" + rid, true).getString("LAST_RESPONSE"));
    try (Connection r = open("r.jds")) {
      ResultSet rs = r.createStatement().executeQuery("SELECT ID FROM T");
      assertTrue(rs.next() && rs.getInt(1) == 7);
      // The synched copy holds T's row 7 and knows its own mirror id, rid.
      assertEquals(rid, DB_ADMIN.GET_MIRROR_ID(r));
    }
    for (int i = 0; i < 2; i++) { // redirected to the primary, in a read-only transaction to the READONLY mirror
      StreamReader in = connect(s2, path("d.jds"), i == 1);
      // Each reply gives the mirror count 3, then a value equal to i: 0 without a read-only
      // transaction, 1 with one.
      assertEquals(Arrays.asList(3, i), Arrays.asList(in.readInt(), in.readInt()));
    }
    DB_ADMIN.DROP_MIRROR(p, url(s2, "d.jds"));
    // Dropping by url leaves p and r.
    assertEquals(2, DB_ADMIN.GET_MIRRORS(p, null, false).getRowCount());
  }

  @Test
  public void schedulesCreatedAlteredDropped() throws Exception {
    Connection p = open("p.jds");
    long m = DB_ADMIN.CREATE_MIRROR(p, url(s2, "m.jds"));
    long id = DB_ADMIN.CREATE_MIRROR_SCHEDULE(p, "nightly", "0 0 2 * * ?");
    DB_ADMIN.ALTER_MIRROR_SCHEDULE(p, id, "0 30 2 * * ?");
    DB_ADMIN.ALTER_MIRROR(p, "" + m, "SCHEDULE=nightly");
    // The second argument picks rows by mirror id or by schedule name; the mirror shows the
    // schedule's name and the schedule shows its altered expression.
    assertEquals("nightly", DB_ADMIN.GET_MIRRORS(p, "" + m, false).getString("SCHEDULE"));
    assertEquals("0 30 2 * * ?", DB_ADMIN.GET_MIRRORS(p, "nightly", false).getString("SCHEDULE"));
    DB_ADMIN.DROP_MIRROR_SCHEDULE(p, id);
    // A dropped schedule matches no rows.
    assertEquals(0, DB_ADMIN.GET_MIRRORS(p, "nightly", false).getRowCount());
    // "daily" is not an accepted schedule expression.
    fails("Invalid mirror setting", () -> DB_ADMIN.CREATE_MIRROR_SCHEDULE(p, "bad", "daily"));
  }

  // Sends XA sub-request sub on branch g (format 1, qualifiers "g" and ""), then more values; the reply.
  static StreamReader xa(ProtocolClient c, int sub, char g, Object... more) throws Exception {
    // e.g. xa(c, 1, 'a', 0) sends 1, 1, 1, 'a', 0, 0 as request 26.
    Object[] v = Arrays.copyOf(new Object[] {sub, 1, 1, (byte) g, 0}, 5 + more.length);
    System.arraycopy(more, 0, v, 5, more.length);
    c.send(26, v);
    return c.reply(65);
  }

  @Test
  public void xaBranchesCommitRollBackAndRecover() throws Exception {
    ProtocolClient c = new ProtocolClient(s1.getPort());
    c.connect(path("x.jds"), "create", "true");
    c.exec("CREATE TABLE T (ID INT)");
    c.send(14, false);
    xa(c, 1, 'a', 0);
    c.exec("INSERT INTO T (ID) VALUES (1)");
    xa(c, 2, 'a', 0);
    // Sub-request 3 on branch a replies 0.
    assertEquals(0, xa(c, 3, 'a').readInt());
    c.send(26, 6, 0);
    // Sub-request 6 replies 1, then branch a's fields as xa sent them.
    assertEquals(Arrays.asList(1, 1, 1, (int) 'a', 0), Arrays.asList(c.reply(65).readInt(), c.in.readInt(),
        c.in.readInt(), (int) c.in.read(), c.in.readInt()));
    xa(c, 4, 'a', false);
    xa(c, 1, 'b', 0);
    c.exec("INSERT INTO T (ID) VALUES (2)");
    xa(c, 5, 'b');
    // Only branch a's row 1 is left after sub-request 4; b's row 2 is gone after sub-request 5.
    assertEquals(Arrays.asList(Arrays.asList(1)), c.exec("SELECT ID FROM T"));
  }

  @Test
  public void noMirrorUnknownMirrorAndUnknownBranchFail() throws Exception {
    Connection p = open("e.jds");
    // Before any mirror is created, the error names /SYS/MIRRORS.
    fails("/SYS/MIRRORS", () -> DB_ADMIN.ALTER_MIRROR(p, "1", "TYPE=READONLY"));
    DB_ADMIN.CREATE_MIRROR(p, url(s2, "m.jds"));
    fails("Mirror 9 not found", () -> DB_ADMIN.SYNCH_MIRROR(p, "9"));
    // No mirror was made primary, so validation fails.
    fails("not the primary", () -> DB_ADMIN.VALIDATE_PRIMARY_MIRROR(p));
    StreamReader in = connect(s1, path("e.jds"), false); // not listed itself, no primary: no redirect
    // The reply gives one mirror, then -1.
    assertEquals(Arrays.asList(1, -1), Arrays.asList(in.readInt(), in.readInt()));
    ProtocolClient c = new ProtocolClient(s1.getPort());
    c.connect(path("w.jds"), "create", "true");
    // Branch z was never started, so sub-request 4 fails with error code -4.
    assertEquals(-4, assertThrows(SQLException.class, () -> xa(c, 4, 'z', true)).getErrorCode());
    c.send(49, 17);
    // w.jds has no mirror, so request 49 with 17 fails, naming /SYS/MIRRORS.
    fails("/SYS/MIRRORS", () -> c.reply(65));
  }
}
