/*
 * When its radio button becomes checked, it unchecks the partner button and disables both address
 * fields. Unchecking is ignored, so the fields change only when a button becomes checked.
 */
package com.dravero.tcplugins.wifitransfer;

import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

class ManualAddressToggleListener implements CompoundButton.OnCheckedChangeListener {
	final WifiSendActivity activity;
	final RadioButton button;
	final EditText firstText;
	final EditText secondText;

	ManualAddressToggleListener(WifiSendActivity activity, RadioButton button, EditText firstText, EditText secondText) {
		this.activity = activity;
		this.button = button;
			this.firstText = firstText;
			this.secondText = secondText;
	}

	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
		if (isChecked) {
			// Uncheck the other button and disable both text fields
			button.setChecked(false);
				firstText.setEnabled(false);
			secondText.setEnabled(false);
		}
	}
}
