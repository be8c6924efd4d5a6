/*
 * Dialog button handler that re-initializes the shared Wi-Fi Direct manager for button index 0
 * only; other buttons do nothing.
 */
package com.dravero.tcplugins.wifitransfer;

import com.android.tcplugins.FileSystem.Utilities;

class P2pInitDialogListener implements Utilities.OnButtonClickListener {
    final WifiSendActivity activity;

    P2pInitDialogListener(WifiSendActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onButtonClick(int which) {
        if (which == 0) {
            WifiDirectManager.initializeManager();
        }
    }
}
