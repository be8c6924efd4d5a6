/*
 * Runnable for the receive screen's connecting state. It hides the dialog's surface view if that
 * view exists, then shows a progress indicator titled with the connecting string.
 */
package com.dravero.tcplugins.wifitransfer;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;

import com.android.tcplugins.FileSystem.Utilities;

class ReceiveConnectingRunnable implements Runnable {
		final WifiReceiveActivity activity;

		ReceiveConnectingRunnable(WifiReceiveActivity activity) {
			this.activity = activity;
		}

	@Override
	public void run() {
		// findViewById may return null when the dialog layout lacks this view, hence the check
		// below.
		SurfaceView currentView = (SurfaceView) activity.dialog.findViewById(R.id.surfaceView1);
		if(currentView != null) {
			currentView.setVisibility(View.INVISIBLE);
		}
		// The activity itself serves as the Context for both the string lookup and the progress
		// display.
		Context context = activity;
		Utilities.showProgress(context, context.getString(R.string.title_connecting));
					}
}
