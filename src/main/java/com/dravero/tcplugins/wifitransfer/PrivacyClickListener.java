/*
 * Opens the in-app help screen on the privacy policy address when the privacy control in the
 * configure dialog is clicked.
 */
package com.dravero.tcplugins.wifitransfer;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Shows the privacy policy from the configure dialog.
 */
class PrivacyClickListener implements View.OnClickListener {
    final WifiSendActivity activity;

    PrivacyClickListener(WifiSendActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, HelpActivity.class);
        // The address goes in as the intent's data Uri, not as an extra.
        intent.setData(Uri.parse(TcApplication.privacyPolicyUrl));
        activity.startActivity(intent);
    }
}
