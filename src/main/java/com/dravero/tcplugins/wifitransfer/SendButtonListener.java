/*
 * Opens the send activity's access-point dialog whenever the button it is attached to is clicked.
 */
package com.dravero.tcplugins.wifitransfer;

import android.view.View;

class SendButtonListener implements View.OnClickListener {
    final WifiSendActivity activity;

    SendButtonListener(WifiSendActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.showAccessPointDialog();
    }

}
