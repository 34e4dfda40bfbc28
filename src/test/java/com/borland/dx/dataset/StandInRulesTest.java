package com.borland.dx.dataset;

import static org.junit.Assert.*;

import com.borland.jb.util.PatternMatch;
import java.math.BigDecimal;
import org.junit.Test;

// Rules of the dx/jb.util stand-ins that the engine, the driver and DB_ADMIN rely on.
public class StandInRulesTest {

  @Test
  public void variantConvertsBetweenTypesAndKeepsTheTwoNulls() {
    Variant v = new Variant();
    assertTrue(v.isUnassignedNull());
    v.setString(" 42 ");
    assertEquals(42, v.getInt());
    assertEquals(new BigDecimal("42"), v.getBigDecimal());
    v.setAsObject("12.50", Variant.BIGDECIMAL);
    assertEquals(Variant.BIGDECIMAL, v.getType());
    assertEquals("12.50", v.getString());
    v.setAsObject("2001-02-03", Variant.DATE);
    assertEquals(java.sql.Date.valueOf("2001-02-03"), v.getDate());
    v.setAsObject("false", Variant.BOOLEAN);
    assertFalse(v.getBoolean());
    v.setAsObject(null, Variant.INT);
    assertTrue(v.isNull());
    assertFalse(v.isUnassignedNull());
    v.setString("x");
    try {
      v.getLong();
      fail();
    } catch (DataSetException e) {
      assertEquals(DataSetException.CONVERSION, e.getErrorCode());
    }
  }

  @Test
  public void patternMatchHasLikeWildcardsAndEscape() {
    PatternMatch p = new PatternMatch();
    p.setPattern("/SYS/%_S");
    p.setMultiChar('%');
    p.setSingleChar('_');
    p.validate();
    assertTrue(p.match("/SYS/USERS"));
    assertFalse(p.match("/SYS/S"));
    assertFalse(p.match("T1"));
    p.setPattern("A!%%");
    p.setEscapeChar('!');
    assertTrue(p.match("A%B"));
    assertFalse(p.match("AB"));
  }

  private static StorageDataSet table() {
    StorageDataSet ds = new StorageDataSet();
    ds.addColumn(new Column("ID", "ID", Variant.INT));
    ds.addColumn(new Column("NAME", "NAME", Variant.STRING));
    ds.open();
    return ds;
  }

  private static void add(StorageDataSet ds, Integer id, String name) {
    ds.insertRow(false);
    if (id != null)
      ds.setInt("ID", id);
    ds.setString("NAME", name);
    ds.post();
  }

  @Test
  public void uniqueSortsRejectDuplicatesButNotNulls() {
    StorageDataSet ds = table();
    ds.setSort(new SortDescriptor("U_ID", new String[] {"ID"}, null, null, 2));
    ds.setSort(new SortDescriptor("U_NAME", new String[] {"NAME"}, null, null, 3));
    add(ds, 1, "a");
    add(ds, null, "b");
    add(ds, null, "c");
    try {
      add(ds, 2, "A");
      fail();
    } catch (ValidationException e) {
      assertEquals(ValidationException.DUPLICATE_KEY, e.getErrorCode());
    }
    assertEquals(3, ds.getRowCount());
  }

  @Test
  public void uniqueSortOnDuplicateRowsIsRefusedAndNotKept() {
    StorageDataSet ds = table();
    add(ds, 1, "a");
    add(ds, 1, "b");
    try {
      ds.setSort(new SortDescriptor("U", new String[] {"ID"}, null, null, 2));
      fail();
    } catch (ValidationException e) {
      assertEquals(0, ds.getSorts().length);
    }
  }
}
