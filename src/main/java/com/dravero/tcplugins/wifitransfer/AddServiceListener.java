/*
 * Handles the result of adding a Wi-Fi Direct service. Only a failure with the P2P_UNSUPPORTED
 * reason is reported to the callback. Success, or any other failure, still goes on to create a
 * group with the same callback.
 */
package com.dravero.tcplugins.wifitransfer;

import android.net.wifi.p2p.WifiP2pManager;

/*package*/ final class AddServiceListener implements WifiP2pManager.ActionListener {
    final ResultCallback callback;

    /*package*/ AddServiceListener(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFailure(int reason) {
        if (reason == WifiP2pManager.P2P_UNSUPPORTED) {
            String error = WifiDirectManager.errorMessage(reason);
            callback.reportResult(false, error, "add Service", null, null);
        } else {
            WifiDirectManager.createGroup(callback);
        }
    }

    @Override
    public void onSuccess() {
        WifiDirectManager.createGroup(callback);
    }
}
