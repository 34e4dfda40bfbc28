package com.borland.datastore;

import com.borland.datastore.driver.DataStoreServer;
import com.borland.dx.dataset.DataSet;

import java.sql.SQLException;

/**
 * The mirrors of a database: kept in a system table of the store; a mirror is brought up to date
 * through its server.
 */
public class MirrorManager {

  public static MirrorManager getMirrorManager(DataStoreConnection con, boolean create) { throw new UnsupportedOperationException(); }
  /** Fails when the database has no mirrors. */
  public static MirrorManager getRequiredMirrorManager(DataStoreConnection con) { throw new UnsupportedOperationException(); }
  /** null: a store has no mirrors until mirrors are joined (issue 'Mirrors and XA'). */
  public static Object getMirrorManagerStub(DataStoreConnection con) { return null; }
  public static MirrorStatus[] getMirrors(DataStoreConnection con) { return null; }
  public static long getMirrorId(DataStoreConnection con) { throw new UnsupportedOperationException(); }
  public static void setBirthStamp(TxManager txManager, long birthStamp, int fileId) { throw new UnsupportedOperationException(); }
  public static byte[] serverReadAnchor(DataStoreConnection con) { throw new UnsupportedOperationException(); }
  public static void printStackTrace(PrintLogContext logContext, String connectionName, Throwable ex) { throw new UnsupportedOperationException(); }

  // DB_ADMIN
  public void adminAlterMirrorSchedule(DataStoreConnection con, long mirrorId, String schedule) { throw new UnsupportedOperationException(); }
  public void adminDropMirrorSchedule(DataStoreConnection con, long mirrorId) { throw new UnsupportedOperationException(); }
  public long adminCreateMirrorSchedule(DataStoreConnection con, String name, String quartz, boolean b)
      throws SQLException { throw new UnsupportedOperationException(); }
  public void adminAlterMirror(DataStoreConnection con, String mirrorId, String mirrorInfo) { throw new UnsupportedOperationException(); }
  public void adminDropMirror(DataStoreConnection con, String url) { throw new UnsupportedOperationException(); }
  public long adminCreateMirror(DataStoreConnection con, String url) throws SQLException { throw new UnsupportedOperationException(); }
  public void adminSetPrimaryMirror(DataStoreConnection con, long mirrorId, boolean primary, boolean synchronous)
      throws SQLException { throw new UnsupportedOperationException(); }
  public void adminValidatePrimaryMirror(DataStoreConnection con) { throw new UnsupportedOperationException(); }
  public void adminSynchMirror(DataStoreConnection con, String mirrorInfo) throws SQLException { throw new UnsupportedOperationException(); }
  public DataSet getMirrorStatus(DataStoreConnection con, String dataSource, boolean all, boolean lastResponses) { throw new UnsupportedOperationException(); }

  // server side of a mirror connection
  public void registerServer(DataStoreServer server) { throw new UnsupportedOperationException(); }
  public void getMirrorStatus(DataStoreConnection con, MirrorStatus status) { throw new UnsupportedOperationException(); }
  public void copyExtendedMirrorStatus(DataStoreConnection con, MirrorStatus status) { throw new UnsupportedOperationException(); }
  public long serverStartMirrorSynch(DataStoreConnection con, long mirrorId) { throw new UnsupportedOperationException(); }
  public long serverEndMirrorSynch(DataStoreConnection con, long currentOffset, boolean a, boolean b) { throw new UnsupportedOperationException(); }
  public void serverMirrorCreate(DataStoreConnection con, int minBufferSize, long ddLsn, int driverVersion,
                                 long mirrorProtocol, long maxDatabaseSize) { throw new UnsupportedOperationException(); }
  public void serverCommitSetPrimary(DataStoreConnection con, long writeLsn, boolean inSystemSuspend,
                                     boolean setSeen, long currentLsn, boolean lastConnection, boolean forced) { throw new UnsupportedOperationException(); }
  public long getForcedLsn(DataStoreConnection con) { throw new UnsupportedOperationException(); }
  public void serverAttach(DataStoreConnection con, MirrorStatus status, MirrorStatus returnStatus, long lsn,
                           boolean synchInit) { throw new UnsupportedOperationException(); }
  public void serverDetach(DataStoreConnection con, MirrorStatus status) { throw new UnsupportedOperationException(); }
  public void serverForceLog(DataStoreConnection con, long mirrorId, long mirrorTag, long writePos) { throw new UnsupportedOperationException(); }
  public void failOver(DataStoreConnection con, int escalationCount, boolean b) { throw new UnsupportedOperationException(); }
  public boolean serverHasLogRecord(DataStoreConnection con, long timestamp, byte[] key, int mdSize) { throw new UnsupportedOperationException(); }
  public byte[] serverReadLogBlock(DataStoreConnection con, int start, int len) { throw new UnsupportedOperationException(); }
  public void serverSetLastKnownReplay(DataStoreConnection con, long pos, long checkSum) { throw new UnsupportedOperationException(); }
  public void serverCopyBlocks(DataStoreConnection con, long start, long len, int timeout) { throw new UnsupportedOperationException(); }
  public void checkLog(DataStoreConnection con, long checkLsn, long length) { throw new UnsupportedOperationException(); }
  public void serverTruncateReadOnlyTo(DataStoreConnection con, MirrorStatus status, int count) { throw new UnsupportedOperationException(); }
  public boolean isVerifiedPrimary(DataStoreConnection con) { throw new UnsupportedOperationException(); }
  public void writeLogBlock(DataStoreConnection con, long mirrorId, byte[] buf, int segmentOffset, int segmentLength,
                            int slot, int logicalOffset, int finalPacket) { throw new UnsupportedOperationException(); }
  public void writeBlock(DataStoreConnection con, long mirrorId, byte[] buf, int logicalOffset, int segmentLength) { throw new UnsupportedOperationException(); }
}
