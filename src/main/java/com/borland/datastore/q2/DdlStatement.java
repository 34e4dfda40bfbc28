/*
 * Carries one parsed DDL statement: Parser fills kind, table and only the vectors its clauses
 * need, resolve reports no result, and execute hands those pieces to DataStoreModel according to
 * kind. The shared TableObj.ddlGeneration counter is raised after every attempt.
 */
package com.borland.datastore.q2;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.SortDescriptor;
import java.util.Vector;

/**
 * CREATE TABLE, CREATE INDEX, DROP TABLE, DROP INDEX and ALTER TABLE, carried out by DataStoreModel.
 */
class DdlStatement extends QueryStatement {
  /**
   * Any kind other than the first four, ALTER_TABLE among them, reaches the restructure branch.
   */
  static final int CREATE_TABLE = 0, CREATE_INDEX = 1, DROP_TABLE = 2, DROP_INDEX = 3, ALTER_TABLE = 4;

  final int kind;
  final TableName table;
  TableName index;
  SortDescriptor sort;
  /**
   * Filled by Parser: columns holds new Column objects, changed holds Columns carrying a new
   * default, dropColumns and resets hold column names, and dropConstraints holds constraint names
   * as text.
   */
  final Vector columns = new Vector(), sorts = new Vector(), foreignKeys = new Vector(), dropColumns = new Vector(),
      resets = new Vector(), changed = new Vector(), dropConstraints = new Vector();

  DdlStatement(int kind, TableName table) {
    super(0);
    this.kind = kind;
    this.table = table;
  }

  Expr resolve(Session session, int types) {
    resultInfo = session.constants.noResult;
    return this;
  }

  void execute(ConnectionSource connection) {
    DataStoreModel model = connection.model;
    try {
      switch(kind) {
        case CREATE_TABLE:
          model.createTable(table, columns(columns), sorts, foreignKeys);
          break;
        case CREATE_INDEX:
          model.createIndex(table, sort);
          break;
        case DROP_TABLE:
          model.dropTable(table);
          break;
        case DROP_INDEX:
          model.dropIndex(table, index);
          break;
        default:
          model.restructureTable(connection, table, columns(columns), dropColumns, resets, columns(changed), sorts,
                                 foreignKeys, dropConstraints, new Vector());
      }
    }
    finally {
      // Even a failed change may have altered the table.
      TableObj.ddlGeneration++;
    }
    // Reached only when the model call returned normally, so a failure leaves the update count
    // unchanged.
    connection.setUpdateCount(0);
  }

  /**
   * Copies the vector into a typed array; an empty vector gives an empty array.
   */
  private static Column[] columns(Vector v) {
    return (Column[]) v.toArray(new Column[v.size()]);
  }
}
