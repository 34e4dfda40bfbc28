/*
 * Holds one statement's SQL, parsed tree, parameter values, result cursor and batch, and lists the
 * tables it acquired so that releaseTables can clear their inUse flags. QueryEngine.parse and
 * execute read and fill it. insert, update and delete pass its updatable result to
 * QueryEngine.change. executeBatch replays queued SQL texts through fresh States and queued
 * parameter sets through this one.
 */
package com.borland.datastore.q2;

import com.borland.datastore.Cursor;
import com.borland.datastore.DataStoreConnection;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;
import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A statement: its SQL, parsed tree, parameters, result and batch. It is also the transaction that the
 * tables it acquires are registered with.
 */
public class State {
  public DataStoreModel model;
  public Cursor resultCursor;
  public String sql;
  public boolean mkUpdateable;
  public boolean prepared;
  public QueryStatement ast;
  public Exception paramEx;
  public long updateCount;
  public int rowLimit;
  public int fieldLimit;
  public RowBlob rowBlob;
  public boolean committed;
  /**
   * Starts empty; parse resizes it to the ? count, and a slot stays null until setParameter fills
   * it.
   */
  Variant[] params = new Variant[0];
  boolean executed;
  private final ArrayList<TableObj> tables = new ArrayList<>();
  private ArrayList<Object> batch = new ArrayList<>(); // SQL texts or parameter sets

  public void init(DataStoreModel model) {
    this.model = model;
  }

  /**
   * Closes the cursor before dropping it and frees the tables, so a closed statement holds
   * neither; model ends null, so init is needed before reuse.
   */
  public void closeState() {
    if(resultCursor != null)
      resultCursor.close();
    resultCursor = null;
    releaseTables();
    params = new Variant[0];
    batch.clear();
    ast = null;
    model = null;
  }

  void releaseTables() {
    for(TableObj t : tables)
      t.inUse = false;
    tables.clear();
  }

  public boolean isUpdateable() {
    // Updatable only when asked for and the parsed tree is a SELECT that resolve found updatable.
    return mkUpdateable && ast instanceof SelectExpr && ((SelectExpr) ast).updatable;
  }

  // The row id of the row the last INSERT added, under the name of the table's row id column.
  public Cursor getGeneratedKeysCursor(DataStoreConnection con) throws SQLException {
    // A key exists only after a DML statement changed rows; otherwise the cursor has an
    // INTERNALROW column and no row.
    boolean inserted = ast instanceof DmlStatement && updateCount > 0;
    String name = inserted ? model.findBestRowId(((DmlStatement) ast).target.stream.name.toString(), "INTERNALROW")
        : "INTERNALROW";
    Cursor keys = new Cursor(new Column[] {new Column(name, name, Variant.LONG)});
    if(inserted) {
      Variant id = new Variant();
      id.setLong(ast.getRowId());
      keys.addRow(new Variant[] {id});
    }
    return keys;
  }

  public PData getParameterInfo() throws SQLException {
    int n = params.length;
    if(ast == null || n == 0)
      return null;
    PData p = new PData();
    p.types = new byte[n];
    p.modes = new byte[n];
    p.precision = new int[n];
    p.scales = new int[n];
    p.objectTypenames = new String[n];
    for(int i = 0; i < n; i++) {
      Op o = ast.params[i];
      p.types[i] = (byte) o.resultInfo.type.variantType;
      p.modes[i] = 1; // input
      Column c = o.column == null ? null : o.column.column;
      p.precision[i] = c == null ? -1 : c.getPrecision();
      p.scales[i] = c == null ? -1 : c.getScale();
      p.objectTypenames[i] = c == null ? null : c.getJavaClass();
    }
    return p;
  }

  public void addBatch(String sql) throws SQLException {
    batch.add(sql);
  }

  public void addBatch(QueryEngine engine) throws SQLException {
    // A copy of the array, so later setParameter calls, which put new Variants into the slots,
    // leave the queued set as it was.
    batch.add(params.clone());
  }

  public void clearBatch() throws SQLException {
    batch.clear();
  }

  // Runs and clears the batch; on a failure the counts so far go with the BatchUpdateException.
  public int[] executeBatch(QueryEngine engine) throws SQLException {
    int[] counts = new int[batch.size()];
    try {
      for(int i = 0; i < counts.length; i++) {
        Object b = batch.get(i);
        try {
          if(b instanceof String) {
            // A separate State keeps this statement's tree, parameters and result untouched by a
            // queued SQL text.
            State s = new State();
            s.init(model);
            s.sql = (String) b;
            engine.parse(s);
            engine.execute(s);
            counts[i] = (int) s.updateCount;
            s.closeState();
          } else {
            // This statement runs with each queued set in turn and keeps the last one afterwards.
            params = (Variant[]) b;
            engine.execute(this);
            counts[i] = (int) updateCount;
          }
        }
        catch(Exception e) {
          // If entry 2 of 4 fails, the exception carries the counts of entries 0 and 1.
          throw new BatchUpdateException(e.getMessage(), Arrays.copyOf(counts, i), e);
        }
      }
    }
    finally {
      // Cleared on failure too, so a failed batch is not run again.
      batch.clear();
    }
    return counts;
  }

  // values: one per result column and then the row's position, unassigned on the insert row.
  public void insert(QueryEngine engine, Variant[] values) throws SQLException {
    engine.change(this, values, -1);
  }

  public void update(QueryEngine engine, Variant[] values) throws SQLException {
    // The last value is the row's position in the result, passed as row.
    engine.change(this, values, values[values.length - 1].getLong());
  }

  public void delete(QueryEngine engine, long row) throws SQLException {
    engine.change(this, null, row);
  }

  TableObj findTable(TableName name) {
    for(TableObj t : tables)
      if(t.fileName.equals(name.toString()) && t.getDataSet() != null)
        return t;
    return null;
  }

  void register(TableObj table) {
    if(!tables.contains(table))
      tables.add(table);
  }
}
