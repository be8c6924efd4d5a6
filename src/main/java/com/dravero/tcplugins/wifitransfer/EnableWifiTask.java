/*
 * Turns Wi-Fi on through the send activity's WifiManager each time it runs.
 */
package com.dravero.tcplugins.wifitransfer;

class EnableWifiTask implements Runnable {
    final WifiSendActivity activity;

    EnableWifiTask(WifiSendActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.wifiManager.setWifiEnabled(true);
    }

}
