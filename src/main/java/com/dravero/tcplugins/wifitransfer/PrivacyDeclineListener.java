/*
 * Click handler for the decline button of the privacy dialog. It reports RESULT_CANCELED,
 * dismisses the dialog, then finishes the activity, without storing any confirmation.
 */
package com.dravero.tcplugins.wifitransfer;

import android.app.Activity;
import android.view.View;

// Decline button listener for Privacy Policy dialog.
class PrivacyDeclineListener implements View.OnClickListener {
	final PrivacyActivity activity;

	PrivacyDeclineListener(PrivacyActivity activity) {
			this.activity = activity;
		}

	@Override
	public void onClick(View v) {
		// Return failure.
		activity.setResult(Activity.RESULT_CANCELED);
		activity.dialog.dismiss();
		activity.finish();
			}
}
