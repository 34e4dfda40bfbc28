package com.borland.datastore.driver;

import com.borland.datastore.Packer;
import com.borland.dx.dataset.Variant;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A small client of the server protocol for the tests: requests out, replies in. */
class ProtocolClient extends MirrorClient {
  int st; // a statement for direct executes

  ProtocolClient(int port) throws Exception {
    super(new Socket(InetAddress.getLoopbackAddress(), port));
  }

  /** Connects to a datastore file (no mirrors) and allocates st. */
  void connect(String file, String... props) throws Exception {
    List<Object> v = new ArrayList<Object>(Arrays.asList(file, props.length / 2));
    v.addAll(Arrays.asList(props));
    send(47, v.toArray());
    out.setProtocolVersion(reply(65).readInt());
    send(37);
    st = reply(65).readInt();
  }

  /** Reads the next reply, past a transaction state (80); an error (66) is thrown. */
  StreamReader reply(int code) throws Exception {
    in.setPacket(mux.nextPacket(-1));
    in.nextRequest();
    if (in.request == 80) {
      in.readBoolean();
      in.readInt();
      in.readString();
      in.nextRequest();
    }
    if (in.request == 66)
      throw new SQLException(in.readString(), in.readString(), in.readInt());
    if (in.request != code)
      throw new IOException("reply " + in.request);
    return in;
  }

  /** Executes sql directly (25); its rows, null without a result. */
  List<List<Object>> exec(String sql) throws Exception {
    send(25, sql, st, false);
    reply(67).readLong();
    in.readBoolean();
    return result();
  }

  /** A ResultMeta: null without a result, else the first rows. */
  List<List<Object>> result() throws SQLException {
    if (in.readInt() < 0)
      return null;
    in.readLong();
    in.readInt();
    int n = in.readInt();
    in.readPosition += n; // column types
    return rows(n);
  }

  /** A RowBlock: its rows, each a list of values ("<stream>" for a stream value). */
  List<List<Object>> rows(int columns) throws SQLException {
    int n = Math.abs(Packer.unpackShort(in.buffer, in.readPosition));
    in.readPosition += 2;
    List<List<Object>> rows = new ArrayList<List<Object>>();
    while (n-- > 0) {
      List<Object> row = new ArrayList<Object>();
      for (int c = 0; c < columns; c++) {
        Variant v = new Variant();
        int type = in.read();
        if (type != Variant.INPUTSTREAM)
          in.readValue(type, v, null);
        row.add(type == Variant.INPUTSTREAM ? "<stream>" : v.isNull() ? null : v.getAsObject());
      }
      rows.add(row);
    }
    return rows;
  }
}
