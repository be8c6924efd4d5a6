/*
 * Runnable that sets the help activity's window title to the stored message.
 */
package com.dravero.tcplugins.wifitransfer;

class HelpTitleRunnable implements Runnable {
	final HelpActivity helpActivity;
	final String message;

	HelpTitleRunnable(HelpActivity activity, String message) {
		helpActivity = activity;
		this.message = message;
	}

	@Override
	public void run() {
		helpActivity.setTitle(message);
	}
}
