/*
 * Stores the rows of a StorageDataSet and keeps its indexes in step with every insert, update,
 * delete and restore, reaching the row structure in super.g and the row cursor in super.e. Three
 * persistent indexes, for deleted, updated and inserted rows, are opened lazily on first need.
 * Each sits on a hidden, non-resolvable TableDataSet with its own store and stream id -16382,
 * -16380 or -16381. Column changes collect in the restructure object in super.d, which
 * prepareRestructure must create before addColumn, dropColumn, moveColumn or changeColumn run.
 * openData binds super.g first; a() later closes the indexes and auxiliary views.
 */
package com.borland.datastore;

import com.borland.dx.dataset.CalcAggFieldsListener;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.DirectIndex;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.ValidationException;
import com.borland.dx.dataset.Variant;

import java.util.Locale;

class jb extends xd
{
  w e;
  /**
   * Not read by any method here.
   */
  private int v = -1;
  /**
   * Row id last positioned by b(long).
   */
  private long u;
  private boolean q;
  /**
   * When true, a row update first runs uniqueCheck on every open index.
   */
  boolean o;
  // set by f() once the default index and the row state are prepared, cleared again by a()
  boolean k;
  /**
   * Reusable buffer that restoreStoreRow fills with a row's original values; built on first use
   * and dropped by a().
   */
  RowVariant[] b;
  /**
   * Per-operation flags shared with the index code; created by r() and reset before each update.
   */
  pc l;
  /**
   * When true, every write method stops at v() and raises a read-only error.
   */
  private boolean h;
  private boolean a;
  /**
   * Index builder running in the private index-building helper, kept so cancelOperation can reach
   * it.
   */
  private vb f;
  /**
   * Restructurer running inside restructure(), kept so cancelOperation can reach it.
   */
  private dc g;
  /**
   * Hidden store backing the deleted-rows index.
   */
  private fc s;
  /**
   * Hidden store backing the updated-rows index; original row values are read from it.
   */
  private fc i;
  /**
   * View of the deleted-rows index; setStatus sends it any status with bit 0x1 set.
   */
  ib r;
  /**
   * Default index, which getStatus reads and the index factories return when nothing more specific
   * applies.
   */
  ib c;
  /**
   * Row id of the row last stored by insertRow or a(long, int).
   */
  long n;
  /**
   * Source row of the last insertRow; a(long, int) clears it.
   */
  ReadRow m;
  DataStoreConnection t;
  /**
   * Single auxiliary view, created by b(StorageDataSet, MatrixData, int) and closed by k().
   */
  de p;
  /**
   * Auxiliary views, grown by one slot per view and matched to datasets by column names.
   */
  de[] w;
  l j;
  mb d;

  public void updateProperties(StorageDataSet ds)
  {
    // g() returns true here, so this copies the dataset's resolvable flag.
    resolvable = (g() && ds.isResolvable());
  }

  /**
   * Finds out whether the key is used by the row structure, an open index or an auxiliary view.
   * Each persistent index is opened first when the connection's check on super.b with that index's
   * stream id returns true.
   */
  final boolean a(d key)
  {
    if (super.g.a(key)) return true;
    for (int i = 0; i < indexesLength; i++)
      if (((wd)(bc)indexes[i]).g.a(key))return true;
    if ((p != null) && (((xd)p).g.a(key))) return true;
    if (w != null)
    {
      for (int i = 0; i < w.length; i++)
        if (((xd)w[i]).g.a(key)) return true;
    }
    DataStoreConnection conn = (DataStoreConnection)key.d;
    if ((insertIndex == null) && (conn.a(super.b, -16381)))
      openPersistentIndex(4);
    if ((insertIndex != null) && (((wd)(bc)insertIndex).g.a(key))) return true;
    if ((updateIndex == null) && (conn.a(super.b, -16380)))
      openPersistentIndex(2);
    if ((updateIndex != null) && (((ib)updateIndex).g.a(key))) return true;
    if ((deleteIndex == null) && (conn.a(super.b, -16382)))
      openPersistentIndex(1);
    return (deleteIndex != null) && (((ib)deleteIndex).g.a(key));
  }

