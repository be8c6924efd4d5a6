/*
 * Polls every half second on a background thread while the hotspot dialog is showing. Once Wi-Fi
 * is off or the device has an IP address, it posts EnableButtonTask to the main handler. If the
 * dialog closes first, it returns without enabling anything, and an interrupt or other error also
 * ends it quietly.
 */
package com.dravero.tcplugins.wifitransfer;

import android.app.Dialog;

class IpWaitTask implements Runnable {
    final WifiSendActivity activity;

    IpWaitTask(WifiSendActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(500L);
            while (true) {
                Dialog dialog = activity.hotspotDialog;
                if (dialog == null || !dialog.isShowing()) {
                    return;
                }
                // Wi-Fi关闭或已获得IP地址时停止等待
                if (!activity.wifiManager.isWifiEnabled() || activity.wifiManager.getConnectionInfo().getIpAddress() != 0) {
                    break;
                }
                Thread.sleep(500L);
            }
            // Posting is needed because views may only be changed on the UI thread.
            activity.app.mainHandler.post(new EnableButtonTask(this));
            return;
        } catch (Throwable e) {
        }
    }

}
