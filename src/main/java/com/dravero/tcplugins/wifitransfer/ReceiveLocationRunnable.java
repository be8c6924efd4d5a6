/*
 * Runnable that hides the dialog's surface view, clears permissionChecked, and shows the location
 * warning. Its buttons go to LocationSettingsButtonListener, which has this runnable's activity
 * available.
 */
package com.dravero.tcplugins.wifitransfer;

import android.view.SurfaceView;
import android.view.View;

import com.android.tcplugins.FileSystem.Utilities;

/** Shows the location warning and offers to open the location settings. */
class ReceiveLocationRunnable implements Runnable {
		final WifiReceiveActivity activity;

		ReceiveLocationRunnable(WifiReceiveActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		SurfaceView currentView = (SurfaceView) activity.dialog.findViewById(R.id.surfaceView1);
		if (currentView != null) {
			currentView.setVisibility(View.INVISIBLE);
		}
		activity.permissionChecked = false;
		// Unlike ReceiveLocationPermissionRunnable, the text here goes through
		// Utilities.prepareMessage and has no version-dependent translation.
		String message = Utilities.prepareMessage(activity.app
				.getResourceString(R.string.warning_location_permission));
		Utilities.showMessageBox(activity, activity.app,
						activity.app.getResourceString(R.string.title_warning), message,
						2, new LocationSettingsButtonListener(this));
	}
}
