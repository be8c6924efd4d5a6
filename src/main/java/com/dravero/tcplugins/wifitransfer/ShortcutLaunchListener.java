/*
 * Handles a dialog button. Only when built with launchShortcut set and the first button (index 0)
 * is pressed does it start a custom intent action. The intent carries the shared names and the old
 * URL as extras, and the send activity is then finished.
 */
package com.dravero.tcplugins.wifitransfer;

import android.content.Intent;

import com.android.tcplugins.FileSystem.Utilities;

class ShortcutLaunchListener implements Utilities.OnButtonClickListener {
  final WifiSendActivity activity;
  final boolean launchShortcut;
  final String sharedNames;
  final String oldUrl;
  
  ShortcutLaunchListener(WifiSendActivity activity, boolean launchShortcut, String sharedNames, 
      String oldUrl ) {
    this.activity = activity;
    this.launchShortcut = launchShortcut;
    this.sharedNames = sharedNames;
    this.oldUrl = oldUrl;
  }
  
  @Override
  public void onButtonClick(int which) {
    if (launchShortcut) {
      if (which == 0) {
        try {
          Intent intent = new Intent("dravero.LAUNCH_SHORTCUT");
          intent.putExtra("sharedNames", sharedNames);
          intent.putExtra("oldUrl", oldUrl);
          activity.startActivity(intent);
          // finish runs only after startActivity returns, so if no activity handles the action,
          // the exception skips it and the send activity stays open.
          activity.finish();
        } catch (Throwable t) {}
      }
    }
  }
}
