/*
 * Background task that makes sure Wi-Fi is on, then polls until a server URL can be built. It
 * stores the final URL on the application and posts UrlDisplayRunnable to the main thread.
 */
package com.dravero.tcplugins.wifitransfer;

import android.content.Intent;

import com.android.tcplugins.FileSystem.Utilities;

class WifiEnableRunnable implements Runnable {
    final WifiSendActivity activity;

    WifiEnableRunnable(WifiSendActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        int count;
        if (!activity.wifiManager.isWifiEnabled()) {
            if (Utilities.getSdkVersion() >= 29) {
                try {
                    Intent panelIntent = new Intent("android.settings.panel.action.WIFI");
                    activity.startActivity(panelIntent);
                    // On API 29+ the user switches Wi-Fi on in a settings panel, so the wait is
                    // 300 polls of 200 ms (60 s) rather than 50 (10 s).
                    count = 300;
                } catch (Throwable e) {
                    count = 50;
                }
            } else {
                activity.wifiManager.setWifiEnabled(true);
                count = 50;
            }
        } else {
            count = 50;
        }

        // Cleared first so that an address from an earlier run is not shown.
        activity.app.serverHost = null;
        activity.app.ipAddress = null;
        activity.app.lastUrl = null;

        while (!activity.progressCancelled && count > 0) {
            try {
                Thread.sleep(200);
            } catch (Throwable _ex) {
            }
            if (activity.wifiManager.isWifiEnabled()) {
                activity.app.serverHost = activity.app.getServerUrl(activity, activity.app.sharedText != null, false);
                activity.app.lastUrl = activity.app.serverHost;
                if (activity.app.lastUrl != null)
                    break;
            }
            count--;
        }

        // The URL is rebuilt after the loop even after a timeout or cancel, so serverHost may be
        // null; UrlDisplayRunnable then shows its error box.
        activity.app.qrNetworkSuffix = "";
        activity.app.networkSummary = "";
        boolean isSimpleServer = (activity.app.sharedText == null);
        activity.app.serverHost = activity.app.getServerUrl(activity, !isSimpleServer, false);
        activity.app.lastUrl = activity.app.serverHost;
        activity.app.ipAddress = null;

        activity.app.mainHandler.post(new UrlDisplayRunnable(this));
    }
}
