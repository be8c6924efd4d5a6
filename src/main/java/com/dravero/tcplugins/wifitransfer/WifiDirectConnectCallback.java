/*
 * Result handler for a Wi-Fi Direct connect attempt on the send side. On failure it shows an error
 * message box whose buttons go to WirelessSettingsListener. On success it saves the server address
 * and starts URL resolution through AccessPointCallback.
 */
package com.dravero.tcplugins.wifitransfer;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.tcplugins.FileSystem.Utilities;

/**
 * Handles the outcome of a Wi-Fi Direct connect attempt. On success serverAddress carries the
 * peer address.
 */
class WifiDirectConnectCallback implements ResultCallback {
	final WifiSendActivity activity;
	WifiDirectConnectCallback(WifiSendActivity activity) {
		this.activity = activity;
	}
	@Override
	public void reportResult(boolean connected, String ssid, String pass, String clientAddress, String serverAddress) {
		// A result counts as failed if connected is false or either ssid or pass is null.
		if (!connected || ssid == null || pass == null) {
			String text = activity.app.getResourceString(R.string.error_access_point_not_enabled);
			// WifiDirectManager.errorCode -1 selects the text asking to enable Wi-Fi Direct,
			// dialog type 1, and a listener told wifiDisabled is true.
			boolean wifiDisabled = WifiDirectManager.errorCode == -1;
			if (wifiDisabled) {
				text = activity.app.getResourceString(R.string.error_wifi_direct_disabled_enable);
			}
			// The credentials are appended only when both are present, which here means connected
			// was false.
			if (ssid != null && pass != null) {
				text += "\n" + pass + ": " + ssid;
			}
			Utilities.showMessageBox(activity, activity.app, activity.app.getResourceString(R.string.title_error),
					text, wifiDisabled ? 1 : 0, new WirelessSettingsListener(this, wifiDisabled));
		} else {
			try {
				// The address goes both into the application and into "WifiSend" preferences under
				// lastWifiDirectIp, so it outlasts the process.
				activity.app.lastWifiDirectIp = serverAddress;
				SharedPreferences settings = activity.getSharedPreferences("WifiSend", Context.MODE_PRIVATE);
				if (settings != null) {
					SharedPreferences.Editor e = settings.edit();
					if (e != null) {
						e.putString("lastWifiDirectIp", activity.app.lastWifiDirectIp);
						e.commit();
					}
				}
			} catch (Throwable t) {
			}
			// Resolution still runs if saving the preferences threw, because that exception is
			// caught above.
			activity.resolveUrl(serverAddress, new AccessPointCallback(this, connected, ssid, pass), 10);
		}
	}
}
