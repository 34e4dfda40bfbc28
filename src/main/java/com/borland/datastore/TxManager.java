package com.borland.datastore;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The transaction settings of a datastore, kept in its file. An enabled TxManager makes the store
 * transactional; recordStatus turns the status logs on (in aLogDir, else beside the file; a log
 * grows to maxLogSize before the next is started). The other log settings are kept and shown.
 * birthStamp and fileId (MirrorManager.setBirthStamp) name the database and its file in a mirror set.
 */
public class TxManager {
  int logBlockSize = 64, preallocateCount = 2, maxLogSize = 64 << 20, maxOpenLogs = 4, checkFrequency = 300;
  String aLogDir, bLogDir;
  boolean enabled = true, recordStatus, softCommit;
  long birthStamp;
  int fileId;

  public void setLogBlockSize(int size) {
    logBlockSize = size;
  }

  public void setALogDir(String dir) {
    aLogDir = dir;
  }

  public void setBLogDir(String dir) {
    bLogDir = dir;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void setPreallocateCount(int count) {
    preallocateCount = count;
  }

  public void setMaxLogSize(int size) {
    maxLogSize = size;
  }

  public void setMaxOpenLogs(int count) {
    maxOpenLogs = count;
  }

  public void setRecordStatus(boolean record) {
    recordStatus = record;
  }

  // Commits then skip forcing the file to the disk.
  public void setSoftCommit(boolean soft) {
    softCommit = soft;
  }

  public void setCheckFrequency(int frequency) {
    checkFrequency = frequency;
  }

  void write(DataOutputStream o) throws IOException {
    for (int i : new int[] {logBlockSize, preallocateCount, maxLogSize, maxOpenLogs, checkFrequency})
      o.writeInt(i);
    o.writeUTF(aLogDir == null ? "\0" : aLogDir);
    o.writeUTF(bLogDir == null ? "\0" : bLogDir);
    o.writeBoolean(enabled);
    o.writeBoolean(recordStatus);
    o.writeBoolean(softCommit);
    o.writeLong(birthStamp);
    o.writeInt(fileId);
  }

  static TxManager read(DataInputStream in) throws IOException {
    TxManager t = new TxManager();
    t.logBlockSize = in.readInt();
    t.preallocateCount = in.readInt();
    t.maxLogSize = in.readInt();
    t.maxOpenLogs = in.readInt();
    t.checkFrequency = in.readInt();
    t.aLogDir = in.readUTF();
    t.bLogDir = in.readUTF();
    t.aLogDir = t.aLogDir.equals("\0") ? null : t.aLogDir;
    t.bLogDir = t.bLogDir.equals("\0") ? null : t.bLogDir;
    t.enabled = in.readBoolean();
    t.recordStatus = in.readBoolean();
    t.softCommit = in.readBoolean();
    t.birthStamp = in.readLong();
    t.fileId = in.readInt();
    return t;
  }
}
