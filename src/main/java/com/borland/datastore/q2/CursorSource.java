package com.borland.datastore.q2;

/**
 * A cursor that a value reads its rows from. No expression of this engine has one (getCursorSource gives
 * null), so nothing caches.
 */
class CursorSource {
  void setCacheable(boolean cacheable) {
  }
}
