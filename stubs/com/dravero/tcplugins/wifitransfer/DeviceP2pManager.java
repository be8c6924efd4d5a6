package com.dravero.tcplugins.wifitransfer;

import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * Stand-in for the device's WiFi Direct radio (a Robolectric shadow of WifiP2pManager), with what the
 * shadow lacks: a DNS-SD service is added at once, discovery starts, and the peers in range are listed.
 */
@Implements(WifiP2pManager.class)
public class DeviceP2pManager extends ShadowWifiP2pManager {
    /** The devices in range. */
    public static WifiP2pDeviceList peers = new WifiP2pDeviceList();

    @Implementation
    protected void addLocalService(WifiP2pManager.Channel channel, WifiP2pServiceInfo info, WifiP2pManager.ActionListener listener) {
        listener.onSuccess();
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        listener.onSuccess();
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
        listener.onPeersAvailable(peers);
    }
}
