/*
 * Receives Wi-Fi P2P connection info and, when a group owner address is known, sets groupFormed to
 * 1 and points MySocket at that address.
 */
package com.dravero.tcplugins.wifitransfer;

import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.android.tcplugins.FileSystem.MySocket;

class GroupOwnerListener implements WifiP2pManager.ConnectionInfoListener {
    final WifiP2pIntentListener outer;

    GroupOwnerListener(WifiP2pIntentListener outer) {
        this.outer = outer;
    }

    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {
        if ((info != null) && (info.groupOwnerAddress != null)) {
            WifiDirectManager.groupFormed = 1;
            // Network and bind address are cleared together, so of the three MySocket settings
            // only the target address stays set.
            MySocket.network = null;
            MySocket.bindAddress = null;
            MySocket.targetAddress = info.groupOwnerAddress;
        }
    }
}
