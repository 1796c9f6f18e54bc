/*
 * Unit tests of CsvUtils without Android: addLine merging lines from either column layout and
 * either separator into one Reading per day and equipment, the lines it refuses, parseTemp's
 * number forms and range, and quoting that lets buildCsv and splitCsv round-trip awkward names.
 */
package com.pelretor.temperature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CsvUtilsTest {

  @Test
  public void addLineFindsTheDateInEitherColumnAndMergesLines() {
    Map<String, Reading> store = new HashMap<>();
    List<String> equipment = new ArrayList<>();
    // The leading byte order mark and the decimal comma must not stop this line; the next one has
    // the date first and commas, yet lands on the same key.
    assertTrue(CsvUtils.addLine(store, equipment, "\ufeffFrigo;2024-01-05;07:00;4,5;;"));
    assertTrue(CsvUtils.addLine(store, equipment, "05/01/2024,Frigo,,,18:00,5"));
    assertEquals(1, store.size());
    Reading r = store.get(Store.key("2024-01-05", "Frigo"));
    assertEquals("07:00", r.startHour);
    assertEquals(4.5, r.startTemp, 0);
    assertEquals("18:00", r.endHour);
    assertEquals(5, r.endTemp, 0);
    assertEquals(List.of("Frigo"), equipment);
  }

  @Test
  public void addLineSkipsHeadersShortAndEmptyLines() {
    Map<String, Reading> store = new HashMap<>();
    assertFalse(CsvUtils.addLine(store, null, String.join(";", CsvUtils.HEADERS)));
    // Four fields is too short, hours without any temperature leave nothing to store, and an empty
    // equipment cell is refused.
    assertFalse(CsvUtils.addLine(store, null, "Frigo;2024-01-05;07:00;4"));
    assertFalse(CsvUtils.addLine(store, null, "Frigo;2024-01-05;07:00;;18:00;"));
    assertFalse(CsvUtils.addLine(store, null, ";2024-01-05;07:00;4;;"));
    assertFalse(CsvUtils.addLine(store, null, "  "));
    assertTrue(store.isEmpty());
  }

  @Test
  public void parseTempReadsCommaAndDegreesAndRejectsOutOfRange() {
    assertEquals(4.5, CsvUtils.parseTemp("4,5"), 0);
    assertEquals(-18, CsvUtils.parseTemp(" -18 °C"), 0);
    assertNull(CsvUtils.parseTemp("250"));
    assertNull(CsvUtils.parseTemp("chaud"));
  }

  @Test
  public void quotedNamesSurviveBuildAndSplit() {
    Reading r = new Reading();
    r.equip = "Cave \"nord\"; 2";
    r.date = "2024-01-05";
    r.endHour = "18:00";
    r.endTemp = 12.25;
    // Index 1 skips the header line; the empty start cells come back as empty strings, and the
    // quote and semicolon in the name survive.
    String line = CsvUtils.buildCsv(';', List.of(r)).split("\n")[1];
    assertEquals(List.of(r.equip, "2024-01-05", "", "", "18:00", "12.25"), CsvUtils.splitCsv(line));
  }
}
