package com.borland.datastore;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Dates and times as milliseconds for the wire. With a Calendar the value's wall-clock time is
 * taken in the calendar's time zone (as JDBC does). dateMode is the protocol generation (1 to 3);
 * every generation uses this form.
 */
public class DateTimeUtil {

  private static long asLong(java.util.Date value, Calendar calendar) {
    long t = value.getTime();
    return calendar == null ? t : t + TimeZone.getDefault().getOffset(t) - calendar.getTimeZone().getOffset(t);
  }

  public static long getTimestampAsLong(java.sql.Timestamp value, int dateMode, Calendar calendar) {
    return asLong(value, calendar);
  }

  public static long getTimeAsLong(java.sql.Time value, int dateMode, Calendar calendar) {
    return asLong(value, calendar);
  }

  public static long getDateAsLong(java.sql.Date value, int dateMode, Calendar calendar) {
    return asLong(value, calendar);
  }
}
