/*
 * Records the outcome of a Wi-Fi P2P request in WifiDirectManager.connectStage: 1 on success, -2
 * when the framework is busy, -3 when P2P is unsupported and -1 for any other failure reason.
 */
package com.dravero.tcplugins.wifitransfer;

import android.net.wifi.p2p.WifiP2pManager;

//P2pActionListener实现WifiP2pManager中的ActionListener接口，实现onSuccess()和onFailure(int reason)函数
class P2pActionListener implements WifiP2pManager.ActionListener {

    @Override
    public void onFailure(int reason) {
        if (reason == WifiP2pManager.BUSY) {
            WifiDirectManager.connectStage = -2;
        } else if (reason == WifiP2pManager.P2P_UNSUPPORTED) {
            WifiDirectManager.connectStage = -3;
        } else {
            WifiDirectManager.connectStage = -1;
        }
    }

    @Override
    public void onSuccess() {
        WifiDirectManager.connectStage = 1;
    }

}
