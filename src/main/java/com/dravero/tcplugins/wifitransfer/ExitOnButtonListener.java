/*
 * Finishes the activity reached through the host runnable's owner whenever any dialog button is
 * pressed, whatever its index.
 */
package com.dravero.tcplugins.wifitransfer;

import com.android.tcplugins.FileSystem.Utilities;

class ExitOnButtonListener implements Utilities.OnButtonClickListener {
  final UrlDisplayRunnable host;
  
  ExitOnButtonListener(UrlDisplayRunnable host) {
    this.host = host;
  }
  
  @Override
  public void onButtonClick(int which) {
    host.owner.activity.finish();
  }
}
