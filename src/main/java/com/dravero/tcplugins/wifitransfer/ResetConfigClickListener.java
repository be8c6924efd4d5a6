/*
 * Button handler for the access point startup error box. It releases the wifi lock, clears the QR
 * network suffix and the network summary, hides progress, and reopens the hotspot dialog so
 * settings can be chosen again.
 */
package com.dravero.tcplugins.wifitransfer;

import com.android.tcplugins.FileSystem.Utilities;

/*package*/ final class ResetConfigClickListener implements Utilities.OnButtonClickListener {
    final ApStartupTask parent;

    /*package*/ ResetConfigClickListener(ApStartupTask parent) {
        this.parent = parent;
    }

    @Override
    public void onButtonClick(int which) {
        parent.controller.activity.app.setWifiLockHeld(false);
        parent.controller.activity.app.qrNetworkSuffix = "";
        parent.controller.activity.app.networkSummary = "";
        parent.controller.activity.dismissProgress();
        parent.controller.activity.showHotspotDialog(true);
    }
}
