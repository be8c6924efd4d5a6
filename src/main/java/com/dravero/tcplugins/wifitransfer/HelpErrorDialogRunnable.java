package com.dravero.tcplugins.wifitransfer;

import com.android.tcplugins.FileSystem.Utilities;

/**
 * Runnable that shows an error message box on the help activity, using the resource error title
 * and the text given at construction.
 */
class HelpErrorDialogRunnable implements Runnable {
	final HelpActivity helpActivity;
	final String message;

	HelpErrorDialogRunnable(HelpActivity activity, String message) {
		helpActivity = activity;
		this.message = message;
	}

	@Override
	public void run() {
		Utilities.showMessageBox(helpActivity, helpActivity.app,
				helpActivity.app.getResourceString(R.string.title_error), message, 0, null);
	}
}
