/*
 * Lets the receive dialog's text field submit on Enter. When the shared utilities count the editor
 * action as Enter, the field's text is passed to the receive activity's URL opener.
 */
package com.dravero.tcplugins.wifitransfer;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.android.tcplugins.FileSystem.Utilities;

class ReceiveEditorActionListener implements TextView.OnEditorActionListener {
  final WifiReceiveActivity activity;
  
  ReceiveEditorActionListener(WifiReceiveActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    if (Utilities.isEnterAction(actionId, event)) {
      EditText et = (EditText) activity.dialog.findViewById(R.id.editText1);
      if (et != null) {
        activity.openUrl(et.getText().toString());
      }
      // Enter is consumed even if the text field is missing; every other action returns false so
      // its default handling runs.
      return true;
    }   
    return false;
  }
}
