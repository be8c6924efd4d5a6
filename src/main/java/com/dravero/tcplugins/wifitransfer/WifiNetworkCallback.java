/*
 * Network callback for the receive side. When a network becomes available, it sets the flag in the
 * shared one-element array and stores the network in MySocket.network.
 */
package com.dravero.tcplugins.wifitransfer;

import android.net.ConnectivityManager;
import android.net.Network;

import com.android.tcplugins.FileSystem.MySocket;

/*package*/ class WifiNetworkCallback extends ConnectivityManager.NetworkCallback {
    final WifiReceiveActivity activity;
    final boolean[] available;

    /*package*/ WifiNetworkCallback(WifiReceiveActivity activity, boolean[] available) {
        this.activity = activity;
        this.available = available;
    }

    @Override
    public void onAvailable(Network network) {
        // The one-element array lets the code that created this callback read the flag after it
        // fires.
        available[0] = true;
        super.onAvailable(network);
        MySocket.network = network;
    }
}
