/*
 * Sets up Wi-Fi Direct for the application. It gets the P2P system service, sets the service name,
 * resets WifiDirectManager and opens a channel on the main looper. Channel loss is reported to
 * ChannelDisconnectListener.
 */
package com.dravero.tcplugins.wifitransfer;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

//P2pInitTask实现Runnable接口，初始化Wi-Fi P2P管理器和通道
class P2pInitTask implements Runnable {

    final TcApplication application;
    final String name;

    P2pInitTask(TcApplication application, String name) {
        this.application = application;
        this.name = name;
    }

    @Override
    public void run() {
        // The manager is fetched only while the static field is empty, and later runs reuse it.
        if (WifiDirectManager.wifiManager == null) {
            WifiDirectManager.wifiManager =
                    (WifiP2pManager) application.getSystemService(Context.WIFI_P2P_SERVICE);
        }
        WifiDirectManager.setServiceName(name);
        WifiDirectManager.reset();
        WifiP2pManager manager = WifiDirectManager.wifiManager;
        // Using the main looper makes the P2P callbacks run on the UI thread.
        Looper looper = application.getMainLooper();
        WifiP2pManager.ChannelListener channelListener = new ChannelDisconnectListener(this);
        WifiDirectManager.channel =
                manager.initialize(application, looper, channelListener);
    }
}
