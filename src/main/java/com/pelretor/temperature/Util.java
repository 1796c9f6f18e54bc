package com.pelretor.temperature;

import java.util.Calendar;
import java.util.Locale;

/** Dates as "yyyy-MM-dd" and hours as "HH:MM", the forms the readings and the CSV keep. */
public final class Util {

  public static String todayIso() {
    return isoOf(Calendar.getInstance());
  }

  public static String nowHour() {
    Calendar n = Calendar.getInstance();
    return String.format(Locale.US, "%02d:%02d",
        n.get(Calendar.HOUR_OF_DAY), n.get(Calendar.MINUTE));
  }

  public static String isoOf(Calendar c) {
    return String.format(Locale.US, "%04d-%02d-%02d",
        c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
  }

  /** The reverse of isoOf, for a date that parseDate accepts. */
  public static Calendar toCalendar(String iso) {
    Calendar c = Calendar.getInstance();
    c.set(Integer.parseInt(iso.substring(0, 4)), Integer.parseInt(iso.substring(5, 7)) - 1,
        Integer.parseInt(iso.substring(8, 10)));
    return c;
  }

  /** "2024-03-07" gives "07/03/2024". */
  public static String pretty(String iso) {
    return iso.substring(8, 10) + "/" + iso.substring(5, 7) + "/" + iso.substring(0, 4);
  }

  /**
   * Gives "yyyy-MM-dd" for a real date written "yyyy-MM-dd" or "dd/MM/yyyy", null for anything
   * else (a header cell, an equipment name, the 30th of February).
   */
  public static String parseDate(String s) {
    if (s == null) return null;
    String t = s.trim();
    int y, m, d;
    if (t.matches("\\d{4}-\\d{2}-\\d{2}")) {
      y = Integer.parseInt(t.substring(0, 4));
      m = Integer.parseInt(t.substring(5, 7));
      d = Integer.parseInt(t.substring(8, 10));
    } else if (t.matches("\\d{2}/\\d{2}/\\d{4}")) {
      d = Integer.parseInt(t.substring(0, 2));
      m = Integer.parseInt(t.substring(3, 5));
      y = Integer.parseInt(t.substring(6, 10));
    } else {
      return null;
    }
    Calendar c = Calendar.getInstance();
    c.setLenient(false);
    c.clear();
    c.set(y, m - 1, d);
    try {
      c.getTimeInMillis();
    } catch (IllegalArgumentException e) {
      return null;
    }
    return isoOf(c);
  }

  /** "7:30" or "07:30" gives "07:30"; null when unreadable or past 23:59. */
  public static String parseHour(String s) {
    if (s == null || !s.trim().matches("\\d{1,2}:\\d{2}")) return null;
    String[] p = s.trim().split(":");
    int h = Integer.parseInt(p[0]), m = Integer.parseInt(p[1]);
    if (h > 23 || m > 59) return null;
    return String.format(Locale.US, "%02d:%02d", h, m);
  }
}
