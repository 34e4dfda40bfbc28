/*
 * Keeps every table stream of one file in memory, shared by all connections on that file through a
 * static registry keyed by canonical path. open reads the file on first use, logs the connection
 * in and registers it, and closed drops the entry when the last connection leaves. A data set
 * reaches rows through Rows, whose add, update and delete go to insert, update and delete; each of
 * those checks rights and takes the stream lock through con.writing, checks keys, changes the
 * rows, hands the connection an undo step and calls changed. Under a lock, write puts the stream's
 * pre-lock image in the file, never its uncommitted rows.
 */
package com.borland.datastore;

import com.borland.dx.dataset.AggManager;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ForeignKeyDescriptor;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.ValidationException;
import com.borland.dx.dataset.Variant;

import java.io.*;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.util.*;

/**
 * An open datastore: one file holding named table streams. The streams live in memory while the
 * file is open; the whole file is written (to a temporary file, then renamed) on commit when the
 * store is transactional (enabled TxManager), else after every change. A transaction takes an
 * exclusive lock on each stream it changes, held to its end, and keeps an undo log in its
 * connection; the file gets the image a locked stream had when its lock was taken.
 */
class Database {
  /**
   * read rejects a file whose stored version is greater than this; older versions are accepted.
   */
  static final int VERSION = 0x50000; // of the file format; below the 0xB0000 that has privilege tables
  /**
   * As a short this is negative (-32768); read parses every stored stream with this type, and
   * tableExists compares against it.
   */
  static final short TABLE = (short) 0x8000;
  /**
   * Right bits tested against DataStoreConnection.rights; ALL is 1+2+4+8+16+32+64 = 127.
   */
  static final int STARTUP = 1, ADMIN = 2, WRITE = 8, CREATE = 16, DROP = 32, RENAME = 64, ALL = 127;
  /**
   * Login table; its rows are ID, NAME, PASSWORD (hash) and RIGHTS, read by position in login.
   */
  static final String USERS = "/SYS/USERS";
  /**
   * First int of every file; read fails with INVALID_FILE when it differs.
   */
  private static final int MAGIC = 0x44537431;
  /**
   * Canonical path to open Database; filled by open and emptied by closed, so connections on one
   * file share one instance.
   */
  private static final HashMap<String, Database> opened = new HashMap<>();

  /**
   * Rows are keyed by id in ascending order; next only grows, so clearing or dropping rows never
   * reuses an id.
   */
  static final class Stream {
    String name;
    StreamProperties props;
    final TreeMap<Long, Object[]> rows = new TreeMap<>();
    long next = 1, modTime = System.currentTimeMillis();
    /**
     * Cached ascending snapshot of the row ids, giving Rows its positions; null means stale and is
     * rebuilt by ids().
     */
    long[] ids;

    Stream(String name, StreamProperties props) {
      this.name = name;
      this.props = props;
    }

    long[] ids() {
      if (ids == null) {
        ids = new long[rows.size()];
        int i = 0;
        for (long id : rows.keySet())
          ids[i++] = id;
      }
      return ids;
    }

    /**
     * Every change to the row set must call this, or positions read through ids() go stale;
     * modTime feeds the directory's ModTime.
     */
    void changed() {
      ids = null;
      modTime = System.currentTimeMillis();
    }
  }

  /**
   * before is the stream's serialized image when the lock was taken, null if the stream did not
   * exist then; write uses it instead of the live rows.
   */
  static final class Lock {
    final DataStoreConnection owner;
    final byte[] before;

    Lock(DataStoreConnection owner, byte[] before) {
      this.owner = owner;
      this.before = before;
    }
  }

  /**
   * One entry per open connection (its internals); notified of autoShutdown by the closing
   * connection.
   */
  Vector<StoreListener> listeners = new Vector<>();
  final File file;
  /**
   * Insertion order is the order streams are written to the file; directory sorts by name instead.
   */
  final LinkedHashMap<String, Stream> streams = new LinkedHashMap<>();
  /**
   * Stream name to its single holder; entries go only through release.
   */
  final LinkedHashMap<String, Lock> locks = new LinkedHashMap<>();
  /**
   * Connection to the stream it is waiting to lock, shown by dumpLocks as a waiting request.
   */
  final HashMap<DataStoreConnection, String> waiting = new HashMap<>();
  final ArrayList<DataStoreConnection> cons = new ArrayList<>();
  TxManager tx;
  DataStore store;
  /**
   * logFilter 5 is 1|4: connection and lock messages, not transactions (2); logId -1 means no log
   * file chosen yet; connection ids start at 1.
   */
  int logFilter = 5, logId = -1, nextCon = 1;
  /**
   * Set from the file's writability in read; write does nothing while it is set.
   */
  boolean readOnly;

  private Database(File file) {
    this.file = file;
  }

  boolean transactional() {
    return tx != null && tx.enabled;
  }

