// Stand-in for the library interface: an exception that carries a chain of causes.
package com.borland.jb.util;

public interface ChainedException {
  ExceptionChain getExceptionChain();
}
