/*
 * Clears the shared Wi-Fi Direct manager and channel whether the action succeeds or fails, so
 * later users find both null.
 */
package com.dravero.tcplugins.wifitransfer;

import android.net.wifi.p2p.WifiP2pManager;

/*package*/ final class ResetP2pListener implements WifiP2pManager.ActionListener {
    @Override
    public void onFailure(int reason) {
        WifiDirectManager.wifiManager = null;
        WifiDirectManager.channel = null;
    }

    @Override
    public void onSuccess() {
        WifiDirectManager.wifiManager = null;
        WifiDirectManager.channel = null;
    }
}
