/*
 * Button handler for the receive-side location warning. On button index 0 it resets the activity's
 * permission state and opens the system location settings. Other buttons do nothing.
 */
package com.dravero.tcplugins.wifitransfer;

import android.content.Intent;

import com.android.tcplugins.FileSystem.Utilities;

class LocationSettingsButtonListener implements Utilities.OnButtonClickListener {
	final ReceiveLocationRunnable runnable;

	LocationSettingsButtonListener(ReceiveLocationRunnable runnable) {
		this.runnable = runnable;
	}

	@Override
	public void onButtonClick(int which) {
		if (which == 0) {
			// The timestamp and the cleared flags let the activity re-check permission once the
			// settings screen returns with the REQUEST_RETRY_URL code.
			runnable.activity.lastPermissionTime = System.currentTimeMillis();
			runnable.activity.permissionChecked = false;
			runnable.activity.resultReceived = false;
			Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			runnable.activity.startActivityForResult(intent, WifiReceiveActivity.REQUEST_RETRY_URL);
		}
	}
}
