/*
 * Opens the shared-items dialog on the send screen when the attached view is clicked.
 */
package com.dravero.tcplugins.wifitransfer;

import android.view.View;

class SharedItemsClickListener implements View.OnClickListener {
	final WifiSendActivity activity;

	SharedItemsClickListener(WifiSendActivity activity) {
			this.activity = activity;
		}

	@Override
	public void onClick(View v) {
			activity.showSharedItemsDialog();
		}
}
