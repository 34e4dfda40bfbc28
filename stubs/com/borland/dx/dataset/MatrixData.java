// Stand-in for the library class: the row storage of a data set. Rows have stable internal row ids (>= 0).
package com.borland.dx.dataset;

import java.math.BigDecimal;
import java.util.Arrays;

public abstract class MatrixData {
  public abstract int getRowCount();

  // Id of the row at position index (storage order).
  public abstract long getInternalRow(int index);

  // Fills values, one per column.
  public abstract void getRow(long internalRow, Variant[] values);

  public abstract long addRow(Variant[] values);

  public abstract void updateRow(long internalRow, Variant[] values);

  public abstract void deleteRow(long internalRow);

  public abstract void deleteAllRows();

  // Throws ValidationException when values (for row self, or -1 for a new row) repeat the key of another
  // row in a unique sort of ds. Keys holding a null are not checked.
  protected void checkUnique(StorageDataSet ds, long self, Variant[] values) {
    Variant[] other = null;
    for (SortDescriptor s : ds.getSorts()) {
      String[] keys = s.getKeys();
      if (!s.isUnique() || keys == null)
        continue;
      int[] o = new int[keys.length];
      boolean hasNull = false;
      for (int k = 0; k < o.length; k++)
        hasNull |= values[o[k] = ds.ordinal(keys[k])].isNull();
      if (hasNull)
        continue;
      for (int i = 0, n = getRowCount(); i < n; i++) {
        long id = getInternalRow(i);
        if (id == self)
          continue;
        if (other == null) {
          other = new Variant[values.length];
          for (int j = 0; j < other.length; j++)
            other[j] = new Variant();
        }
        getRow(id, other);
        int k = 0;
        while (k < o.length && same(values[o[k]], other[o[k]], ds.columns[o[k]].getDataType(), s.isCaseInsensitive()))
          k++;
        if (k == o.length)
          ValidationException.duplicateKey(s.getIndexName());
      }
    }
  }

  private static boolean same(Variant a, Variant b, int type, boolean ignoreCase) {
    if (b.isNull())
      return false;
    Object x = Variant.convert(a.getAsObject(), type), y = Variant.convert(b.getAsObject(), type);
    if (ignoreCase && x instanceof String && y instanceof String)
      return ((String) x).equalsIgnoreCase((String) y);
    if (x instanceof BigDecimal && y instanceof BigDecimal)
      return ((BigDecimal) x).compareTo((BigDecimal) y) == 0;
    if (x instanceof byte[] && y instanceof byte[])
      return Arrays.equals((byte[]) x, (byte[]) y);
    return x.equals(y);
  }

  public static void deleteRow(StorageDataSet dataSet, long internalRow) {
    dataSet.data().deleteRow(internalRow);
  }

  public static void setResolvable(StorageDataSet dataSet, int resolvable) {
    dataSet.resolvable = resolvable;
  }

  // Drops the sort (index name) or foreign key called name; DataSetException if there is none.
  public static void dropConstraint(StorageDataSet dataSet, String name) {
    dataSet.dropConstraint(name);
  }

  // The key a foreign key refers to when it names no columns: the referenced set's primary sort, else
  // its row id column, else its first unique sort; null if it has none.
  public static String[] createReferencedColumns(StorageDataSet referenced, ForeignKeyDescriptor key) {
    for (SortDescriptor s : referenced.getSorts())
      if (s.isPrimary() && s.getKeys() != null)
        return s.getKeys().clone();
    for (Column c : referenced.columns)
      if (c.isPrimaryKey())
        return new String[] {c.getColumnName()};
    for (SortDescriptor s : referenced.getSorts())
      if (s.isUnique() && s.getKeys() != null)
        return s.getKeys().clone();
    return null;
  }

  // Marks an auto-increment column as the primary key holding the internal row id.
  public static void setPrimaryKey(Column column, boolean primaryKey) {
    column.setPrimaryKey(primaryKey);
  }
}