  /**
   * Passes every open index key, each auxiliary view key and the update and delete index keys to
   * super.a with the old and new name. The update and delete indexes are opened first if needed.
   */
  final void a(String oldName, String newName)
  {
    for (int i = 0; i < indexesLength; i++)
    {
      yd indexKey = ((wd)(bc)indexes[i]).g;
      super.a.a(t, indexKey, oldName, newName);
    }
    if (p != null) super.a.a(t, ((xd)p).g, oldName, newName);
    if (w != null)
    {
      for (int i = 0; i < w.length; i++)
        super.a.a(t, ((xd)w[i]).g, oldName, newName);
    }
    openPersistentIndex(2);
    if (updateIndex != null) super.a.a(t, ((ib)updateIndex).g, oldName, newName);
    openPersistentIndex(1);
    if (deleteIndex != null) super.a.a(t, ((ib)deleteIndex).g, oldName, newName);
  }

  /**
   * prevcol goes through xd.a, as in addColumn, before super.d records the change. super.d must
   * already exist.
   */
  public void changeColumn(int ordinal, Column col, Column prevcol)
  {
    xd.a(prevcol);
    super.d.a(ordinal, prevcol, this);
  }

  public final String getStoreClassName()
  {
    // Returns null if any link in the chain is missing.
    if ((super.g == null) || (((yd)super.g).p == null) || (((yd)super.g).p.b == null)) {
      return null;
    }
    return ((yd)super.g).p.b.i;
  }

  private void a(xd owner, DirectIndex index, int kind)
  {
    addIndex(index, kind);
  }

  public void addIndex(DirectIndex directindex, int i)
  {
    super.addIndex(directindex, i);
  }

  public boolean getNeedsRestructure()
  {
    return (super.d != null) && (super.d.b());
  }

  /**
   * Attaches the pending restructure to the stream properties found under the store name, then
   * lets super.a apply it. Missing properties are reported through DataStoreException.s.
   */
  public void commitRestructure(StorageDataSet tabledataset)
  {
    String storeName = tabledataset.getStoreName();
    StreamProperties streamproperties = super.a.a(j, storeName);
    if (streamproperties == null) DataStoreException.s(storeName);
    streamproperties.o = super.d;
    super.a.a(t, tabledataset, this, streamproperties);
  }

  public void prepareRestructure(StorageDataSet ds)
  {
    // The first call creates the restructure object. Later calls for the same dataset keep it. For
    // a different dataset, a pending object that reports b() as true is kept and reported through
    // DataStoreException.jb; otherwise it is replaced.
    if (super.d == null)
    {
      super.d = new nc(ds);
      d.a(ds, 7, true);
    }
    else
    {
      if (super.d.e != ds)
      {
        if (super.d.b())
        {
          DataStoreException.jb();
          return;
        }
        super.d = new nc(ds);
      }
    }
  }

  final void a(DataStoreConnection mystorage)
  {
    t = mystorage;
    super.f = mystorage;
    if (mystorage != null)
    {
      // The store becomes read-only when the a flag is set or the connection's rights lack bit
      // 0x8.
      h = (a) || ((mystorage.getRights() & 0x8) == 0);
      j.a = mystorage.db;
    }
    else
    {
      j.a = null;
    }
  }

  final Column[] i()
  {
    return d.d().cloneColumns();
  }

  final DirectIndex n()
  {
    return insertIndex;
  }

  public final boolean dropIndex(SortDescriptor sortdescriptor, Locale locale, RowFilterListener rowfilterlistener,
      int kind, int flags)
  {
    // A descending index is dropped together with the ascending copy that the index-building
    // helper registered for it.
    if ((sortdescriptor != null) && (sortdescriptor.isDescending()))
    {
      SortDescriptor descend = a(sortdescriptor);
      dropIndex(descend, locale, rowfilterlistener, kind, flags);
    }
    if (super.dropIndex(sortdescriptor, locale, rowfilterlistener, kind, flags))
    {
      return true;
    }
    // Falls back to super.a, which is given the store name, the sort and the filter, when the
    // superclass finds no matching index.
    return super.a.a(t, d.b, sortdescriptor, rowfilterlistener);
  }

