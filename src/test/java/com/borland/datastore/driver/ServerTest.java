package com.borland.datastore.driver;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.InetAddress;
import java.util.List;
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
  String file;

  @Before
  public void start() throws Exception {
    server = new DataStoreServer(0, InetAddress.getLoopbackAddress());
    new Thread(server::run).start();
    file = new File(dir.getRoot(), "s.jds").getPath();
  }

  @After
  public void stop() {
    server.shutdown();
  }

  @Test
  public void connectToRows() throws Exception {
    ProtocolClient c = new ProtocolClient(server.getPort());
    c.connect(file, "create", "true");
    c.send(37);
    int st = c.reply(65).readInt();
    c.send(25, "CREATE TABLE T (ID INT, NAME VARCHAR(20))", st, false);
    c.reply(67);
    c.send(25, "INSERT INTO T VALUES (1, 'one')", st, false);
    assertEquals(1, c.reply(67).readLong());
    c.send(3, "SELECT ID, NAME FROM T WHERE ID = ?", false);
    int q = c.reply(67).readInt();
    c.add(5, q, 1, (byte) 4).out.writeInt(1);
    c.send(7, q, false);
    c.reply(67).readLong();
    assertEquals(q, c.in.readInt());
    c.in.readLong();
    c.in.readInt();
    assertEquals(2, c.in.readInt());
    c.in.read(new byte[2], 0, 2);
    assertEquals(List.of(List.of(1, "one")), c.rows(2));
  }
}
