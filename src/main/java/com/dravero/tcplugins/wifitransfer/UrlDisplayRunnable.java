/*
 * Main-thread follow-up to the Wi-Fi enable task, and it first closes the progress display. With
 * no server address, it shows an error box wired to ExitOnButtonListener and stops. Otherwise it
 * shows the address in the URL view and as a QR code, then refreshes the buttons.
 */
package com.dravero.tcplugins.wifitransfer;

import android.widget.TextView;

import com.android.tcplugins.FileSystem.Utilities;

class UrlDisplayRunnable implements Runnable {
    final WifiEnableRunnable owner;

    UrlDisplayRunnable(WifiEnableRunnable task) {
        owner = task;
    }

    @Override
    public void run() {
        owner.activity.dismissProgress();
        TextView urlView = (TextView) owner.activity.findViewById(R.id.urlView);

        if (owner.activity.app.serverHost == null) {
            // error: no server address available
            String title, message;
            title = owner.activity.app.getResourceString(R.string.title_error);
            message = owner.activity.app.getResourceString(R.string.title_no_connection);
            Utilities.showMessageBox(owner.activity, owner.activity.app, title, message, 0,  new ExitOnButtonListener(this));
            return;
        }

        // A missing URL view is skipped, but the QR code and buttons are still updated.
        if (urlView != null)
            owner.activity.setUrlText(urlView, owner.activity.app.serverHost, owner.activity.app.networkSummary);

        owner.activity.showQrCode(owner.activity.app.serverHost);

        owner.activity.updateButtons();
    }
}
