// Stand-in for the library class: the causes chained to an exception.
package com.borland.jb.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;

public class ExceptionChain {
  private final ArrayList<Throwable> chain = new ArrayList<>();

  public void append(Throwable ex) {
    chain.add(ex);
  }

  // The message of the innermost cause, reached through chains and getCause().
  public static String getOriginalMessage(Throwable ex) {
    Throwable t = ex;
    for (int i = 0; i < 64; i++) {
      ExceptionChain c = t instanceof ChainedException ? ((ChainedException) t).getExceptionChain() : null;
      Throwable next = c != null && !c.chain.isEmpty() ? c.chain.get(0) : t.getCause();
      if (next == null || next == t)
        break;
      t = next;
    }
    return t.getMessage() != null ? t.getMessage() : t.toString();
  }

  public void printStackTrace(PrintWriter pw) {
    for (Throwable t : chain)
      t.printStackTrace(pw);
  }

  public void printStackTrace(PrintStream ps) {
    for (Throwable t : chain)
      t.printStackTrace(ps);
  }
}
