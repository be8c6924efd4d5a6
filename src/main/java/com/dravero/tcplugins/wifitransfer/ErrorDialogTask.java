/*
 * Shows a warning message box with the given text. Its button listener hides progress and reopens
 * the hotspot dialog, so the user can try the setup again.
 */
package com.dravero.tcplugins.wifitransfer;

import com.android.tcplugins.FileSystem.Utilities;

/*package*/ final class ErrorDialogTask implements Runnable {
    final SendSession controller;
    final String message;

    /*package*/ ErrorDialogTask(SendSession controller, String message) {
        this.controller = controller;
        this.message = message;
    }

    @Override
    public void run() {
        Utilities.showMessageBox(controller.activity, controller.activity.app, controller.activity.app.getResourceString(
            R.string.title_warning), message, 0, new RetryClickListener(this));
    }
}
