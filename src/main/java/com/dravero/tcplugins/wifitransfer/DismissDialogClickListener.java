/*
 * Closes the send activity's add-user dialog when the attached view is clicked, so addUserDialog
 * must be set before any click arrives.
 */
package com.dravero.tcplugins.wifitransfer;

import android.view.View;

class DismissDialogClickListener implements View.OnClickListener {
  final WifiSendActivity activity;
  
  DismissDialogClickListener(WifiSendActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public void onClick(View v) {
    activity.addUserDialog.dismiss();
  }
}
