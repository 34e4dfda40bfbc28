package com.borland.datastore;

/** Told by the database when only one connection is left open (autoShutdown). */
interface StoreListener {
  void autoShutdown();
}
