/*
 * Unit tests of Util's parsing of dates in both written forms and of hours.
 */
package com.pelretor.temperature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class UtilTest {

  @Test
  public void parseDateAcceptsRealDatesInBothForms() {
    assertEquals("2024-02-29", Util.parseDate("2024-02-29"));
    assertEquals("2024-02-29", Util.parseDate(" 29/02/2024"));
    // 2024 is a leap year and 2023 is not; a header cell such as Date gives null.
    assertNull(Util.parseDate("2023-02-29"));
    assertNull(Util.parseDate("Date"));
  }

  @Test
  public void parseHourPadsAndRejectsOutOfRange() {
    assertEquals("07:05", Util.parseHour("7:05"));
    assertNull(Util.parseHour("24:00"));
    assertNull(Util.parseHour("7h30"));
  }
}
