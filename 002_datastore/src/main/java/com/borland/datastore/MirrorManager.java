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
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The mirrors of a database, listed in its table /SYS/MIRRORS: ID, NAME (host:port/file, where a
 * DataStoreServer serves the mirror), TYPE (PRIMARY, READONLY or DIRECTORY), SYNCHRONOUS and
 * SCHEDULE; rows of TYPE SCHEDULE are the mirror schedules (NAME, SCHEDULE a quartz string). A
 * database knows its own id in the list as its TxManager's file id. SYNCH_MIRROR copies the
 * committed file to a mirror through the mirror's server; the mirror takes the copy as its file.
 */
public class MirrorManager {
  static final String MIRRORS = "/SYS/MIRRORS";
  private static final String SCHEDULE = "SCHEDULE";
  private static final Map<Database, MirrorManager> managers = new WeakHashMap<>();
  private final Map<Object, String> responses = new HashMap<>();
  private DataStoreServer server;
  private long attached, replayPos, replaySum;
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

  /** The manager of a database with mirrors, else null. */
  public static Object getMirrorManagerStub(DataStoreConnection con) {
    MirrorStatus[] m = getMirrors(con);
    return m == null || m.length == 0 ? null : getMirrorManager(con, false);
  }

  /** The mirrors (schedules left out); null without a mirror table. */
  public static MirrorStatus[] getMirrors(DataStoreConnection con) {
    if (!con.db().streams.containsKey(MIRRORS))
      return null;
    ArrayList<MirrorStatus> l = new ArrayList<>();
    for (Object[] r : rows(con))
      if (!SCHEDULE.equals(r[2]))
        l.add(status(r, new MirrorStatus()));
    return l.toArray(new MirrorStatus[0]);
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

  // ---- the table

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
      Database.Stream s = db.streams.get(MIRRORS);
      for (Object[] r : s == null ? new ArrayList<Object[]>() : s.rows.values())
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
  private static Object[] find(DataStoreConnection con, String key, boolean schedule) {
    for (Object[] r : rows(con))
      if (key != null && matches(r, key) && schedule == SCHEDULE.equals(r[2]))
        return r;
    throw DataStoreException.fail(DataStoreException.GENERIC, 143, key, con.db().file);
  }

  private static void set(DataStoreConnection con, Object[] r) {
    con.db().update(con, con.db().stream(MIRRORS), (Long) r[0], r);
  }

  private static long insert(DataStoreConnection con, Object... r) {
    if (!con.db().streams.containsKey(MIRRORS)) {
      StorageDataSet d = new StorageDataSet();
      Column id = new Column("ID", null, Variant.LONG);
      id.setAutoIncrement(true);
      d.setColumns(new Column[] {id, new Column("NAME", null, Variant.STRING), new Column("TYPE", null, Variant.STRING),
        new Column("SYNCHRONOUS", null, Variant.BOOLEAN), new Column(SCHEDULE, null, Variant.STRING)});
      d.setStoreName(MIRRORS);
      d.setStore(con);
      d.open();
      d.close();
    }
    return r.length == 0 ? 0 : con.db().insert(con, con.db().stream(MIRRORS), r);
  }

  private static void invalid(Object setting) {
    DataStoreException.fail(DataStoreException.GENERIC, 145, setting);
  }

  // host, port and file of a mirror name host:port/file; null for another form.
  private static String[] url(String name) {
    int c = name == null ? -1 : name.indexOf(':'), s = c < 0 ? -1 : name.indexOf('/', c);
    return s < 0 || !name.substring(c + 1, s).matches("\\d{1,5}") ? null
        : new String[] {name.substring(0, c), name.substring(c + 1, s), name.substring(s + 1)};
  }

  private static byte[] read(DataStoreConnection con, long start, int len) {
    Database db = con.db();
    synchronized (db) {
      try (RandomAccessFile f = new RandomAccessFile(db.file, "r")) {
        byte[] b = new byte[(int) Math.max(0, Math.min(len, f.length() - start))];
        f.seek(start);
        f.readFully(b);
        return b;
      } catch (IOException e) {
        DataSetException.IOException(e);
        return null;
      }
    }
  }

  // Makes type the type of mirror id, and of no other when it is PRIMARY (a former primary is READONLY).
  private void setType(DataStoreConnection con, long id, String type, Boolean synchronous) {
    Object[] m = find(con, String.valueOf(id), false);
    for (Object[] r : rows(con))
      if (type.equals("PRIMARY") && "PRIMARY".equals(r[2]) && (Long) r[0] != id) {
        r[2] = "READONLY";
        set(con, r);
      }
    m[2] = type;
    m[3] = synchronous != null ? synchronous : m[3];
    set(con, m);
    con.commit();
  }

  // ---- DB_ADMIN

  public void adminAlterMirrorSchedule(DataStoreConnection con, long mirrorId, String schedule) {
    Object[] r = find(con, String.valueOf(mirrorId), true);
    r[4] = quartz(schedule);
    set(con, r);
    con.commit();
  }

  public void adminDropMirrorSchedule(DataStoreConnection con, long mirrorId) {
    con.db().delete(con, con.db().stream(MIRRORS), (Long) find(con, String.valueOf(mirrorId), true)[0]);
    con.commit();
  }

  // A quartz string has 6 or 7 fields.
  private static String quartz(String s) {
    int n = s == null ? 0 : s.trim().split("\\s+").length;
    if (n < 6 || n > 7)
      invalid(s);
    return s;
  }

  /** check: the quartz string must have the fields of one. */
  public long adminCreateMirrorSchedule(DataStoreConnection con, String name, String quartz, boolean check)
      throws SQLException {
    long id = insert(con, null, name, SCHEDULE, false, check ? quartz(quartz) : quartz);
    con.commit();
    return id;
  }

  /** mirrorInfo: NAME, TYPE or SCHEDULE settings, name=value separated by ','. */
  public void adminAlterMirror(DataStoreConnection con, String mirrorId, String mirrorInfo) {
    Object[] r = find(con, mirrorId, false);
    for (String p : mirrorInfo.split(",")) {
      String[] kv = p.split("=", 2);
      int i = Arrays.asList("NAME", "TYPE", SCHEDULE).indexOf(kv[0].trim().toUpperCase());
      String v = kv.length < 2 ? null : kv[1].trim();
      if (i < 0 || i == 0 && url(v) == null || i == 1 && !Arrays.asList("PRIMARY", "READONLY", "DIRECTORY").contains(v))
        invalid(p);
      if (i == 1 && v.equals("PRIMARY"))
        setType(con, (Long) r[0], v, null);
      r[i + 1] = v;
    }
    set(con, r);
    con.commit();
  }

  public void adminDropMirror(DataStoreConnection con, String url) {
    con.db().delete(con, con.db().stream(MIRRORS), (Long) find(con, url, false)[0]);
    con.commit();
  }

  /** A new READONLY mirror; a url naming this database's own file gives the database its id. */
  public long adminCreateMirror(DataStoreConnection con, String url) throws SQLException {
    String[] u = url(url);
    if (u == null)
      invalid(url);
    Database db = con.db();
    long id = insert(con, null, url, "READONLY", false, null);
    con.commit();
    try {
      if (new File(u[2]).getCanonicalFile().equals(db.file)) {
        tx(db).fileId = (int) id;
        db.write();
      }
    } catch (IOException e) {
    }
    return id;
  }

  public void adminSetPrimaryMirror(DataStoreConnection con, long mirrorId, boolean primary, boolean synchronous)
      throws SQLException {
    Object[] r = find(con, String.valueOf(mirrorId), false);
    setType(con, mirrorId, primary ? "PRIMARY" : "PRIMARY".equals(r[2]) ? "READONLY" : (String) r[2], synchronous);
  }

  /** Fails unless this database is the one primary of its list. */
  public void adminValidatePrimaryMirror(DataStoreConnection con) {
    if (!isVerifiedPrimary(con))
      DataStoreException.fail(DataStoreException.GENERIC, 144, con.db().file);
  }

  /** Copies the committed file to the mirror named by mirrorInfo (id or name), or to every other mirror for null. */
  public void adminSynchMirror(DataStoreConnection con, String mirrorInfo) throws SQLException {
    if (mirrorInfo != null)
      find(con, mirrorInfo, false);
    Database db = con.db();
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

  /** this database's entry (all false), else the entries whose id or name is dataSource (all for null). */
  public DataSet getMirrorStatus(DataStoreConnection con, String dataSource, boolean all, boolean lastResponses) {
    ArrayList<Object[]> l = new ArrayList<>();
    for (Object[] r : rows(con))
      if (all ? dataSource == null || matches(r, dataSource) : (Long) r[0] == getMirrorId(con)) {
        r = Arrays.copyOf(r, 6);
        r[5] = lastResponses ? responses.get(r[0]) : null;
        l.add(r);
      }
    return Database.dataSet(new Object[] {"ID", Variant.LONG, "NAME", Variant.STRING, "TYPE", Variant.STRING,
      "SYNCHRONOUS", Variant.BOOLEAN, SCHEDULE, Variant.STRING, "LAST_RESPONSE", Variant.STRING}, l);
  }

  // ---- server side of a mirror connection

  public void registerServer(DataStoreServer server) {
    this.server = server;
  }

  /** Fills status with this database's entry. */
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

  /** Starts taking a copy from the attached primary; returns the length of the file now. */
  public long serverStartMirrorSynch(DataStoreConnection con, long mirrorId) {
    checkAttached(con, mirrorId);
    image = new byte[0];
    received = 0;
    return con.db().file.length();
  }

  private void checkAttached(DataStoreConnection con, long mirrorId) {
    if (mirrorId != attached || attached == 0)
      DataStoreException.fail(DataStoreException.GENERIC, 143, mirrorId, con.db().file);
  }

  /** The copy of currentOffset bytes becomes the file; returns its length. */
  public long serverEndMirrorSynch(DataStoreConnection con, long currentOffset, boolean a, boolean b) {
    if (image == null || received != currentOffset)
      DataStoreException.fail(DataStoreException.GENERIC, 102, con.db().file);
    install(con, Arrays.copyOf(image, received));
    image = null;
    return con.db().file.length();
  }

  // Writes bytes as the file and reopens the database's tables from it; the file keeps its own id.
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

  /** Makes this database a mirror: its table is created, the client must speak mirror protocol 3. */
  public void serverMirrorCreate(DataStoreConnection con, int minBufferSize, long ddLsn, int driverVersion,
                                 long mirrorProtocol, long maxDatabaseSize) {
    if (mirrorProtocol != 3)
      invalid("$MIRROR_PROTOCOL$=" + mirrorProtocol);
    insert(con);
    con.commit();
  }

  /** This database becomes the primary of its list. */
  public void serverCommitSetPrimary(DataStoreConnection con, long writeLsn, boolean inSystemSuspend,
                                     boolean setSeen, long currentLsn, boolean lastConnection, boolean forced) {
    setType(con, getMirrorId(con), "PRIMARY", null);
  }

  /** When the file was last written. */
  public long getForcedLsn(DataStoreConnection con) {
    return con.db().file.lastModified();
  }

  /** A primary attaches to this database as the mirror of status, which it may only be when its own id is not another. */
  public void serverAttach(DataStoreConnection con, MirrorStatus status, MirrorStatus returnStatus, long lsn,
                           boolean synchInit) {
    long me = getMirrorId(con);
    if (status.id == 0 || me != 0 && me != status.id)
      DataStoreException.fail(DataStoreException.GENERIC, 143, status.id, con.db().file);
    attached = status.id;
    returnStatus.id = status.id;
    returnStatus.type = status.type;
    returnStatus.name = status.name;
    returnStatus.synchronous = status.synchronous;
    copyExtendedMirrorStatus(con, returnStatus);
  }

  public void serverDetach(DataStoreConnection con, MirrorStatus status) {
    if (status.id == attached) {
      attached = 0;
      image = null;
    }
  }

  /** Forces the file to the disk. */
  public void serverForceLog(DataStoreConnection con, long mirrorId, long mirrorTag, long writePos) {
    con.db().write();
  }

  /** This mirror takes over as the primary. */
  public void failOver(DataStoreConnection con, int escalationCount, boolean b) {
    serverCommitSetPrimary(con, 0, false, false, 0, false, true);
  }

  /** Whether the file has been written since timestamp. */
  public boolean serverHasLogRecord(DataStoreConnection con, long timestamp, byte[] key, int mdSize) {
    return getForcedLsn(con) >= timestamp;
  }

  public byte[] serverReadLogBlock(DataStoreConnection con, int start, int len) {
    return read(con, start, len);
  }

  public void serverSetLastKnownReplay(DataStoreConnection con, long pos, long checkSum) {
    replayPos = pos;
    replaySum = checkSum;
  }

  /** Writes the blocks of the copy from start to start + len over the file. */
  public void serverCopyBlocks(DataStoreConnection con, long start, long len, int timeout) {
    if (image == null || start + len > image.length)
      DataStoreException.fail(DataStoreException.GENERIC, 102, con.db().file);
    byte[] b = read(con, 0, Integer.MAX_VALUE);
    b = Arrays.copyOf(b, (int) Math.max(b.length, start + len));
    System.arraycopy(image, (int) start, b, (int) start, (int) len);
    install(con, b);
  }

  /** Fails unless the file holds length bytes, written at checkLsn or later. */
  public void checkLog(DataStoreConnection con, long checkLsn, long length) {
    if (con.db().file.length() < length || getForcedLsn(con) < checkLsn)
      DataStoreException.fail(DataStoreException.GENERIC, 102, con.db().file);
  }

  /** Keeps the first count READONLY mirrors (and status), drops the others. */
  public void serverTruncateReadOnlyTo(DataStoreConnection con, MirrorStatus status, int count) {
    for (Object[] r : rows(con))
      if ("READONLY".equals(r[2]) && count-- <= 0 && (Long) r[0] != status.id)
        con.db().delete(con, con.db().stream(MIRRORS), (Long) r[0]);
    con.commit();
  }

  /** Whether this database is the one primary of its list. */
  public boolean isVerifiedPrimary(DataStoreConnection con) {
    int n = 0;
    boolean me = false;
    for (Object[] r : rows(con))
      if ("PRIMARY".equals(r[2])) {
        n++;
        me |= (Long) r[0] == getMirrorId(con);
      }
    return me && n == 1;
  }

  /** A block of a log segment: written as a block at logicalOffset + segmentOffset. */
  public void writeLogBlock(DataStoreConnection con, long mirrorId, byte[] buf, int segmentOffset, int segmentLength,
                            int slot, int logicalOffset, int finalPacket) {
    writeBlock(con, mirrorId, buf, logicalOffset + segmentOffset, segmentLength);
  }

  /** Puts segmentLength bytes of buf into the copy being received, at logicalOffset. */
  public void writeBlock(DataStoreConnection con, long mirrorId, byte[] buf, int logicalOffset, int segmentLength) {
    checkAttached(con, mirrorId);
    if (image == null)
      DataStoreException.fail(DataStoreException.GENERIC, 102, con.db().file);
    if (image.length < logicalOffset + segmentLength)
      image = Arrays.copyOf(image, Math.max(2 * image.length, logicalOffset + segmentLength));
    System.arraycopy(buf, 0, image, logicalOffset, segmentLength);
    received += segmentLength;
  }
}
