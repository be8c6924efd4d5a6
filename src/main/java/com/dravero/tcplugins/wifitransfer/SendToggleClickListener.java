/*
 * On each click, calls the send activity's toggleServer, always passing false as its argument.
 */
package com.dravero.tcplugins.wifitransfer;

import android.view.View;

class SendToggleClickListener implements View.OnClickListener {
  final WifiSendActivity activity;
  
  SendToggleClickListener(WifiSendActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public void onClick(View v) {
    activity.toggleServer(false);
  }
}