  public void freeFetchIndex()
  {
    yd indexkey;
    indexkey = super.a.a(super.b, this);
    if (indexkey != null)
      super.a.a(t, super.b, indexkey);
  }

  /**
   * The fields are copied to locals because a finally block may clear them between the null check
   * and the call.
   */
  public void cancelOperation()
  {
    dc runner = g;
    if (runner != null)
      runner.cancelLoad();
    vb task = f;
    if (task != null)
      task.cancelLoad();
  }

  public MatrixData restructure(StorageDataSet tabledataset, CalcFieldsListener calcfieldslistener,
      CalcAggFieldsListener calcaggfieldslistener)
  {
    // The restructurer stays in g only while it runs, and the finally block clears it even if it
    // fails.
    try
    {
      dc storerestructurer;
      storerestructurer = new dc();
      g = storerestructurer;
      storerestructurer.a(tabledataset, this, super.d, calcfieldslistener, calcaggfieldslistener);
      super.a.w();
      return null;

    }
    finally
    {
      g = null;
    }
  }

  void a(int i)
  {
    // Nothing is notified until a row structure and a connection are bound.
    if ((super.g == null) || (t == null)) {
      return;
    }
    for (int index = 0; index < indexesLength; index++)
      indexes[index].note(i);
    if (insertIndex != null) insertIndex.note(i);
    if (deleteIndex != null) deleteIndex.note(i);
    if (updateIndex != null) updateIndex.note(i);
    if (w != null)
    {
      for (int index = 0; index < w.length; index++) {
        w[index].a(i);
      }
    }
    if (p != null) p.a(i);
    super.a(i);
  }

  void a()
  {
    // k is cleared so the next f() prepares the default index and row state again.
    b = null;
    k = false;
    closeIndexes();
    j();
    k();
    super.a();
  }

  public final void getOriginalVariant(long rownum, int i, Variant targetvariant)
  {
    // Opens the updated-rows store first. getOriginalRow skips this step, so that store must
    // already be open when it is called.
    if (updateIndex == null) s();
    this.i.getVariant(rownum, i, targetvariant);
  }

  public final void getOriginalRow(long rownum, Variant[] variants)
  {
    i.getRowData(rownum, variants);
  }

  public void getUpdatedRows(StorageDataSet storagedataset, DataSetView view)
  {
    // Opens the updated-rows index if needed, gives its hidden dataset the source table and schema
    // names, and points the view at it.
    if (updateIndex == null) {
      s();
    }
    if (updateIndex != null)
    {
      fc storedataview = (fc)updateIndex.getData();
      a(storagedataset, storedataview.e);
      MatrixData.setStorageDataSet(view, storedataview.e);
    }
  }

  private final void a(StorageDataSet ds, StorageDataSet tds)
  {
    MatrixData.setTableName(tds, ds.getTableName());
    tds.setSchemaName(ds.getSchemaName());
  }

  public void getDeletedRows(StorageDataSet storagedataset, DataSetView view)
  {
    // Same as getUpdatedRows, but for the deleted-rows index.
    if (deleteIndex == null) {
      p();
    }
    if (deleteIndex != null)
    {
      fc storedataview = (fc)deleteIndex.getData();
      a(storagedataset, storedataview.e);
      MatrixData.setStorageDataSet(view, storedataview.e);
    }
  }

  public int getStatus(long i)
  {
    return c.getStatus(i);
  }

  public void setStatus(long i, int status)
  {
    // Bit 0x1 sends the status to the deleted-rows view r, so that index must be open. For
    // example, status 9 goes to r and status 8 goes to c.
    if ((status & 0x1) != 0) {
      r.setStatus(i, status);
    }
    else
    {
      c.setStatus(i, status);
    }
  }

  public final void getModifiedRows(DataSet first, DataSet second, DataSet third)
  {
  }

  /**
   * Moves the row structure to row i and loads its values into the cursor's variant array, which
   * the caller gets back.
   */
  final RowVariant[] b(long i)
  {
    super.g.g(i);
    super.e.a(((Cursor)super.e).d);
    u = i;
    return ((Cursor)super.e).d;
  }

