/*
 * On click, reads the text of the receive dialog's first edit field and opens it as a URL; if the
 * field is not in the dialog, nothing happens.
 */
package com.dravero.tcplugins.wifitransfer;

import android.view.View;
import android.widget.EditText;

class ReceiveEditorClickListener implements View.OnClickListener {
  final WifiReceiveActivity activity;
  
  ReceiveEditorClickListener(WifiReceiveActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public void onClick(View v) {
    EditText et = (EditText) activity.dialog.findViewById(R.id.editText1);
    if (et != null) {
      activity.openUrl(et.getText().toString());
    }
  }
}
