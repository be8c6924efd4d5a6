/*
 * Button handler for the version warning shown by SendManualToggleListener; any button press
 * leaves everything unchanged.
 */
package com.dravero.tcplugins.wifitransfer;

import com.android.tcplugins.FileSystem.Utilities;

class SendVersionWarningListener implements Utilities.OnButtonClickListener {
	final SendManualToggleListener listener;

	SendVersionWarningListener(SendManualToggleListener listener) {
		this.listener = listener;
	}

	@Override
	public void onButtonClick(int which) {
	}
}
