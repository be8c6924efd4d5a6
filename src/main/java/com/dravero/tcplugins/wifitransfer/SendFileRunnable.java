/*
 * Runnable that passes a stored name and value pair to the send activity's updateProgressText.
 */
package com.dravero.tcplugins.wifitransfer;

class SendFileRunnable implements Runnable {
	final WifiSendActivity activity;
	final String name;
	final String value;

	SendFileRunnable(WifiSendActivity activity, String name, String value) {
		this.activity = activity;
		this.name = name;
		this.value = value;
					}

	@Override
	public void run() {
		activity.updateProgressText(name, value);
	}
}
