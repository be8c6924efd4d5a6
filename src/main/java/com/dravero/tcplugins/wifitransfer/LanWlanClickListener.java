/*
 * Click listener that forwards every click to the send activity's toggleLanWlan, without checking
 * which view was clicked.
 */
package com.dravero.tcplugins.wifitransfer;

import android.view.View;

/*package*/ final class LanWlanClickListener implements View.OnClickListener {
    final WifiSendActivity activity;

    /*package*/ LanWlanClickListener(WifiSendActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.toggleLanWlan();
    }
}
