/*
 * Button handler for the location dialog raised by a PermissionWarningTask. Button index 0 opens
 * the system location settings, with the result returned under REQUEST_WIFI_SETTINGS. Any other
 * button removes the progress display and shows the hotspot dialog instead.
 */
package com.dravero.tcplugins.wifitransfer;

import android.content.Intent;

import com.android.tcplugins.FileSystem.Utilities;

class ReceiveLocationDialogListener implements Utilities.OnButtonClickListener {
	final PermissionWarningTask task;
	ReceiveLocationDialogListener(PermissionWarningTask task) {
		this.task = task;
			}
	@Override
	public void onButtonClick(int which) {
		if (which == 0) {
			// Open the location settings.
			Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			task.controller.activity.startActivityForResult(intent, WifiSendActivity.REQUEST_WIFI_SETTINGS);
		} else {
			// Progress is dismissed first so the hotspot dialog is not shown beneath it.
			task.controller.activity.dismissProgress();
			task.controller.activity.showHotspotDialog(true);
		}
	}
}
