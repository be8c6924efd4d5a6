/*
 * Click handler that shows a fixed message box on the send activity. The message tells the user
 * which app-info permission to enable when home screen shortcut creation fails, and to reinstall
 * if it still fails.
 */
package com.dravero.tcplugins.wifitransfer;

import android.view.View;

import com.android.tcplugins.FileSystem.Utilities;

class ShortcutHelpClickListener implements View.OnClickListener {
    final WifiSendActivity activity;

    ShortcutHelpClickListener(WifiSendActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Utilities.showMessageBox(activity, activity.app, "Xiaomi",
                "If shortcut creation fails, please long click on the app icon, then go to:\n- App Info\n- Other permissions\nand check option\n'Home screen shortcuts'.\n\nIf it still fails, uninstall and reinstall the app.",
                0, null);
    }
}
