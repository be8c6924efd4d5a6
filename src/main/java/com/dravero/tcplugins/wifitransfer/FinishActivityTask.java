/*
 * Finishes the send activity when run, so the close can be posted as a task.
 */
package com.dravero.tcplugins.wifitransfer;

/*package*/ final class FinishActivityTask implements Runnable {
    final WifiSendActivity activity;

    /*package*/ FinishActivityTask(WifiSendActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finish();
    }
}
