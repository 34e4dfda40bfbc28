/*
 * Creates, restructures and drops tables and indexes in a data store, and keeps open table handles
 * (TableObj) in a singly linked list headed by head. acquireTable hands out a handle from one of
 * three places: the session's transaction, a cached handle, or a newly opened cursor. Each call
 * advances generation, and the handle records that value in lastUsed. evictStale later clears
 * every inUse flag and releases handles that are dirty, have no data set, or fall outside the
 * aging window. restructureTable releases idle handles on a table before altering it, and close
 * releases everything and drops the connection.
 */
package com.borland.datastore.q2;

import com.borland.datastore.Cursor;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.StreamProperties;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ForeignKeyDescriptor;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.ValidationException;
import com.borland.dx.dataset.Variant;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public class DataStoreModel
{
  /**
   * Counter that acquireTable increments once per call and copies into each handle's lastUsed.
   * evictStale rescales it to agingWindow / 2 (32) once it exceeds agingWindow * 32 (2048).
   */
  private int generation;
  /**
   * First handle of the cache list, linked through next. linkTable appends new handles at the
   * tail.
   */
  private TableObj head;
  public DataStoreConnection con;
  public SqlHelp sqlHelp;
  /**
   * Number of generations an unused handle survives in evictStale. For example, at generation 100
   * the threshold is 36, so a handle last used at 30 is released.
   */
  static final int agingWindow = 64;

  final void lockTable(TableName tableName)
  {
    con.lockTableStream(tableName.toString());
  }

  /**
   * Opens the named stream as a TableDataSet after making sure the connection is open. The caller
   * owns the returned table and must close it.
   */
  private final TableDataSet openTable(String name)
  {
    ensureOpen();
    TableDataSet table = new TableDataSet();
    table.setStore(con);
    table.setStoreName(name);
    MatrixData.setResolvable(table,-1);
    table.open();
    return table;
  }

  /**
   * Builds the options bit set for the sort descriptor. primary sets 0xe, which already contains
   * the 2 bit that unique sets, so unique changes nothing when primary is true. For example,
   * primary plus caseInsensitive gives 0xf, and unique plus caseInsensitive gives 0x3.
   */
  static final SortDescriptor createSortDescriptor(TableName tableName, boolean primary, boolean unique, boolean caseInsensitive, KeyColumns keyColNames, KeyColumns descendingColumns)
  {
    int options = 0;
    if(primary)
      options |= 0xe;
    if(caseInsensitive)
      options |= 1;
    if(unique)
      options |= 2;

    // descendingColumns supplies only the descending flags, not key names.
    return new SortDescriptor(tableName == null? null: tableName.toString(),
                              keyColNames == null? null: keyColNames.names(),
                              descendingColumns == null? null: descendingColumns.descending(),null,options);
  }

  /**
   * referencingColumns and referencedTable must be non-null because both are dereferenced.
   * referencedColumns may be null; restructureTable later fills them in from the referenced table.
   */
  static final ForeignKeyDescriptor createForeignKey(TableName name,
                                               TableName refTableName,
                                               KeyColumns referencingColumns,
                                               ForeignRef referencedTable,
                                               KeyColumns referencedColumns,
                                               int deleteAction,
                                               int updateAction,
                                               boolean check)
  {
    ForeignKeyDescriptor fk = new ForeignKeyDescriptor();
    if(name != null)
      fk.name = name.toString();
    fk.referencingColumns = referencingColumns.names();
    // The referenced table name is taken from referencedTable's stream.
    fk.referencedTableName = nameOf(referencedTable.streamRef());
    fk.referencedColumns = referencedColumns != null ? referencedColumns.names() : null;
    fk.deleteAction = deleteAction;
    fk.updateAction = updateAction;
    fk.check = check;
    return fk;
  }

  private static final String nameOf(StreamRef ref)
  {
    return ref.name.toString();
  }

  /**
   * Reports notFound when the index is missing, and dropIndexFailed when SqlHelp.dropIndex returns
   * false.
   */
  final void dropIndex(TableName tableName,TableName indexNameOb)
  {
    String indexName = indexNameOb.toString();
    String tableString = tableName.toString();

    if(!indexExists(tableString,indexName))
      QueryError.notFound(0,indexName);

    if(!SqlHelp.dropIndex(con,indexName,tableString))
      QueryError.dropIndexFailed(0,tableString,indexName);
  }

  /**
   * descriptor must be a SortDescriptor, or the cast throws ClassCastException. Key columns are
   * checked and duplicate index names are rejected before the table is opened. The table is closed
   * even if index creation fails.
   */
  final void createIndex(TableName tableName,Object descriptor)
  {
    String tableString = tableName.toString();
    SortDescriptor sortDescriptor = (SortDescriptor)descriptor;
    checkColumns(tableString,sortDescriptor.getKeys());
    if(indexExists(tableString,sortDescriptor.getIndexName()))
      QueryError.duplicateIndex(sortDescriptor.getIndexName(),tableString);

    TableDataSet table = new TableDataSet();
    table.setStoreName(tableString);
    table.setStore(con);
    MatrixData.setResolvable(table,-1);
    table.open();
    try
    {
      SqlHelp.createIndex(con,table,sortDescriptor);
    }
    finally
    {
      table.close();
    }
  }

  final void dropTable(TableName tableName)
  {
    String tableString = tableName.toString();
    if(!tableExists(tableString))
      QueryError.notFound(0,tableString);

    // Opening the table first makes sure the connection is open before the stream is closed and
    // deleted; the table itself is closed again.
    openTable(tableString).close();

    // The stream is closed before it is deleted.
    con.closeStream(tableString);
    con.deleteStream(tableString);
  }

  /**
   * Converts the vectors to arrays, opens the table and unlinks idle cached handles for it. It
   * then applies changes in a fixed order: drop constraints, reset defaults, drop columns, add
   * columns, change defaults, mark the primary key, reopen and restructure, set sorts, then
   * validate and store foreign keys. dropConstraints, resets and dropColumns must be non-null; the
   * column arrays, sorts and foreignKeys may be null.
   */
  final void restructureTable(ConnectionSource cs,TableName tableName,Column[] addedColumns,Vector dropColumns,Vector resets,Column[] changedColumns,Vector sorts,Vector foreignKeys,Vector dropConstraints,Vector dropPK)
  {
    SortDescriptor[] sortDescriptors = toSortDescriptors(sorts);

    ForeignKeyDescriptor[] fkDescriptors = toForeignKeyDescriptors(foreignKeys);

    TableDataSet table = new TableDataSet();
    table.setStoreName(tableName.toString());
    table.setStore(con);
    table.open();

    // invalidate all handles referring to table being modified.
    String fileName = tableName.toString();
    // prev always points at the last handle that was kept, so unlinking a handle leaves prev
    // unchanged.
    for(TableObj e = head,prev = null;e != null;)
    {
      // Only idle handles on this file are released and unlinked. Handles in use are left as they are.
      if(!e.inUse && e.fileName.equals(fileName))
      {
        e.release(true);
        if(e == head)
          head = e.next;
        else
          prev.next = e.next;
        // The unlinked handle's own next is still intact, so the walk continues to the following
        // handle.
        e = e.next;
      }
      else
      {
        prev = e;
        e = e.next;
      }
    }

    try
    {
      // Drop constraints
      int dropConstraintCount = dropConstraints.size();
      for(int i = 0;i < dropConstraintCount;i++)
      {
        MatrixData.dropConstraint(table,dropConstraints.elementAt(i).toString());
      }

      // Reset defaults of columns.
      int resetCount = resets.size();

      for(int i = 0;i < resetCount;i++)
      {
        // Each element of resets must be a String column name. A clone with a null default
        // replaces the column at the same ordinal.
        Column resetColumn = table.getColumn((String)resets.elementAt(i));
        Column resetColumnClone = resetColumn.cloneColumn();
        resetColumnClone.setDefault(null);
        table.changeColumn(resetColumn.getOrdinal(),resetColumnClone);
      }

      // Delete columns of table.
      int dropColCount = dropColumns.size();

      for(int i = 0;i < dropColCount;i++)
      {
        // Each element of dropColumns must be a String column name.
        table.dropColumn((String)dropColumns.elementAt(i));
      }

      // Add new columns of table.
      int addColCount = addedColumns == null? 0 : addedColumns.length;

      for(int i = 0;i < addColCount;i++)
      {
        table.addColumn(addedColumns[i]);
      }

      // alter columns of table. Assumes that only the default has changed.
      int chgColCount = changedColumns == null? 0 : changedColumns.length;

      for(int i = 0;i < chgColCount;i++)
      {
        Column changedDef = changedColumns[i];
        // The table's column is looked up by the changed column's name. Only the default is copied
        // onto a clone of it, so the column's other settings stay as stored.
        Column tableDef = table.getColumn(changedDef.getColumnName());
        Column tableDefClone = tableDef.cloneColumn();
        tableDefClone.setDefault(changedDef.getDefault());
        table.changeColumn(tableDef.getOrdinal(),tableDefClone);
      }

      // Runs on the column definitions before the reopen below.
      markPrimaryKey(table,sortDescriptors);

      // Act as though it is being opened for the first time.
      table.open();
      // Now alter everything else.

      if(table.getNeedsRestructure())
        table.restructure();

      // Sort descriptors are applied in the order they arrived in sorts.
      for(int i = 0;i < sortDescriptors.length;i++)
        table.setSort(sortDescriptors[i]);

      if(fkDescriptors.length > 0)
      {
        ForeignKeyDescriptor[] originalFks = table.getForeignKeys();
        if(originalFks != null)
        {
          // Existing keys come first, followed by the new ones; for example, 2 existing and 1 new
          // give an array of 3. The loop below visits every entry in this merged array, and the
          // whole array is written back by setForeignKeys.
          ForeignKeyDescriptor[] merged = new ForeignKeyDescriptor[originalFks.length + fkDescriptors.length];
          System.arraycopy(originalFks,0,merged,0,originalFks.length);
          System.arraycopy(fkDescriptors,0,merged,originalFks.length,fkDescriptors.length);
          fkDescriptors = merged;
        }

        Statement s = null;
        Connection c = null;
        ResultSet rs = null;
        for(int i = 0;i < fkDescriptors.length;i++)
        {
          ForeignKeyDescriptor fkDesc = fkDescriptors[i];
          // referencedColumns is null when the key was built without them. They are derived from
          // the referenced table, and that temporary data set is closed even if derivation fails.
          if(fkDesc.referencedColumns == null)
          {
            // Construct the columns from the referenced table.
            StorageDataSet referencedTable = new StorageDataSet();
            referencedTable.setStoreName(fkDesc.referencedTableName);
            referencedTable.setStore(con);
            referencedTable.open();
            try
            {
              fkDesc.referencedColumns = MatrixData.createReferencedColumns(referencedTable,fkDesc);
            }
            finally
            {
              referencedTable.close();
            }
          }

          if(fkDesc.check)
          {
            // Both column lists must be present and the same length, because the query below pairs
            // them by index.
            if((fkDesc.referencingColumns == null) || (fkDesc.referencedColumns == null) || (fkDesc.referencedColumns.length != fkDesc.referencingColumns.length))
              ValidationException.foreignKeyColumnMismatch(fkDesc.name);

            // For table T with columns a and b referencing R's x and y, this builds: select
            // internalrow from T where "a" is not null and "b" is not null, and not exists (select
            // * from R where R."x" = T."a" and R."y" = T."b"). Any row returned has a fully
            // non-null key with no match in R. Each loop appends column 0 before testing its
            // bound, so the lists must not be empty.
            StringBuffer sb = new StringBuffer("select internalrow from ");
            sb.append(tableName.toString());
            sb.append(" where ");
            // First check that there are values..
            for(int j = 0;;)
            {
              sb.append('"');
              sb.append(fkDesc.referencingColumns[j]);
              sb.append('"');
              sb.append(" is not null ");
              if(++j >= fkDesc.referencedColumns.length)
                break;
              sb.append(" and ");
            }

            sb.append("\nand not exists (select * from ");
            sb.append(fkDesc.referencedTableName);
            sb.append(" where ");
            // Next, check against the referencedname table.
            for(int j = 0;;)
            {
              sb.append(fkDesc.referencedTableName);
              sb.append('.');
              sb.append('"');
              sb.append(fkDesc.referencedColumns[j]);
              sb.append('"');
              sb.append(" = ");
              sb.append(tableName.toString());
              sb.append('.');
              sb.append('"');
              sb.append(fkDesc.referencingColumns[j]);
              sb.append('"');
              if(++j >= fkDesc.referencedColumns.length)
                break;
              sb.append(" and ");
            }

            sb.append(')');

            // A fresh connection is taken from cs for each checked key. An SQLException is
            // rethrown through DataSetException.throwExceptionChain, and errors raised while
            // closing are ignored.
            try
            {
              c = cs.getConnection();
              s = c.createStatement();
              rs = s.executeQuery(sb.toString());
              if(rs.next())
                ValidationException.foreignKeyViolation(fkDesc.name,sb.toString());
            }
            catch(SQLException e)
            {
              DataSetException.throwExceptionChain(e);
            }
            finally
            {
              try
              {
                if(c != null){ c.close(); }
                if(s != null){ s.close(); }
                if(rs != null){ rs.close(); }
              }
              catch(SQLException x){}
            }
          }
        }

        // Stores the merged array, replacing the table's previous foreign key list.
        table.setForeignKeys(fkDescriptors);
      }
    }
    finally
    {
      // The table is closed whether or not any step above failed.
      table.close();
    }
  }

  /**
   * Reports duplicateTable if the stream already exists. Columns and primary key marking are set
   * before open. Sorts and foreign keys are applied after open, and the table is closed even if
   * they fail.
   */
  final void createTable(TableName tableName,Column[] colDescs,Vector sortDescriptors,Vector fkDescriptors)
  {
    String tableString = tableName.toString();
    SortDescriptor[] sortDescriptorsArr = toSortDescriptors(sortDescriptors);

    ForeignKeyDescriptor[] fkDescriptorsArr = toForeignKeyDescriptors(fkDescriptors);

    if(tableExists(tableString))
      QueryError.duplicateTable(tableString);

    TableDataSet table = new TableDataSet();
    table.setStoreName(tableString);
    table.setStore(con);
    table.setColumns(colDescs);
    table.setResolvable(false);
    markPrimaryKey(table,sortDescriptorsArr);
    table.open();
    try
    {
      for(int i = 0;i < sortDescriptorsArr.length;i++)
        table.setSort(sortDescriptorsArr[i]);

      if(fkDescriptorsArr.length > 0)
        table.setForeignKeys(fkDescriptorsArr);
    }
    finally
    {
      table.close();
    }
  }

  /**
   * Looks only at the first primary sort with exactly one key and stops there. That key column is
   * flagged as the primary key only if it auto-increments. Primary sorts on several columns are
   * skipped and never mark anything.
   */
  private final void markPrimaryKey(TableDataSet table,SortDescriptor[] sortDescriptors)
  {
    for(int i = 0;i < sortDescriptors.length;i++)
    {
      SortDescriptor sort = sortDescriptors[i];
      String[] keys = sort.getKeys();

      if(sort.isPrimary() && ((keys != null) && (keys.length == 1)))
      {
        Column column = table.getColumn(keys[0]);
        if(column.isAutoIncrement())
        {
          // only row id.
          MatrixData.setPrimaryKey(column,true);
        }
        break;
      }
    }
  }

  /**
   * A null vector gives an empty array. Elements that are not SortDescriptor make copyInto throw
   * ArrayStoreException.
   */
  private SortDescriptor[] toSortDescriptors(Vector sortDescriptors)
  {
    SortDescriptor[] sortDescriptorsArr = new SortDescriptor[sortDescriptors == null? 0 : sortDescriptors.size()];
    if(sortDescriptors != null)
      sortDescriptors.copyInto(sortDescriptorsArr);
    return sortDescriptorsArr;
  }

  /**
   * A null vector gives an empty array. Elements that are not ForeignKeyDescriptor make copyInto
   * throw ArrayStoreException.
   */
  private ForeignKeyDescriptor[] toForeignKeyDescriptors(Vector fkDescriptors)
  {
    ForeignKeyDescriptor[] fkDescriptorsArr = new ForeignKeyDescriptor[fkDescriptors == null? 0 : fkDescriptors.size()];
    if(fkDescriptors != null)
      fkDescriptors.copyInto(fkDescriptorsArr);
    return fkDescriptorsArr;
  }

  // Make sure requirements for creating index are satisfied.
  final void checkColumns(String fileName,String[] keyColumnNames)
  {
    // Make sure all names in keyColumnNames exist in table...

    StreamProperties desc = SqlHelp.getStreamProperties(con,fileName,(short)-32768);
    // Missing stream properties mean the table does not exist.
    if(desc == null)
      QueryError.notFound(0,fileName);
    Column[] columns = desc.getColumns();

    // Now make sure that all keyColumnNames exist in columns.
    for(int i = 0;i < keyColumnNames.length;i++)
    {
      String name = keyColumnNames[i];
      int j = 0;
      for(;j < columns.length;j++)
        if(name.equals(columns[j].getColumnName()))
          break;

      if(j == columns.length)
        QueryError.columnNotFound(0,name);
    }
  }

  /**
   * name is passed as both of the first two Column arguments. Precision and scale are set for
   * BIGDECIMAL; precision and maxInline for INPUTSTREAM, STRING and OBJECT; javaClass for OBJECT
   * only when it is set. A DataSetException is swallowed, so the result can be null or only partly
   * configured.
   */
  static Column createColumn(String name,ColumnSpec spec)
  {
    Column newDesc = null;
    try
    {
      newDesc = new Column(name,name,spec.type);
      switch(spec.type)
      {
        case Variant.BIGDECIMAL:
          newDesc.setPrecision(spec.precision);
          newDesc.setScale(spec.scale);
          break;
        case Variant.INPUTSTREAM:
        case Variant.STRING:
          newDesc.setPrecision(spec.precision);
          newDesc.setMaxInline(spec.maxInline);
          break;
        case Variant.OBJECT:
          if(spec.javaClass != null)
            newDesc.setJavaClass(spec.javaClass);
          newDesc.setPrecision(spec.precision);
          newDesc.setMaxInline(spec.maxInline);
          break;
      }
    }
    catch(DataSetException e){}
    return newDesc;
  }

  /**
   * Advances generation on every call. When the transaction already holds the table, its data set
   * is reused as the tree with a new cursor. When a cached handle belongs to the same transaction,
   * or both have none, that handle is returned as it is. Otherwise a new handle is built over the
   * cached data set and cursor, or over a newly opened cursor.
   */
  final TableObj acquireTable(Session s,int errorCode,TableName tableName,TableName owner,int mode)
  {
    String fileName = tableName.toString();
    StorageDataSet table = null;
    StorageDataSet tree = null;
    Cursor cursor;
    TableObj tableObj;
    generation++;
    // If we are in a transaction, try and get an exclusive handle.
    if(s != null && null != (tableObj = s.transaction.findTable(tableName)))
    {
      // Found in transaction.
      tree = tableObj.getDataSet();
      // The new cursor is opened from the transaction handle's own cursor.
      cursor = SqlHelp.openCursor(con,fileName,tableObj.cursor);
    }
    else
    {
      // No transaction, or table not yet modifed in transaction. Use shared model.
      tableObj = findCachedTable(fileName);
      if(tableObj == null)
      { // Not found.
        // Only an uncached table is checked for existence before its cursor is opened.
        if(!tableExists(fileName))
          QueryError.notFound(errorCode,fileName);

        cursor = SqlHelp.openCursor(con,fileName);
        table = SqlHelp.getDataSetOf(cursor);
      }
      else
      {
        tableObj.cursor.newGen();
        // With no session, only a cached handle that has no transaction qualifies for direct
        // reuse.
        if(tableObj.transaction == (s == null? null : s.transaction))
        {
          // Already belongs to this transaction.
          tableObj.inUse = true;
          tableObj.owner = owner;
          tableObj.bind(mode,owner);
          if(s != null)
          {
            s.tables.addTable(tableObj,false);
            s.columns.addColumns(tableObj.columns,true);
            s.transaction.register(tableObj);
          }
          tableObj.lastUsed = generation;
          return tableObj;
        }

        table = tableObj.getDataSet();
        cursor = tableObj.cursor;
        // The old handle gives up its resources only when it has no transaction. It stays linked
        // in the list and is later removed by evictStale.
        if(tableObj.transaction == null)
          tableObj.release(false);
      }
    }

    Column[] columns = cursor.getColumns();
    // Each cursor column gets a holder that carries its position i and the requested mode.
    ColumnHolder[] colDescs = new ColumnHolder[columns.length];
    for(int i = 0;i < colDescs.length;i++)
      colDescs[i] = new ColumnHolder(owner,columns[i],i,mode);
    tableObj = new TableObj(con,owner,tableName,cursor,table,tree,colDescs,mode);
    tableObj.fileName = fileName;

    // Register the handle with the session's transaction.
    if(s != null)
    {
      tableObj.transaction = s.transaction;
      // Any newly acquired handle marks the session's transaction as not committed.
      tableObj.transaction.committed = false;

      if((s.tables != null))
      {
        s.columns.addColumns(colDescs,true);
        s.tables.addTable(tableObj,false);
      }
      s.transaction.register(tableObj);
    }

    // Marks the new handle in use and appends it to the cache list.
    linkTable(tableObj);
    tableObj.lastUsed = generation;
    return tableObj;
  }

  final boolean indexExists(String tableName,String indexName)
  {
    return SqlHelp.indexExists(con,tableName,indexName);
  }

  final boolean tableExists(String name)
  {
    return SqlHelp.exists(con,name,-32768);
  }

  /**
   * A DataSetException from opening the connection is reported as QueryError.openFailed.
   */
  final void ensureOpen()
  {
    try
    {
      con.open();
    }
    catch(DataSetException dse)
    {
      QueryError.openFailed();
    }
  }

  final void evictStale()
  {
    TableObj eo = head;
    // After a rescale, idle handles get lastUsed 0 and in-use handles keep their values. Later
    // generations then count up from 32.
    if(generation > agingWindow * 32)
    {
      while(eo != null)
      {
        if(eo.inUse == false)
          eo.lastUsed = 0;
        eo = eo.next;
      }
      eo = head;
      generation = agingWindow / 2;
    }
    int thr = generation - agingWindow;
    TableObj p = null;

    while(eo != null)
    {
      // Every visited handle loses its inUse flag, including the ones that are kept.
      eo.inUse = false;
      // Keep handles that still have a data set and were used within the window.
      if(!eo.dirty && (eo.getDataSet() != null) && (eo.lastUsed >= thr))
      {
        p = eo;
        eo = eo.next;
      }
      else
      { // Aged?
        // Aged, dirty or empty handles are released and unlinked, and their next is cleared.
        eo.release(true);
        TableObj tmp = eo;
        eo = eo.next;
        tmp.next = null;
        if(p == null)
          head = eo;
        else p.next = eo; // Close.
      }
    }
  }

  /**
   * Walks to the tail, so appending takes time proportional to the list length.
   */
  private final void linkTable(TableObj tableObj)
  {
    tableObj.inUse = true;
    if(head == null)
      head = tableObj;
    else
    {
      TableObj t = head;
      while(t.next != null)
        t = t.next;
      t.next = tableObj;
    }
  }

  /**
   * Returns the first idle, clean handle that has a data set. Failing that, it returns the first
   * in-use handle on the file, or null when neither exists.
   */
  private final TableObj findCachedTable(String fileName)
  {
    TableObj inUseMatch = null;
    for(TableObj p = head;p != null;p = p.next)
    {
      boolean match = p.fileName.equals(fileName);
      if(!p.inUse)
      { // Not active
        if(match && !p.dirty && (p.getDataSet() != null))
          return p;
      }
      else if(match && inUseMatch == null)
        inUseMatch = p;
    }
    return inUseMatch;
  }

  /**
   * Returns the name of the first auto-increment column of a cached handle, or defaultRow when
   * there is none. An uncached table that exists is acquired without a session, and the lookup is
   * repeated so it can find the handle just linked. That handle is then marked idle, leaving it in
   * the cache.
   */
  public final String findBestRowId(String tableName,String defaultRow)
  {
    TableEntry te = findCachedTable(tableName);
    if(te != null)
    {
      for(int i = 0;i < te.columns.length;i++)
        if(te.columns[i].column.isAutoIncrement())
          return te.columns[i].column.getColumnName();
      return defaultRow;
    }

    if(!tableExists(tableName))
      return defaultRow;

    TableName tn = TableName.fromString(tableName);
    TableObj to = acquireTable(null,0,tn,tn,0);
    String retVal = findBestRowId(tableName,defaultRow);
    to.inUse = false;
    return retVal;
  }

  /**
   * Stale handles are evicted first, then every remaining handle is released. With con cleared,
   * the model cannot open tables again.
   */
  public final void close()
  {
    evictStale();
    for(TableObj p = head;p != null;p = p.next)
      p.release(true);
    head = null;
    con = null;
  }

  public DataStoreModel(DataStoreConnection con)
  {
    this.con = con;
  }
}
