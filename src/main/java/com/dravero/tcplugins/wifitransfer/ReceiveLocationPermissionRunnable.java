/*
 * Runnable that warns the receiver about the missing location permission. It hides the dialog's
 * surface view, clears permissionChecked, and builds the warning text. It then shows a message box
 * whose buttons are handled by ReceiveWarningButtonListener.
 */
package com.dravero.tcplugins.wifitransfer;

import android.os.Build;
import android.view.SurfaceView;
import android.view.View;

import com.android.tcplugins.FileSystem.AndroidMFunctions;
import com.android.tcplugins.FileSystem.Utilities;

class ReceiveLocationPermissionRunnable implements Runnable {
	final WifiReceiveActivity activity;

	ReceiveLocationPermissionRunnable(WifiReceiveActivity activity) {
		this.activity = activity;
			}

	@Override
	public void run() {
			SurfaceView currentView = (SurfaceView) activity.dialog.findViewById(R.id.surfaceView1);
		if(currentView != null) {
			currentView.setVisibility(View.INVISIBLE);
		}
		// Clearing the flag makes the permission state count as unchecked until the user answers
		// the dialog.
		activity.permissionChecked = false;
		String message = activity.app.getResourceString(R.string.warning_location_permission);
		// The warning text is passed through translatePermissionText only on Android 13 (TIRAMISU)
		// and later.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
				message = AndroidMFunctions.translatePermissionText(message);
			}
			Utilities.showMessageBox(activity, activity.app,
					activity.app.getResourceString(R.string.title_warning), message, 2, new ReceiveWarningButtonListener(this));
	}
}
