package com.dravero.tcplugins.wifitransfer;

import com.android.tcplugins.FileSystem.Utilities;

/**
 * Runnable that shows a toast on the help activity, with the stored message prefixed by "OK: ".
 */
class HelpOkToastRunnable implements Runnable {
	final HelpActivity helpActivity;
	final String message;

	HelpOkToastRunnable(HelpActivity activity, String message) {
		helpActivity = activity;
		this.message = message;
	}

	@Override
	public void run() {
		Utilities.showToast(helpActivity, "OK: " + message);
	}
}
