/*
 * Applies the settings dialog's values when it is dismissed. A new port and the quick connect and
 * permanent connection flags are copied into the app and the WifiSend preferences. Permanent
 * connection is refused, with an error box, while no user names exist. Any accepted change sets
 * restartNeeded, which resets the server cache and stops and restarts the server. When the restart
 * succeeds, the activity also handles an empty intent.
 */
package com.dravero.tcplugins.wifitransfer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import com.android.tcplugins.FileSystem.Utilities;

class SettingsDismissListener implements DialogInterface.OnDismissListener {

    final WifiSendActivity activity;

    SettingsDismissListener(WifiSendActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("WifiSend", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        boolean restartNeeded = false;
        EditText portText = (EditText) activity.configureDialog.findViewById(R.id.editPortNumber);
        int newPortValue = 0;
        if (portText != null) {
            try {
                newPortValue = Integer.parseInt(portText.getText().toString());
                // Only ports 1024 to 65535 are accepted, so 80 or 70000 are ignored. A value such
                // as 8080 is saved, and forces a restart, only when it differs from the current
                // port. Non-numeric text is dropped by the catch.
                if ((newPortValue >= 1024) && (newPortValue < 65536)) {
                    if (newPortValue != activity.app.serverPort) {
                        restartNeeded = true;
                        activity.app.serverPort = newPortValue;
                        editor.putInt("portNumber", newPortValue);
                    }
                }
            } catch (Throwable e) {
            }
        }

        CheckBox quickConnectBox = (CheckBox) activity.configureDialog.findViewById(R.id.checkQuickConnect);
        CheckBox permanentConnectionBox = (CheckBox) activity.configureDialog.findViewById(R.id.checkPermanentConnection);

        if ((quickConnectBox != null) && (permanentConnectionBox != null)) {
            if (permanentConnectionBox.isChecked() && (activity.userNames == null || activity.userNames.length == 0)) {
                Utilities.showMessageBox(activity,
                        activity.app,
                        activity.getString(R.string.title_error),
                        activity.getString(R.string.error_noUsersDefined),
                        0, null);

                // The boxes are switched back to quick connect before the comparisons below, so
                // the refused permanent setting is not saved.
                quickConnectBox.setChecked(true);
                permanentConnectionBox.setChecked(false);
            }

            // quickConnect follows the quick connect box and permanentConnection follows the permanent
            // box. Each change forces a restart.
            if (activity.app.quickConnect != quickConnectBox.isChecked()) {
                // Flipping the value is enough because the check above already found that it
                // differs from the box.
                activity.app.quickConnect = !activity.app.quickConnect;
                editor.putBoolean("quickConnect", activity.app.quickConnect);
                restartNeeded = true;
            }

            if (activity.app.permanentConnection != permanentConnectionBox.isChecked()) {
                activity.app.permanentConnection = !activity.app.permanentConnection;
                editor.putBoolean("permanentConnection", activity.app.permanentConnection);
                restartNeeded = true;
            }

        }
        editor.commit();
        // The cache is also reset after a privacy policy confirmation without a restart; the flag
        // is then cleared so this happens once.
        if (activity.privacyPolicyConfirmed || restartNeeded) {
            activity.app.resetServerCache();
        }
        activity.privacyPolicyConfirmed = false;
        if (restartNeeded) {
            activity.app.stopServer();
            // handleIntent runs only when the server started again; a failed start leaves the
            // server stopped.
            if (activity.app.startServer()) {
                Intent intent = new Intent();
                activity.handleIntent(intent);
            }
        }

    }

}
