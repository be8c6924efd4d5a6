/*
 * When its radio button becomes checked, it unchecks the partner button and enables both address
 * fields. The first time this happens while useDefaultAccessPoint is true, it also shows a warning
 * that the latest version is needed. The partner class ManualAddressToggleListener does the
 * reverse and disables the fields.
 */
package com.dravero.tcplugins.wifitransfer;

import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import com.android.tcplugins.FileSystem.Utilities;

class SendManualToggleListener implements CompoundButton.OnCheckedChangeListener {
	final WifiSendActivity activity;
	final RadioButton button;
	final EditText firstText;
	final EditText secondText;

	SendManualToggleListener(WifiSendActivity activity, RadioButton button, EditText firstText, EditText secondText) {
		this.activity = activity;
		this.button = button;
			this.firstText = firstText;
			this.secondText = secondText;
		}

	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
		if (isChecked) {
			// Uncheck the other button and enable both text fields
			button.setChecked(false);
			firstText.setEnabled(true);
			secondText.setEnabled(true);
			// Warn once that the latest version is needed
			if (activity.useDefaultAccessPoint) {
				// The flag is cleared before the dialog is shown, so later checks skip the warning
				// until other code sets the flag again.
				activity.useDefaultAccessPoint = false;
				Utilities.showMessageBox(activity,
						activity.app,
						activity.app.getResourceString(R.string.title_warning),
						activity.app.getResourceString(R.string.warning_latest_version_needed),
						0, new SendVersionWarningListener(this));
					}
				}
	}
}
