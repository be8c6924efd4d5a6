/*
 * Static helper that assigns a device address string to the deviceAddress field of a
 * WifiP2pConfig.
 */
package com.dravero.tcplugins.wifitransfer;

import android.net.wifi.p2p.WifiP2pConfig;

public final class WifiP2pConfigHelper {
	public static void setDeviceAddress(final WifiP2pConfig cfg, final String addr) {
		cfg.deviceAddress = addr;
	}
}
