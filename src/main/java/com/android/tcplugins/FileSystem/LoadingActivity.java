package com.android.tcplugins.FileSystem;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dravero.tcplugins.wifitransfer.TcApplication;
import com.dravero.tcplugins.wifitransfer.WifiSendActivity;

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
            // A send screen stops it as its own Stop button does, clearing its URL and QR code.
            WifiSendActivity screen = WifiSendActivity.currentActivity();
            if (screen != null && !app.serverPaused && app.serverHost != null)
                screen.toggleServer(true);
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
