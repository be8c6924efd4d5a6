/*
 * On each click, shows the receive activity's info dialog, passing false as its only argument.
 */
package com.dravero.tcplugins.wifitransfer;

import android.view.View;

class ReceiveInfoClickListener implements View.OnClickListener {
  final WifiReceiveActivity activity;
  
  ReceiveInfoClickListener(WifiReceiveActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public void onClick(View v) {
    activity.showInfoDialog(false);
  }
}
