/*
 * Called when the privacy dialog is cancelled rather than answered. It reports RESULT_CANCELED and
 * finishes the activity. Cancelling already closes the dialog, so no dismiss is needed.
 */
package com.dravero.tcplugins.wifitransfer;

import android.app.Activity;
import android.content.DialogInterface;

class PrivacyCancelListener implements DialogInterface.OnCancelListener {
	final PrivacyActivity activity;

	PrivacyCancelListener(PrivacyActivity activity) {
		this.activity = activity;
		}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.setResult(Activity.RESULT_CANCELED);
		activity.finish();
	}
}
