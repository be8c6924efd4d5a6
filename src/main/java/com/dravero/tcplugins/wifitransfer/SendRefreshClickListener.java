package com.dravero.tcplugins.wifitransfer;

import android.view.View;

/**
 * Opens the clipboard dialog when clicked.
 */
class SendRefreshClickListener implements View.OnClickListener {
	final WifiSendActivity activity;

	SendRefreshClickListener(WifiSendActivity activity) {
			this.activity = activity;
		}

	@Override
	public void onClick(View v) {
			activity.showClipboardDialog();
		}
}
