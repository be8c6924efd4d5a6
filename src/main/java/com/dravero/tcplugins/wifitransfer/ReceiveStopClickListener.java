package com.dravero.tcplugins.wifitransfer;

import android.view.View;

/**
 * Click handler that calls showInfoDialog with false.
 */
class ReceiveStopClickListener implements View.OnClickListener {
  final WifiReceiveActivity activity;
  
  ReceiveStopClickListener(WifiReceiveActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public void onClick(View v) {
    activity.showInfoDialog(false);
  }
}
