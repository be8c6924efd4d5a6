/*
 * Receives local-only hotspot events and publishes them in static fields of AndroidOFunctions. On
 * start it keeps the reservation, copies its SSID and pre-shared key and clears the error code; a
 * failure stores the reason, and a stop stores the stopped code.
 */
package com.android.tcplugins.FileSystem;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

class HotspotCallback extends WifiManager.LocalOnlyHotspotCallback {
	
	@Override
	public void onFailed(int reason) {
		super.onFailed(reason);
		AndroidOFunctions.errorCode = reason;
	}
	
	@Override
	public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
		super.onStarted(reservation);
		AndroidOFunctions.hotspotReservation = reservation;
		// Reads from the static field just assigned, so that assignment must come first.
		WifiConfiguration config = AndroidOFunctions.hotspotReservation.getWifiConfiguration();
		AndroidOFunctions.wifiSsid = config.SSID;
		AndroidOFunctions.wifiPassword = config.preSharedKey;
		AndroidOFunctions.errorCode = AndroidOFunctions.NO_STATUS_CODE;
	}
	
	@Override
	public void onStopped() {
		super.onStopped();
		AndroidOFunctions.errorCode = AndroidOFunctions.HOTSPOT_STOPPED_CODE;
	}
}
