package com.borland.datastore;

/**
 * One mirror of a database, as listed in the mirror table and sent to clients as text.
 */
public class MirrorStatus {
  public long id;
  /** "PRIMARY", "READONLY" or "DIRECTORY". */
  public String type;

  public MirrorStatus() {
  }

  /**
   * Parses the text of toString().
   */
  public MirrorStatus(String text) {
    int comma = text.indexOf(',');
    id = Long.parseLong(text.substring(0, comma));
    type = text.substring(comma + 1);
  }

  public String toString() {
    return id + "," + type;
  }
}
