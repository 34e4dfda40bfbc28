package com.borland.datastore.driver;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * A status log file opened for reading.
 */
public class StatusLogStream extends FilterInputStream {
  public StatusLogStream(InputStream in) {
    super(in);
  }
}
