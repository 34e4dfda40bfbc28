/*
 * Describes the single row of database properties. addColumns adds thirteen typed columns from
 * COLUMNS, and fill appends one row of values in the same order, taken from the connection's
 * database and its transaction manager.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;

/** The row of database properties that DB_ADMIN reads and alters. */
public class DatabaseTable {
  /**
   * Alternating name and type pairs; the values fill passes follow this order, so the two must
   * change together.
   */
  private static final Object[] COLUMNS = {"STORE_VERSION", Variant.INT, "BLOCK_SIZE", Variant.INT,
    "DEFAULT_SCHEMA_NAME", Variant.STRING, "LOG_ENABLED", Variant.BOOLEAN, "LOG_BLOCK_SIZE", Variant.INT,
    "A_LOG_DIR", Variant.STRING, "B_LOG_DIR", Variant.STRING, "LOG_PREALLOCATE_COUNT", Variant.INT, "MAX_LOG_SIZE",
    Variant.INT, "MAX_OPEN_LOGS", Variant.INT, "RECORD_STATUS", Variant.BOOLEAN, "SOFT_COMMIT", Variant.BOOLEAN,
    "CHECKPOINT_FREQUENCY", Variant.INT};

  public static void addColumns(StorageDataSet dataSet) {
    for (Column c : Database.columns(COLUMNS))
      dataSet.addColumn(c);
  }

  // Adds the row of con's database to props (laid out by addColumns).
  static DataSet fill(DataStoreConnection con, DataSet props) {
    Database db = con.db();
    // Without a transaction manager, a fresh TxManager supplies default log settings; it is not
    // stored on db.
    TxManager t = db.tx != null ? db.tx : new TxManager();
    // DEFAULT_SCHEMA_NAME is always filled with an empty string.
    Database.addRow(props, new Object[] {Database.VERSION, con.getBlockSize(), "", db.transactional(), t.logBlockSize,
      t.aLogDir, t.bLogDir, t.preallocateCount, t.maxLogSize, t.maxOpenLogs, t.recordStatus, t.softCommit,
      t.checkFrequency});
    return props;
  }
}
