/*
 * Writes CSV text to shared storage, choosing the route by API level. On 29 and up, save inserts a
 * Downloads entry through the content resolver and writes the UTF-8 bytes at once. On older
 * systems, it parks the text in pending and opens a create-document picker with request code 1;
 * finish later writes that parked text to the Uri the picker returned. The two halves share only
 * pending, so finish writes whatever save last stored, and nothing once a restart emptied it.
 */
package com.pelretor.temperature;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.OutputStream;

/**
 * Saves a CSV. Android 10+ writes it to Downloads through MediaStore; older
 * versions let the user choose the location with the system file picker.
 */
public final class Export {
  /**
   * Set only by the older-device branch of save and read by finish.
   */
  private static String pending = "";

  public static void save(Activity a, String filename, String content) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      try {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Downloads.DISPLAY_NAME, filename);
        v.put(MediaStore.Downloads.MIME_TYPE, "text/csv");
        // The relative folder is only put on API 30 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
          v.put(MediaStore.Downloads.RELATIVE_PATH, "Download/");
        Uri uri = a.getContentResolver().insert(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
        if (uri == null) {
          toast(a, "Impossible d'enregistrer le fichier.");
          return;
        }
        try (OutputStream os = a.getContentResolver().openOutputStream(uri)) {
          os.write(content.getBytes("UTF-8"));
        }
        toast(a, "CSV enregistré dans Téléchargements : " + filename);
      } catch (Exception e) {
        toast(a, "Export impossible : " + e.getMessage());
      }
    } else {
      pending = content;
      FilePicker.createDocument(a, filename, 1);
    }
  }

  /** Writes the pending content to the location chosen by the save picker. */
  public static void finish(Activity a, Intent data) {
    // A cancelled picker yields no Uri, and then nothing is written.
    if (data == null || data.getData() == null) return;
    // pending is empty when the process was restarted while the picker was open.
    if (pending.isEmpty()) {
      toast(a, "Export impossible : relance l'export.");
      return;
    }
    try (OutputStream os = a.getContentResolver().openOutputStream(data.getData())) {
      os.write(pending.getBytes("UTF-8"));
      toast(a, "Fichier CSV exporté.");
    } catch (Exception e) {
      toast(a, "Export impossible : " + e.getMessage());
    }
  }

  private static void toast(Activity a, String m) {
    Toast.makeText(a, m, Toast.LENGTH_SHORT).show();
  }
}
