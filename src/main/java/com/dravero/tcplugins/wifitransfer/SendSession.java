package com.dravero.tcplugins.wifitransfer;

import android.net.wifi.WifiConfiguration;

import com.android.tcplugins.FileSystem.AndroidOFunctions;
import com.android.tcplugins.FileSystem.Utilities;

import java.lang.reflect.Method;

/**
 * Worker thread behind the hotspot dialog. In wifiDirectOnly mode it only switches WiFi on and
 * leaves serverHost null, so that ApStartupTask goes on with the WiFi Direct group. Otherwise it
 * starts the access point, waits for its address and hands the outcome to ApStartupTask.
 */
class SendSession implements Runnable {
    final WifiSendActivity activity;
    final boolean wifiDirectOnly;
    final boolean[] wifiDirectUsed;

    SendSession(WifiSendActivity activity, boolean wifiDirectOnly, boolean[] wifiDirectUsed) {
        this.activity = activity;
        this.wifiDirectOnly = wifiDirectOnly;
        this.wifiDirectUsed = wifiDirectUsed;
    }

    private static void sleep200() {
        try {
            Thread.sleep(200);
        } catch (Throwable e) {
        }
    }

    @Override
    public void run() {
        TcApplication app = activity.app;
        boolean apEnabled = false;

        app.serverHost = null;
        app.lastUrl = null;
        app.ipAddress = null;

        if (wifiDirectOnly) {
            if (!activity.wifiManager.isWifiEnabled())
                activity.wifiManager.setWifiEnabled(true);
            for (int count = 50; (count > 0) && !activity.progressCancelled && !activity.wifiManager.isWifiEnabled(); count--)
                sleep200();
        } else {
            if (Utilities.getSdkVersion() >= 26) {
                // The local-only hotspot is started on the main thread, which has a Looper; the
                // callback then sets errorCode to -2 (started) or to the failure reason.
                AndroidOFunctions.errorCode = AndroidOFunctions.TIMEOUT_CODE;
                app.mainHandler.post(new StartHotspotRunnable(this));
                for (int count = 50; (count > 0) && !activity.progressCancelled && (AndroidOFunctions.errorCode == AndroidOFunctions.TIMEOUT_CODE); count--)
                    sleep200();

                if (AndroidOFunctions.errorCode != AndroidOFunctions.NO_STATUS_CODE) {
                    activity.launchHandled = false;
                    if (AndroidOFunctions.errorCode == AndroidOFunctions.LOCATION_DISABLED_CODE)
                        app.mainHandler.post(new PermissionWarningTask(this));
                    else
                        app.mainHandler.post(new ErrorDialogTask(this, AndroidOFunctions.getErrorMessage()));
                    return;
                }
                activity.accessPointSsid = AndroidOFunctions.wifiSsid;
                activity.accessPointPassword = AndroidOFunctions.wifiPassword;
                apEnabled = true;
            } else {
                try {
                    activity.applyHotspotProfile(app.hotspotConfig);
                    Method method = activity.wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                    method.invoke(activity.wifiManager, app.hotspotConfig, true);
                } catch (Throwable e) {
                }
                for (int count = 50; (count > 0) && !activity.progressCancelled && !(apEnabled = activity.isWifiApEnabled()); count--)
                    sleep200();
            }

            activity.updateProgressAsync("SSID: " + activity.accessPointSsid, "");

            // The address of the new network, polled as WifiEnableRunnable does.
            for (int count = 50; apEnabled && (count > 0) && !activity.progressCancelled; count--) {
                app.serverHost = app.getServerUrl(activity, app.sharedText != null, false);
                if (app.serverHost != null)
                    break;
                sleep200();
            }
            app.lastUrl = app.serverHost;
        }

        app.mainHandler.post(new ApStartupTask(this, apEnabled));
    }
}
