package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.StorageDataSet;

import java.io.PrintStream;
import java.sql.Timestamp;

/**
 * Checks the stream of a directory row: it exists, and each row has one value per column, each
 * of its column's type.
 */
public class StreamVerifier {
  /**
   * Verifies the stream at the directory's current row, logging to log; returns the errors found.
   * At most maxRows rows are read (all when maxRows < 1); the stream is given up at the
   * stopOnError-th error (at the first when stopOnError < 1).
   */
  public static int verify(DataStoreConnection con, StorageDataSet directory, PrintStream log, int maxRows,
                           int stopOnError) {
    String name = directory.getString("StoreName");
    Database db = con.db();
    synchronized (db) {
      Database.Stream s = db.streams.get(name);
      if (s == null) {
        log.println(Res.bundle.format(45, db.file, name));
        return 1;
      }
      log.println(Res.bundle.format(128, name, "", "" + s.props.type, "" + s.rows.size(),
          new Timestamp(s.modTime)));
      Column[] c = s.props.columns;
      int errors = 0, n = 0;
      for (java.util.Map.Entry<Long, Object[]> e : s.rows.entrySet()) {
        if (maxRows > 0 && n++ >= maxRows)
          break;
        Object[] r = e.getValue();
        boolean bad = r.length != c.length;
        try {
          for (int i = 0; !bad && i < r.length; i++)
            Database.convert(r[i], c[i].getDataType());
        } catch (RuntimeException x) {
          bad = true;
        }
        if (bad) {
          log.println(e.getKey() + ": " + Res.bundle.format(72, db.file));
          if (++errors >= stopOnError) {
            log.println(Res.bundle.getString(134) + name);
            break;
          }
        }
      }
      return errors;
    }
  }
}
