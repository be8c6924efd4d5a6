/*
 * Turns Wi-Fi off and re-enables the start/stop button. If wifiWasEnabled was set, it clears the
 * flag and schedules Wi-Fi back on after 500 ms, giving an off-then-on cycle.
 */
package com.dravero.tcplugins.wifitransfer;

import android.widget.Button;

class WifiDisableRunnable implements Runnable {
    final WifiSendActivity activity;

    WifiDisableRunnable(WifiSendActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.wifiManager.setWifiEnabled(false);
        Button buttonStartStop = (Button) activity.findViewById(R.id.buttonStartStop);
        if (buttonStartStop != null) {
            buttonStartStop.setEnabled(true);
        }
        if (activity.wifiWasEnabled) {
            // Cleared before posting, so each setting of the flag yields only one re-enable.
            activity.wifiWasEnabled = false;
            activity.app.mainHandler.postDelayed(new WifiEnableDelayedRunnable(this), 500L);
        }
    }
}
