// Stand-in for the library class: a second cursor over the rows of a StorageDataSet.
package com.borland.dx.dataset;

public class DataSetView extends DataSet {
  private StorageDataSet storageDataSet;

  public void setStorageDataSet(StorageDataSet dataSet) {
    storageDataSet = dataSet;
  }

  StorageDataSet storage() {
    if (storageDataSet == null)
      throw new DataSetException(DataSetException.GENERIC, "DataSetView has no StorageDataSet");
    return storageDataSet;
  }

  public boolean open() {
    if (!storage().open)
      storageDataSet.open();
    row = 0;
    load();
    return true;
  }

  // Closes the view only; the StorageDataSet stays open.
  public void close() {
    inserting = false;
    row = -1;
  }
}
