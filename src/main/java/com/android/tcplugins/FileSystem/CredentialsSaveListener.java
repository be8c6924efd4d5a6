/*
 * Reads the user name and password typed into the credentials dialog and stores them on the app
 * with a code for whether the password is to be saved. It then closes the dialog and the activity.
 */
package com.android.tcplugins.FileSystem;

import android.view.View;
import android.widget.EditText;

import com.dravero.tcplugins.wifitransfer.R;

class CredentialsSaveListener implements View.OnClickListener {

    final CredentialsActivity activity;

    CredentialsSaveListener(CredentialsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        String user;
        user = ((EditText)activity.dialog.findViewById(R.id.editUser)).getText().toString();
        // Trailing spaces are stripped from the user name only, so "bob  " becomes "bob"; the
        // password is kept exactly as typed.
        while(user.length() > 0 && user.charAt(user.length() - 1) == ' ') 
            user = user.substring(0, user.length() - 1);
        activity.app.lastDetail = user;
        activity.app.lastSummary = ((EditText)activity.dialog.findViewById(R.id.editPass)).getText().toString();
        // 2 means the password-save toggle was on and 1 that it was off.
        activity.app.selectedIndex = (activity.passwordSaved ? 2 : 1);
        activity.dialog.dismiss();
        activity.finish();
        return;
    }
}
