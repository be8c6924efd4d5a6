/*
 * Holds a host, path and port, so the send activity's showMessage can run later as a posted
 * Runnable.
 */
package com.dravero.tcplugins.wifitransfer;

/*package*/ final class DeferredSendTask implements Runnable {
    final WifiSendActivity activity;
    final String host;
    final String path;
    final int port;

    /*package*/ DeferredSendTask(WifiSendActivity activity, String host, String path, int port) {
        this.activity = activity;
        this.host = host;
        this.path = path;
        this.port = port;
    }

    @Override
    public void run() {
        activity.showMessage(host, path, port);
    }
}
