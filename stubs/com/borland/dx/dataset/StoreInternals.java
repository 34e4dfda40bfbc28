// Stand-in for the library interface: what a data set asks of its store.
package com.borland.dx.dataset;

public interface StoreInternals {
  // Opens the data set's table (md: its storage when reopened, else null) and returns its rows.
  MatrixData open(StorageDataSet dataSet, MatrixData md, int mode, int parent, AggManager am, boolean masterPend);

  // Persists the schema (columns, sorts, foreign keys, properties) of an open data set.
  void updateProperties(StorageDataSet dataSet);

  StorageDataSet[] empty(StorageDataSet dataSet);
}
