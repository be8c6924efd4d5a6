/*
 * Advertises and removes a DNS-SD local service over Wi-Fi Direct, and stops peer discovery.
 * registerService keeps the created service info in a static field so that unregisterService can
 * later remove the same object.
 */
package com.dravero.tcplugins.wifitransfer;

import android.annotation.SuppressLint;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;

import java.util.HashMap;

public class WifiP2pServiceRegistrar {
    static WifiP2pServiceInfo serviceInfo;

    @SuppressLint("NewApi")
    public static void registerService(WifiP2pManager manager, WifiP2pManager.Channel channel, WifiP2pManager.ActionListener actionListener) {
        HashMap<String, String> recordMap = new HashMap<>();
        // The TXT record carries listen port 8081 and an availability value; peers reading it must
        // use these same key names.
        recordMap.put("listenport", String.valueOf(8081));
        recordMap.put("available", "visible");
        serviceInfo = WifiP2pDnsSdServiceInfo.newInstance("Total_Commander", "_world._tcp", recordMap);
        manager.addLocalService(channel, serviceInfo, actionListener);
    }

    @SuppressLint("NewApi")
    public static void unregisterService(WifiP2pManager manager, WifiP2pManager.Channel channel, WifiP2pManager.ActionListener actionListener) {
        try {
            if (serviceInfo != null) {
                manager.removeLocalService(channel, serviceInfo, actionListener);
            } else {
                // With nothing registered, the listener still gets a callback, as a failure with
                // ERROR, so it always hears back.
                actionListener.onFailure(WifiP2pManager.ERROR);
            }
        } catch (Throwable t) {
        }
    }

    @SuppressLint("NewApi")
    public static void stopDiscovery(WifiP2pManager manager, WifiP2pManager.Channel channel, WifiP2pManager.ActionListener actionListener) {
        manager.stopPeerDiscovery(channel, actionListener);
    }
}
