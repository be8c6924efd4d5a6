/*
 * Flips the credentials activity's password-save flag on each click and has the activity refresh
 * the clicked image button to match; on save, the flag decides between 2 and 1.
 */
package com.android.tcplugins.FileSystem;

import android.view.View;
import android.widget.ImageButton;

class SavePasswordToggleListener implements View.OnClickListener {

    final CredentialsActivity activity;

    SavePasswordToggleListener(CredentialsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.passwordSaved = !activity.passwordSaved;
        activity.updateSaveButton((ImageButton) view);
    }
}
