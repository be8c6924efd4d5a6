/*
 * Cancels the pending Wi-Fi Direct connect on the shared static manager and channel, passing no
 * result listener.
 */
package com.dravero.tcplugins.wifitransfer;

class CancelConnectRunnable implements Runnable {
	@Override
	public void run() {
		WifiDirectManager.wifiManager.cancelConnect(WifiDirectManager.channel, null);
	}
}
