/*
 * Retries URL resolution on the send activity with the same URL and callback and one fewer retry;
 * for example, retries 3 makes the next call with 2.
 */
package com.dravero.tcplugins.wifitransfer;

class RetryConnectTask implements Runnable {
    final WifiSendActivity activity;
    final String url;
    final StringCallback callback;
    final int retries;

    RetryConnectTask(WifiSendActivity activity, String url,
                     StringCallback callback, int retries) {
        this.activity = activity;
        this.url = url;
        this.callback = callback;
        this.retries = retries;
    }

    @Override
    public void run() {
        activity.resolveUrl(this.url, this.callback, this.retries - 1);
    }
}
