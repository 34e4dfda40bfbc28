package com.borland.datastore;

import com.borland.datastore.driver.DataStoreServer;
import com.borland.datastore.driver.MirrorClient;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.*;

/**
 * The mirrors of a database, rows of its table /SYS/MIRRORS: ID, NAME (host:port/file, served by a
 * DataStoreServer), TYPE (PRIMARY, READONLY or DIRECTORY), SYNCHRONOUS, SCHEDULE; rows of TYPE
 * SCHEDULE are mirror schedules (NAME, SCHEDULE a quartz string). A database's own id in the list
 * is its TxManager's file id. SYNCH_MIRROR sends the committed file to a mirror's server, and the
 * mirror takes the copy as its file ("lsn": when the file was last written).
 */
public class MirrorManager {
  private static final String MIRRORS = "/SYS/MIRRORS", SCHEDULE = "SCHEDULE", PRIMARY = "PRIMARY",
      READONLY = "READONLY";
  private static final Map<Database, MirrorManager> managers = new WeakHashMap<>();
  private final Map<Object, String> responses = new HashMap<>();
  private long attached;
  private byte[] image; // the copy being received
  private int received; // bytes of it

  public static MirrorManager getMirrorManager(DataStoreConnection con, boolean create) {
    Database db = con.db();
    synchronized (managers) {
      MirrorManager m = managers.get(db);
      if (m == null && (create || db.streams.containsKey(MIRRORS)))
        managers.put(db, m = new MirrorManager());
      return m;
    }
  }

  /** Fails when the database has no mirror table. */
  public static MirrorManager getRequiredMirrorManager(DataStoreConnection con) {
    MirrorManager m = getMirrorManager(con, false);
    if (m == null)
      DataStoreException.fail(DataStoreException.NO_STREAM, 45, con.db().file, MIRRORS);
    return m;
  }

  public static Object getMirrorManagerStub(DataStoreConnection con) {
    MirrorStatus[] m = getMirrors(con);
    return m == null || m.length == 0 ? null : getMirrorManager(con, false);
  }

  /** null without a mirror table. */
  public static MirrorStatus[] getMirrors(DataStoreConnection con) {
    ArrayList<MirrorStatus> l = new ArrayList<>();
    for (Object[] r : rows(con))
      if (!SCHEDULE.equals(r[2]))
        l.add(status(r, new MirrorStatus()));
    return con.db().streams.containsKey(MIRRORS) ? l.toArray(new MirrorStatus[0]) : null;
  }

  public static long getMirrorId(DataStoreConnection con) {
    return tx(con.db()).fileId;
  }

  public static void setBirthStamp(TxManager txManager, long birthStamp, int fileId) {
    txManager.birthStamp = birthStamp;
    txManager.fileId = fileId;
  }

  /** The head of the file, which names the database and its settings. */
  public static byte[] serverReadAnchor(DataStoreConnection con) {
    return read(con, 0, 4096);
  }

  public static void printStackTrace(PrintLogContext logContext, String connectionName, Throwable ex) {
    if (logContext.out != null && (logContext.filter & 512) != 0)
      logContext.out.println(connectionName + ":");
    logContext.printStackTrace(512, ex);
  }

  private static TxManager tx(Database db) {
    if (db.tx == null) {
      db.tx = new TxManager();
      db.tx.enabled = false;
    }
    return db.tx;
  }

  private static ArrayList<Object[]> rows(DataStoreConnection con) {
    Database db = con.db();
    ArrayList<Object[]> l = new ArrayList<>();
    synchronized (db) {
      if (db.streams.containsKey(MIRRORS))
        for (Object[] r : db.streams.get(MIRRORS).rows.values())
          l.add(r.clone());
    }
    return l;
  }

  private static MirrorStatus status(Object[] r, MirrorStatus s) {
    s.id = (Long) r[0];
    s.name = (String) r[1];
    s.type = (String) r[2];
    s.synchronous = Boolean.TRUE.equals(r[3]);
    return s;
  }

  private static boolean matches(Object[] r, String key) {
    return key.equals(String.valueOf(r[0])) || key.equals(r[1]);
  }

  // The mirror (or schedule) whose id or name is key.
  private static Object[] find(DataStoreConnection con, Object key, boolean schedule) {
    for (Object[] r : rows(con))
      if (matches(r, String.valueOf(key)) && schedule == SCHEDULE.equals(r[2]))
        return r;
    throw DataStoreException.fail(DataStoreException.GENERIC, 143, key, con.db().file);
  }

