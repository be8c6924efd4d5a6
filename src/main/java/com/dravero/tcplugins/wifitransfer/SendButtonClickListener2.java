package com.dravero.tcplugins.wifitransfer;

import android.view.View;

/**
 * Opens the add-user dialog when clicked.
 */
class SendButtonClickListener2 implements View.OnClickListener {
	final WifiSendActivity activity;

	SendButtonClickListener2(WifiSendActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.showAddUserDialog();
	}
}
