/*
 * Handles cancelling the credentials dialog by recording selection 0 on the app and closing the
 * credentials activity.
 */
package com.android.tcplugins.FileSystem;

import android.content.DialogInterface;

class CredentialsCancelListener implements DialogInterface.OnCancelListener {

    final CredentialsActivity activity;

    CredentialsCancelListener(CredentialsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // 0 marks a cancel, apart from the 1 and 2 that saving records.
        activity.app.selectedIndex = 0;
        activity.finish();
    }
}
