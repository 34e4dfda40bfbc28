package com.borland.datastore.driver;

import com.borland.datastore.q2.State;

import java.sql.SQLException;

/**
 * A statement of the local driver: its state for the query engine.
 */
public class LDriverStatement extends State {
  LDriverConnection connection;
  int resultSetType;
  int concurrency;

  void init(LDriverConnection connection, int resultSetType, int concurrency) {
    this.connection = connection;
    this.resultSetType = resultSetType;
    this.concurrency = concurrency;
  }

  /**
   * Parses sql on the connection.
   */
  void a(String sql) throws SQLException {
    this.sql = sql;
    connection.parseStatement(this);
  }

  /**
   * Ends a prepare: failed or succeeded.
   */
  void a(boolean failed, boolean succeeded) throws SQLException {
    throw new UnsupportedOperationException();
  }
}
