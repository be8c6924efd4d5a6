/*
 * Runnable that opens the system wireless settings screen by handing the settings action intent to
 * the plugin functions' intent starter.
 */
package com.android.tcplugins.FileSystem;

import android.content.Intent;
import android.provider.Settings;

class OpenWirelessSettingsTask implements Runnable {

    final PluginFunctions functions;

    OpenWirelessSettingsTask(PluginFunctions functions) {
        this.functions = functions;
    }

    @Override
    public void run() {
        functions.startIntent(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }
}
