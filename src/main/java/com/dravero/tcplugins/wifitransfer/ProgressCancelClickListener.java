/*
 * Sets the send activity's progressCancelled flag when clicked. It stops nothing itself; code that
 * reads the flag must act on it.
 */
package com.dravero.tcplugins.wifitransfer;

import android.view.View;

class ProgressCancelClickListener implements View.OnClickListener {
	final WifiSendActivity activity;
	
	ProgressCancelClickListener(WifiSendActivity activity) {
			this.activity = activity;
		}

	@Override
	public void onClick(View view) {
		activity.progressCancelled = true;
	}
}
