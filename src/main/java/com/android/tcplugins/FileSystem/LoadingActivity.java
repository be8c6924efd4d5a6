package com.android.tcplugins.FileSystem;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dravero.tcplugins.wifitransfer.TcApplication;

/**
 * Shows nothing and finishes at once. With "stopServer" (the server notification's Stop action)
 * it stops the server and removes its notification. With "extra" (a host, from
 * PluginFunctions.openLoadingScreen) it starts the plugin's foreground notification while an
 * activity of this app is in front.
 */
public class LoadingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.getBooleanExtra("stopServer", false)) {
            TcApplication app = TcApplication.getInstance();
            app.stopServer();
            app.updateServiceNotification(0, null);
        } else {
            String host = intent.getStringExtra("extra");
            PluginService pluginService = PluginService.getInstance();
            if (host != null && pluginService != null)
                pluginService.updateForegroundService(null, 1, host);
        }
        finish();
    }
}
