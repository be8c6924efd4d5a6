/*
 * Middle step of the group lookup. When a group comes back, it reads the group's name, passphrase
 * and owner address, then asks for connection info, which ConnectionInfoHandler finishes. When no
 * group comes back, the lookup is rescheduled with one fewer retry; once the count reaches zero,
 * the failure is reported.
 */
package com.dravero.tcplugins.wifitransfer;

import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;

/*package*/ final class GroupInfoHandler implements WifiP2pManager.GroupInfoListener {
    final GroupRequestTask pending;

    /*package*/ GroupInfoHandler(GroupRequestTask pending) {
        this.pending = pending;
    }

    @Override
    public void onGroupInfoAvailable(WifiP2pGroup group) {
        if (group != null) {
            // An exception while reading the group or asking for connection info is reported as
            // a failure.
            try {
                String networkName = group.getNetworkName();
                String passphrase = group.getPassphrase();
                String address = group.getOwner().deviceAddress;
                WifiDirectManager.wifiManager.requestConnectionInfo(
                    WifiDirectManager.channel,
                    new ConnectionInfoHandler(this, networkName, passphrase, address));
            } catch (Throwable t) {
                if (pending.callback != null)
                    pending.callback.reportResult(false, t.getMessage(), "createGroup", null, null);
            }
        } else if (pending.callback != null) {
            // Example: with retries at 2, scheduleCallback receives 1. Only an empty answer with
            // retries at 0 reports "no group".
            if (pending.retries > 0) {
                WifiDirectManager.scheduleCallback(pending.retries - 1, pending.callback);
            } else {
                pending.callback.reportResult(false, "no group", "createGroup", null, null);
            }
        }
    }
}
