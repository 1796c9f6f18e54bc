/*
 * Shows and edits one equipment's start and end readings for one day, plus that equipment's
 * history. onCreate loads every saved reading into the store map and seeds both hours with the
 * current time, then refresh copies the stored reading for the selected date and equipment onto
 * the screen. The calendar and clock dialogs change the date and hour fields. save writes a
 * temperature into the map and persists the whole map. deleteEquipment removes the equipment and
 * all its readings before closing.
 */
package com.pelretor.temperature;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EquipmentActivity extends Activity {
  /**
   * Both come from the launching intent's extras; date is replaced by the calendar dialog and is
   * the key half that decides which reading the screen shows.
   */
  private String equip, date;
  /**
   * Holds the readings of every equipment, not just this one, because save and deleteEquipment
   * write the whole map back.
   */
  private final Map<String, Reading> store = new HashMap<>();
  private TextView dayLabel, startInfo, endInfo;
  private EditText startTemp, endTemp;
  private Button startHourBtn, endHourBtn;
  private LinearLayout history;
  /**
   * Hours in "HH:MM" form; openClock reads them by character position, so any value stored here
   * must keep the two-digit hour at 0–2 and minutes at 3–5.
   */
  private String startHour, endHour;

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    setContentView(R.layout.equipment);
    equip = getIntent().getStringExtra("equip");
    date = getIntent().getStringExtra("date");
    if (date == null) date = Util.todayIso();

    ((TextView) findViewById(R.id.equipTitle)).setText(equip);
    dayLabel = findViewById(R.id.dayLabel);
    startTemp = findViewById(R.id.startTemp);
    endTemp = findViewById(R.id.endTemp);
    startHourBtn = findViewById(R.id.startHourBtn);
    endHourBtn = findViewById(R.id.endHourBtn);
    startInfo = findViewById(R.id.startInfo);
    endInfo = findViewById(R.id.endInfo);
    history = findViewById(R.id.equipHistory);

    // Must run before refresh so the first display finds readings saved earlier.
    store.putAll(Store.loadReadings(this));
    startHour = Util.nowHour();
    endHour = Util.nowHour();

    findViewById(R.id.backBtn).setOnClickListener(v -> finish());
    findViewById(R.id.saveStart).setOnClickListener(v -> save(true));
    findViewById(R.id.saveEnd).setOnClickListener(v -> save(false));
    findViewById(R.id.deleteEquip).setOnClickListener(v -> deleteEquipment());
    findViewById(R.id.pickDateBtn).setOnClickListener(v -> openCalendar());
    startHourBtn.setOnClickListener(v -> openClock(true));
    endHourBtn.setOnClickListener(v -> openClock(false));

    // Filled once here; later updates come from the dialogs, save and refresh calls.
    refresh();
  }

  private void openCalendar() {
    final Dialog d = new Dialog(this);
    d.setTitle("Date du relevé");
    View v = LayoutInflater.from(this).inflate(R.layout.date_picker, null);
    DatePicker dp = v.findViewById(R.id.datePicker);
    Calendar c = Util.toCalendar(date);
    dp.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
        c.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
          @Override
          public void onDateChanged(DatePicker view, int y, int m, int day) {
            // Calendar.getInstance keeps the current time of day; set only changes year, month
            // (zero-based, as DatePicker gives it) and day.
            Calendar s = Calendar.getInstance();
            s.set(y, m, day);
            date = Util.isoOf(s);
            startTemp.setText("");
            endTemp.setText("");
            // Refreshing on every change makes the screen follow the picker live, which is why the
            // OK button only dismisses.
            refresh();
          }
        });
    v.findViewById(R.id.todayBtn).setOnClickListener(vv -> {
      date = Util.todayIso();
      startTemp.setText("");
      endTemp.setText("");
      d.dismiss();
      refresh();
    });
    v.findViewById(R.id.pickOkBtn).setOnClickListener(vv -> d.dismiss());
    d.setContentView(v);
    d.show();
  }

  private void openClock(final boolean start) {
    final Dialog d = new Dialog(this);
    d.setTitle(start ? "Heure du début de journée" : "Heure de la fin de journée");
    View v = LayoutInflater.from(this).inflate(R.layout.time_picker, null);
    final TimePicker tp = v.findViewById(R.id.timePicker);
    String cur = start ? startHour : endHour;
    tp.setIs24HourView(true);
    // cur must be at least five characters, otherwise substring throws; "07:30" gives hour 7 and
    // minute 30.
    tp.setHour(Integer.parseInt(cur.substring(0, 2)));
    tp.setMinute(Integer.parseInt(cur.substring(3, 5)));
    // Each wheel change is applied at once, so closing the dialog without OK still keeps the last
    // shown time.
    tp.setOnTimeChangedListener((t, h, m) -> setHour(start, fmt(h, m)));
    v.findViewById(R.id.nowBtn).setOnClickListener(vv -> {
      Calendar n = Calendar.getInstance();
      tp.setHour(n.get(Calendar.HOUR_OF_DAY));
      tp.setMinute(n.get(Calendar.MINUTE));
      setHour(start, fmt(n.get(Calendar.HOUR_OF_DAY), n.get(Calendar.MINUTE)));
    });
    v.findViewById(R.id.timeOkBtn).setOnClickListener(vv -> {
      setHour(start, fmt(tp.getHour(), tp.getMinute()));
      d.dismiss();
    });
    d.setContentView(v);
    d.show();
  }

  /**
   * Keeps the hour field and its button label in step; refresh and the dialogs change hours only
   * through here.
   */
  private void setHour(boolean start, String hh) {
    if (start) {
      startHour = hh;
      startHourBtn.setText("Heure : " + hh);
    } else {
      endHour = hh;
      endHourBtn.setText("Heure : " + hh);
    }
  }

  /**
   * Zero-pads both parts, so fmt(9, 5) gives "09:05", the form openClock expects.
   */
  private static String fmt(int h, int m) {
    return String.format(Locale.US, "%02d:%02d", h, m);
  }

  /**
   * First redraws the current hour fields, then overrides each with the stored hour when the
   * selected reading has one.
   */
  private void refresh() {
    dayLabel.setText("Journée du " + Util.pretty(date));
    setHour(true, startHour);
    setHour(false, endHour);
    Reading r = store.get(Store.key(date, equip));
    if (r == null) {
      startInfo.setText("Non relevé");
      endInfo.setText("Non relevé");
    } else {
      if (r.startHour != null) setHour(true, r.startHour);
      if (r.endHour != null) setHour(false, r.endHour);
      if (r.startTemp != null) startTemp.setText(CsvUtils.formatTemp(r.startTemp));
      if (r.endTemp != null) endTemp.setText(CsvUtils.formatTemp(r.endTemp));
      startInfo.setText(r.startTemp != null
          ? "Enregistré : " + CsvUtils.formatTemp(r.startTemp) + " °C à "
              + r.startHour + " — toucher « Valider » pour corriger"
          : "Non relevé");
      endInfo.setText(r.endTemp != null
          ? "Enregistré : " + CsvUtils.formatTemp(r.endTemp) + " °C à "
              + r.endHour + " — toucher « Valider » pour corriger"
          : "Non relevé");
    }

    history.removeAllViews();
    List<Reading> mine = new ArrayList<>();
    for (Reading x : store.values()) {
      if (x.equip.equals(equip) && x.hasData()) mine.add(x);
    }
    // Newest first, by descending string comparison of the date fields.
    mine.sort((a, b) -> b.date.compareTo(a.date));
    if (mine.isEmpty()) {
      TextView t = new TextView(this);
      t.setText("Aucun relevé pour cet équipement.");
      t.setPadding(dp(10), dp(10), dp(10), dp(10));
      history.addView(t);
      return;
    }
    for (Reading x : mine) {
      TextView t = new TextView(this);
      t.setTextSize(12);
      t.setPadding(dp(8), dp(6), dp(8), dp(6));
      // The arrow marks the entry for the date currently selected on this screen.
      t.setText((x.date.equals(date) ? "► " : "") + Util.pretty(x.date) + " : " + detail(x));
      history.addView(t);
    }
  }

  /**
   * Example: a start of 4.5 at 07:30 with no end gives "Début 07:30 4.5 °C / Fin —".
   */
  private String detail(Reading r) {
    return (r.startTemp != null ? "Début " + r.startHour + " "
        + CsvUtils.formatTemp(r.startTemp) + " °C" : "Début —") + " / "
        + (r.endTemp != null ? "Fin " + r.endHour + " "
            + CsvUtils.formatTemp(r.endTemp) + " °C" : "Fin —");
  }

  private void save(boolean start) {
    EditText f = start ? startTemp : endTemp;
    Double temp = CsvUtils.parseTemp(f.getText().toString());
    // parseTemp returns null both for unreadable text and for values outside -100..200, so both
    // end here without saving.
    if (temp == null) {
      toast("Indique une température (ex. 4,5 ou -18).");
      return;
    }
    String hour = Util.parseHour(start ? startHour : endHour);
    // Falls back to the current time when the held hour is rejected by Util.parseHour.
    if (hour == null) hour = Util.nowHour();
    Reading r = store.get(Store.key(date, equip));
    if (r == null) {
      r = new Reading();
      r.date = date;
      r.equip = equip;
      store.put(Store.key(date, equip), r);
    }
    // Only the chosen half is overwritten; the other half of the same reading stays as it was.
    if (start) {
      r.startHour = hour;
      r.startTemp = temp;
    } else {
      r.endHour = hour;
      r.endTemp = temp;
    }
    // Saves before refresh so the displayed state always matches what was persisted.
    Store.saveReadings(this, store);
    refresh();
    toast((start ? "Début " : "Fin ") + equip + " : " + CsvUtils.formatTemp(temp)
        + " °C enregistré à " + hour);
  }

  private void deleteEquipment() {
    List<String> all = new ArrayList<>(Store.loadEquipment(this));
    all.remove(equip);
    // Iterates over a copy of the keys because removing from a HashMap while iterating its own key
    // set throws ConcurrentModificationException.
    for (String k : new ArrayList<>(store.keySet())) {
      if (store.get(k).equip.equals(equip)) store.remove(k);
    }
    Store.saveEquipment(this, all);
    Store.saveReadings(this, store);
    toast("« " + equip + " » supprimé.");
    finish();
  }

  /**
   * Converts density-independent units to pixels, truncating: dp(10) at density 2.0 is 20.
   */
  private int dp(int v) {
    return (int) (v * getResources().getDisplayMetrics().density);
  }

  private void toast(String m) {
    Toast.makeText(this, m, Toast.LENGTH_SHORT).show();
  }
}
