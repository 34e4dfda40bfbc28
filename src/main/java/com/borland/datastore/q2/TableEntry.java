package com.borland.datastore.q2;

/**
 * A table as DataStoreModel's cache sees it.
 */
class TableEntry extends TableInfo {
}
