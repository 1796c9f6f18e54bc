package com.pelretor.temperature;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the equipment names and every reading in the app's preferences. The readings are kept as
 * the CSV text that CsvUtils.buildCsv writes and CsvUtils.addLine reads back.
 */
public final class Store {
  private static final String PREFS = "temperature";

  /** The same key that CsvUtils.merge builds, so saved and imported readings share one map. */
  public static String key(String date, String equip) {
    return date + "\u0001" + equip;
  }

  public static Map<String, Reading> loadReadings(Context c) {
    Map<String, Reading> m = new HashMap<>();
    for (String line : prefs(c).getString("readings", "").split("\n")) {
      CsvUtils.addLine(m, null, line);
    }
    return m;
  }

  public static void saveReadings(Context c, Map<String, Reading> readings) {
    String csv = CsvUtils.buildCsv(';', new ArrayList<>(readings.values()));
    prefs(c).edit().putString("readings", csv).apply();
  }

  /** Names in the order they were added, one a line. */
  public static List<String> loadEquipment(Context c) {
    String s = prefs(c).getString("equipment", "");
    return s.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(s.split("\n")));
  }

  public static void saveEquipment(Context c, List<String> names) {
    prefs(c).edit().putString("equipment", String.join("\n", names)).apply();
  }

  private static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }
}
