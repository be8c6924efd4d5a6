/*
 * Counts down the send activity's idle counter once per run and reposts the idle runnable every 10
 * seconds until the counter runs out.
 */
package com.dravero.tcplugins.wifitransfer;

class CountdownTask implements Runnable {
    final WifiSendActivity activity;

    CountdownTask(WifiSendActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.idleCounter--;
        if (activity.idleCounter <= 0) {
            activity.idleCheckScheduled = false;
        }

        // Example: counter 1 becomes 0, so the screen may turn off and nothing is reposted;
        // counter 3 becomes 2 and is reposted.
        if (activity.idleCounter == 0) {
            activity.setKeepScreenOn(false);
        } else if (activity.idleCounter > 0) {
            activity.app.mainHandler.postDelayed(activity.idleRunnable, 10000L);
        }
    }

}
