package com.borland.datastore.javax.sql;

import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.driver.ServerConnection;
import com.borland.datastore.driver.StreamReader;
import com.borland.datastore.driver.StreamWriter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/**
 * The server side of XA (request 26); one object per transaction branch, which is the transaction
 * of the connection that started it (the client turns auto commit off first). Sub-requests: 1 start
 * (xid, flags), 2 end (xid, flags), 3 prepare (xid; answers the vote), 4 commit (xid, one-phase
 * flag), 5 rollback (xid), 6 recover (flags; answers the prepared branches of the database). An xid
 * is an int format id, then the global and the branch qualifier, each an int length and its bytes.
 * An error is answered with its XAException code.
 */
public class JXAServer {
  private static final HashMap<String, JXAServer> branches = new HashMap<>();
  private final ServerConnection con;
  private final int format;
  private final byte[][] xid;
  private final String key;
  private int state = 1; // 1 active, 2 ended, 3 prepared

  private JXAServer(ServerConnection con, int format, byte[][] xid, String key) {
    this.con = con;
    this.format = format;
    this.xid = xid;
    this.key = key;
  }

  public static void handleRequest(ServerConnection con, StreamWriter writer, StreamReader reader)
      throws SQLException {
    int sub = reader.readInt();
    synchronized (branches) {
      if (sub == 6) {
        reader.readInt();
        DataStoreConnection store = con.getCon();
        ArrayList<JXAServer> l = new ArrayList<>();
        for (JXAServer x : branches.values())
          if (x.state == 3 && x.con.getCon() != null && x.con.getCon().isOpen()
              && x.con.getCon().getDataStore() == store.getDataStore())
            l.add(x);
        writer.writeReq((byte) 65);
        writer.writeInt(l.size());
        for (JXAServer x : l) {
          writer.writeInt(x.format);
          for (byte[] b : x.xid) {
            writer.writeInt(b.length);
            writer.write(b, 0, b.length);
          }
        }
        writer.send();
        return;
      }
      int format = reader.readInt();
      byte[][] xid = new byte[2][];
      String key = "" + format;
      for (int i = 0; i < 2; i++) {
        reader.read(xid[i] = new byte[reader.readInt()], 0, xid[i].length);
        key += ":" + HexFormat.of().formatHex(xid[i]);
      }
      JXAServer x = branches.get(key);
      int vote = -1;
      switch (sub) {
        case 1:
          if ((reader.readInt() & (XAResource.TMJOIN | XAResource.TMRESUME)) != 0)
            need(x, 2).state = 1;
          else if (x != null)
            fail(XAException.XAER_DUPID);
          else if (con.xaServer != null)
            fail(XAException.XAER_PROTO);
          else
            branches.put(key, con.xaServer = new JXAServer(con, format, xid, key));
          break;
        case 2:
          reader.readInt();
          need(x, 1).state = 2;
          break;
        case 3:
          need(x, 2).state = 3;
          vote = XAResource.XA_OK;
          break;
        case 4:
          need(x, reader.readBoolean() ? 2 : 3).con.getCon().commit();
          x.remove();
          break;
        case 5:
          need(x, 0).con.getCon().rollback();
          x.remove();
          break;
        default:
          fail(XAException.XAER_INVAL);
      }
      writer.writeReq((byte) 65);
      if (vote >= 0)
        writer.writeInt(vote);
      writer.send();
    }
  }

  // x, when it is in state (any for 0).
  private static JXAServer need(JXAServer x, int state) throws SQLException {
    if (x == null)
      fail(XAException.XAER_NOTA);
    if (state != 0 && x.state != state)
      fail(XAException.XAER_PROTO);
    return x;
  }

  private static void fail(int code) throws SQLException {
    throw new SQLException("XA error " + code, "XAE00", code, new XAException(code));
  }

  private void remove() {
    branches.remove(key);
    if (con.xaServer == this)
      con.xaServer = null;
  }
}
