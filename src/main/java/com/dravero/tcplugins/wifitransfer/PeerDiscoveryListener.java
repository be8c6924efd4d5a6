/*
 * Handles Wi-Fi Direct peer list updates. While no device is chosen, it picks the first group
 * owner in the list and sends it a push-button connect request, at most once per session.
 */
package com.dravero.tcplugins.wifitransfer;

import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

import java.util.Collection;

class PeerDiscoveryListener implements WifiP2pManager.PeerListListener {
    @Override
    public void onPeersAvailable(WifiP2pDeviceList peers) {
        if (peers == null)
            return;

        // Once a device is chosen, later peer lists are ignored.
        if (WifiDirectManager.connectedDevice != null)
            return;

        Collection<WifiP2pDevice> list = peers.getDeviceList();

        if (list == null || list.isEmpty()) {
            // An empty list restarts discovery rather than waiting for the next update.
            WifiDirectManager.discoverPeers(WifiDirectManager.channel);
            return;
        }

        for (WifiP2pDevice device : list) {
            if (device.isGroupOwner()) {
                WifiDirectManager.connectedDevice = device;

                // Guards against a second connect request while peer lists keep arriving;
                // setServiceName clears it for a new session.
                if (!WifiDirectManager.peerDiscoveryStarted) {
                    WifiDirectManager.peerDiscoveryStarted = true;

                    WifiP2pConfig config = new WifiP2pConfig ();
                    config.deviceAddress = WifiDirectManager.connectedDevice.deviceAddress;
                    config.wps.setup = WpsInfo.PBC;

                    WifiDirectManager.wifiManager.connect(WifiDirectManager.channel, config, new P2pStatusListener(this));
                }
                break;
            }
        }
    }
}
