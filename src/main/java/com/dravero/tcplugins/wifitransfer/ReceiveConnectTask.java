package com.dravero.tcplugins.wifitransfer;

import android.content.Intent;
import android.net.Uri;

import com.android.tcplugins.FileSystem.Utilities;

/*package*/ final class ReceiveConnectTask implements Runnable {
    final WifiReceiveActivity activity;
    final String connectInfo;

    /*package*/ ReceiveConnectTask(WifiReceiveActivity activity, String connectInfo) {
        this.activity = activity;
        this.connectInfo = connectInfo;
    }

    @Override
    public void run() {
        String info = connectInfo;
        if (info == null) info = "";
        int i = info.indexOf('\u0000');
        if (i > 0) {
            String ssid = info.substring(i + 1);
            info = info.substring(0, i);
            String password = "";
            i = ssid.indexOf('\u0000');
            if (i > 0) {
                password = ssid.substring(i + 1);
                ssid = ssid.substring(0, i);
            }
            String displayName = ssid.equals("*") ? "Total_Commander" : ssid;
            Utilities.showMessage(activity.getString(R.string.progress_connecting_to) + "\n" + displayName, "");
            TcApplication.hotspotActive = activity.wifiManager.isWifiEnabled();
            if (!activity.connectToNetwork(ssid, password, info)) {
                activity.app.mainHandler.post(new SurfaceShowTask(this));
                return;
            }
        }
        activity.app.saveServerAddress(info);
        boolean ok = true;
        if (!activity.launchedInternally) {
            ok = false;
            Intent intent = new Intent();
            intent.setAction("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.LAUNCHER");
            intent.setClassName("com.dravero.android.TotalCommander", "com.dravero.android.TotalCommander.TotalCommander");
            intent.setDataAndType(Uri.parse("content://///wifitransfer"), "application/zip");
            try {
                activity.startActivity(intent);
                ok = true;
            } catch (Throwable t) {
            }
        } else {
            activity.app.pendingName = info;
        }
        if (ok) {
            try {
                Thread.sleep(500);
            } catch (Throwable t) {
            }
            Utilities.hideProgress();
            activity.dialog.dismiss();
            activity.finish();
        } else {
            activity.app.mainHandler.post(new SurfaceShowTask(this));
        }
    }
}
