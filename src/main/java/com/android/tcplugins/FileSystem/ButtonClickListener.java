/*
 * Holds the application, activity, path and request code so that a later button click can start
 * the tree picker with them.
 */
package com.android.tcplugins.FileSystem;

import android.app.Activity;

import com.dravero.tcplugins.wifitransfer.TcApplication;

// Starts the tree picker when the first button is clicked
class ButtonClickListener implements Utilities.OnButtonClickListener {
	final String path;
	final int requestCode;
	final TcApplication application;
	final Activity activity;

	ButtonClickListener(TcApplication application, Activity currentActivity, String path, int requestCode) {
		this.application = application;
		this.activity = currentActivity;
		this.path = path;
		this.requestCode = requestCode;
	}

	@Override
	public void onButtonClick(int button) {
		// Only button index 0 reacts, and any other index is ignored.
		if (button == 0)
		{
			AndroidLDataWriter.launchTreePicker(application, activity, path, requestCode);
		}
	}
}
