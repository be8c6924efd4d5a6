/*
 * Last step of the group lookup. When connection info arrives, it reports success to the pending
 * callback with the network name, passphrase and owner device address gathered earlier, plus the
 * group owner's IP address.
 */
package com.dravero.tcplugins.wifitransfer;

import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import java.net.InetAddress;

/*package*/ final class ConnectionInfoHandler implements WifiP2pManager.ConnectionInfoListener {
    final GroupInfoHandler owner;
    final String networkName;
    final String passphrase;
    final String deviceAddress;

    /*package*/ ConnectionInfoHandler(GroupInfoHandler owner, String networkName, String passphrase,
                                      String deviceAddress) {
        this.owner = owner;
        this.networkName = networkName;
        this.passphrase = passphrase;
        this.deviceAddress = deviceAddress;
    }

    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {
        InetAddress addr;
        // Stays null when the info or its owner address is missing; success is still reported,
        // with a null server address.
        String address = null;
        if (info != null) {
            addr = info.groupOwnerAddress;
            if (addr != null) {
                address = addr.getHostAddress();
            }
        }
        ResultCallback callback = owner.pending.callback;
        // A null callback means no one is waiting for the result, so it is dropped.
        if (callback != null) {
            callback.reportResult(true, networkName, passphrase, deviceAddress, address);
        }
    }
}
