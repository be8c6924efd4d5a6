package com.dravero.tcplugins.wifitransfer;

import com.android.tcplugins.FileSystem.Utilities;

/**
 * Any dialog button press finishes the activity reached through the host's owner.
 */
class ExitOnButtonListener implements Utilities.OnButtonClickListener {
  final UrlDisplayRunnable h;
  
  ExitOnButtonListener(UrlDisplayRunnable host) {
    this.h = host;
  }
  
  @Override
  public void onButtonClick(int which) {
    h.owner.owner.finish();
  }
}
