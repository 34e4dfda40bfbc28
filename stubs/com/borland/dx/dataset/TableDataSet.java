// Stand-in for the library class: a StorageDataSet for a table of a store.
package com.borland.dx.dataset;

public class TableDataSet extends StorageDataSet {
}
