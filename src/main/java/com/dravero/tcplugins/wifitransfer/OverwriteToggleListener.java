package com.dravero.tcplugins.wifitransfer;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

/**
 * Persists the "overwrite" checkbox state and applies it to the server overwrite setting at the
 * same moment.
 */
class OverwriteToggleListener implements CompoundButton.OnCheckedChangeListener {
  final WifiSendActivity activity;

  OverwriteToggleListener(WifiSendActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onCheckedChanged(CompoundButton v, boolean isChecked) {
    SharedPreferences sharedPreferences = activity.getSharedPreferences("WifiSend", Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      android.content.SharedPreferences.Editor editor = sharedPreferences.edit();
      // The setting is applied only when the preferences object is non-null, so a null preferences
      // object leaves the overwrite setting unchanged.
      activity.app.setServerOverwriteAllowed(isChecked);
      editor.putBoolean("overwrite", isChecked);
      editor.commit();
    }
    // A pending temp folder is granted only when the box is checked, and the path is cleared so
    // the grant happens once.
    if (isChecked) {
      if (activity.tempFolderPath != null) {
        activity.grantTempFolder(activity.tempFolderPath);
        activity.tempFolderPath = null;
      }
    }
  }
}
