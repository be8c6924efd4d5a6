/*
 * Handles the result of creating a Wi-Fi Direct group. Failure reports the error text to the
 * callback; success calls scheduleCallback with 10, the count that GroupInfoHandler lowers on each
 * empty answer.
 */
package com.dravero.tcplugins.wifitransfer;

import android.net.wifi.p2p.WifiP2pManager;

/*package*/ final class CreateGroupListener implements WifiP2pManager.ActionListener {
    final ResultCallback callback;

    /*package*/ CreateGroupListener(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFailure(int reason) {
        String error = WifiDirectManager.errorMessage(reason);
        callback.reportResult(false, error, "createGroup", null, null);
    }

    @Override
    public void onSuccess() {
        WifiDirectManager.scheduleCallback(10, callback);
    }
}
