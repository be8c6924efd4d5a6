package com.android.tcplugins.FileSystem;

/**
 * Wi-Fi Direct is switched off (connect result 2): opens the wireless settings.
 */
class WifiDirectErrorTask implements Runnable {
	final PluginFunctions functions;

	WifiDirectErrorTask(PluginFunctions functions) {
		this.functions = functions;
	}

	@Override
	public void run() {
		new OpenWirelessSettingsTask(functions).run();
	}
}
