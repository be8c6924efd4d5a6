/*
 * Starts a new Wi-Fi Direct peer discovery on the shared channel when run.
 */
package com.dravero.tcplugins.wifitransfer;

class ReconnectTask implements Runnable {

    ReconnectTask() {
    }

    @Override
    public void run() {
        WifiDirectManager.discoverPeers(WifiDirectManager.channel);
    }

}
