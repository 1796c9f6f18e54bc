package com.pelretor.temperature;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class CsvUtils {

  public static final String[] HEADERS = {
    "Equipement", "Date", "Heure debut", "Temperature debut", "Heure fin", "Temperature fin"
  };

  /** Builds the full CSV document (sorted by date then equipment). */
  public static String buildCsv(char sep, List<Reading> readings) {
    List<Reading> rows = new ArrayList<>();
    for (Reading r : readings) {
      if (r != null && r.hasData()) rows.add(r);
    }
    rows.sort((p, q) -> {
      int c = p.date.compareTo(q.date);
      return c != 0 ? c : p.equip.compareTo(q.equip);
    });

    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < HEADERS.length; i++) {
      if (i > 0) sb.append(sep);
      sb.append(HEADERS[i]);
    }
    sb.append("\n");

    for (Reading r : rows) {
      sb.append(escape(r.equip)).append(sep)
        .append(r.date).append(sep)
        .append(r.startHour != null ? r.startHour : "").append(sep)
        .append(r.startTemp != null ? formatTemp(r.startTemp) : "").append(sep)
        .append(r.endHour != null ? r.endHour : "").append(sep)
        .append(r.endTemp != null ? formatTemp(r.endTemp) : "").append("\n");
    }
    return sb.toString();
  }

  /**
   * Parses one line and merges it into the store. The date may be in the
   * first or second column, the equipment in the other one. Returns true if a
   * row was imported.
   */
  public static boolean addLine(Map<String, Reading> store, List<String> equipment, String line) {
    if (line == null) return false;
    if (line.startsWith("\ufeff")) line = line.substring(1);
    if (line.trim().isEmpty()) return false;

    List<String> c = splitCsv(line);
    if (c.size() < 6) return false;

    // Locate the date column (the temperatures are at positions 3 and 5).
    int di = -1;
    for (int i = 0; i < 2; i++) {
      if (Util.parseDate(c.get(i)) != null) { di = i; break; }
    }
    if (di < 0) return false;
    int ei = 1 - di;
    String date = Util.parseDate(c.get(di));
    String equip = c.get(ei).trim();
    if (equip.isEmpty()) return false;

    Double st = parseTemp(c.get(3));
    Double en = parseTemp(c.get(5));
    if (st == null && en == null) return false;

    merge(store, equipment, date, equip,
          clean(c.get(2)), st, clean(c.get(4)), en);
    return true;
  }

  public static String escape(String f) {
    if (f == null) return "";
    if (f.contains("\"") || f.indexOf(',') >= 0 || f.indexOf(';') >= 0) {
      return "\"" + f.replace("\"", "\"\"") + "\"";
    }
    return f;
  }

  public static List<String> splitCsv(String line) {
    int semicolons = 0, commas = 0;
    for (int i = 0; i < line.length(); i++) {
      char c = line.charAt(i);
      if (c == ';') semicolons++; else if (c == ',') commas++;
    }
    char sep = semicolons > commas ? ';' : ',';
    List<String> out = new ArrayList<>();
    StringBuilder cur = new StringBuilder();
    boolean inQ = false;
    for (int i = 0; i < line.length(); i++) {
      char ch = line.charAt(i);
      if (inQ) {
        if (ch == '"') {
          if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
            cur.append('"');
            i++;
          } else {
            inQ = false;
          }
        } else {
          cur.append(ch);
        }
      } else {
        if (ch == '"') inQ = true;
        else if (ch == sep) {
          out.add(cur.toString());
          cur.setLength(0);
        } else cur.append(ch);
      }
    }
    out.add(cur.toString());
    return out;
  }

  /** Merges one reading into the store, keyed by date and equipment. */
  public static void merge(Map<String, Reading> store, List<String> equipment,
                           String date, String equip,
                           String startHour, Double startTemp, String endHour, Double endTemp) {
    String key = date + "\u0001" + equip;
    Reading r = store.get(key);
    if (r == null) {
      r = new Reading();
      r.date = date;
      r.equip = equip;
      store.put(key, r);
    }
    // A temperature overwrites its hour too; an hour alone only fills a missing one.
    if (startTemp != null) { r.startHour = startHour; r.startTemp = startTemp; }
    else if (startHour != null && r.startHour == null) r.startHour = startHour;
    if (endTemp != null) { r.endHour = endHour; r.endTemp = endTemp; }
    else if (endHour != null && r.endHour == null) r.endHour = endHour;
    if (equipment != null && !equipment.contains(equip)) equipment.add(equip);
  }

  public static String clean(String s) {
    return (s == null || s.trim().isEmpty()) ? null : s.trim();
  }

  /** Accepts "4.5", "4,5", "-18", "4.5 °C"; rejects implausible values. */
  public static Double parseTemp(String s) {
    if (s == null) return null;
    String t = s.replace("°C", "").replace("°", "").replace(" ", "").trim();
    if (t.isEmpty()) return null;
    t = t.replace(',', '.');
    try {
      double v = Double.parseDouble(t);
      if (v < -100 || v > 200) return null;
      return v;
    } catch (NumberFormatException e) {
      return null;
    }
  }

  public static String formatTemp(double v) {
    if (v == Math.floor(v) && !Double.isInfinite(v)) return String.valueOf((int) v);
    String s = String.format(Locale.US, "%.2f", v);
    while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
    if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
    return s;
  }
}
