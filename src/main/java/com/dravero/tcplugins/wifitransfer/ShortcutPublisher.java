/*
 * Publishes one dynamic launcher shortcut that opens the send activity with a send intent whose
 * data URI names the DCIM folder, labelled with the send title. The folder path comes from the
 * public DCIM directory. If that lookup throws, external storage plus "DCIM" is used instead. The
 * path is appended to a fixed content authority, and any failure is printed and otherwise ignored.
 */
package com.dravero.tcplugins.wifitransfer;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;

import com.android.tcplugins.FileSystem.Utilities;

import java.util.Arrays;

/**
 * ShortcutManager exists only from API 25 on; the annotation silences lint but does not guard
 * callers, who must check the version before calling.
 */
@TargetApi(Build.VERSION_CODES.N_MR1)
public class ShortcutPublisher {
  static public void publishDcimShortcut(Context context) {
    try {
      TcApplication app = TcApplication.getInstance(); 
      ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
      String shortcutTitle = app.getResourceString(R.string.title_send_via_wifi);
      // Drops a trailing parenthesised suffix: for "Send via Wi-Fi (X)", lastIndexOf finds " ("
      // and the label becomes "Send via Wi-Fi". The pos>0 test leaves titles without " (", or
      // starting with it, unchanged.
      int pos = shortcutTitle.lastIndexOf(" (");
      if (pos>0) shortcutTitle = shortcutTitle.substring(0, pos);
      String shortcutName = "DCIM: " + shortcutTitle;
      Intent intentDcim = new Intent(Intent.ACTION_SEND);
      String dcimDir;
      try {
        dcimDir = Utilities.cleanPath(Environment.getExternalStoragePublicDirectory
            (Environment.DIRECTORY_DCIM).getAbsolutePath());
      } catch(Throwable t) {
        // Fallback when the public-directory call throws: for example, /storage/emulated/0 gives
        // /storage/emulated/0/DCIM.
        String basePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        dcimDir = Utilities.withTrailingSlash(basePath) + "DCIM";
      }
      // dcimDir is appended directly after the authority, so it must start with a slash to form a
      // valid URI path.
      Uri uriDcim = Uri.parse("content://com.dravero.tcplugins.wifitransfer.files" + dcimDir);
      intentDcim.setDataAndType(uriDcim, DocumentsContract.Document.MIME_TYPE_DIR);
      intentDcim.setClass(context, WifiSendActivity.class);      
      ShortcutInfo shortcutInfoDcim = new ShortcutInfo.Builder
          (context, "id1").setShortLabel(shortcutName).setLongLabel(shortcutName).
          setIcon(Icon.createWithResource(context, R.drawable.fotos)).setIntent(intentDcim).build();        
      // setDynamicShortcuts replaces the whole dynamic set, so calling this again overwrites the
      // shortcut with id "id1" instead of adding a duplicate.
      shortcutManager.setDynamicShortcuts(Arrays.asList(shortcutInfoDcim));     
    } catch(Throwable t) {
      t.printStackTrace();
    }
  }
}
