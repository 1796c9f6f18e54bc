/*
 * Robolectric tests of the per-equipment screen: opening it for an equipment and an optional day,
 * saving start and end temperatures, switching days through the calendar dialog, setting hours
 * through the clock dialog, the history list and deleting. Each test seeds the preferences through
 * Store or through the screen itself and reads them back through Store, so the screen and the CSV
 * storage are checked together. Robolectric gives each test a fresh application, so the
 * preferences start empty.
 */
package com.pelretor.temperature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EquipmentActivityTest {
  private final Context ctx = RuntimeEnvironment.getApplication();

  /**
   * setup() runs create, start and resume; without a date extra the screen shows today, as the
   * first test expects.
   */
  private EquipmentActivity open(String equip, String date) {
    Intent i = new Intent(ctx, EquipmentActivity.class).putExtra("equip", equip);
    if (date != null) i.putExtra("date", date);
    return Robolectric.buildActivity(EquipmentActivity.class, i).setup().get();
  }

  private static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  /**
   * Idling the main looper runs whatever the click posted, so the asserts that follow see its
   * effects.
   */
  static void click(View v) {
    v.performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Saves readings of two equipments: Frigo on 2024-01-01 and 2024-01-03, Congel on 2024-01-02. */
  private void seed() {
    // Frigo gets a start-only day and a full day, so the history test sees both forms of the end
    // column.
    Map<String, Reading> m = new HashMap<>();
    CsvUtils.merge(m, null, "2024-01-01", "Frigo", "07:00", 3.0, null, null);
    CsvUtils.merge(m, null, "2024-01-03", "Frigo", "08:15", 4.5, "18:00", 5.0);
    CsvUtils.merge(m, null, "2024-01-02", "Congel", "07:00", -18.0, null, null);
    Store.saveReadings(ctx, m);
    Store.saveEquipment(ctx, Arrays.asList("Frigo", "Congel"));
  }

  @Test
  public void showsEquipmentAndTodayWithoutReading() {
    EquipmentActivity a = open("Frigo", null);
    assertEquals("Frigo", text(a, R.id.equipTitle));
    assertEquals("Journée du " + Util.pretty(Util.todayIso()), text(a, R.id.dayLabel));
    assertEquals("Non relevé", text(a, R.id.startInfo));
    assertEquals("Non relevé", text(a, R.id.endInfo));
    assertTrue(text(a, R.id.startHourBtn).matches("Heure : \\d\\d:\\d\\d"));
    assertTrue(text(a, R.id.endHourBtn).matches("Heure : \\d\\d:\\d\\d"));
  }

  @Test
  public void savesBothTemperaturesAndKeepsThem() {
    EquipmentActivity a = open("Frigo", null);
    ((TextView) a.findViewById(R.id.startTemp)).setText("abc");
    // A temperature that cannot be read must show the hint toast and write nothing.
    click(a.findViewById(R.id.saveStart));
    assertEquals("Indique une température (ex. 4,5 ou -18).", ShadowToast.getTextOfLatestToast());
    assertTrue(Store.loadReadings(ctx).isEmpty());

    ((TextView) a.findViewById(R.id.startTemp)).setText("4,5");
    click(a.findViewById(R.id.saveStart));
    ((TextView) a.findViewById(R.id.endTemp)).setText("-18");
    click(a.findViewById(R.id.saveEnd));
    // Saved values are shown with a dot and without a trailing .0, so 4,5 reads back as 4.5 and
    // -18 as -18.
    assertTrue(text(a, R.id.startInfo).startsWith("Enregistré : 4.5 °C à "));
    assertTrue(text(a, R.id.endInfo).startsWith("Enregistré : -18 °C à "));
    LinearLayout h = a.findViewById(R.id.equipHistory);
    assertTrue(((TextView) h.getChildAt(0)).getText().toString().contains("4.5 °C / Fin "));

    Reading r = Store.loadReadings(ctx).get(Store.key(Util.todayIso(), "Frigo"));
    assertEquals(4.5, r.startTemp, 0);
    assertEquals(-18, r.endTemp, 0);
    assertEquals("Heure : " + r.startHour, text(a, R.id.startHourBtn));
    // A second screen reads the same preferences, so matching texts prove the readings were
    // stored, not just shown.
    EquipmentActivity again = open("Frigo", null);
    assertEquals(text(a, R.id.startInfo), text(again, R.id.startInfo));
    assertEquals(text(a, R.id.endInfo), text(again, R.id.endInfo));
  }

  @Test
  public void calendarShowsThePickedDayAtOnce() {
    seed();
    EquipmentActivity a = open("Frigo", null);
    click(a.findViewById(R.id.pickDateBtn));
    Dialog d = ShadowDialog.getLatestDialog();
    ((DatePicker) d.findViewById(R.id.datePicker)).updateDate(2024, 0, 3);
    assertEquals("Journée du 03/01/2024", text(a, R.id.dayLabel));
    assertTrue(text(a, R.id.startInfo).startsWith("Enregistré : 4.5 °C à 08:15"));
    // The end hour button takes the saved 18:00 rather than the clock.
    assertEquals("Heure : 18:00", text(a, R.id.endHourBtn));
    ((DatePicker) d.findViewById(R.id.datePicker)).updateDate(2024, 0, 1);
    // On the 1st the fields refill from that day: 3.0 shows as 3 and the missing end temperature
    // leaves its field empty.
    assertEquals("3", text(a, R.id.startTemp));
    assertEquals("", text(a, R.id.endTemp));
    // The today button closes the dialog and goes back to the current day, which has no reading,
    // so the field empties.
    click(d.findViewById(R.id.todayBtn));
    assertFalse(d.isShowing());
    assertEquals("Journée du " + Util.pretty(Util.todayIso()), text(a, R.id.dayLabel));
    assertEquals("", text(a, R.id.startTemp));

    click(a.findViewById(R.id.pickDateBtn));
    d = ShadowDialog.getLatestDialog();
    click(d.findViewById(R.id.pickOkBtn));
    assertFalse(d.isShowing());
  }

  @Test
  public void clockHourIsShownAndSaved() {
    EquipmentActivity a = open("Frigo", null);
    click(a.findViewById(R.id.startHourBtn));
    Dialog d = ShadowDialog.getLatestDialog();
    TimePicker tp = d.findViewById(R.id.timePicker);
    tp.setHour(9);
    tp.setMinute(5);
    // The button follows the picker at once, before OK is pressed.
    assertEquals("Heure : 09:05", text(a, R.id.startHourBtn));
    click(d.findViewById(R.id.timeOkBtn));
    assertFalse(d.isShowing());
    ((TextView) a.findViewById(R.id.startTemp)).setText("3");
    click(a.findViewById(R.id.saveStart));
    assertEquals("09:05", Store.loadReadings(ctx).get(Store.key(Util.todayIso(), "Frigo")).startHour);

    click(a.findViewById(R.id.endHourBtn));
    d = ShadowDialog.getLatestDialog();
    ((TimePicker) d.findViewById(R.id.timePicker)).setHour(23);
    // The minute may turn between reading the clock here and the click, so the value from before
    // or after is accepted.
    String before = Util.nowHour();
    click(d.findViewById(R.id.nowBtn));
    String shown = text(a, R.id.endHourBtn);
    assertTrue(shown, shown.equals("Heure : " + before) || shown.equals("Heure : " + Util.nowHour()));
  }

  @Test
  public void historyListsThisEquipmentNewestFirst() {
    seed();
    EquipmentActivity a = open("Frigo", "2024-01-03");
    LinearLayout h = a.findViewById(R.id.equipHistory);
    // Only Frigo's two days are listed; Congel's reading on the 2nd is left out.
    assertEquals(2, h.getChildCount());
    // The open day is marked with ►, and a day with no end reading shows Fin —.
    assertEquals("► 03/01/2024 : Début 08:15 4.5 °C / Fin 18:00 5 °C",
        ((TextView) h.getChildAt(0)).getText().toString());
    assertEquals("01/01/2024 : Début 07:00 3 °C / Fin —",
        ((TextView) h.getChildAt(1)).getText().toString());
  }

  @Test
  public void deleteRemovesEquipmentAndItsReadingsOnly() {
    seed();
    EquipmentActivity a = open("Frigo", null);
    // One click deletes with no further dialog; the other equipment and its reading must stay, and
    // the screen closes.
    click(a.findViewById(R.id.deleteEquip));
    assertEquals(List.of("Congel"), Store.loadEquipment(ctx));
    Map<String, Reading> left = Store.loadReadings(ctx);
    assertEquals(1, left.size());
    assertEquals(-18, left.get(Store.key("2024-01-02", "Congel")).startTemp, 0);
    assertTrue(a.isFinishing());
  }
}
