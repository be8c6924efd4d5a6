/*
 * Runnable that starts the hotspot through AndroidOFunctions, passing the session activity, its
 * wifiManager and false.
 */
package com.dravero.tcplugins.wifitransfer;

import com.android.tcplugins.FileSystem.AndroidOFunctions;

class StartHotspotRunnable implements Runnable {
	final SendSession session;

	StartHotspotRunnable(SendSession session) {
			this.session = session;
	}

	@Override
	public void run() {
		AndroidOFunctions.startHotspot(session.activity, session.activity.wifiManager, false);
	}
}