  // The mirror table, created when missing.
  private static Database.Stream table(DataStoreConnection con) {
    if (!con.db().streams.containsKey(MIRRORS)) {
      StorageDataSet d = new StorageDataSet();
      Column c = new Column("ID", null, Variant.LONG);
      c.setAutoIncrement(true);
      d.setColumns(new Column[] {c, new Column("NAME", null, Variant.STRING), new Column("TYPE", null, Variant.STRING),
        new Column("SYNCHRONOUS", null, Variant.BOOLEAN), new Column(SCHEDULE, null, Variant.STRING)});
      d.setStoreName(MIRRORS);
      d.setStore(con);
      d.open();
      d.close();
      con.commit();
    }
    return con.db().stream(MIRRORS);
  }

  // Adds (ID null) or changes row r, or deletes row id; commits.
  private static long change(DataStoreConnection con, Object[] r, Object id) {
    Database db = con.db();
    if (r == null)
      db.delete(con, table(con), (Long) id);
    else if (r[0] == null)
      id = db.insert(con, table(con), r);
    else
      db.update(con, table(con), (Long) (id = r[0]), r);
    con.commit();
    return (Long) id;
  }

  private static String invalid(Object setting) {
    throw DataStoreException.fail(DataStoreException.GENERIC, 145, setting);
  }

  // host, port and file of a mirror name host:port/file.
  private static String[] url(String name) {
    int c = name == null ? -1 : name.indexOf(':'), s = c < 0 ? -1 : name.indexOf('/', c);
    return s < 0 || !name.substring(c + 1, s).matches("\\d{1,5}") ? new String[] {invalid(name)}
        : new String[] {name.substring(0, c), name.substring(c + 1, s), name.substring(s + 1)};
  }

  private static byte[] read(DataStoreConnection con, long start, long len) {
    Database db = con.db();
    synchronized (db) {
      try {
        byte[] b = Files.readAllBytes(db.file.toPath());
        return Arrays.copyOfRange(b, (int) Math.min(start, b.length), (int) Math.min(b.length, start + len));
      } catch (IOException e) {
        DataSetException.IOException(e);
        return null;
      }
    }
  }

  // Mirror id gets type; a new primary makes the former one READONLY.
  private void setType(DataStoreConnection con, long id, String type, Boolean synchronous) {
    Object[] m = find(con, id, false);
    for (Object[] r : rows(con))
      if (type.equals(PRIMARY) && PRIMARY.equals(r[2]) && (Long) r[0] != id) {
        r[2] = READONLY;
        change(con, r, null);
      }
    m[2] = type;
    m[3] = synchronous != null ? synchronous : m[3];
    change(con, m, null);
  }

  // ---- DB_ADMIN

  public void adminAlterMirrorSchedule(DataStoreConnection con, long mirrorId, String schedule) {
    Object[] r = find(con, mirrorId, true);
    r[4] = quartz(schedule);
    change(con, r, null);
  }

  public void adminDropMirrorSchedule(DataStoreConnection con, long mirrorId) {
    change(con, null, find(con, mirrorId, true)[0]);
  }

  // A quartz string has 6 or 7 fields.
  private static String quartz(String s) {
    int n = s == null ? 0 : s.trim().split("\\s+").length;
    return n < 6 || n > 7 ? invalid(s) : s;
  }

  public long adminCreateMirrorSchedule(DataStoreConnection con, String name, String quartz, boolean check)
      throws SQLException {
    return change(con, new Object[] {null, name, SCHEDULE, false, check ? quartz(quartz) : quartz}, null);
  }

  /** mirrorInfo: NAME, TYPE, SYNCHRONOUS or SCHEDULE settings name=value, separated by ','. */
  public void adminAlterMirror(DataStoreConnection con, String mirrorId, String mirrorInfo) {
    Object[] r = find(con, mirrorId, false);
    for (String p : mirrorInfo.split(",")) {
      String[] kv = p.split("=", 2);
      int i = Arrays.asList("NAME", "TYPE", "SYNCHRONOUS", SCHEDULE).indexOf(kv[0].trim().toUpperCase());
      String v = kv.length < 2 ? invalid(p) : kv[1].trim();
      if (i < 0 || i == 1 && !Arrays.asList(PRIMARY, READONLY, "DIRECTORY").contains(v))
        invalid(p);
      if (i == 0)
        url(v);
      r[i + 1] = i == 2 ? Boolean.valueOf(v) : v;
    }
    change(con, r, null);
    if (PRIMARY.equals(r[2]))
      setType(con, (Long) r[0], PRIMARY, null);
  }

  public void adminDropMirror(DataStoreConnection con, String url) {
    change(con, null, find(con, url, false)[0]);
  }

