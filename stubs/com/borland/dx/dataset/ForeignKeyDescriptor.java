// Stand-in for the library class: a foreign key of a data set.
package com.borland.dx.dataset;

public class ForeignKeyDescriptor {
  public String name;
  public String[] referencingColumns;
  public String referencedTableName;
  public String[] referencedColumns;
  public int deleteAction;
  public int updateAction;
  public boolean check;
}
