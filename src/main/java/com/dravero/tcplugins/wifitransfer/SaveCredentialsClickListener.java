/*
 * Saves a user entered in the add-user dialog. Trailing spaces are cut from the name. If both name
 * and password are then non-empty, an MD5 hex digest of name, realm and password joined by colons
 * is stored under the name in the app's "users" preferences. The dialog then closes, the user list
 * reloads and the privacy policy is marked confirmed. Empty input leaves the dialog open and
 * changes nothing.
 */
package com.dravero.tcplugins.wifitransfer;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import com.android.tcplugins.FileSystem.PicoServer;

class SaveCredentialsClickListener implements View.OnClickListener {
  final WifiSendActivity activity;
  
  SaveCredentialsClickListener(WifiSendActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public void onClick(View v) {
    String user = ((EditText) activity.addUserDialog.findViewById(R.id.editUser))
        .getText().toString();
    // Only trailing spaces are removed, one per pass: "bob  " becomes "bob", but leading spaces
    // and other whitespace stay, so " bob" is kept as typed.
    while((user.length() > 0) && (user.charAt(user.length() - 1) == ' ')) {
      user = user.substring(0, user.length() - 1);
    }
    String password = ((EditText) activity.addUserDialog.findViewById(R.id.editPassword)).
        getText().toString();
    
    // A name made only of spaces has been cut to empty by now and is rejected just like a blank
    // field.
    if ((user.length() > 0) && (password.length() > 0)) {
      SharedPreferences sharedPreferences = activity.app.getSharedPreferences("users", Context.MODE_PRIVATE);
      android.content.SharedPreferences.Editor editor = sharedPreferences.edit();
      // Keyed by the name, so saving an existing user replaces its digest. The plain password is
      // not stored; only the hash of name, realm for the app and password is.
      editor.putString(user, PicoServer.md5Hex(user + ":" + PicoServer.getRealm(activity.app) + ":" + password));
      editor.commit();
      activity.addUserDialog.dismiss();
      activity.loadUserList();
      activity.privacyPolicyConfirmed = true;
    }
  }
}
