package com.borland.datastore;

/**
 * One mirror of a database, as listed in the mirror table and sent to clients as text.
 */
public class MirrorStatus {
  public long id;
  /** "PRIMARY", "READONLY" or "DIRECTORY". */
  public String type;
  /** Where the mirror is served: host:port/file. */
  public String name;
  public boolean synchronous;
  /** Extended status, of the database that sends the list: when its file was last written. */
  public long lsn;

  public MirrorStatus() {
  }

  /**
   * Parses the text of toString().
   */
  public MirrorStatus(String text) {
    String[] f = text.split(",", 5);
    id = Long.parseLong(f[0]);
    type = f[1].length() == 0 ? null : f[1];
    synchronous = Boolean.parseBoolean(f[2]);
    lsn = Long.parseLong(f[3]);
    name = f[4].length() == 0 ? null : f[4];
  }

  public String toString() {
    return id + "," + (type == null ? "" : type) + "," + synchronous + "," + lsn + "," + (name == null ? "" : name);
  }
}