  final void a(long i)
  {
    super.g.f(i);
  }

  public void emptyStoreRow(long i)
  {
    // Marks the row with the empty flag set, then removes it from the indexes.
    a(i, true);
    indexDelete(i);
    if ((super.a.y.n_3) != 0)
      super.a.w();
  }

  private void a(long i, boolean empty)
  {
    // Opens the deleted-rows index when the store is resolvable, then sets the delete flags in l
    // before super.g.c removes the row.
    if ((deleteIndex == null) && (resolvable))
      p();
    l.n = true;
    l.o = (empty ? 1 : 0);
    super.g.c(i);
    if ((super.a.y.n_3) != 0)
      super.a.w();
  }

  public void deleteStoreRow(long i)
  {
    // Resolvable stores mark the row with the empty flag off, while non-resolvable ones empty it.
    a(i, !resolvable);
  }

  final void l()
  {
    indexUpdateCount -= 1;
  }

  private final void a(long i, RowVariant[] rowvariants, Column[] columns, boolean skipOriginal)
  {
    // Core update. Original values are kept only when the store is resolvable, and l.i gets the
    // variants mapped to the new column layout.
    if (h) v();
    if ((updateIndex == null) && (resolvable)) s();
    l.i = a(rowvariants);
    if (o)
    {
      for (int index = 0; index < indexesLength; index++)
        indexes[index].uniqueCheck(i, rowvariants, true);
    }
    // When the column at super.g.pb changed, its new long value must pass super.g.a, or h() raises
    // a duplicate key.
    if ((super.g.pb > -1) && (rowvariants[super.g.pb].changed))
    {
      long keyval = rowvariants[super.g.pb].getLong();
      if (!super.g.a(keyval))
        h();
    }
    else
    {
      // The flags are reset so super.g.j reports fresh state for this row. The cursor is rewritten
      // only if l.a stays false or index updates are pending.
      l.n = false;
      l.a = false;
      l.o = 0;
      l.k = false;
      super.g.j(i);
      if ((!l.a) || (indexUpdateCount > 0)) {
        super.e.a(true, l.m, 0, l.l);
        if (indexUpdateCount > 0) {
          indexUpdate(i);
        }
        if (!l.a) {
          super.g.a(super.e, false);
        }
      }
    }
    // The previous values go to the updated-rows index unless the caller is restoring them.
    if ((saveOriginal) && (!skipOriginal)) updateIndex.addStore(i);
  }

  final void h()
  {
    // Calls db.ab() before raising the duplicate-key error for the AUTOINCREMENT column.
    if (t != null) ((DataStoreConnection)t).db.ab();
    ValidationException.duplicateKey(d.d(), "AUTOINCREMENT");
  }

  public final void restoreStoreRow(long i)
  {
    if (h) v();
    if (b == null) b = xd.a(d.c());
    if (updateIndex == null) s();
    getOriginalRow(i, b);
    // Every column is marked changed so each index re-sorts the restored values.
    for (int index = 0; index < b.length; index++)
      b[index].changed = true;
    markIndexesForUpdate(b);
    // skipOriginal is true so the restored values are not saved again as an original. Status 8 is
    // then set.
    a(i, b, null, true);
    if (updateIndex != null) updateIndex.delete(i);
    setStatus(i, 8);
    if ((super.a.y.n_3) != 0)
      super.a.w();
  }

  public void updateStoreRow(long i, RowVariant[] rowvariants, Column[] columns)
  {
    if (h) v();
    a(i, rowvariants, columns, false);
    if ((super.a.y.n_3) != 0)
      super.a.w();
  }

  public final long replaceLoadedRow(long i, ReadWriteRow readwriterow, RowVariant[] rowvariants, int status)
  {
    // An existing row with status 8 is overwritten in place and keeps its id. Any other row,
    // including i == -1, is inserted as a new row.
    if ((i != -1) && (getStatus(i) == 8))
    {
      a(i, rowvariants, null, true);
      setStatus(i, status);
      if ((super.a.y.n_3) != 0)
        super.a.w();
      return i;
    }
    return insertRow(readwriterow, rowvariants, status);
  }

