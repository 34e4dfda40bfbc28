/*
 * Holds a table stream's schema and converts it to and from a line-based text form. of() builds it
 * from a StorageDataSet, passing each column through cloneColumn and cloning the sort and
 * foreign-key arrays. toText() writes one line per column, sort, foreign key and property, tagged
 * C, S, F or P. parse() reads that text back and replaces all four lists, so a schema survives a
 * round trip through the file.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ForeignKeyDescriptor;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

/**
 * The schema of a table stream: columns, sorts, foreign keys and properties. Its text form (one
 * line per item, tab-separated fields) is kept in the file and shown in the directory.
 */
public class StreamProperties {
  /**
   * parse() accepts only text of this type, so a new instance parses table schemas unless type is
   * changed first.
   */
  short type = Database.TABLE;
  Column[] columns = new Column[0];
  SortDescriptor[] sorts = new SortDescriptor[0];
  /**
   * Null when there are no foreign keys; parse() also leaves it null when the text has no F lines.
   */
  ForeignKeyDescriptor[] keys;
  Properties properties = new Properties();

  public Column[] getColumns() {
    return columns;
  }

  static StreamProperties of(StorageDataSet ds) {
    StreamProperties p = new StreamProperties();
    p.columns = copy(ds.getColumns());
    p.sorts = ds.getSorts().clone();
    p.keys = ds.getForeignKeys() == null ? null : ds.getForeignKeys().clone();
    p.properties.putAll(ds.getProperties());
    return p;
  }

  static Column[] copy(Column[] c) {
    Column[] r = new Column[c.length];
    for (int i = 0; i < r.length; i++)
      r[i] = c[i].cloneColumn();
    return r;
  }

  // Index of the column called name (exact, else ignoring case), -1 if none.
  int find(String name) {
    // Exact matches are tried first: with columns "Id" and "ID", find("ID") returns the second,
    // not the first one that matches ignoring case.
    for (int i = 0; i < columns.length; i++)
      if (columns[i].getColumnName().equals(name))
        return i;
    for (int i = 0; i < columns.length; i++)
      if (columns[i].getColumnName().equalsIgnoreCase(name))
        return i;
    return -1;
  }

  boolean sameColumns(Column[] c) {
    if (c.length != columns.length)
      return false;
    // Only the names (ignoring case) and data types are compared, position by position; precision,
    // scale and the other attributes may differ.
    for (int i = 0; i < c.length; i++)
      if (!c[i].getColumnName().equalsIgnoreCase(columns[i].getColumnName())
          || c[i].getDataType() != columns[i].getDataType())
        return false;
    return true;
  }

  String toText() {
    StringBuilder b = new StringBuilder();
    for (Column c : columns)
      line(b, "C", c.getColumnName(), c.getCaption(), c.getDataType(), c.getPrecision(), c.getScale(),
          c.getMaxInline(), c.getJavaClass(), c.getDefault(), c.isAutoIncrement(), c.isPrimaryKey());
    for (SortDescriptor s : sorts)
      line(b, "S", s.getIndexName(), s.getKeys(), s.getDescending(), s.getOptions());
    for (int i = 0; keys != null && i < keys.length; i++) {
      ForeignKeyDescriptor k = keys[i];
      line(b, "F", k.name, k.referencingColumns, k.referencedTableName, k.referencedColumns, k.deleteAction,
          k.updateAction, k.check);
    }
    for (String k : properties.stringPropertyNames())
      line(b, "P", k, properties.getProperty(k));
    return b.toString();
  }

  private static void line(StringBuilder b, Object... fields) {
    for (Object f : fields) {
      // An array is written as its length and then one field per element: keys {"a","b"} become
      // "2\ta\tb\t". A null array is not an instance of either type, so it becomes the single
      // field \N.
      if (f instanceof String[] || f instanceof boolean[]) {
        int n = f instanceof String[] ? ((String[]) f).length : ((boolean[]) f).length;
        b.append(n).append('\t');
        for (int i = 0; i < n; i++)
          field(b, f instanceof String[] ? ((String[]) f)[i] : (Object) ((boolean[]) f)[i]);
      } else
        field(b, f);
    }
    // Every field ends in a tab, so the last one is turned into the line's newline; the tag field
    // guarantees there is at least one.
    b.setCharAt(b.length() - 1, '\n');
  }

