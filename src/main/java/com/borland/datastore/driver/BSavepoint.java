package com.borland.datastore.driver;

import com.borland.datastore.Savepoint;

/**
 * A savepoint named by a client, known by connection id, sequence and log position.
 */
class BSavepoint extends Savepoint {
  BSavepoint(String name, int conId, int sequence, long lsn) {
    super(name, conId, sequence, lsn);
  }

  /** A savepoint to be set; the store gives it its id and sequence. */
  static BSavepoint create(String name) {
    return new BSavepoint(name, 0, 0, 0L);
  }
}
