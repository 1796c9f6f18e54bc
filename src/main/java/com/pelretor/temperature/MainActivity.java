/*
 * The launcher screen: lists the saved equipment, adds a new one, opens EquipmentActivity for the
 * tapped one, and exports or imports every reading as CSV. The list is read again in onResume, so
 * it follows what EquipmentActivity changed. Export.save and FilePicker.openCsv answer through
 * onActivityResult with request codes 1 and 2; the Downloads list answers through importCsv.
 */
package com.pelretor.temperature;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MainActivity extends Activity {
  private EditText newEquip;
  private LinearLayout list;

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    setContentView(R.layout.main);
    newEquip = findViewById(R.id.newEquip);
    list = findViewById(R.id.equipList);
    findViewById(R.id.addEquip).setOnClickListener(v -> addEquipment());
    findViewById(R.id.exportBtn).setOnClickListener(v -> Export.save(this,
        "temperatures_" + Util.todayIso() + ".csv",
        CsvUtils.buildCsv(';', new ArrayList<>(Store.loadReadings(this).values()))));
    findViewById(R.id.importBtn).setOnClickListener(
        v -> FilePicker.openCsv(this, 2, this::importCsv));
  }

  @Override
  protected void onResume() {
    super.onResume();
    refresh();
  }

  private void refresh() {
    list.removeAllViews();
    for (String name : Store.loadEquipment(this)) {
      Button row = new Button(this);
      row.setText(name);
      row.setOnClickListener(v -> startActivity(
          new Intent(this, EquipmentActivity.class).putExtra("equip", name)));
      list.addView(row);
    }
  }

  private void addEquipment() {
    String name = newEquip.getText().toString().trim();
    List<String> all = Store.loadEquipment(this);
    if (name.isEmpty()) {
      toast("Indique le nom de l'équipement.");
    } else if (all.contains(name)) {
      toast("« " + name + " » existe déjà.");
    } else {
      all.add(name);
      Store.saveEquipment(this, all);
      newEquip.setText("");
      refresh();
    }
  }

  @Override
  protected void onActivityResult(int req, int res, Intent data) {
    super.onActivityResult(req, res, data);
    if (req == 1) Export.finish(this, data);
    if (req == 2 && res == RESULT_OK && data != null && data.getData() != null) {
      importCsv(data.getData());
    }
  }

  /** Merges every readable line of the file into the saved readings and equipment. */
  private void importCsv(Uri uri) {
    Map<String, Reading> store = Store.loadReadings(this);
    List<String> equipment = Store.loadEquipment(this);
    int n = 0;
    try (BufferedReader r = new BufferedReader(new InputStreamReader(
        getContentResolver().openInputStream(uri), StandardCharsets.UTF_8))) {
      for (String line; (line = r.readLine()) != null; ) {
        if (CsvUtils.addLine(store, equipment, line)) n++;
      }
    } catch (Exception e) {
      toast("Import impossible : " + e.getMessage());
      return;
    }
    if (n == 0) {
      toast("Aucune ligne lisible : rien n'a été importé.");
      return;
    }
    Store.saveReadings(this, store);
    Store.saveEquipment(this, equipment);
    toast(n + " ligne(s) importée(s).");
    refresh();
  }

  private void toast(String m) {
    Toast.makeText(this, m, Toast.LENGTH_SHORT).show();
  }
}
