/*
 * Static helper that writes a WPS setup type into the setup field of a WpsInfo.
 */
package com.dravero.tcplugins.wifitransfer;

import android.net.wifi.WpsInfo;

public final class WpsSetupHelper {
	public static void setWpsSetup(final WpsInfo info, final int type) {
		info.setup = type;
	}
}
