/*
 * Button handler for the send-side confirmation. Button index 0 stores the request time, sets the
 * application's hotspotMode from the constructor flag, and asks for location permission. Any other
 * button clears the service notification and closes the activity.
 */
package com.dravero.tcplugins.wifitransfer;

import com.android.tcplugins.FileSystem.AndroidMFunctions;
import com.android.tcplugins.FileSystem.Utilities;

class SendConfirmListener implements Utilities.OnButtonClickListener {
	final WifiSendActivity activity;
	final boolean confirmed;

	SendConfirmListener(WifiSendActivity activity, boolean confirmed) {
			this.activity = activity;
			this.confirmed = confirmed;
		}

	@Override
	public void onButtonClick(int which) {
		if (which == 0) {
			activity.permissionRequestTime = System.currentTimeMillis();
			activity.app.hotspotMode = confirmed;
			AndroidMFunctions.requestLocationPermission(activity);
		} else {
			activity.app.updateServiceNotification(0, null);
			activity.finish();
		}
	}
}
