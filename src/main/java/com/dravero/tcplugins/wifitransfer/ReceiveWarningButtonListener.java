/*
 * Button handler for the receive-side permission warning. Button index 0 records the time, clears
 * permissionChecked and asks for location permission. Any other button finishes the receive
 * activity.
 */
package com.dravero.tcplugins.wifitransfer;

import com.android.tcplugins.FileSystem.AndroidMFunctions;
import com.android.tcplugins.FileSystem.Utilities;

class ReceiveWarningButtonListener implements Utilities.OnButtonClickListener {
	final ReceiveLocationPermissionRunnable runnable;
	ReceiveWarningButtonListener(ReceiveLocationPermissionRunnable runnable) {
		this.runnable = runnable;
	}
	@Override
	public void onButtonClick(int which) {
		if (which == 0) {
			runnable.activity.lastPermissionTime = System.currentTimeMillis();
			runnable.activity.permissionChecked = false;
			AndroidMFunctions.requestLocationPermission(runnable.activity);
		} else {
			runnable.activity.finish();
		}
	}
}
