package com.borland.datastore.q2;

import com.borland.dx.dataset.Variant;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;

public class ConvertVariant {
  /**
   * Converts value in place to type; a null stays null. A scale of 0 or more rescales a BigDecimal;
   * text names the value in the error.
   */
  public static void convertVariant(Variant value, int type, int scale, String text) {
    if(value.isNull())
      return;
    try {
      value.setAsObject(value.getAsObject(), type);
      if(scale >= 0 && type == Variant.BIGDECIMAL)
        value.setBigDecimal(value.getBigDecimal().setScale(scale, RoundingMode.HALF_UP));
    }
    catch(RuntimeException e) {
      QueryError.typeMismatch(text != null ? text : String.valueOf(value), Variant.typeName(type),
                              Variant.typeName(value.getType()));
    }
  }

  public static void convertVariant(Variant value, int type, int scale, int x) {
    convertVariant(value, type, scale, null);
  }

  // Gives the Object just stored in value the type of its class.
  public static void setFromObject(Variant value) {
    Object o = value.getObject();
    Class<?>[] classes = {String.class, Integer.class, Long.class, Short.class, Byte.class, Float.class,
      Double.class, BigDecimal.class, Boolean.class, java.sql.Date.class, java.sql.Time.class,
      java.sql.Timestamp.class, InputStream.class, byte[].class};
    int[] types = {Variant.STRING, Variant.INT, Variant.LONG, Variant.SHORT, Variant.BYTE, Variant.FLOAT,
      Variant.DOUBLE, Variant.BIGDECIMAL, Variant.BOOLEAN, Variant.DATE, Variant.TIME, Variant.TIMESTAMP,
      Variant.INPUTSTREAM, Variant.INPUTSTREAM};
    int type = Variant.OBJECT;
    for(int i = 0; o != null && i < classes.length; i++)
      if(classes[i].isInstance(o)) {
        type = types[i];
        break;
      }
    value.setAsObject(o, type);
  }

  // Compares two non-null values in their common type: a string takes the other's type, else the higher
  // type code wins (numbers, boolean, then dates).
  static int compare(Variant a, Variant b) {
    int ta = a.getType(), tb = b.getType();
    int t = ta == Variant.STRING ? tb : tb == Variant.STRING ? ta : Math.max(ta, tb);
    Variant x = new Variant(), y = new Variant();
    x.setAsObject(a.getAsObject(), t);
    y.setAsObject(b.getAsObject(), t);
    Object p = x.getAsObject(), q = y.getAsObject();
    if(p instanceof Comparable)
      return ((Comparable) p).compareTo(q);
    return java.util.Objects.deepEquals(p, q) ? 0 : 1;
  }
}