  final void t()
  {
    // Prepares a delete. Each index gets the row offsets first.
    if (indexesLength > 0)
    {
      super.e.getRowOffsets();
      for (int index = 0; index < indexesLength; index++)
        indexes[index].prepareDelete();
    }
    if (resolvable)
    {
      // Status bit 0x4 makes the row leave the inserted-rows index. Otherwise bit 0x2 makes its
      // saved original leave the updated-rows index.
      l.e = super.e.y();
      l.j = ((short)(l.e | 0x1));
      if ((l.e & 0x6) != 0)
      {
        if ((l.e & 0x4) != 0)
        {
          if (insertIndex == null) q();
          insertIndex.prepareDelete();
          insertIndex.deleteStore(-1L);
        }
        else if ((l.e & 0x2) != 0)
        {
          if (updateIndex == null) s();
          updateIndex.prepareDelete();
          updateIndex.deleteStore(super.e.a(0));
        }
      }
      if (deleteIndex != null) deleteIndex.prepareInsert();
    }
  }

  final void u()
  {
    // Prepares an update. l.j gets what saveRow returns for the low 16 status bits.
    l.e = super.e.y();
    l.j = ((short)saveRow(l.e & 0xFFFF));
    l.d = resolvable;
    if ((indexUpdateCount > 0) && (indexesLength > 0))
    {
      super.e.getRowOffsets();
      for (int index = 0; index < indexesLength; index++)
        indexes[index].prepareUpdate();
    }
    if (saveOriginal)
    {
      l.j = ((short)(l.j | 0x2));
      if (updateIndex != null)
      {
        // A row whose original was saved before (bit 0x2) loses that entry before the new original
        // goes in.
        if ((l.e & 0x2) != 0)
          updateIndex.deleteStore(super.e.a(0));
        updateIndex.prepareInsert();
      }
    }
  }

  /**
   * Adds the new row to each maintained index. A failure in a unique index is undone before the
   * duplicate-key error is raised.
   */
  private final void a(int status, long row, int savedCount, long savedLast)
  {
    for (int index = 0; index < indexesLength; index++)
    {
      DirectIndex directindex = indexes[index];
      if (directindex.isIndexMaintained())
      {
        directindex.prepareInsert();
        if (!directindex.addStore(row))
        {
          SortDescriptor sortdescriptor = directindex.getSort();
          if ((sortdescriptor != null) && (sortdescriptor.isUnique()))
          {
            // undo the inserts already made into the preceding indexes
            for (int undo = 0; undo < index; undo++)
            {
              DirectIndex previous = indexes[undo];
              previous.prepareInsert();
              previous.deleteStore(0L);
            }
            ((yd)super.g).c.a(row);
            super.g.p(savedCount);
            super.g.y = savedLast;
            if (t != null) ((DataStoreConnection)t).db.ab();
            ValidationException.duplicateKey(d.d(),
                ((bc)indexes[index]).getSort());
          }
        }
      }
    }
    if ((insertIndex != null) && (resolvable) && ((status & 0x4) != 0))
      insertIndex.prepareInsert();
  }

  final boolean a(StreamProperties streamproperties)
  {
    // True for the same restructure object. Properties carrying bb need a pending restructure that
    // accepts them. Otherwise the match holds only when none is pending.
    if (streamproperties.o == super.d) {
      return true;
    }
    if (streamproperties.bb != null) {
      if (super.d == null) return false;
      return super.d.a(streamproperties);
    }
    return super.d == null;
  }

  final RowVariant[] a(RowVariant[] variants)
  {
    // With no pending restructure the variants pass through unchanged.
    if (super.d == null) return variants;

    return super.d.a(variants);
  }

  public void moveColumn(int ordinal, int dest)
  {
    super.d.a(ordinal, dest);
  }

  public void dropColumn(int ordinal)
  {
    super.d.b(ordinal);
  }

  public void addColumn(Column col)
  {
    xd.a(col);
    super.d.a(col);
  }

  final void a(nc storerestructure)
  {
    super.d = storerestructure;
    // The hidden update and delete stores share the restructure so their columns change together.
    if (i != null) ((xd)i).d = storerestructure;
    if (((s != null))) ((xd)s).d = storerestructure;
  }