  /** A READONLY mirror; naming this database's own file gives the database its id. */
  public long adminCreateMirror(DataStoreConnection con, String url) throws SQLException {
    File f = new File(url(url)[2]);
    long id = change(con, new Object[] {null, url, READONLY, false, null}, null);
    try {
      Database db = con.db();
      if (f.getCanonicalFile().equals(db.file)) {
        tx(db).fileId = (int) id;
        db.write();
      }
    } catch (IOException e) {
    }
    return id;
  }

  public void adminSetPrimaryMirror(DataStoreConnection con, long mirrorId, boolean primary, boolean synchronous)
      throws SQLException {
    Object[] r = find(con, mirrorId, false);
    setType(con, mirrorId, primary ? PRIMARY : PRIMARY.equals(r[2]) ? READONLY : (String) r[2], synchronous);
  }

  public void adminValidatePrimaryMirror(DataStoreConnection con) {
    check(con, isVerifiedPrimary(con), 144);
  }

  /** Sends the committed file to the mirror mirrorInfo (id or name), for null to every other mirror. */
  public void adminSynchMirror(DataStoreConnection con, String mirrorInfo) throws SQLException {
    if (mirrorInfo != null)
      find(con, mirrorInfo, false);
    byte[] file = read(con, 0, Integer.MAX_VALUE);
    for (Object[] r : rows(con))
      if (!SCHEDULE.equals(r[2]) && (Long) r[0] != getMirrorId(con) && (mirrorInfo == null || matches(r, mirrorInfo))) {
        String[] u = url((String) r[1]);
        try {
          responses.put(r[0], "" + MirrorClient.synch(u[0], Integer.parseInt(u[1]), u[2],
              status(r, new MirrorStatus()).toString(), file));
        } catch (SQLException e) {
          responses.put(r[0], e.getMessage());
          throw e;
        }
      }
  }

  /** This database's row (all false), else the rows whose id or name is dataSource (all for null). */
  public DataSet getMirrorStatus(DataStoreConnection con, String dataSource, boolean all, boolean lastResponses) {
    ArrayList<Object[]> l = new ArrayList<>();
    for (Object[] r : rows(con))
      if (all ? dataSource == null || matches(r, dataSource) : (Long) r[0] == getMirrorId(con)) {
        l.add(r = Arrays.copyOf(r, 6));
        r[5] = lastResponses ? responses.get(r[0]) : null;
      }
    return Database.dataSet(new Object[] {"ID", Variant.LONG, "NAME", Variant.STRING, "TYPE", Variant.STRING,
      "SYNCHRONOUS", Variant.BOOLEAN, SCHEDULE, Variant.STRING, "LAST_RESPONSE", Variant.STRING}, l);
  }

  // ---- server side of a mirror connection

  // Copies come whole through writeBlock, so neither the server nor a replay position is kept.
  public void registerServer(DataStoreServer server) {
  }

  public void getMirrorStatus(DataStoreConnection con, MirrorStatus status) {
    status.id = getMirrorId(con);
    for (Object[] r : rows(con))
      if ((Long) r[0] == status.id)
        status(r, status);
    copyExtendedMirrorStatus(con, status);
  }

  public void copyExtendedMirrorStatus(DataStoreConnection con, MirrorStatus status) {
    status.lsn = getForcedLsn(con);
  }

  /** Starts taking a copy from the attached primary; returns the file's length. */
  public long serverStartMirrorSynch(DataStoreConnection con, long mirrorId) {
    check(con, mirrorId == attached && attached != 0, 143, mirrorId);
    image = new byte[0];
    received = 0;
    return con.db().file.length();
  }

  private static void check(DataStoreConnection con, boolean ok, int res, Object... args) {
    if (!ok)
      DataStoreException.fail(DataStoreException.GENERIC, res, args.length > 0 ? args[0] : con.db().file, con.db().file);
  }

  /** The copy of currentOffset bytes becomes the file; returns its length. */
  public long serverEndMirrorSynch(DataStoreConnection con, long currentOffset, boolean a, boolean b) {
    check(con, image != null && received == currentOffset, 102);
    install(con, Arrays.copyOf(image, received));
    image = null;
    return con.db().file.length();
  }

  // bytes become the file and the tables; the file keeps its own id.
  private void install(DataStoreConnection con, byte[] bytes) {
    Database db = con.db();
    synchronized (db) {
      File tmp = new File(db.file.getPath() + ".mirror");
      try {
        Files.write(tmp.toPath(), bytes);
        Database copy = Database.read(tmp);
        db.streams.clear();
        db.streams.putAll(copy.streams);
        db.logFilter = copy.logFilter;
        db.tx = copy.tx;
        tx(db).fileId = (int) attached;
        db.write();
      } catch (IOException e) {
        DataSetException.IOException(e);
      } finally {
        tmp.delete();
      }
    }
  }

