/*
 * Robolectric tests of the launcher screen: the equipment list and its rereading on resume, adding
 * names, exporting through the Downloads store or a created document, and importing through the
 * document picker or the Downloads list. Readings are seeded through Store and compared as CSV
 * text from CsvUtils.buildCsv, so an export followed by an import must give back the same text.
 * The controller field lets a test drive the lifecycle after setup.
 */
package com.pelretor.temperature;

import static com.pelretor.temperature.EquipmentActivityTest.click;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final ActivityController<MainActivity> controller =
      Robolectric.buildActivity(MainActivity.class);

  private MainActivity start() {
    return controller.setup().get();
  }

  private static List<String> rows(MainActivity a) {
    LinearLayout l = a.findViewById(R.id.equipList);
    List<String> out = new ArrayList<>();
    for (int i = 0; i < l.getChildCount(); i++) {
      out.add(((TextView) l.getChildAt(i)).getText().toString());
    }
    return out;
  }

  private static void add(MainActivity a, String name) {
    ((TextView) a.findViewById(R.id.newEquip)).setText(name);
    click(a.findViewById(R.id.addEquip));
  }

  /** Saves two readings of Frigo and Congel, the second with a quote and a separator in its name. */
  private static Map<String, Reading> seed() {
    Map<String, Reading> m = new HashMap<>();
    CsvUtils.merge(m, null, "2024-01-01", "Frigo", "07:00", 4.5, "18:30", 5.0);
    // Only the end reading is set, so the export must write empty start cells and the import read
    // them back as not recorded.
    CsvUtils.merge(m, null, "2024-01-02", "Congel \"B\"; cave", null, null, "19:00", -18.0);
    // Equipment names are not saved here, so an import has to add them itself.
    Store.saveReadings(RuntimeEnvironment.getApplication(), m);
    return m;
  }

  private static String csvOf(Map<String, Reading> m) {
    return CsvUtils.buildCsv(';', new ArrayList<>(m.values()));
  }

  @Test
  public void listsEquipmentOpensItAndRereadsOnReturn() {
    Store.saveEquipment(RuntimeEnvironment.getApplication(), Arrays.asList("Frigo", "Congel"));
    MainActivity a = start();
    assertEquals(Arrays.asList("Frigo", "Congel"), rows(a));
    // Tapping the second row must pass that row's name as the equip extra.
    click(((LinearLayout) a.findViewById(R.id.equipList)).getChildAt(1));
    Intent i = shadowOf(a).getNextStartedActivity();
    assertEquals(EquipmentActivity.class.getName(), i.getComponent().getClassName());
    assertEquals("Congel", i.getStringExtra("equip"));

    Store.saveEquipment(a, Arrays.asList("Frigo"));
    // Going through pause, stop, restart and resume reaches onResume, which rebuilds the list from
    // the preferences.
    controller.pause().stop().restart().start().resume();
    assertEquals(Arrays.asList("Frigo"), rows(a));
  }

  @Test
  public void addsANewNonEmptyNameOnce() {
    MainActivity a = start();
    // Spaces are trimmed, the empty name is refused, and the trimmed duplicate is refused with the
    // toast checked below.
    add(a, " Frigo ");
    add(a, "");
    add(a, "Frigo");
    assertEquals("« Frigo » existe déjà.", ShadowToast.getTextOfLatestToast());
    assertEquals(Arrays.asList("Frigo"), rows(a));
    assertEquals(Arrays.asList("Frigo"), Store.loadEquipment(a));
  }

  @Test
  public void exportToDownloadsImportsBackThroughTheDownloadsList() {
    Map<String, Reading> m = seed();
    MainActivity a = start();
    click(a.findViewById(R.id.exportBtn));
    // At the test's default SDK level the export goes through a MediaStore Downloads insert named
    // with today's date.
    assertEquals("temperatures_" + Util.todayIso() + ".csv", shadowOf(a.getContentResolver())
        .getInsertStatements().get(0).getContentValues()
        .getAsString(MediaStore.Downloads.DISPLAY_NAME));

    // Emptying the saved readings means anything found after the import came from the file.
    Store.saveReadings(a, new HashMap<>());
    // No picker app: FilePicker falls back to its list of the CSV files in Downloads.
    shadowOf(a.getApplication()).checkActivities(true);
    shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    click(a.findViewById(R.id.importBtn));
    // The test takes the first entry of the Downloads list, the file just exported.
    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
    assertEquals("2 ligne(s) importée(s).", ShadowToast.getTextOfLatestToast());
    assertEquals(csvOf(m), csvOf(Store.loadReadings(a)));
    // Both names come back from the file in this order, the quoted one intact, and the screen
    // shows what was saved.
    assertEquals(Arrays.asList("Frigo", "Congel \"B\"; cave"), rows(a));
    assertEquals(rows(a), Store.loadEquipment(a));
  }

  @Test
  public void importsThePickedFileAndSaysWhenNothingIsReadable() throws Exception {
    MainActivity a = start();
    click(a.findViewById(R.id.importBtn));
    IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
    // With no activity check the picker intent is recorded, and 2 is the code onActivityResult
    // routes to importCsv.
    assertEquals(2, asked.requestCode);
    File f = File.createTempFile("import", ".csv");
    f.deleteOnExit();
    // The header line is skipped and only the dd/MM/yyyy line counts, as the toast of 1 line
    // shows.
    Files.write(f.toPath(), "Date;Equipement\n31/01/2024;Frigo;07:00;4,5;;\n"
        .getBytes(StandardCharsets.UTF_8));
    shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    assertEquals("1 ligne(s) importée(s).", ShadowToast.getTextOfLatestToast());
    assertEquals(Arrays.asList("Frigo"), rows(a));

    // No date can be read here, so importCsv stops before saving and the reading from the first
    // file stays.
    Files.write(f.toPath(), "Frigo;pas une date;;4;;\n".getBytes(StandardCharsets.UTF_8));
    shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    assertEquals("Aucune ligne lisible : rien n'a été importé.", ShadowToast.getTextOfLatestToast());
    assertEquals(1, Store.loadReadings(a).size());
  }

  @Test
  public void exportOnOlderDevicesWritesToThePickedDocument() throws Exception {
    Map<String, Reading> m = seed();
    MainActivity a = start();
    int sdk = Build.VERSION.SDK_INT;
    // SDK 28 forces the older path; the finally restores the real level even if the click throws.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
    try {
      click(a.findViewById(R.id.exportBtn));
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
    IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.intent.getAction());
    // Request code 1 sends the result to Export.finish, which must write the same CSV into the
    // chosen file.
    assertEquals(1, asked.requestCode);
    File f = File.createTempFile("export", ".csv");
    f.deleteOnExit();
    shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK,
        new Intent().setData(Uri.fromFile(f)));
    assertEquals(csvOf(m), new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
  }
}