  // Writes a new file holding the system tables and, with a user name and password, that user
  // with all rights (a store without users grants all rights to every user).
  static void create(File f, String user, String password, TxManager tx) {
    if (f.exists())
      DataStoreException.fail(DataStoreException.EXISTS, 68, f);
    Database db = new Database(f);
    db.tx = tx;
    // Only the system tables are made; user tables appear later through openTable.
    Stream u = db.table(USERS, "ID", Variant.INT, "NAME", Variant.STRING, "PASSWORD", Variant.STRING, "RIGHTS",
        Variant.INT);
    db.table("/SYS/METHODS", "NAME", Variant.STRING, "CLASS", Variant.STRING);
    // Both name and password must be non-empty; otherwise USERS stays empty and login grants ALL
    // to anyone.
    if (user != null && user.length() > 0 && password != null && password.length() > 0)
      u.rows.put(u.next++, new Object[] {1, user, hash(user, password), ALL});
    // The new file is not registered in opened; a later open reads it back.
    db.write();
  }

  private Stream table(String name, Object... cols) {
    StreamProperties p = new StreamProperties();
    p.columns = columns(cols);
    Stream s = new Stream(name, p);
    streams.put(name, s);
    return s;
  }

  /**
   * SHA-256 of the upper-cased user name, a NUL and the password, as 64 hex digits; upper-casing
   * matches the case-insensitive name match in login.
   */
  static String hash(String user, String password) {
    try {
      byte[] h = MessageDigest.getInstance("SHA-256")
          .digest((user.toUpperCase() + '\0' + password).getBytes(StandardCharsets.UTF_8));
      return HexFormat.of().formatHex(h);
    } catch (java.security.NoSuchAlgorithmException e) {
      // Every Java platform must provide SHA-256, so this is not expected.
      throw new InternalError(e);
    }
  }

  // Opens the file for con (sharing it with the connections already on it) and logs con in.
  static Database open(DataStoreConnection con) {
    if (con.fileName == null)
      DataStoreException.fail(DataStoreException.NOT_FOUND, 28, (Object) null);
    File f = new File(con.fileName).getAbsoluteFile();
    // When canonicalization fails the absolute path is used as the key.
    try {
      f = f.getCanonicalFile(); // one Database per file, however it is named
    } catch (IOException e) {
    }
    Database db = opened.get(f.getPath());
    boolean fresh = db == null;
    if (fresh) {
      // The file is read only for the first connection; later ones share the in-memory state.
      if (!f.isFile())
        DataStoreException.fail(DataStoreException.NOT_FOUND, 28, con.fileName);
      db = read(f);
    }
    // Login is checked on every open, even when the file is already open.
    int rights = db.login(con.userName, con.password);
    // STARTUP is needed only by the connection that brings the file into memory.
    if (fresh && (rights & STARTUP) == 0)
      DataStoreException.fail(DataStoreException.NO_RIGHTS, 66);
    // A connection requiring transactions is refused on a non-transactional store unless it or the
    // file is read-only.
    if (con.txRequired && !db.transactional() && !con.readOnly && !db.readOnly)
      DataStoreException.fail(DataStoreException.GENERIC, 41, con.fileName);
    // Registered only after the checks pass, so a failed login leaves no entry behind.
    if (fresh)
      opened.put(f.getPath(), db);
    synchronized (db) {
      db.cons.add(con);
      db.listeners.add(con.internals);
      con.rights = rights;
      // Ids increase per Database, making name() unique, for example "SYS#3"; they restart at 1
      // after the file is reread.
      con.id = db.nextCon++;
      con.database = db;
      db.status(con, 1, "open " + con.name());
    }
    return db;
  }

  /**
   * Returns the RIGHTS of the first row whose name matches case-insensitively and whose hash
   * equals hash(user, password), a null password counting as empty; an empty or missing USERS
   * grants ALL.
   */
  private int login(String user, String password) {
    Stream u = streams.get(USERS);
    if (u == null || u.rows.isEmpty())
      return ALL;
    for (Object[] r : u.rows.values())
      if (user != null && user.equalsIgnoreCase((String) r[1]) && hash(user, password == null ? "" : password)
          .equals(r[2]))
        return (Integer) r[3];
    // fail always throws; the throw keyword only lets the method compile without a return.
    throw DataStoreException.fail(DataStoreException.LOGIN, 77);
  }

  // Called with globalLock held, after con has set its database to null.
  synchronized void closed(DataStoreConnection con) {
    // Locks go first so threads waiting in lock wake up.
    release(con);
    cons.remove(con);
    listeners.remove(con.internals);
    status(con, 1, "close " + con.name());
    // After the last connection the next open rereads the file, and the DataStore forgets the
    // database so its own open reopens.
    if (cons.isEmpty()) {
      opened.remove(file.getPath());
      if (store != null)
        store.database = null;
    }
  }

