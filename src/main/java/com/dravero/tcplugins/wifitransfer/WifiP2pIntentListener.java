/*
 * Turns Wi-Fi P2P broadcast intents into updates of WifiDirectManager's shared state. A state
 * change sets errorCode to 1 or -1 and, when P2P is enabled and connectStage is still 0, starts
 * peer discovery. A peer change requests the peer list. After any action, a recorded connected
 * device triggers a connection-info request that GroupOwnerListener answers.
 */
package com.dravero.tcplugins.wifitransfer;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pManager;

import com.android.tcplugins.FileSystem.Utilities;

//WifiP2pIntentListener实现OnIntentReceivedListener接口，当p2p的状态改变时调用该函数，并设置errorCode的值
class WifiP2pIntentListener implements Utilities.OnIntentReceivedListener {

    @Override
    @SuppressLint("NewApi")
    public void onIntentReceived(Intent intent) {
        String action;
        // Intents that arrive before P2pInitTask has fetched the manager are ignored.
        if (WifiDirectManager.wifiManager == null) {
            return;
        }
        action = intent.getAction();
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // A missing extra reads as -1 and counts as not enabled.
            if (intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1) == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                WifiDirectManager.errorCode = 1;
                if (WifiDirectManager.connectStage == 0) {
                    WifiDirectManager.discoverPeers(WifiDirectManager.channel);
                }
            } else {
                WifiDirectManager.errorCode = -1;
            }
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            WifiDirectManager.wifiManager.requestPeers(WifiDirectManager.channel, WifiDirectManager.peerListListener);
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {

        }

        // This request also runs for unrelated actions whenever a connected device is recorded.
        if (WifiDirectManager.connectedDevice != null) {
            WifiDirectManager.wifiManager.requestConnectionInfo(WifiDirectManager.channel,
                    new GroupOwnerListener(this));
        }

    }

}
