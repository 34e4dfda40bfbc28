// Stand-in for the library interface: a store that can hold a data set's rows.
package com.borland.dx.dataset;

public interface Store {
  StoreInternals getStoreInternals();
}
