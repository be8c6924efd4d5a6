/*
 * Delayed step that turns Wi-Fi back on through the disable task's activity.
 */
package com.dravero.tcplugins.wifitransfer;

class WifiEnableDelayedRunnable implements Runnable {
    final WifiDisableRunnable owner;

    WifiEnableDelayedRunnable(WifiDisableRunnable handler) {
        owner = handler;
    }

    @Override
    public void run() {
        owner.activity.wifiManager.setWifiEnabled(true);
    }
}
