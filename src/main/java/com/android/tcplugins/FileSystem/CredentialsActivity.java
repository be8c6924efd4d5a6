/*
 * Shows a user and password dialog prefilled from fields shared on the application object:
 * lastMessage as the title, lastDetail as the user and lastSummary as the password. A
 * save-password toggle is drawn highlighted while it is on. OK, cancel and toggle actions go to
 * listener objects that receive this activity, and the result stays cancelled unless one of them
 * changes it.
 */
package com.android.tcplugins.FileSystem;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.dravero.tcplugins.wifitransfer.R;
import com.dravero.tcplugins.wifitransfer.TcApplication;

/**
 * The Activity class for entering user/password in TC Plugins
 * Displays a dialog box with 2 edit boxes and a save password button.
 */

public class CredentialsActivity extends Activity {
    TcApplication app;
    Dialog dialog;

    /**
     * Toggle state drawn by updateSaveButton; it starts true when app.selectedIndex is -2.
     */
    boolean passwordSaved;

    /**
     * Gray when saved and fully transparent otherwise. Call it again after changing passwordSaved
     * to refresh the button.
     */
    void updateSaveButton(ImageButton saveButton)
    {
        int color;
        if (passwordSaved) color=Color.rgb(128, 128, 128);
        else color=Color.argb(0, 0, 0, 0);
        saveButton.setBackgroundColor(color);
    }

    protected void onCreate(Bundle savedInstanceState) {
        app = TcApplication.getInstance();

        // The theme is applied before super.onCreate so it is in place before any window content
        // is created.
        if (Utilities.getSdkVersion() >= 11) app.applyTranslucentTheme(this);
        else app.applyTheme(this);

        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);

        passwordSaved= (app.selectedIndex==-2); // show the Save Password button highlighted if it was previously saved

        // From API 11 the application's dialog theme is used, and below that the platform's plain
        // Theme.
        dialog = Utilities.getSdkVersion() >= 11 ? new Dialog(CredentialsActivity.this, app.getDialogTheme()) : new Dialog(CredentialsActivity.this,android.R.style.Theme);
        dialog.setTitle(app.lastMessage);
        dialog.setContentView(R.layout.userpassdialog);

        EditText user = (EditText) dialog.findViewById(R.id.editUser);
        user.setText(app.lastDetail);

        EditText pass = (EditText) dialog.findViewById(R.id.editPass);
        pass.setText(app.lastSummary);

        // When a user name is already filled in, focus goes to the password with the cursor at its
        // end. lastDetail and lastSummary must be non-null, or length() throws.
        if (app.lastDetail.length()>0) {
            pass.requestFocus();
            pass.setSelection(app.lastSummary.length());
        }
        else user.requestFocus();

        dialog.setOnCancelListener(new CredentialsCancelListener(this));

        final ImageButton savePassButton = (ImageButton) dialog.findViewById(R.id.savePass);
        savePassButton.setOnClickListener(new SavePasswordToggleListener(this));
        updateSaveButton(savePassButton);

        Button okButton = (Button) dialog.findViewById(R.id.okbtn);
        okButton.setOnClickListener(new CredentialsSaveListener(this));

        dialog.show();
    }
};
