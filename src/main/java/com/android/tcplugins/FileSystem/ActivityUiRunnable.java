package com.android.tcplugins.FileSystem;

import com.dravero.tcplugins.wifitransfer.WifiSendActivity;

/**
 * Posted by PicoServer.runOnUi for each request: restarts the send screen's idle countdown, so
 * the screen stays on while clients are served.
 */
class ActivityUiRunnable implements Runnable {
    final PicoServer server;
    final WifiSendActivity activity;

    ActivityUiRunnable(PicoServer server, WifiSendActivity activity) {
        this.server = server;
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.setKeepScreenOn(true);
    }
}
