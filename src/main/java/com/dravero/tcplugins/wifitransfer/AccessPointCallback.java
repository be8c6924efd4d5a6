/*
 * Handles the address result of an access-point setup started by the owning
 * WifiDirectConnectCallback. It first stores the result as the app's server host and last URL,
 * then either reports an error or publishes the network. On success it fills the app's shared
 * network summary and QR suffix, updates the URL view, QR image and buttons, and then asks the
 * activity to start polling. On failure it unregisters the service and shows an error box whose
 * button finishes the activity.
 */
package com.dravero.tcplugins.wifitransfer;

import android.widget.TextView;

import com.android.tcplugins.FileSystem.Utilities;

//AccessPointCallback实现StringCallback接口，在onResult()中根据得到的地址显示热点名称、密码和二维码，失败时显示错误
class AccessPointCallback implements StringCallback {

    final WifiDirectConnectCallback owner;
    final boolean connected;
    final String ssid;
    final String password;

    AccessPointCallback(WifiDirectConnectCallback owner, boolean connected, String ssid, String password) {
        this.owner = owner;
        this.connected = connected;
        this.ssid = ssid;
        this.password = password;

    }

    @Override
    public void onResult(String result) {
        owner.activity.dismissProgress();
        // The result is stored before the check, so a null result also overwrites any earlier host
        // and URL.
        owner.activity.app.serverHost = result;
        owner.activity.app.lastUrl = result;
        // Success needs a connected group plus a non-null name, password and result.
        // Otherwise the service is unregistered and the activity finishes after the error box.
        if ((!this.connected) || (this.ssid == null) || (this.password == null) || (result == null)) {
            WifiDirectManager.unregisterService();
            String errorMessage = owner.activity.app.getResourceString(R.string.error_access_point_no_ip);
            String title = owner.activity.app.getResourceString(R.string.title_error);
            Utilities.showMessageBox(owner.activity, owner.activity.app, title, errorMessage, 0, new FinishOnClickListener(this));
        } else {
            owner.activity.app.wifiDirectGroupActive = true;
            // Example: SSID net1 and password abc give a newline, the network title, net1, a
            // comma, the password label and abc.
            owner.activity.app.networkSummary = "\n" +
                    owner.activity.app.getResourceString(R.string.title_network) + " " +
                    this.ssid +
                    ", " + owner.activity.app.getResourceString(R.string.password) +
                    " " + this.password;
            TextView urlView = (TextView) owner.activity.findViewById(R.id.urlView);
            // The URL view may be absent from the current layout; the summary stays stored in the
            // app either way.
            if (urlView != null) {
                owner.activity.setUrlText(urlView, owner.activity.app.serverHost,
                        owner.activity.app.networkSummary);
            }
            // The QR suffix is the SSID and password, each preceded by a NUL character, appended
            // to the host.
            owner.activity.app.qrNetworkSuffix = "\000" + this.ssid + "\000" + this.password;

            // Must follow the qrNetworkSuffix assignment because the QR text reads it.
            owner.activity.showQrCode(owner.activity.app.serverHost + owner.activity.app.qrNetworkSuffix);
            owner.activity.updateButtons();
            // Runs last, after the group flag, summary and QR suffix are in place.
            owner.activity.maybeStartPolling();

        }
    }
}
