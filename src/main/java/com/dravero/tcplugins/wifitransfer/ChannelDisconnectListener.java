/*
 * Reacts to loss of the Wi-Fi P2P channel by setting groupFormed to 0, undoing the 1 that
 * GroupOwnerListener sets.
 */
package com.dravero.tcplugins.wifitransfer;

import android.net.wifi.p2p.WifiP2pManager;

class ChannelDisconnectListener
        implements WifiP2pManager.ChannelListener {
    final P2pInitTask outer;

    ChannelDisconnectListener(P2pInitTask outer) {
        this.outer = outer;
    }

    @Override
    public void onChannelDisconnected() {
        WifiDirectManager.groupFormed = 0;
    }

}
