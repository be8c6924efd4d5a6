package com.dravero.tcplugins.wifitransfer;

import android.net.wifi.WifiConfiguration;
import android.widget.TextView;

import com.android.tcplugins.FileSystem.AndroidOFunctions;
import com.android.tcplugins.FileSystem.Utilities;

import java.lang.reflect.Method;

/*package*/ final class ApStartupTask implements Runnable {
    final SendSession controller;
    final boolean apEnabled;

    /*package*/ ApStartupTask(SendSession controller, boolean apEnabled) {
        this.controller = controller;
        this.apEnabled = apEnabled;
    }

    @Override
    public void run() {
        TextView tv = (TextView) controller.activity.findViewById(R.id.urlView);
        if (controller.activity.app.serverHost != null) {
            controller.activity.dismissProgress();
            controller.activity.app.networkSummary = "\n" +
                controller.activity.app.getResourceString(R.string.title_network) + " " +
                controller.activity.accessPointSsid + ", " +
                controller.activity.app.getResourceString(R.string.password) + " " +
                controller.activity.accessPointPassword;
            if (tv != null)
                controller.activity.setUrlText(tv, controller.activity.app.serverHost,
                    controller.activity.app.networkSummary);
            if (controller.activity.accessPointSsid.equals("Total_Commander")) {
                controller.activity.app.qrNetworkSuffix = "\0*\0" + controller.activity.accessPointPassword;
            } else {
                String prefix;
                StringBuilder sb = new StringBuilder();
                sb.append('\u0000');
                if (controller.wifiDirectUsed[0]) {
                    if (Utilities.getSdkVersion() >= 29)
                        prefix = "?";
                    else
                        prefix = "";
                } else {
                    prefix = "*";
                }
                sb.append(prefix);
                sb.append(controller.activity.accessPointSsid);
                sb.append('\u0000');
                sb.append(controller.activity.accessPointPassword);
                controller.activity.app.qrNetworkSuffix = sb.toString();
            }
            controller.activity.showQrCode(controller.activity.app.serverHost +
                controller.activity.app.qrNetworkSuffix);
            controller.activity.updateButtons();
        } else {
            if (tv != null)
                tv.setText("");
            String errorMsg;
            if (!controller.wifiDirectOnly) {
                if (apEnabled)
                    errorMsg = controller.activity.app.getResourceString(R.string.error_access_point_no_ip);
                else
                    errorMsg = controller.activity.app.getResourceString(R.string.error_access_point_not_enabled);
            } else if (controller.activity.wifiManager.isWifiEnabled()) {
                errorMsg = controller.activity.app.getResourceString(R.string.error_access_point_not_enabled);
            } else {
                errorMsg = controller.activity.app.getResourceString(R.string.error_wifi_not_enabled);
            }

            boolean skipDirect = controller.activity.app.sdkVersion < 14;
            if (!skipDirect && controller.wifiDirectOnly && !controller.activity.progressCancelled) {
                String msg = controller.activity.app.getResourceString(R.string.info_wifi_direct);
                controller.activity.updateProgressAsync(msg, null);
                controller.activity.initWifiDirect();
                controller.wifiDirectUsed[0] = true;
                controller.activity.launchHandled = false;
                return;
            }

            try {
                if (Utilities.getSdkVersion() >= 26)
                    AndroidOFunctions.closeHotspot();
                else {
                    Method m = controller.activity.wifiManager.getClass().getMethod(
                        "setWifiApEnabled", new Class[] { WifiConfiguration.class, Boolean.TYPE });
                    m.invoke(controller.activity.wifiManager, new Object[] {
                        controller.activity.app.hotspotConfig, Boolean.FALSE });
                    if ((controller.activity.accessPointSsid != null) && (controller.activity.accessPointSsid.length() > 0))
                        controller.activity.removeConfiguredNetwork(controller.activity.wifiManager, controller.activity.accessPointSsid);
                }
            } catch (Throwable t) {
            }

            controller.activity.app.setWifiLockHeld(false);
            controller.activity.dismissProgress();
            Utilities.showMessageBox(controller.activity, controller.activity.app, controller.activity.app.getResourceString(
                R.string.title_error), errorMsg, 0, new ResetConfigClickListener(this));
        }
        controller.activity.launchHandled = false;
    }
}
