/*
 * Peer-discovery callback. It writes the number of found Wi-Fi Direct devices into the static
 * WifiDirectManager.peerRequestResult, for example 3 for three peers.
 */
package com.dravero.tcplugins.wifitransfer;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

import java.util.Collection;

class PeerListCounter implements WifiP2pManager.PeerListListener {
	@Override
	public void onPeersAvailable(WifiP2pDeviceList peers) {
			if (peers != null) {
				Collection<WifiP2pDevice> list = peers.getDeviceList();
				if (list != null && list.size() > 0) {
					WifiDirectManager.peerRequestResult = list.size();
					return;
				}
			}
			// A null peer list, a null device collection or an empty collection all give 0.
			WifiDirectManager.peerRequestResult = 0;
		}
}
