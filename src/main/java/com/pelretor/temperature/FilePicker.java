/*
 * Lets the user choose a CSV to import, falling back step by step. openCsv first tries an
 * open-document intent, then a get-content intent, both answered through the activity's result
 * with the caller's request code. Only when neither can start does listDownloads query the
 * Downloads collection and hand the tapped entry's Uri to the callback. createDocument starts the
 * save picker used by Export for older devices.
 */
package com.pelretor.temperature;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens a .csv with the best strategy for the device:
 *  1. ACTION_OPEN_DOCUMENT restricted to CSV-like types, when an app handles it.
 *  2. ACTION_GET_CONTENT otherwise.
 *  3. As the final fallback, a list of the CSV files in Downloads read from
 *     MediaStore (Android 10+, asking for the read permission if needed).
 */
public final class FilePicker {
  private static final String[] CSV_MIME_TYPES = {
    "text/csv", "text/comma-separated-values", "application/csv",
    "text/plain", "application/octet-stream", "text/*"
  };

  public interface OnPicked { void pick(Uri uri); }

  public static void openCsv(Activity a, int req, OnPicked onFallback) {
    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    i.addCategory(Intent.CATEGORY_OPENABLE);
    i.setType("*/*");
    i.putExtra(Intent.EXTRA_MIME_TYPES, CSV_MIME_TYPES);
    try {
      if (i.resolveActivity(a.getPackageManager()) != null) {
        a.startActivityForResult(i, req);
        return;
      }
    } catch (Exception ignore) {}

    Intent g = new Intent(Intent.ACTION_GET_CONTENT);
    g.addCategory(Intent.CATEGORY_OPENABLE);
    g.setType("*/*");
    try {
      a.startActivityForResult(g, req);
    } catch (Exception e) {
      // Reached only when no activity accepts the get-content intent, the sole path where
      // onFallback can be called.
      listDownloads(a, onFallback);
    }
  }

  private static void listDownloads(Activity a, OnPicked cb) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      // MediaStore.Downloads needs Android 10.
      Toast.makeText(a, "Impossible d'ouvrir le sélecteur de fichiers sur cet "
          + "appareil : installe un gestionnaire de fichiers.", Toast.LENGTH_LONG).show();
      return;
    }
    if (a.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // Request code 3; nothing here retries after the grant, so the user has to tap import again.
      a.requestPermissions(
          new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
      Toast.makeText(a, "Autorise l'accès aux fichiers, puis réappuie sur "
          + "« Importer ».", Toast.LENGTH_LONG).show();
      return;
    }
    final List<String> names = new ArrayList<>();
    final List<Uri> uris = new ArrayList<>();
    try {
      // Matches names ending in ".csv", newest first, at most 50 rows.
      Cursor c = a.getContentResolver().query(
          MediaStore.Downloads.EXTERNAL_CONTENT_URI,
          new String[]{MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME},
          MediaStore.Downloads.DISPLAY_NAME + " LIKE ?",
          new String[]{"%.csv"},
          MediaStore.Downloads.DATE_MODIFIED + " DESC");
      if (c != null) {
        while (names.size() < 50 && c.moveToNext()) {
          long id = c.getLong(0);
          String n = c.getString(1);
          if (n != null && !n.isEmpty()) {
            names.add(n);
            // Builds a content Uri from the row id; names and uris stay index-aligned because both
            // are added together or not at all.
            uris.add(MediaStore.Files.getContentUri("external", id));
          }
        }
        c.close();
      }
    } catch (Exception e) {
      Toast.makeText(a, "Lecture des téléchargements impossible : " + e.getMessage(),
          Toast.LENGTH_LONG).show();
      return;
    }
    if (names.isEmpty()) {
      Toast.makeText(a, "Aucun fichier CSV trouvé. Exporte d'abord depuis "
          + "cette application, ou installe un gestionnaire de fichiers.",
          Toast.LENGTH_LONG).show();
      return;
    }
    AlertDialog.Builder b = new AlertDialog.Builder(a);
    b.setTitle("Choisir un fichier CSV");
    // w is the tapped row, which maps to the Uri at the same index.
    b.setItems(names.toArray(new String[0]), (d, w) -> cb.pick(uris.get(w)));
    b.show();
  }

  public static void createDocument(Activity a, String suggestedName, int req) {
    Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
    i.addCategory(Intent.CATEGORY_OPENABLE);
    i.setType("text/csv");
    i.putExtra(Intent.EXTRA_TITLE, suggestedName);
    a.startActivityForResult(i, req);
  }
}
