/*
 * Hides the progress display, then shows a location-permission warning whose text goes through
 * prepareMessage first. The message box gets 2 as its button argument, and
 * ReceiveLocationDialogListener handles the answer.
 */
package com.dravero.tcplugins.wifitransfer;

import com.android.tcplugins.FileSystem.Utilities;

/*package*/ final class PermissionWarningTask implements Runnable {
    final SendSession controller;

    /*package*/ PermissionWarningTask(SendSession controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.activity.dismissProgress();
        String msg = Utilities.prepareMessage(controller.activity.app.getResourceString(R.string.warning_location_permission));
        Utilities.showMessageBox(controller.activity, controller.activity.app, controller.activity.app.getResourceString(
            R.string.title_warning), msg, 2, new ReceiveLocationDialogListener(this));
    }
}
