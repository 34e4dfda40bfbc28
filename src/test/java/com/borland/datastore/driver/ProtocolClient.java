package com.borland.datastore.driver;

import com.borland.datastore.Packer;
import com.borland.dx.dataset.Variant;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** A small client of the server protocol, for the tests: requests out, one reply in. */
class ProtocolClient {
  final SocketMultiplex mux;
  final StreamWriter out;
  final StreamReader in;

  ProtocolClient(int port) throws Exception {
    mux = new SocketMultiplex(new Socket(InetAddress.getLoopbackAddress(), port));
    out = new StreamWriter(mux);
    in = new StreamReader(out);
    out.writeHeader();
    send(1);
    out.setStreamId(Packer.unpackInt(reply(65).buffer, in.readPosition));
  }

  /** Connects to a datastore file; returns the store version. */
  int connect(String file, String... props) throws Exception {
    List<Object> v = new ArrayList<Object>(List.of(file, props.length / 2));
    v.addAll(List.of(props));
    send(47, v.toArray());
    int version = reply(65).readInt();
    in.readInt(); // no mirrors
    out.setProtocolVersion(version);
    return version;
  }

  /** Writes a request: Integer, Long, Boolean and String values in their forms, Byte raw. */
  ProtocolClient add(int request, Object... values) throws SQLException {
    out.writeReq((byte) request);
    for (Object v : values) {
      if (v instanceof Integer)
        out.writeInt((Integer) v);
      else if (v instanceof Long)
        out.writeLong((Long) v);
      else if (v instanceof Boolean)
        out.writeBoolean((Boolean) v);
      else if (v instanceof Byte)
        out.write((Byte) v);
      else
        out.writeString(in, (String) v);
    }
    return this;
  }

  void send(int request, Object... values) throws SQLException {
    add(request, values);
    out.send();
  }

  /** Reads the next reply, skipping a transaction state (80); an error (66) is thrown. */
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
      throw new IOException("reply " + in.request + " for " + code);
    return in;
  }

  /** Reads a block of rows (ResultMeta or 69): each row a list of values; null for end of set. */
  List<List<Object>> rows(int columns) throws SQLException {
    int n = Math.abs(Packer.unpackShort(in.buffer, in.readPosition));
    in.readPosition += 2;
    List<List<Object>> rows = new ArrayList<List<Object>>();
    for (int i = 0; i < n; i++) {
      List<Object> row = new ArrayList<Object>();
      for (int c = 0; c < columns; c++) {
        Variant v = new Variant();
        int type = in.read();
        if (type == Variant.INPUTSTREAM)
          row.add("<stream>");
        else {
          in.readValue(type, v, null);
          row.add(v.isNull() ? null : v.getAsObject());
        }
      }
      rows.add(row);
    }
    return rows;
  }
}