  final int b(int ordinal)
  {
    // Returns the ordinal unchanged when no restructure is pending, so 3 maps to 3.
    if (super.d == null) return ordinal;

    return super.d.d(ordinal);
  }

  final void a(long i, int status)
  {
    n = i;
    m = null;
    // Commits the cursor. Success also records the row in the inserted-rows index when the store
    // is resolvable and status has bit 0x4.
    if ((super.g.b(super.e)))
    {
      if ((insertIndex != null) && (resolvable) && ((status & 0x4) != 0))
        insertIndex.addStore(n);
      if ((super.a.y.n_3) != 0) super.a.w();
    }
    else
    {
      h();
    }
  }

  public final long insertRow(ReadRow readrow, RowVariant[] rowvariants, int i)
  {
    if (h) v();
    // Order matters here: open the insert index, map the variants, save the count and last id for
    // undo, store the row, update the indexes, then commit.
    if ((insertIndex == null) && (resolvable) && ((i & 0x4) != 0))
      q();
    if (super.d != null) rowvariants = a(rowvariants);
    boolean stored = false;
    int savedCount = super.g.r();
    long savedLast = super.g.y;
    n = super.g.a(rowvariants, (short)i);
    m = readrow;
    a(i, n, savedCount, savedLast);
    // When super.g.pb is at least 0 and the new id differs from super.g.y, the commit goes through
    // a(super.e, false); otherwise through b(super.e).
    if ((super.g.pb > -1) && (n != super.g.y))
      stored = super.g.a(super.e, false);
    else
      stored = super.g.b(super.e);
    if (stored) {
      if ((insertIndex != null) && (resolvable) && ((i & 0x4) != 0))
        insertIndex.addStore(n);
      if ((super.a.y.n_3) != 0) super.a.w();
      return n;
    }
    h();
    return 0L;
  }

  private final void v()
  {
    DataSetException.readOnlyStore(d.b);
  }

  /**
   * Builds a hidden, non-resolvable dataset over an fc store with the given stream id. Its columns
   * come from the restructure's dataset when one is pending, so the layout matches.
   */
  private final fc a(jb owner, int streamId, int kind, int flags)
  {
    TableDataSet tablestore = new TableDataSet();
    tablestore.setStoreName(d.b);
    tablestore.setResolvable(false);
    fc viewstore = new fc(t, super.a, this, owner, tablestore, streamId, kind, flags);
    tablestore.setStore(viewstore);
    if (super.d == null)
      tablestore.setColumns(d.cloneColumns());
    else
      tablestore.setColumns(((StorageDataSet)super.d.c).cloneColumns());
    tablestore.open();
    ec indexview = new ec(this, viewstore, streamId, kind, flags);
    a(viewstore, indexview, kind);
    ((xd)viewstore).d = super.d;
    // Only the deleted-rows view is kept in r, for setStatus.
    if (streamId == -16382) r = indexview;
    return viewstore;
  }

  private final void p()
  {
    // Deleted-rows store with stream -16382, kind 1 and no owner.
    s = a(null, -16382, 1, 0);
  }

  private final void s()
  {
    // Updated-rows store with stream -16380 and kind 2. The main cursor shares its row stream
    // buffer when it has one.
    i = a(this, -16380, 2, 1);
    kb rowstreambuff = ((Cursor)((xd)i).e).cb;
    if (rowstreambuff != null) ((Cursor)super.e).cb.c = rowstreambuff;
  }

  private final void q()
  {
    // Asks super.a for an existing insert index first; if none opens, makes a new key with an
    // empty sort and registers it as kind 4.
    if (insertIndex == null) super.a.a(this, -16381);
    if (insertIndex == null)
    {
      SortDescriptor sortdescriptor = new SortDescriptor(new String[0]);
      yd indexkey = super.a.a(t, d, sortdescriptor, null, 4, 1, -16381, j);
      a(this, new bc(d, this, indexkey, null, null, sortdescriptor, 4, 1), 4);
    }
  }

