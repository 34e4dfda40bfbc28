package com.borland.datastore.driver;

import com.borland.datastore.Savepoint;

/**
 * A savepoint named by a client, known by connection id, sequence and log position.
 */
class BSavepoint extends Savepoint {
  BSavepoint(String name, int conId, int sequence, long lsn) {
    super(name, conId, sequence, lsn);
  }

  static BSavepoint create(String name) { throw new UnsupportedOperationException(); }
}
