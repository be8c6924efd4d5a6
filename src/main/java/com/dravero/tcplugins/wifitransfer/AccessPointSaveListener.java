/*
 * Saves the access-point choices from a dialog into the private WifiSend preferences when the save
 * button is pressed, and closes the dialog after any click. The default-access-point state and the
 * SSID are written as entered, and the password is written in encoded form unless the default is
 * chosen.
 */
package com.dravero.tcplugins.wifitransfer;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.android.tcplugins.FileSystem.Utilities;

class AccessPointSaveListener implements View.OnClickListener {
    final RadioButton defaultButton;
    final EditText ssidField;
    final WifiSendActivity activity;
    final EditText passwordField;
    final Dialog dialog;

    AccessPointSaveListener(WifiSendActivity activity,
                            RadioButton defaultButton,
                            EditText ssidField,
                            EditText passwordField,
                            Dialog dialog) {
        this.activity = activity;
        this.defaultButton = defaultButton;
        this.ssidField = ssidField;
        this.passwordField = passwordField;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Only a Button01 click saves; any other view reaches the dismiss below without writing
        // anything.
        if (id == R.id.Button01) {
            SharedPreferences sharedPreferences = activity.getSharedPreferences("WifiSend", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("defaultAccessPoint", defaultButton.isChecked());
                editor.putString("accessPointSsid", ssidField.getText().toString());

                String pass = "";

                // With the default access point chosen, the password field is ignored and the
                // stored password is replaced by the empty value set above.
                if (!defaultButton.isChecked()) {
                    pass = passwordField.getText().toString();
                    // The password becomes UTF-8 bytes and then text through encodeBytes, so
                    // whatever reads it back must undo both steps.
                    pass = Utilities.encodeBytes(Utilities.encodeString(pass, "utf-8"));
                }

                editor.putString("accessPointPassword", pass);

                // commit writes synchronously, so the values are stored before the dialog closes.
                editor.commit();
            }
        }

        dialog.dismiss();
    }

}
