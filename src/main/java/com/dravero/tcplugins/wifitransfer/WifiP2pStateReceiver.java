/*
 * Turns Wi-Fi Direct state broadcasts into WifiDirectManager.errorCode: 1 when the state is
 * enabled, and -1 for any other or missing state. Other intent actions are ignored.
 */
package com.dravero.tcplugins.wifitransfer;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pManager;

import com.android.tcplugins.FileSystem.Utilities;

/*package*/ final class WifiP2pStateReceiver implements Utilities.OnIntentReceivedListener {
    @Override
    public void onIntentReceived(Intent intent) {
        // Nothing is recorded once the shared manager has been cleared, for example by
        // ResetP2pListener.
        if (WifiDirectManager.wifiManager == null) return;
        String action = intent.getAction();
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                WifiDirectManager.errorCode = 1;
            } else {
                WifiDirectManager.errorCode = -1;
            }
        }
    }
}
