package com.borland.datastore.q2;

import java.io.InputStream;

/**
 * An open blob stream of a result row (a node of a State's list).
 */
public class RowBlob {
  public int id;
  public long row;
  public InputStream blob;
  public RowBlob next;
}