  /**
   * Layout: MAGIC, version, logFilter, a TxManager flag and TxManager, the stream count, then per
   * stream the name, length-prefixed properties text, next, modTime, row count and rows (id plus
   * one value per column).
   */
  static Database read(File f) {
    Database db = new Database(f);
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)))) {
      if (in.readInt() != MAGIC)
        DataStoreException.fail(DataStoreException.INVALID_FILE, 133, f);
      if (in.readInt() > VERSION)
        DataStoreException.fail(DataStoreException.INVALID_FILE, 48, f);
      db.logFilter = in.readInt();
      if (in.readBoolean())
        db.tx = TxManager.read(in);
      for (int n = in.readInt(); n > 0; n--) {
        StreamProperties p = new StreamProperties();
        Stream s = new Stream(in.readUTF(), p);
        p.parse(text(in), TABLE);
        s.next = in.readLong();
        s.modTime = in.readLong();
        for (int r = in.readInt(); r > 0; r--) {
          long id = in.readLong();
          Object[] row = new Object[p.columns.length];
          for (int i = 0; i < row.length; i++)
            row[i] = value(in);
          s.rows.put(id, row);
        }
        db.streams.put(s.name, s);
      }
    } catch (EOFException | ClassNotFoundException e) {
      DataStoreException.fail(DataStoreException.INVALID_FILE, 133, f);
    } catch (IOException e) {
      DataSetException.IOException(e);
    }
    db.readOnly = !f.canWrite();
    return db;
  }

  // Writes the file: each stream as it is, or as it was before an open transaction locked it.
  synchronized void write() {
    if (readOnly)
      return;
    // Written beside the file and moved over it, so a failure part-way leaves the previous file
    // intact.
    File tmp = new File(file.getPath() + ".tmp");
    try {
      try (FileOutputStream fo = new FileOutputStream(tmp)) {
        DataOutputStream o = new DataOutputStream(new BufferedOutputStream(fo));
        o.writeInt(MAGIC);
        o.writeInt(VERSION);
        o.writeInt(logFilter);
        o.writeBoolean(tx != null);
        if (tx != null)
          tx.write(o);
        ArrayList<byte[]> images = new ArrayList<>();
        // Locked names are included so a stream dropped in an open transaction is still written
        // from its image; a stream created in it has a null image and is skipped. After a rename,
        // the old name's image is written and the new name, locked with no image, is not.
        LinkedHashSet<String> names = new LinkedHashSet<>(streams.keySet());
        names.addAll(locks.keySet());
        for (String n : names) {
          Lock l = locks.get(n);
          byte[] b = l != null ? l.before : image(streams.get(n));
          if (b != null)
            images.add(b);
        }
        // The count written is of images, which can differ from streams.size().
        o.writeInt(images.size());
        for (byte[] b : images)
          o.write(b);
        o.flush();
        // softCommit skips forcing the data to disk before the move.
        if (tx == null || !tx.softCommit)
          fo.getFD().sync();
      }
      // Any IOException, from writing or from a file system that cannot move atomically, becomes
      // GENERIC.
      Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch (IOException e) {
      DataStoreException.fail(DataStoreException.GENERIC, 84, file);
    }
  }

  /**
   * One stream in exactly the layout read parses.
   */
  private static byte[] image(Stream s) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream o = new DataOutputStream(b);
    o.writeUTF(s.name);
    byte[] t = s.props.toText().getBytes(StandardCharsets.UTF_8);
    o.writeInt(t.length);
    o.write(t);
    o.writeLong(s.next);
    o.writeLong(s.modTime);
    o.writeInt(s.rows.size());
    for (Map.Entry<Long, Object[]> e : s.rows.entrySet()) {
      o.writeLong(e.getKey());
      for (Object v : e.getValue())
        value(o, v);
    }
    return b.toByteArray();
  }

  /**
   * An int length prefix, since writeUTF limits its encoded string to 65535 bytes.
   */
  private static String text(DataInputStream in) throws IOException {
    byte[] b = new byte[in.readInt()];
    in.readFully(b);
    return new String(b, StandardCharsets.UTF_8);
  }

  /**
   * The index in this array is the tag byte of a value; 255 is null and 13 (past the end) is any
   * other class, Java-serialized; classes match exactly, so subclasses serialize.
   */
  private static final Class<?>[] TYPES = {String.class, Integer.class, Long.class, Short.class, Byte.class,
    Boolean.class, Double.class, Float.class, BigDecimal.class, java.sql.Date.class, java.sql.Time.class,
    Timestamp.class, byte[].class};

  private static void value(DataOutputStream o, Object v) throws IOException {
    int t = 0;
    while (v != null && t < TYPES.length && TYPES[t] != v.getClass())
      t++;
    o.writeByte(v == null ? 255 : t);
    if (v == null)
      return;
    // Tag 0 and 8 store text (BigDecimal round-trips through toString), 1-4 a long, 5 a boolean,
    // 6-7 a double.
    if (t == 0 || t == 8) {
      byte[] b = v.toString().getBytes(StandardCharsets.UTF_8);
      o.writeInt(b.length);
      o.write(b);
    } else if (t <= 4)
      o.writeLong(((Number) v).longValue());
    else if (t == 5)
      o.writeBoolean((Boolean) v);
    else if (t <= 7)
      o.writeDouble(((Number) v).doubleValue());
    else if (t <= 11) {
      // Tags 9-11 store milliseconds plus nanos, the nanos non-zero only for Timestamp.
      o.writeLong(((java.util.Date) v).getTime());
      o.writeInt(v instanceof Timestamp ? ((Timestamp) v).getNanos() : 0);
    } else {
      // byte[] is stored raw and other classes serialized; both are length-prefixed.
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      if (t == 12)
        b.write((byte[]) v);
      else
        new ObjectOutputStream(b).writeObject(v);
      o.writeInt(b.size());
      b.writeTo(o);
    }
  }

  private static Object value(DataInputStream in) throws IOException, ClassNotFoundException {
    int t = in.readUnsignedByte();
    if (t == 255)
      return null;
    // The length-prefixed tags: 0 String, 8 BigDecimal, 12 bytes, 13 serialized object.
    if (t == 0 || t == 8 || t > 11) {
      byte[] b = new byte[in.readInt()];
      in.readFully(b);
      return t == 0 ? new String(b, StandardCharsets.UTF_8) : t == 8 ? new BigDecimal(new String(b, StandardCharsets.UTF_8))
          : t == 12 ? b : new ObjectInputStream(new ByteArrayInputStream(b)).readObject();
    }
    if (t == 5)
      return in.readBoolean();
    // A Float was written as a double and is narrowed back here.
    if (t == 6 || t == 7)
      return t == 6 ? (Object) in.readDouble() : (Object) (float) in.readDouble();
    long l = in.readLong();
    // Only 9, 10 and 11 reach here above 8, since 12 and up returned earlier.
    if (t > 8) {
      int nanos = in.readInt();
      if (t == 11) {
        Timestamp ts = new Timestamp(l);
        ts.setNanos(nanos);
        return ts;
      }
      return t == 9 ? new java.sql.Date(l) : new java.sql.Time(l);
    }
    // Narrowed back to the written class: a Short 300 stored as long 300 returns as (short) 300.
    return t == 1 ? (Object) (int) l : t == 2 ? (Object) l : t == 3 ? (Object) (short) l : (Object) (byte) l;
  }

  // Converts a non-null value to the Java class of a column type.
  static Object convert(Object o, int type) {
    // Variant performs the conversion and picks the result's class for the type.
    if (o == null)
      return null;
    Variant v = new Variant();
    v.setAsObject(o, type);
    return v.getAsObject();
  }

  // Locks the stream for con's transaction, waiting up to con's lock wait time for another holder.
  synchronized void lock(DataStoreConnection con, String name) {
    // Without transactions nothing is locked; each change is written at once instead.
    if (!transactional())
      return;
    long end = System.currentTimeMillis() + con.lockWaitTime;
    Lock l;
    // Rechecked after each wake-up, since release wakes every waiter and another may take the lock
    // first.
    while ((l = locks.get(name)) != null && l.owner != con) {
      long left = end - System.currentTimeMillis();
      if (left <= 0) {
        String m = Res.bundle.format(23, con.name(), name, l.owner.name());
        status(con, 4, m);
        throw new TxException(TxException.LOCK_TIMEOUT, m);
      }
      // Recorded for dumpLocks while waiting, and always removed when the wait ends.
      waiting.put(con, name);
      try {
        // wait releases this monitor, letting release run and notify.
        wait(left);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        DataStoreException.fail(DataStoreException.GENERIC, 3);
      } finally {
        waiting.remove(con);
      }
    }
    // Only the first lock takes the image; relocking by the holder keeps the image from before its
    // whole transaction.
    if (l == null) {
      Stream s = streams.get(name);
      try {
        locks.put(name, new Lock(con, s == null ? null : image(s)));
      } catch (IOException e) {
        DataSetException.IOException(e);
      }
    }
  }

  synchronized void release(DataStoreConnection con) {
    // Drops every lock of con (on commit, rollback and close) and wakes all waiters.
    locks.values().removeIf(l -> l.owner == con);
    notifyAll();
  }

  // After a change: written at once without transactions, else on commit.
  private void changed() {
    if (!transactional())
      write();
  }

  // A new TxManager keeps the mirror identity of the old one.
  synchronized void setTx(TxManager t) {
    // A TxManager with zero birthStamp and fileId inherits the old one's; the file is then
    // rewritten to store it.
    if (t != null && tx != null && t.birthStamp == 0 && t.fileId == 0) {
      t.birthStamp = tx.birthStamp;
      t.fileId = tx.fileId;
    }
    tx = t;
    write();
  }

  // ---- the members Internals and DataStoreConnection call

  synchronized boolean tableExists(DataStoreConnection con, String name, int type) {
    Stream s = streams.get(name);
    return s != null && s.props.type == (short) type;
  }

  Locale getLocale() {
    return null; // the store keeps no locale; data sets use their own
  }

  boolean isReadOnly() {
    return readOnly;
  }

  /**
   * A null name fails with resource 4, an unknown name with 45.
   */
  synchronized Stream stream(String name) {
    Stream s = name == null ? null : streams.get(name);
    if (s == null)
      DataStoreException.fail(DataStoreException.NO_STREAM, name == null ? 4 : 45, file, name);
    return s;
  }

  // Nothing of a stream is kept per connection: its rows stay in memory while the file is open.
  void closeTable(DataStoreConnection con, String name) {
  }

  /**
   * Dropping a missing stream is a no-op and checks no rights; otherwise DROP is needed and undo
   * puts the same object back.
   */
  synchronized void dropTable(DataStoreConnection con, String name) {
    Stream s = streams.get(name);
    if (s == null)
      return;
    con.writing(name, DROP);
    streams.remove(name);
    con.addUndo(() -> streams.put(name, s));
    changed();
  }

  synchronized void renameTable(DataStoreConnection con, String oldName, String newName) {
    Stream s = stream(oldName);
    if (streams.containsKey(newName))
      DataStoreException.fail(DataStoreException.EXISTS, 115, newName);
    // Both names are locked: the old one keeps its image in the file and the new one, with no
    // image, stays out until commit.
    con.writing(oldName, RENAME);
    con.writing(newName, RENAME);
    streams.remove(oldName);
    s.name = newName;
    streams.put(newName, s);
    con.addUndo(() -> {
      streams.remove(newName);
      s.name = oldName;
      streams.put(oldName, s);
    });
    changed();
  }

  /**
   * Every row is checked as a deletion first, so a row still referenced by a foreign key aborts
   * before anything is removed.
   */
  synchronized StorageDataSet[] emptyTable(DataStoreConnection con, StorageDataSet ds) {
    Stream s = stream(ds.getStoreName());
    con.writing(s.name, WRITE);
    TreeMap<Long, Object[]> old = new TreeMap<>(s.rows);
    for (Map.Entry<Long, Object[]> e : old.entrySet())
      check(s, e.getKey(), null, e.getValue());
    s.rows.clear();
    s.changed();
    con.addUndo(() -> {
      s.rows.putAll(old);
      s.changed();
    });
    changed();
    return new StorageDataSet[0];
  }

  synchronized void updateProperties(DataStoreConnection con, StorageDataSet ds) {
    alter(con, stream(ds.getStoreName()), StreamProperties.of(ds));
  }

  // Gives the stream a new schema: rows are carried over by column name and checked against it.
  synchronized void alter(DataStoreConnection con, Stream s, StreamProperties p) {
    con.writing(s.name, CREATE);
    StreamProperties old = s.props;
    TreeMap<Long, Object[]> rows = new TreeMap<>(s.rows);
    try {
      s.props = p;
      int[] m = new int[p.columns.length];
      // For each new column, its index in the old schema, -1 when new.
      for (int i = 0; i < m.length; i++)
        m[i] = old.find(p.columns[i].getColumnName());
      for (Map.Entry<Long, Object[]> e : s.rows.entrySet()) {
        Object[] r = new Object[m.length];
        for (int i = 0; i < r.length; i++) {
          int j = m[i];
          // Old (A, B) to new (B, C auto-increment): m is {1, -1}, so row 7 holding {a, b} becomes
          // {b, 7}; other new columns get null.
          r[i] = j >= 0 ? convert(e.getValue()[j], p.columns[i].getDataType())
              : p.columns[i].isAutoIncrement() ? convert(e.getKey(), p.columns[i].getDataType()) : null;
        }
        e.setValue(r);
      }
      // Uniqueness is checked only after every row is rebuilt, reporting resource 14.
      for (Map.Entry<Long, Object[]> e : s.rows.entrySet())
        unique(s, e.getKey(), e.getValue(), 14);
    } catch (RuntimeException e) {
      s.props = old;
      // Keys are unchanged by the rebuild, so putAll replaces every rebuilt row with its saved
      // one.
      s.rows.putAll(rows);
      throw e;
    }
    s.changed();
    con.addUndo(() -> {
      s.props = old;
      s.rows.putAll(rows);
      s.changed();
    });
    changed();
  }

  synchronized MatrixData openTable(DataStoreConnection con, StorageDataSet ds, MatrixData md, int mode, int parent,
                                    AggManager am, boolean masterPend) {
    String name = ds.getStoreName();
    Stream s = name == null ? null : streams.get(name);
    Column[] c = ds.getColumns();
    // A missing stream is created from the data set's columns; a null name or no columns makes
    // stream(name) fail with NO_STREAM.
    if (s == null) {
      if (name == null || c.length == 0)
        stream(name);
      con.writing(name, CREATE);
      Stream n = s = new Stream(name, StreamProperties.of(ds));
      streams.put(name, n);
      // Undo removes the stream only if that name still maps to this same object.
      con.addUndo(() -> streams.remove(name, n));
      changed();
    } else {
      // An existing stream fills what the data set lacks: its columns, sorts and foreign keys;
      // differing columns only flag a restructure.
      if (c.length == 0)
        ds.setColumns(StreamProperties.copy(s.props.columns));
      else if (!s.props.sameColumns(c))
        ds.setNeedsRestructure(true);
      if (ds.getSorts().length == 0)
        for (SortDescriptor d : s.props.sorts)
          ds.setSort(d);
      if (ds.getForeignKeys() == null && s.props.keys != null)
        ds.setForeignKeys(s.props.keys.clone());
      ds.getProperties().putAll(s.props.properties);
    }
    return new Rows(con, ds, s);
  }

  // ---- rows

  synchronized long insert(DataStoreConnection con, Stream s, Object[] r) {
    // Null auto-increment or primary-key values take the new row id, converted to the column type.
    con.writing(s.name, WRITE);
    long id = s.next++;
    Column[] c = s.props.columns;
    for (int i = 0; i < r.length; i++)
      if (r[i] == null && (c[i].isAutoIncrement() || c[i].isPrimaryKey()))
        r[i] = convert(id, c[i].getDataType());
    // Checked before storing; on failure the row is not added, but the id taken from next is not
    // handed out again.
    check(s, id, r, null);
    s.rows.put(id, r);
    s.changed();
    con.addUndo(() -> {
      s.rows.remove(id);
      s.changed();
    });
    changed();
    return id;
  }

  synchronized void update(DataStoreConnection con, Stream s, long id, Object[] r) {
    con.writing(s.name, WRITE);
    // A missing id fails with NOT_FOUND before anything changes.
    Object[] old = row(s, id);
    check(s, id, r, old);
    s.rows.put(id, r);
    s.changed();
    con.addUndo(() -> s.rows.put(id, old));
    changed();
  }

  synchronized void delete(DataStoreConnection con, Stream s, long id) {
    con.writing(s.name, WRITE);
    Object[] old = row(s, id);
    check(s, id, null, old);
    s.rows.remove(id);
    s.changed();
    con.addUndo(() -> {
      s.rows.put(id, old);
      s.changed();
    });
    changed();
  }

  private Object[] row(Stream s, long id) {
    Object[] r = s.rows.get(id);
    if (r == null)
      DataStoreException.fail(DataStoreException.NOT_FOUND, 42, id);
    return r;
  }

  // Checks row r (null: deleted) that replaces old (null: added) against the unique sorts and the
  // foreign keys; a referenced key may not go while rows refer to it.
  private void check(Stream s, long id, Object[] r, Object[] old) {
    if (r != null) {
      unique(s, id, r, 101);
      for (int i = 0; s.props.keys != null && i < s.props.keys.length; i++) {
        ForeignKeyDescriptor k = s.props.keys[i];
        Stream t = streams.get(k.referencedTableName);
        Object[] key = key(s.props, r, k.referencingColumns);
        // A key with a missing column or null value is not checked; an absent referenced table or
        // referenced column list is a violation.
        if (key != null && (old == null || !same(key, key(s.props, old, k.referencingColumns), false))
            && (t == null || k.referencedColumns == null || find(t, key, k.referencedColumns, -1) < 0))
          ValidationException.foreignKeyViolation(k.name, s.name);
      }
    }
    if (old != null)
      for (Stream t : streams.values())
        for (int i = 0; t.props.keys != null && i < t.props.keys.length; i++) {
          ForeignKeyDescriptor k = t.props.keys[i];
          if (!s.name.equals(k.referencedTableName) || k.referencedColumns == null)
            continue;
          Object[] key = key(s.props, old, k.referencedColumns);
          if (key != null && (r == null || !same(key, key(s.props, r, k.referencedColumns), false))
              && find(t, key, k.referencingColumns, t == s ? id : -1) >= 0)
            ValidationException.foreignKeyViolation(k.name, t.name);
        }
  }

  /**
   * Only unique sorts count; the row's own id is skipped so updating it in place is no duplicate.
   */
  private void unique(Stream s, long id, Object[] r, int res) {
    for (SortDescriptor d : s.props.sorts) {
      Object[] key = d.isUnique() ? key(s.props, r, d.getKeys()) : null;
      if (key != null && find(s, key, d.getKeys(), id, d.isCaseInsensitive()) >= 0)
        throw new ValidationException(ValidationException.DUPLICATE_KEY, Res.bundle.getString(res));
    }
  }

  private long find(Stream s, Object[] key, String[] cols, long skip) {
    return find(s, key, cols, skip, false);
  }

  // Id of a row (other than skip) holding key in cols, -1 if none.
  private long find(Stream s, Object[] key, String[] cols, long skip, boolean ci) {
    for (Map.Entry<Long, Object[]> e : s.rows.entrySet())
      if (e.getKey() != skip && same(key, key(s.props, e.getValue(), cols), ci))
        return e.getKey();
    return -1;
  }

  // The values of cols in r; null when a column is missing or a value is null.
  private static Object[] key(StreamProperties p, Object[] r, String[] cols) {
    if (cols == null)
      return null;
    Object[] k = new Object[cols.length];
    for (int i = 0; i < k.length; i++) {
      int j = p.find(cols[i]);
      if (j < 0 || (k[i] = r[j]) == null)
        return null;
    }
    return k;
  }

  /**
   * Numbers compare by value: Integer 1 equals Long 1, and BigDecimal 1.0 equals 1.00; a Double or
   * Float side compares as double; byte arrays by content; strings ignore case only when ci.
   */
  private static boolean same(Object[] a, Object[] b, boolean ci) {
    if (a == null || b == null || a.length != b.length)
      return false;
    for (int i = 0; i < a.length; i++) {
      Object x = a[i], y = b[i];
      boolean eq;
      if (x instanceof Number && y instanceof Number)
        eq = x instanceof Double || x instanceof Float || y instanceof Double || y instanceof Float
            ? ((Number) x).doubleValue() == ((Number) y).doubleValue()
            : new BigDecimal(x.toString()).compareTo(new BigDecimal(y.toString())) == 0;
      else if (x instanceof byte[] && y instanceof byte[])
        eq = Arrays.equals((byte[]) x, (byte[]) y);
      else
        eq = ci && x instanceof String && y instanceof String ? ((String) x).equalsIgnoreCase((String) y) : x.equals(y);
      if (!eq)
        return false;
    }
    return true;
  }

  /** The rows of a stream as a data set sees them (its columns matched to the stream's by name). */
  final class Rows extends MatrixData {
    final DataStoreConnection con;
    final StorageDataSet ds;
    final Stream s;
    private int[] map;
    private Column[] mapCols;
    private StreamProperties mapProps;

    Rows(DataStoreConnection con, StorageDataSet ds, Stream s) {
      this.con = con;
      this.ds = ds;
      this.s = s;
    }

    /**
     * Fails when the connection is closed or the stream was dropped or renamed since the data set
     * opened it.
     */
    private Stream live() {
      con.db();
      if (streams.get(s.name) != s)
        DataStoreException.fail(DataStoreException.NO_STREAM, 45, file, s.name);
      return s;
    }

    /**
     * The column map is rebuilt when the data set's column array or the stream's properties object
     * is replaced (compared by identity).
     */
    private int[] map() {
      Column[] c = ds.getColumns();
      if (c != mapCols || s.props != mapProps) {
        map = new int[c.length];
        for (int i = 0; i < c.length; i++)
          map[i] = s.props.find(c[i].getColumnName());
        mapCols = c;
        mapProps = s.props;
      }
      return map;
    }

    /**
     * Starts from a copy of the stored row (or an empty one), so stream columns the data set lacks
     * keep their values; data set columns absent from the stream are ignored.
     */
    private Object[] values(Object[] old, Variant[] v) {
      int[] m = map();
      Object[] r = old != null ? old.clone() : new Object[s.props.columns.length];
      for (int i = 0; i < m.length && i < v.length; i++)
        if (m[i] >= 0)
          r[m[i]] = v[i].isNull() ? null : convert(v[i].getAsObject(), s.props.columns[m[i]].getDataType());
      return r;
    }

    public int getRowCount() {
      synchronized (Database.this) {
        return live().rows.size();
      }
    }

    public long getInternalRow(int index) {
      synchronized (Database.this) {
        // Position to row id through the ascending id snapshot.
        return live().ids()[index];
      }
    }

    public void getRow(long id, Variant[] v) {
      synchronized (Database.this) {
        Object[] r = row(live(), id);
        int[] m = map();
        // Data set columns with no stream column read as unassigned null.
        for (int i = 0; i < v.length; i++)
          if (i < m.length && m[i] >= 0)
            v[i].setAsObject(r[m[i]], mapCols[i].getDataType());
          else
            v[i].setUnassignedNull();
      }
    }

    public long addRow(Variant[] v) {
      synchronized (Database.this) {
        long id = insert(con, live(), values(null, v));
        int[] m = map();
        // Null values the data set sent are filled from the stored row, so ids given by insert
        // reach the data set.
        for (int i = 0; i < m.length && i < v.length; i++)
          if (m[i] >= 0 && v[i].isNull())
            v[i].setAsObject(s.rows.get(id)[m[i]], mapCols[i].getDataType());
        return id;
      }
    }

    public void updateRow(long id, Variant[] v) {
      synchronized (Database.this) {
        update(con, live(), id, values(row(s, id), v));
      }
    }

    public void deleteRow(long id) {
      synchronized (Database.this) {
        delete(con, live(), id);
      }
    }

    public void deleteAllRows() {
      synchronized (Database.this) {
        // Iterates over a copy of the ids; each delete is checked and undone separately, so a
        // violation stops after the earlier deletions.
        for (long id : live().ids().clone())
          delete(con, s, id);
      }
    }
  }

  // ---- directory, locks, status

  // Columns from name, type pairs.
  static Column[] columns(Object[] cols) {
    // Pairs of name and type: 8 elements give 4 columns.
    Column[] c = new Column[cols.length / 2];
    for (int i = 0; i < c.length; i++)
      c[i] = new Column((String) cols[2 * i], (String) cols[2 * i], (Integer) cols[2 * i + 1]);
    return c;
  }

  // Adds a row of values, one per column, to d.
  static void addRow(DataSet d, Object[] r) {
    Column[] c = d.getColumns();
    Variant v = new Variant();
    d.insertRow(false);
    for (int i = 0; i < c.length; i++) {
      v.setAsObject(r[i], c[i].getDataType());
      d.setVariant(i, v);
    }
    d.post();
  }

  // An open in-memory data set of the given columns (name, type pairs) and rows.
  static StorageDataSet dataSet(Object[] cols, List<Object[]> rows) {
    StorageDataSet d = new StorageDataSet();
    d.setColumns(columns(cols));
    d.open();
    for (Object[] r : rows)
      addRow(d, r);
    d.first();
    return d;
  }

  /**
   * Sorted by name; Id is the position in that order, State is 1 and DelTime null for every
   * stream, and Length is its row count.
   */
  synchronized StorageDataSet directory() {
    ArrayList<Object[]> rows = new ArrayList<>();
    int id = 0;
    for (Stream s : new TreeMap<>(streams).values())
      rows.add(new Object[] {(short) 1, null, s.name, s.props.type, id++, s.props.toText(), (long) s.rows.size(),
        new Timestamp(s.modTime)});
    return dataSet(new Object[] {"State", Variant.SHORT, "DelTime", Variant.TIMESTAMP, "StoreName", Variant.STRING,
      "Type", Variant.SHORT, "Id", Variant.INT, "Properties", Variant.STRING, "Length", Variant.LONG, "ModTime",
      Variant.TIMESTAMP}, rows);
  }

  synchronized StorageDataSet dumpLocks() {
    ArrayList<Object[]> rows = new ArrayList<>();
    for (Map.Entry<String, Lock> e : locks.entrySet())
      rows.add(new Object[] {e.getValue().owner.name(), e.getKey(), Res.bundle.getString(46), Res.bundle.getString(5)});
    for (Map.Entry<DataStoreConnection, String> e : waiting.entrySet())
      rows.add(new Object[] {e.getKey().name(), e.getValue(), Res.bundle.getString(46), Res.bundle.getString(9)});
    return dataSet(new Object[] {"Connection", Variant.STRING, "StoreName", Variant.STRING, "Lock", Variant.STRING,
      "State", Variant.STRING}, rows);
  }

  /**
   * The TxManager's log directory, else the file's; a file x.jds with id 3 gives
   * x.jds_STATUS_3.log.
   */
  String statusLogName(int id) {
    File dir = tx != null && tx.aLogDir != null ? new File(tx.aLogDir) : file.getParentFile();
    return new File(dir, file.getName() + "_STATUS_" + id + ".log").getPath();
  }

  // The newest (else oldest) status log id, -1 when there is none.
  int logId(boolean newest) {
    File dir = new File(statusLogName(0)).getParentFile();
    String p = file.getName() + "_STATUS_";
    int r = -1;
    for (String n : Optional.ofNullable(dir.list()).orElse(new String[0]))
      if (n.startsWith(p) && n.endsWith(".log") && n.substring(p.length(), n.length() - 4).matches("\\d{1,9}")) {
        int i = Integer.parseInt(n.substring(p.length(), n.length() - 4));
        r = r < 0 || (newest ? i > r : i < r) ? i : r;
      }
    return r;
  }

  // Appends a status message of the given kind (1 connections, 2 transactions, 4 locks) to the status
  // log when the TxManager records status and the database's or con's filter has the kind.
  synchronized void status(DataStoreConnection con, int kind, String text) {
    String line = new Timestamp(System.currentTimeMillis()) + " " + text + System.lineSeparator();
    // The diagnostic writer gets every line, whatever the filters say.
    if (con != null && con.diagWriter != null)
      con.diagWriter.print(line);
    // With logFilter 5 a commit (kind 2) is logged only when con's own filter has bit 2.
    if (tx == null || !tx.recordStatus || ((logFilter | (con == null ? 0 : con.statusLogFilter)) & kind) == 0)
      return;
    // The first logged line picks the id after the newest existing log, 0 when none.
    if (logId < 0)
      logId = logId(true) + 1;
    File f = new File(statusLogName(logId));
    // A log longer than maxLogSize moves writing to the next id.
    if (f.length() > tx.maxLogSize)
      f = new File(statusLogName(++logId));
    try (Writer w = new OutputStreamWriter(new FileOutputStream(f, true), StandardCharsets.UTF_8)) {
      w.write(line);
    } catch (IOException e) {
      DataStoreException.fail(DataStoreException.GENERIC, 16);
    }
  }
}
