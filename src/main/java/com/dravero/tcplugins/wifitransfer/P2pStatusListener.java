/*
 * Records the outcome of a Wi-Fi Direct action in the shared connectionStatus: 1 on success and -1
 * on failure. The failure reason is not kept.
 */
package com.dravero.tcplugins.wifitransfer;

import android.net.wifi.p2p.WifiP2pManager;

/*package*/ final class P2pStatusListener implements WifiP2pManager.ActionListener {
    final PeerDiscoveryListener owner;

    /*package*/ P2pStatusListener(PeerDiscoveryListener owner) {
        this.owner = owner;
    }

    @Override
    public void onFailure(int reason) {
        WifiDirectManager.connectionStatus = -1;
    }

    @Override
    public void onSuccess() {
        WifiDirectManager.connectionStatus = 1;
    }
}
