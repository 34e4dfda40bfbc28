/*
 * Runs a DELETE by building an internal SELECT of row ids over the first source table, filtered by
 * the statement's condition, and then removing each matching row by its id. Without a condition it
 * records the table's row count and deletes every row in one call. With a condition, a non-table
 * result of up to ten rows is copied into an id list so the cursor can be closed before deleting.
 * A larger result is materialized and walked, and a table cursor is walked directly. The deleted
 * count is stored and also published to the connection.
 */
package com.borland.datastore.q2;

import com.borland.datastore.Cursor;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.StorageDataSet;

class DeleteExpr extends QueryStatement {
  SelectExpr query;
  /**
   * Rows deleted by the last execute, returned by getUpdateCount.
   */
  int rowCount;

  Expr[] exprs;
  PlanNode plan;

  Expr[] getColumnList() {
    return exprs;
  }

  void attach(ParseNode node, int i) {
    QueryError.notSupported();
  }

  int getUpdateCount() {
    return rowCount;
  }

  void execute(ConnectionSource connection) {
    // The transaction is begun before any rows are touched, so the deletes below run inside it.
    connection.txManager.begin(true);

    StorageDataSet table = query.sources[0].getTableRef().table.getDataSet();

    if(query.where == null) {
      // The count must be read before deleteAllRows, since afterwards the table would report zero
      // rows.
      rowCount = table.getRowCount();
      table.deleteAllRows();
    } else {
      rowCount = 0;

      Cursor cursor = query.open(connection);

      if(cursor.first()) {
        // A non-table cursor is either reduced to a short id list (and closed) or materialized
        // before deletion; a table cursor skips this and is deleted from in the loop below.
        if(!cursor.isTable()) {

          // A short result is deleted after closing the cursor; a longer one is materialized first.
          long[] deleteKeys = collectRowIds(cursor);

          if(deleteKeys == null) {
            cursor = connection.txManager.materialize(connection, cursor, true, false);
            cursor.first();
          } else {
            cursor.close();
            cursor = null;

            // Stops at the -1 sentinel or the array end; e.g. 3 matches give ids in slots 0 to 2
            // and -1 in slot 3, so 3 rows are deleted and rowCount ends at 3.
            for(int i = 0; i < deleteKeys.length && deleteKeys[i] >= 0; i++, rowCount++) {
              MatrixData.deleteRow(table, deleteKeys[i]);
            }
          }
        }

        // A null cursor means the id-list path already did the deleting.
        if(cursor != null) {
          do {
            // Column 0 is the row id selected by the query built in the constructor.
            MatrixData.deleteRow(table, cursor.getValue(0).getLong());
            rowCount++;
          } while(cursor.next());

          cursor.close();
        }
      } else
        cursor.close();
    }

    connection.setUpdateCount(rowCount);
  }

  // Returns the row ids terminated by -1, or null if the cursor holds more rows than fit.
  private long[] collectRowIds(Cursor cursor) {
    // Trace: with 10 rows the loop stops at i == 10 without calling next, the extra next() returns
    // false and the full array is kept with no sentinel; with 11 rows that next() returns true and
    // null is returned.
    final int DELETE_LIST_SIZE = 10;
    long[] deleteKeys = new long[DELETE_LIST_SIZE];

    int i = 0;
    do {
      deleteKeys[i++] = cursor.getValue(0).getLong();
    } while(i < deleteKeys.length && cursor.next());

    if(i < deleteKeys.length)
      deleteKeys[i] = -1L;
    else if(i == deleteKeys.length)
      if(cursor.next())
        deleteKeys = null;

    return deleteKeys;
  }

  Expr resolve(Session session, int types) {
    query.resolve(session, -7);
    // A DELETE yields no result set, so its result info is the session's no-result constant.
    super.resultInfo = session.constants.noResult;
    return this;
  }

  boolean isReusable(ConnectionSource connection) {
    return false;
  }

  DeleteExpr(int queryId, Expr table, Expr condition, ExprList exprList) {
    super(queryId);

    ExprList from = ExprList.create();
    from.add(table);
    // select only the internal row id of each matching row
    ColumnRef column = new ColumnRef(0,
                                         TableName.ROW_ID,
                                         null,
                                         null,
                                         null);
    SelectItem element = new SelectItem(0,
                                         column,
                                         null);
    ExprList selectList = ExprList.create();
    selectList.insert(0,
                                           element);
    query = new SelectExpr(queryId,
                                   false,
                                   selectList,
                                   null,
                                   from,
                                   condition,
                                   null,
                                   null);
    // Kept only to be handed back by getColumnList.
    exprs = ExprList.toArray(exprList);
  }
}