  final jb m()
  {
    // Opens the deleted-rows index if needed and returns its data as a jb.
    openPersistentIndex(1);
    return (jb)deleteIndex.getData();
  }

  static final jb c(StorageDataSet storagedataset)
  {
    return (jb)MatrixData.getData(storagedataset).getData();
  }

  final jb o()
  {
    openPersistentIndex(2);
    return (jb)updateIndex.getData();
  }

  public final void openPersistentIndex(int i)
  {
    // Kinds 1, 2 and 4 open the delete, update and insert index; repeat calls and other values do
    // nothing.
    switch (i)
    {
    case 1: 
      if (deleteIndex == null) p();
      break;
    case 2: 
      if (updateIndex == null) s();
      break;
    case 4: 
      if (insertIndex == null) q();
      break;
    }
  }

  final void r()
  {
    // Sized to the cursor's variant count.
    l = new pc(super.e, ((Cursor)super.e).d.length, this);
  }

  boolean f()
  {
    // Runs once until a() clears k, and returns true only on that run.
    if (!k)
    {
      d();
      super.a.a(this, -16377);
      super.a.a(this, -16379);
      r();
      k = true;
      return true;
    }
    return false;
  }

  private wd a(StorageDataSet storagedataset, SortDescriptor sortdescriptor,
      RowFilterListener rowfilterlistener, DataRow datarow, RowVariant[] rowvariants, int kind, int flags)
  {
    try
    {
      boolean descending = false;
      descending = (sortdescriptor) != null && (sortdescriptor.isDescending()) && (sortdescriptor.getIndexName() == null);
      SortDescriptor lookup = sortdescriptor;
      String[] keys = sortdescriptor == null ? null : sortdescriptor.getKeys();
      // A single auto-increment key without a filter reuses the row structure, so no index is
      // built, for example keys ["ID"].
      if ((keys) != null && (keys.length == 1)
          && (storagedataset.getColumn(keys[0]).isAutoIncrement())
          && (rowfilterlistener == null))
      {
        return new bc(d, this, super.g, null, null, sortdescriptor, kind, flags);
      }
      // A descending sort without an index name reuses the ascending copy's key under the
      // descending descriptor.
      if (descending)
      {
        lookup = a(sortdescriptor);
        wd storeindex = (bc)findIndex(lookup, storagedataset.getLocale(), rowfilterlistener, kind, flags);
        if (storeindex != null)
        {
          return new bc(d, this, storeindex.g, storeindex.e, null, sortdescriptor, kind, flags);
        }
      }
      wd index;
      // The builder is kept in f for cancelOperation and cleared in the finally block.
      f = new vb();
      index = f.a(t, super.a, storagedataset, lookup, rowfilterlistener, datarow, rowvariants, kind,
          flags);

      super.a.w();
      // A newly built descending index is registered in ascending form, and a descending wrapper
      // is returned.
      if (descending)
      {
        a(this, index, kind);
        return new bc(d, this, index.g, index.e, null, sortdescriptor, kind, flags);
      }
      return index;

    }
    finally
    {
      f = null;
    }
  }

  private final SortDescriptor a(SortDescriptor sortdescriptor)
  {
    // Copies name, keys, case, uniqueness and locale but passes null descending flags.
    return new SortDescriptor(sortdescriptor.getIndexName(), sortdescriptor
        .getKeys(), null, sortdescriptor.isCaseInsensitive(), sortdescriptor
        .isUnique(), sortdescriptor.getLocaleName());
  }

  final void d()
  {
    if (c == null)
      c = new ib(this, 14, 17);
  }

  public DirectIndex createIndex(StorageDataSet storagedataset, SortDescriptor sortdescriptor,
      RowFilterListener rowfilterlistener, DataRow datarow, RowVariant[] rowvariants, int kind, int flags)
  {
    // Kinds 1 and 2 get the default index, and kind 4 gets the insert index. A sort or filter gets
    // a built index, and anything else falls back to c.
    d();
    if (g()) {
      if (kind == 1)
        return c;
      if (kind == 2)
        return c;
      if (kind == 4)
      {
        q();
        return insertIndex;
      }
      if ((sortdescriptor != null) || (rowfilterlistener != null))
      {
        wd index;
        index = a(storagedataset, sortdescriptor, rowfilterlistener, datarow, rowvariants, kind, flags);
        if (index != null) return index;
      }
    }
    return c;
  }

