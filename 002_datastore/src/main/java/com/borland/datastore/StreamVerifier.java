package com.borland.datastore;

import com.borland.dx.dataset.StorageDataSet;

import java.io.PrintStream;

/**
 * Checks the stream of a directory row.
 */
public class StreamVerifier {
  /**
   * Verifies the stream at the directory's current row, logging to log; returns the errors found.
   */
  public static int verify(DataStoreConnection con, StorageDataSet directory, PrintStream log, int maxRows,
                           int stopOnError) { throw new UnsupportedOperationException(); }
}
