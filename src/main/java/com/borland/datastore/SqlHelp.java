package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/** The store's services for the SQL engine, the drivers and DB_ADMIN. */
public class SqlHelp {

  public static boolean dropIndex(DataStoreConnection con, String indexName, String tableName) {
    Database db = con.db();
    synchronized (db) {
      Database.Stream s = db.streams.get(tableName);
      SortDescriptor[] sorts = s == null ? new SortDescriptor[0] : s.props.sorts;
      for (int i = 0; i < sorts.length; i++)
        if (indexName.equalsIgnoreCase(sorts[i].getIndexName())) {
          StreamProperties p = copy(s.props);
          ArrayList<SortDescriptor> l = new ArrayList<>(Arrays.asList(sorts));
          l.remove(i);
          p.sorts = l.toArray(new SortDescriptor[0]);
          db.alter(con, s, p);
          return true;
        }
      return false;
    }
  }

  private static StreamProperties copy(StreamProperties p) {
    StreamProperties r = new StreamProperties();
    r.columns = p.columns;
    r.sorts = p.sorts;
    r.keys = p.keys;
    r.properties = p.properties;
    return r;
  }

  // Adds the sort to the open table; a unique one is checked on its rows.
  public static void createIndex(DataStoreConnection con, StorageDataSet table, SortDescriptor sort) {
    table.setSort(sort);
  }

  // The schema of the stream, null if there is no such stream.
  public static StreamProperties getStreamProperties(DataStoreConnection con, String storeName, short type) {
    con.open();
    Database db = con.db();
    synchronized (db) {
      Database.Stream s = db.streams.get(storeName);
      return s != null && s.props.type == type ? copy(s.props) : null;
    }
  }

  public static boolean indexExists(DataStoreConnection con, String tableName, String indexName) {
    StreamProperties p = getStreamProperties(con, tableName, Database.TABLE);
    for (int i = 0; p != null && i < p.sorts.length; i++)
      if (indexName.equalsIgnoreCase(p.sorts[i].getIndexName()))
        return true;
    return false;
  }

  public static boolean exists(DataStoreConnection con, String storeName, int type) {
    con.open();
    return con.db().tableExists(con, storeName, type);
  }

  // The engine's (see its Cursor): a table cursor over the stream, reusing reuse when given.
  public static Cursor openCursor(DataStoreConnection con, String tableName, Cursor reuse) {
    return Cursor.open(con, tableName, reuse);
  }

  public static Cursor openCursor(DataStoreConnection con, String tableName) {
    return openCursor(con, tableName, null);
  }

  public static StorageDataSet getDataSetOf(Cursor cursor) {
    return cursor.dataSet;
  }

  // Reads the property text of a directory row (column 5) into props.
  public static boolean parseProperties(DataStoreConnection con, StreamProperties props, String text, int type) {
    return props.parse(text, type);
  }

  public static DataSet getDatabaseStatus(DataStoreConnection con) {
    Database db = con.db();
    synchronized (db) {
      ArrayList<Object[]> rows = new ArrayList<>();
      rows.add(new Object[] {db.file.getPath(), Database.VERSION, db.transactional(), db.readOnly, db.cons.size(),
        db.streams.size(), db.locks.size(), db.waiting.size(), db.logId});
      return Database.dataSet(new Object[] {"FILE_NAME", Variant.STRING, "STORE_VERSION", Variant.INT,
        "TRANSACTIONAL", Variant.BOOLEAN, "READ_ONLY", Variant.BOOLEAN, "CONNECTIONS", Variant.INT, "STREAMS",
        Variant.INT, "LOCKS", Variant.INT, "WAITING", Variant.INT, "STATUS_LOG_ID", Variant.INT}, rows);
    }
  }

  public static DataSet getDatabaseProps(DataStoreConnection con, DataSet props) {
    return DatabaseTable.fill(con, props);
  }

  // While set, commit() does nothing.
  public static void ignoreCommit(DataStoreConnection con, boolean ignore) {
    con.ignoreCommit = ignore;
  }

  public static void setTxManager(DataStoreConnection con, TxManager txManager) {
    con.db().setTx(txManager);
  }

  // The ServerConnection serving con, null outside a server.
  public static Object getServerId(DataStoreConnection con) {
    return con.serverId;
  }

  public static void setServerId(DataStoreConnection con, Object serverId) {
    con.serverId = serverId;
  }

  public static PrintLogContext getPrintLogContext(DataStoreConnection con) {
    if (con.logContext == null)
      con.logContext = new PrintLogContext();
    return (PrintLogContext) con.logContext;
  }

  // Instant sync and the connection's purpose (mirror synchronisation) change nothing in this store.
  public static void setConProps(DataStoreConnection con, int instantSync, int conPurpose, boolean commitOnClose) {
    con.commitOnClose = commitOnClose;
  }

  // This store has no prepared (in-doubt) transactions to complete.
  public static void setHeuristicCompletion(DataStoreConnection con, int completion) {
  }

  // The connection then opens only a transactional store, or read-only.
  public static void setTxRequired(DataStoreConnection con) {
    con.txRequired = true;
  }

  // Metadata has one form in this store.
  public static void setExtendedMetaData(DataStoreConnection con, boolean extended) {
  }

  // Status messages of the connection are also printed to writer.
  public static void setDiagWriter(DataStoreConnection con, PrintWriter writer) {
    con.diagWriter = writer;
    getPrintLogContext(con).out = writer;
  }

  // An upper bound of the bytes a row of the cursor takes on the wire (long strings go in chunks).
  public static int getMaxRowSize(Cursor cursor) {
    int n = 0;
    for (Column c : cursor.getColumns())
      n += c.getDataType() != Variant.STRING ? 32
          : (c.getPrecision() > 0 ? Math.min(c.getPrecision(), 1024) : 1024) * 3 + 5;
    return n;
  }

  // Changes when the transaction state (isolation, read-only) of con changes.
  public static int getSessionGen(DataStoreConnection con) {
    return con.sessionGen;
  }

  public static InputStream getBlob(Cursor cursor, int column, byte[] buf, int offset) {
    Variant v = cursor.getValue(column);
    return v.isNull() ? null : v.getType() == Variant.INPUTSTREAM ? v.getInputStream()
        : new ByteArrayInputStream(v.getString().getBytes(StandardCharsets.UTF_8));
  }

  public static int getStoreVersion(DataStoreConnection con) {
    return Database.VERSION;
  }
}
