/*
 * Calls the send activity's toggleLanWlan on every click and does nothing else.
 */
package com.dravero.tcplugins.wifitransfer;

import android.view.View;

class SendAltClickListener implements View.OnClickListener {
  final WifiSendActivity activity;
  
  SendAltClickListener(WifiSendActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public void onClick(View v) {
    activity.toggleLanWlan();
  }
}
