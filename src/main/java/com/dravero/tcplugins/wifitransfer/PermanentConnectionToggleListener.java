/*
 * Reacts to a configure-dialog checkbox. Any change marks the privacy policy as confirmed.
 * Unchecking forces one checkbox back on and then refreshes the permanent-connection views.
 */
package com.dravero.tcplugins.wifitransfer;

import android.widget.CheckBox;
import android.widget.CompoundButton;

class PermanentConnectionToggleListener implements CompoundButton.OnCheckedChangeListener {
  final WifiSendActivity activity;
  
  PermanentConnectionToggleListener(WifiSendActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public void onCheckedChanged(CompoundButton v, boolean isChecked) {
    activity.privacyPolicyConfirmed = true;
    if (!isChecked) {
      CheckBox checkBox; 
      // With no user names, whether the array is null or empty, the quick-connect box is the one
      // re-checked; with at least one user name, the permanent-connection box is.
      if ((activity.userNames==null)||(activity.userNames.length==0)) {
        checkBox = (CheckBox) activity.configureDialog.findViewById(R.id.checkQuickConnect);
      } else {
        checkBox = (CheckBox) activity.configureDialog.findViewById(R.id.checkPermanentConnection);
      }
      // A box missing from the dialog layout returns null, so the re-check is skipped but the
      // views are still refreshed.
      if (checkBox != null) checkBox.setChecked(true);
      activity.updatePermanentViews();
    }
  }
}
