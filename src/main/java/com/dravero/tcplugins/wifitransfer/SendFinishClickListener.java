/*
 * Closes the send activity by finishing it whenever the attached view is clicked.
 */
package com.dravero.tcplugins.wifitransfer;

import android.view.View;

class SendFinishClickListener implements View.OnClickListener {
  final WifiSendActivity activity;
  
  SendFinishClickListener(WifiSendActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public void onClick(View v) {
    activity.finish();
  }
}
