package com.borland.datastore;

/** A point in a connection's transaction to roll back to; lsn is the length of its undo log then. */
public class Savepoint {
  final String name;
  int conId, sequence;
  long lsn;

  public Savepoint(String name, int conId, int sequence, long lsn) {
    this.name = name;
    this.conId = conId;
    this.sequence = sequence;
    this.lsn = lsn;
  }

  public int getConId() {
    return conId;
  }

  public int getSequence() {
    return sequence;
  }

  public long getLsn() {
    return lsn;
  }
}
