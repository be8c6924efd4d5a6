package com.dravero.tcplugins.wifitransfer;

import android.content.Intent;

import com.android.tcplugins.FileSystem.Utilities;

/**
 * Background task that turns Wi-Fi on if needed, waits for a server address, then posts the result
 * to the main thread.
 */
class WifiEnableRunnable implements Runnable {
    final WifiSendActivity owner;

    WifiEnableRunnable(WifiSendActivity activity) {
        owner = activity;
    }

    @Override
    public void run() {
        int count;
        if (!owner.wifiManager.isWifiEnabled()) {
            if (Utilities.getSdkVersion() >= 29) {
                try {
                    Intent panelIntent = new Intent("android.settings.panel.action.WIFI");
                    owner.startActivity(panelIntent);
                    // On SDK 29 and up the user must enable Wi-Fi in a settings panel, so the wait
                    // grows to 300 polls of 200 ms, about 60 s, instead of 50 polls, about 10 s.
                    count = 300;
                } catch (Throwable e) {
                    count = 50;
                }
            } else {
                owner.wifiManager.setWifiEnabled(true);
                count = 50;
            }
        } else {
            count = 50;
        }

        // Old address values are cleared so a stale URL is never shown if the wait fails.
        owner.app.serverHost = null;
        owner.app.ipAddress = null;
        owner.app.lastUrl = null;

        // Polling stops early when the user cancels the progress or an address is found.
        while (!owner.progressCancelled && count > 0) {
            try {
                Thread.sleep(200);
            } catch (Throwable _ex) {
            }
            if (owner.wifiManager.isWifiEnabled()) {
                owner.app.serverHost = owner.app.getServerUrl(owner, owner.app.serverUrl != null, false);
                owner.app.lastUrl = owner.app.serverHost;
                if (owner.app.lastUrl != null)
                    break;
            }
            count--;
        }

        owner.app.lastSsid = "";
        owner.app.lastPassword = "";
        boolean isSimpleServer = (owner.app.serverUrl == null);
        // The address is queried once more after the loop, so serverHost reflects the final state
        // even on timeout or cancel.
        owner.app.serverHost = owner.app.getServerUrl(owner, !isSimpleServer, false);
        owner.app.lastUrl = owner.app.serverHost;
        owner.app.ipAddress = null;

        // UI updates must run on the main thread, hence the post.
        owner.app.mainHandler.post(new UrlDisplayRunnable(this));
    }
}
