/*
 * Runnable that launches WifiReceiveActivity in a new task with an "internal" true extra, through
 * the plugin functions' intent starter.
 */
package com.android.tcplugins.FileSystem;

import android.content.Intent;

import com.dravero.tcplugins.wifitransfer.WifiReceiveActivity;

class OpenWifiReceiveTask implements Runnable {

    final PluginFunctions functions;

    OpenWifiReceiveTask(PluginFunctions functions) {
        this.functions = functions;
    }

    @Override
    public void run() {
        Intent i = new Intent();
        i.setClass(functions.app, WifiReceiveActivity.class);
        // The new-task flag allows an activity to be started from outside an activity context.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setAction(Intent.ACTION_VIEW);
        i.putExtra("internal", true);
        functions.startIntent(i);
    }
}
