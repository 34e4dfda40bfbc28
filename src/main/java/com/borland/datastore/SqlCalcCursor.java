package com.borland.datastore;

import com.borland.dx.dataset.Column;
import java.util.Arrays;

/**
 * A cursor whose rows are calculated rather than read from a table: a subclass gives its columns to init
 * and adds its rows.
 */
public abstract class SqlCalcCursor extends Cursor {
  public SqlCalcCursor() {
    super(new Column[0]);
  }

  // The cursor gets the first count columns; its rows are added by the subclass, so the source, fieldMap
  // and flag describe nothing to read from.
  protected void init(DataStoreConnection con, Object source, int[] fieldMap, int count, Column[] columns,
                      boolean flag) {
    this.columns = Arrays.copyOf(columns, count);
  }

  public boolean isCalc() {
    return true;
  }
}