  /** Makes this database a mirror (with a mirror table); only mirror protocol 3 is known. */
  public void serverMirrorCreate(DataStoreConnection con, int minBufferSize, long ddLsn, int driverVersion,
                                 long mirrorProtocol, long maxDatabaseSize) {
    if (mirrorProtocol != 3)
      invalid("$MIRROR_PROTOCOL$=" + mirrorProtocol);
    table(con);
  }

  public void serverCommitSetPrimary(DataStoreConnection con, long writeLsn, boolean inSystemSuspend,
                                     boolean setSeen, long currentLsn, boolean lastConnection, boolean forced) {
    setType(con, getMirrorId(con), PRIMARY, null);
  }

  public long getForcedLsn(DataStoreConnection con) {
    return con.db().file.lastModified();
  }

  /** A primary attaches as the mirror status; refused when this database has another id. */
  public void serverAttach(DataStoreConnection con, MirrorStatus status, MirrorStatus returnStatus, long lsn,
                           boolean synchInit) {
    long me = getMirrorId(con);
    check(con, status.id != 0 && (me == 0 || me == status.id), 143, status.id);
    attached = status.id;
    status(new Object[] {status.id, status.name, status.type, status.synchronous}, returnStatus);
    copyExtendedMirrorStatus(con, returnStatus);
  }

  public void serverDetach(DataStoreConnection con, MirrorStatus status) {
    if (status.id == attached)
      attached = 0;
  }

  public void serverForceLog(DataStoreConnection con, long mirrorId, long mirrorTag, long writePos) {
    con.db().write();
  }

  public void failOver(DataStoreConnection con, int escalationCount, boolean b) {
    serverCommitSetPrimary(con, 0, false, false, 0, false, true);
  }

  /** Whether the file was written since timestamp. */
  public boolean serverHasLogRecord(DataStoreConnection con, long timestamp, byte[] key, int mdSize) {
    return getForcedLsn(con) >= timestamp;
  }

  public byte[] serverReadLogBlock(DataStoreConnection con, int start, int len) {
    return read(con, start, len);
  }

  public void serverSetLastKnownReplay(DataStoreConnection con, long pos, long checkSum) {
  }

  /** Writes the copy's bytes start to start + len over the file. */
  public void serverCopyBlocks(DataStoreConnection con, long start, long len, int timeout) {
    check(con, image != null && start + len <= image.length, 102);
    byte[] b = read(con, 0, Integer.MAX_VALUE);
    b = Arrays.copyOf(b, (int) Math.max(b.length, start + len));
    System.arraycopy(image, (int) start, b, (int) start, (int) len);
    install(con, b);
  }

  /** Fails unless the file holds length bytes, written at checkLsn or later. */
  public void checkLog(DataStoreConnection con, long checkLsn, long length) {
    check(con, con.db().file.length() >= length && getForcedLsn(con) >= checkLsn, 102);
  }

  /** Keeps the first count READONLY mirrors, and status. */
  public void serverTruncateReadOnlyTo(DataStoreConnection con, MirrorStatus status, int count) {
    for (Object[] r : rows(con))
      if (READONLY.equals(r[2]) && count-- <= 0 && (Long) r[0] != status.id)
        change(con, null, r[0]);
  }

  public boolean isVerifiedPrimary(DataStoreConnection con) {
    int n = 0;
    for (Object[] r : rows(con))
      n += PRIMARY.equals(r[2]) ? (Long) r[0] == getMirrorId(con) ? 1 : 2 : 0;
    return n == 1;
  }

  /** Written as a block at logicalOffset + segmentOffset. */
  public void writeLogBlock(DataStoreConnection con, long mirrorId, byte[] buf, int segmentOffset, int segmentLength,
                            int slot, int logicalOffset, int finalPacket) {
    writeBlock(con, mirrorId, buf, logicalOffset + segmentOffset, segmentLength);
  }

  public void writeBlock(DataStoreConnection con, long mirrorId, byte[] buf, int logicalOffset, int segmentLength) {
    check(con, mirrorId == attached && attached != 0, 143, mirrorId);
    check(con, image != null, 102);
    if (image.length < logicalOffset + segmentLength)
      image = Arrays.copyOf(image, Math.max(2 * image.length, logicalOffset + segmentLength));
    System.arraycopy(buf, 0, image, logicalOffset, segmentLength);
    received += segmentLength;
  }
}
