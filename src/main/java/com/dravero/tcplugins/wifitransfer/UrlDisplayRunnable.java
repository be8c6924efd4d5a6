package com.dravero.tcplugins.wifitransfer;

import android.widget.TextView;

import com.android.tcplugins.FileSystem.Utilities;

/**
 * Main-thread follow-up to WifiEnableRunnable: shows the server URL and QR code, or an error when
 * no address was found.
 */
class UrlDisplayRunnable implements Runnable {
    final WifiEnableRunnable owner;

    UrlDisplayRunnable(WifiEnableRunnable task) {
        owner = task;
    }

    @Override
    public void run() {
        // The progress indicator is hidden first so it never stays up behind the error box or the
        // URL.
        owner.owner.dismissProgress();
        TextView urlView = (TextView) owner.owner.findViewById(R.id.urlView);

        // A null serverHost means the polling loop found no address, so the activity is closed
        // through the message box listener instead.
        if (owner.owner.app.serverHost == null) {
            // error: no server address available
            String title, message;
            title = owner.owner.app.getResourceString(R.string.title_error);
            message = owner.owner.app.getResourceString(R.string.title_no_connection);
            Utilities.showMessageBox(owner.owner, owner.owner.app, title, message, 0,  new ExitOnButtonListener(this));
            return;
        }

        // The URL view may be absent from the layout, so the text is set only when it exists.
        if (urlView != null)
            owner.owner.setUrlText(urlView, owner.owner.app.serverHost, owner.owner.app.lastPassword);

        owner.owner.showQrCode(owner.owner.app.serverHost);

        owner.owner.updateButtons();
    }
}