  private static void field(StringBuilder b, Object f) {
    // A real string "\N" is written as "\\N", since its backslash is escaped, so it stays distinct
    // from null.
    if (f == null)
      b.append("\\N");
    else
      for (char c : f.toString().toCharArray())
        b.append(c == '\\' ? "\\\\" : c == '\t' ? "\\t" : c == '\n' ? "\\n" : String.valueOf(c));
    b.append('\t');
  }

  // Reads the text form; false if text is null or not a schema of the given stream type.
  boolean parse(String text, int type) {
    if (text == null || (short) type != this.type)
      return false;
    ArrayList<Column> cols = new ArrayList<>();
    ArrayList<SortDescriptor> srt = new ArrayList<>();
    ArrayList<ForeignKeyDescriptor> fks = new ArrayList<>();
    properties = new Properties();
    // Escaping keeps tabs and newlines out of field text, so splitting on raw tabs and newlines
    // cannot break a field; the -1 limit keeps empty trailing fields.
    for (String l : text.split("\n")) {
      if (l.isEmpty())
        continue;
      ArrayList<String> f = new ArrayList<>();
      for (String s : l.split("\t", -1))
        f.add(s.equals("\\N") ? null : unescape(s));
      Iterator<String> i = f.iterator();
      switch (i.next()) {
        case "C":
          // The fields are read in the order toText() writes them: name, caption, data type, then
          // precision, scale, max inline, class, default, auto-increment and primary key.
          Column c = new Column(i.next(), i.next(), num(i));
          c.setPrecision(num(i));
          c.setScale(num(i));
          c.setMaxInline(num(i));
          c.setJavaClass(i.next());
          c.setDefault(i.next());
          c.setAutoIncrement(Boolean.parseBoolean(i.next()));
          MatrixData.setPrimaryKey(c, Boolean.parseBoolean(i.next()));
          cols.add(c);
          break;
        case "S":
          String name = i.next();
          String[] k = names(i);
          boolean[] d = null;
          // This is the count of descending flags, or null when the array was null; then d stays
          // null.
          String n = i.next();
          if (n != null) {
            d = new boolean[Integer.parseInt(n)];
            for (int j = 0; j < d.length; j++)
              d[j] = Boolean.parseBoolean(i.next());
          }
          srt.add(new SortDescriptor(name, k, d, null, num(i)));
          break;
        case "F":
          ForeignKeyDescriptor fk = new ForeignKeyDescriptor();
          fk.name = i.next();
          fk.referencingColumns = names(i);
          fk.referencedTableName = i.next();
          fk.referencedColumns = names(i);
          fk.deleteAction = num(i);
          fk.updateAction = num(i);
          fk.check = Boolean.parseBoolean(i.next());
          fks.add(fk);
          break;
        case "P":
          properties.setProperty(i.next(), i.next());
          break;
      }
    }
    columns = cols.toArray(new Column[0]);
    sorts = srt.toArray(new SortDescriptor[0]);
    // An empty key list comes back as null, not an empty array.
    keys = fks.isEmpty() ? null : fks.toArray(new ForeignKeyDescriptor[0]);
    return true;
  }

  private static String unescape(String s) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // A backslash followed by t or n gives a tab or newline; any other following character
      // stands for itself, so "\\\\" gives one backslash. A lone trailing backslash is kept.
      if (c == '\\' && ++i < s.length())
        c = s.charAt(i) == 't' ? '\t' : s.charAt(i) == 'n' ? '\n' : s.charAt(i);
      b.append(c);
    }
    return b.toString();
  }

  private static int num(Iterator<String> i) {
    return Integer.parseInt(i.next());
  }

  private static String[] names(Iterator<String> i) {
    String n = i.next();
    if (n == null)
      return null;
    String[] r = new String[Integer.parseInt(n)];
    for (int j = 0; j < r.length; j++)
      r[j] = i.next();
    return r;
  }
}
