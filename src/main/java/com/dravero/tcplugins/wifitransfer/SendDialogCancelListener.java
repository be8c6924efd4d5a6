/*
 * When the hotspot dialog is cancelled, calls toggleServer(true) on the send activity, then
 * dismisses the dialog and clears its reference.
 */
package com.dravero.tcplugins.wifitransfer;

import android.content.DialogInterface;

class SendDialogCancelListener implements DialogInterface.OnCancelListener {
    final WifiSendActivity activity;

    SendDialogCancelListener(WifiSendActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.toggleServer(true);
        activity.hotspotDialog.dismiss();
        activity.hotspotDialog = null;
    }
}
