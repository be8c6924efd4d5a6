/*
 * Reacts to a configure-dialog checkbox by marking the privacy policy confirmed and updating the
 * permanent URL label. When checked, the label shows "URL: " plus the server URL built by the app.
 * When unchecked, the label is cleared and the quick-connect box is re-checked.
 */
package com.dravero.tcplugins.wifitransfer;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

class UrlPermanentToggleListener implements CompoundButton.OnCheckedChangeListener {
  final WifiSendActivity activity;
  
  UrlPermanentToggleListener(WifiSendActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public void onCheckedChanged(CompoundButton v, boolean isChecked) {
    activity.privacyPolicyConfirmed = true;
    TextView url = (TextView) activity.configureDialog.findViewById(R.id.urlPermanent);
    // If the URL view is not in the dialog, only the privacy flag changes; the views are not even
    // refreshed.
    if (url != null) {
      if (isChecked) {
        url.setText("URL: " + activity.app.buildServerUrl(activity, false, null, false, true, activity.wifiDirectPreferred));
      } else {
        url.setText("");
        CheckBox checkBox = (CheckBox) activity.configureDialog.findViewById(R.id.checkQuickConnect);
        if (checkBox != null) checkBox.setChecked(true);
      }
      activity.updatePermanentViews();
    }
  }
}
