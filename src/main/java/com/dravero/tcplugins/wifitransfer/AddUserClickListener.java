/*
 * Opens the add-user dialog on the send screen when the attached view is clicked.
 */
package com.dravero.tcplugins.wifitransfer;

import android.view.View;

class AddUserClickListener implements View.OnClickListener {
	final WifiSendActivity activity;

	AddUserClickListener(WifiSendActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.showAddUserDialog();
	}
}