  public DirectIndex findIndex(SortDescriptor sortdescriptor, Locale locale, RowFilterListener rowfilterlistener, int kind,
      int flags)
  {
    // Kind 4 falls through to the superclass only when no insert index is open.
    if (kind == 1) return c;
    if (kind == 2) return c;
    if (kind == 4) {
      if (insertIndex != null)
        return insertIndex;
    }
    else if ((sortdescriptor == null) && (rowfilterlistener == null))
      return c;
    return super.findIndex(sortdescriptor, locale, rowfilterlistener, kind, flags);
  }

  void b(SortDescriptor sortdescriptor)
  {
  }

  final de a(Column[] columns, int type,
      yd indexkey)
  {
    de auxview = new de(super.a, super.f, columns, type, super.b, indexkey);
    // Appends a view; two existing views give a new array of three with the new one at index 2.
    int count = w == null ? 0 : w.length;
    de[] grown = new de[count + 1];
    if (count > 0) {
      System.arraycopy(w, 0, grown, 0, count);
    }
    w = grown;
    w[count] = auxview;
    return auxview;
  }

  private final void j()
  {
    if (w != null)
    {
      for (int i = 0; i < w.length; i++) {
        w[i].a();
      }
      w = null;
    }
  }

  /**
   * Returns the view whose columns match the dataset's by count and by name in order; A,B against
   * A,C fails at index 1.
   */
  final de b(StorageDataSet storagedataset)
  {
    if (w != null)
    {
      for (int i = 0; i < w.length; i++)
      {
        Column[] columns = w[i].b;
        if (columns.length == ((ReadRow)storagedataset).getColumnCount())
        {
          Column[] setColumns = ((ReadRow)storagedataset).getColumns();
          int length = columns.length;
          int index;
          for (index = 0; (index < length)
              && (columns[index].getColumnName()
              .equals(setColumns[index].getColumnName())); index++);
          if (index >= length) return w[i];
        }
      }
    }
    return null;
  }

  final MatrixData k()
  {
    if (p != null)
    {
      p.a();
      p = null;
    }
    return null;
  }

  final MatrixData b(StorageDataSet storagedataset, MatrixData matrix, int type)
  {
    // Created on the first call; later calls return it whatever the type.
    if (p == null)
    {
      yd indexkey = super.a.a(storagedataset, type, this);
      p = new de(super.a, super.f, ((ReadRow)storagedataset).getColumns(), type,
          super.b, indexkey);
    }
    return p;
  }

  final MatrixData a(StorageDataSet storagedataset)
  {
    de auxview = b(storagedataset);
    // Closes the matching view and still returns it, or null.
    if (auxview != null) auxview.a();
    return auxview;
  }

  final MatrixData a(StorageDataSet storagedataset, MatrixData md, int i)
  {
    de auxview = b(storagedataset);
    if (auxview == null)
    {
      // Without a match, a new key under stream -16379 backs a new auxiliary view.
      yd indexkey = super.a.a(storagedataset, i, -16379, this);
      auxview = a(((ReadRow)storagedataset).getColumns(), i, indexkey);
    }
    return auxview;
  }

  boolean g()
  {
    return true;
  }

  public final void openData(StorageDataSet ds, boolean readOnly)
  {
    // Only the first call binds the row structure; later calls change nothing.
    if (super.g == null)
    {
      ((xd)this).a(super.a.a(ds, this, -32768, 0, 0, readOnly,
          (DataStoreConnection)ds.getStore(), j));
      ((xd)this).b(ds.getColumns());
      ((yd)super.g).e = this;
      // When a becomes true, the store is also made read-only.
      a = (((yd)super.g).g.y.l() == ((yd)super.g).i);
      if (a) h = true;
      updateProperties(ds);
    }
  }

  jb(nb db, l storestate, String compress, Object userinfo)
  {
    super(db, compress, userinfo);
    j = storestate;
  }
}
