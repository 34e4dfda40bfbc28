package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;

/**
 * SqlGroupCursor calculates aggregate functions by grouping the underlying cursor,
 * accumulating aggregate functions for each column expression,
 * and returning rows of column aggregations.
 *
 * Handles columns names as well as the DISTINCT key word.
 * Any of the rows selected may indeed be made up of several rows.
 *
 * This is a base class for specific SqlGroupCursor classes.
 *
 */

public abstract class SqlGroupCursor extends SqlCalcCursor {

  private boolean exhausted;
  private boolean hasTrailingKey;
  private boolean skipVariants;
  private int groupStart, groupEnd, keyCount;
  private byte[] keyBuffer;
  public boolean sameColumnData;

  // reset accumulators
  // accumulate row values for current group

  protected abstract void resetAccumulators();

  protected abstract void accumulate();

  private final boolean matchesKey(final int offset, int length, final int groupOffset) {
    RowBuffer row = ( (Cursor) cursor).rowBuffer;
    int origin = offset + length;
    int base = length - groupOffset;
    while (length > base) {
      if (row.data[--origin] != keyBuffer[--length])
        return false;
    }
    return length == base;
  }

  private final boolean advanceGroup() {
    sameColumnData = false;

    int keyLen = 0, keyOffset = -1;
    RowBuffer row = ( (Cursor) cursor).rowBuffer;
    KeyElement[] keyDefs = cursor.keyElements;

    if (keyCount > 0) {
      keyLen = keyDefs[0].getLength(0);
      keyOffset = row.offset;
      for (int i = 1; i < keyCount; i++) {
        keyLen += keyDefs[i].getLength(keyLen);
      }
      if (groupStart != keyLen)
        return false;
      if (!matchesKey(keyOffset, groupStart, groupStart))
        return false;
    }

    if (hasTrailingKey) {
      int orderLen = keyDefs[keyCount].getLength(keyLen);
      orderLen += keyLen;
      if (keyCount == 0)
        keyOffset = row.offset;

      // did trailing field change ? stay in the group but update the trailing part of the buffer
      sameColumnData = (groupEnd == orderLen && matchesKey(keyOffset, groupEnd, groupEnd - groupStart));
      if (!sameColumnData) { // does not match
        System.arraycopy(row.data, row.offset + groupStart, keyBuffer, groupStart, (orderLen - groupStart));
        groupEnd = orderLen;
      }
    }
    return true;
  }

  private final void loadGroupKey() {
    int bufferOffset = 0, rowOffset = -1;
    RowBuffer row = ( (Cursor) cursor).rowBuffer;
    KeyElement[] keyDefs = cursor.keyElements;

    if (keyCount > 0) {
      bufferOffset += keyDefs[0].getLength(0);
      rowOffset = row.offset;
      for (int i = 1; i < keyCount; i++)
        bufferOffset += keyDefs[i].getLength(bufferOffset);
    }
    groupStart = bufferOffset;
    groupEnd = bufferOffset;
    if (hasTrailingKey) {
      groupEnd = bufferOffset + keyDefs[keyCount].getLength(bufferOffset);
      if (keyCount == 0)
        rowOffset = row.offset;
    }
    if (groupEnd > 0) {
      System.arraycopy(row.data, rowOffset, keyBuffer, 0, groupEnd);
    }
    // load group column values from the underlying cursor
    if (!skipVariants) {
      for (int i = 0; i < keyCount; i++) {
        ( (Variant) ( (Cursor) this).variants[i]).setVariant(cursor.getValue(i));
      }
    }
  }

  private final void accumulateGroup() {
    loadGroupKey();
    resetAccumulators();
    do {
      accumulate();
      if (!cursor.next()) { // end of cursor ends virtual table
        exhausted = true;
        break;
      }
      exhausted = false;
    }
    while (advanceGroup()); // until no advance
    calc();
  }

  public boolean next() {
    // check for end of cursor - pass EOF or accumulate
    if (exhausted)
      return false;
    accumulateGroup();
    return true;
  }

  public boolean first() {
    if (!cursor.first()) // end of cursor ends virtual table
      return false;
    accumulateGroup();
    return true;
  }

  public void init(DataStoreConnection dsc, Cursor cur, int keyCount, int[] colMap, int subCount, Column[] cols,
                   boolean hasTrailingKey, boolean skipVariants) {

    this.keyCount = keyCount;
    this.hasTrailingKey = hasTrailingKey;
    this.sameColumnData = false;
    this.skipVariants = skipVariants;

    // size group key buffer as the width of key elements to group on
    int groupKeyWidth = 0;
    KeyElement[] keyDefs = cur.keyElements;
    for (int i = 0; i < keyCount; i++)
      groupKeyWidth += keyDefs[i].getMaxWidth();
    if (hasTrailingKey)
      groupKeyWidth += keyDefs[keyCount].getMaxWidth();

    super.init(dsc, cur, colMap, cols.length, cols, false);
    keyBuffer = new byte[groupKeyWidth];
  }
}
