/*
 * Opens the send activity's shared-items dialog on each click by calling showSharedItemsDialog.
 */
package com.dravero.tcplugins.wifitransfer;

import android.view.View;

class SendButtonClickListener implements View.OnClickListener {
  final WifiSendActivity activity;
  
  SendButtonClickListener(WifiSendActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public void onClick(View v) {
    activity.showSharedItemsDialog();
  }
}
