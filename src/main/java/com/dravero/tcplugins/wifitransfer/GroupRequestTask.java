/*
 * Runnable that asks the shared Wi-Fi Direct manager and channel for group info. It keeps the
 * callback and the remaining retry count for GroupInfoHandler.
 */
package com.dravero.tcplugins.wifitransfer;

/*package*/ final class GroupRequestTask implements Runnable {
    final ResultCallback callback;
    final int retries;

    /*package*/ GroupRequestTask(ResultCallback callback, int retries) {
        this.callback = callback;
        this.retries = retries;
    }

    @Override
    public void run() {
        WifiDirectManager.wifiManager.requestGroupInfo(
            WifiDirectManager.channel, new GroupInfoHandler(this));
    }
}
