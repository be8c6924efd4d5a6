/*
 * Click handler for the accept button of the privacy dialog. It stores confirmedPrivacyPolicy as
 * true in the "WifiSend" preferences, reports RESULT_OK, then closes the dialog and the activity.
 */
package com.dravero.tcplugins.wifitransfer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

// Accept button listener for Privacy Policy dialog.
class PrivacyAcceptListener implements View.OnClickListener {
	final PrivacyActivity activity;

	PrivacyAcceptListener(PrivacyActivity activity) {
		this.activity = activity;
			}

	@Override
	public void onClick(View v) {
		// Remember the confirmation and return success.
		SharedPreferences settings = activity.getSharedPreferences("WifiSend", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("confirmedPrivacyPolicy", true);
		// commit is synchronous, so the flag is on disk before the activity finishes.
		editor.commit();
		activity.setResult(Activity.RESULT_OK);
		// The dialog is dismissed before finish so it does not outlive the activity.
		activity.dialog.dismiss();
		activity.finish();
	}
}
