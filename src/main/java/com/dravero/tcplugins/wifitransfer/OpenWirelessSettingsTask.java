/*
 * When run, starts the system wireless settings screen as a new activity from the receive
 * activity.
 */
package com.dravero.tcplugins.wifitransfer;

import android.content.Intent;
import android.provider.Settings;

/*package*/ final class OpenWirelessSettingsTask implements Runnable {
    final WifiReceiveActivity activity;

    /*package*/ OpenWirelessSettingsTask(WifiReceiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        activity.startActivity(intent);
    }
}
