/*
 * Runnable that asks the send activity to schedule a QR refresh.
 */
package com.dravero.tcplugins.wifitransfer;

class SendRestartRunnable implements Runnable {
	final WifiSendActivity activity;

	SendRestartRunnable(WifiSendActivity activity) {
		this.activity = activity;
		}

	@Override
	public void run() {
		activity.scheduleQrRefresh();
	}
}
