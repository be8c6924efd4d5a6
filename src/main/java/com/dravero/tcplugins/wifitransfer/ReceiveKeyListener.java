package com.dravero.tcplugins.wifitransfer;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

/**
 * The Enter key going down opens the typed URL and consumes the event; other keys are passed on.
 */
class ReceiveKeyListener implements View.OnKeyListener {
  final WifiReceiveActivity activity;
  
  ReceiveKeyListener(WifiReceiveActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event) {
    // Other keys, Back among them, are not consumed, so their default handling still runs.
    if (keyCode != KeyEvent.KEYCODE_ENTER || event.getAction() != KeyEvent.ACTION_DOWN) return false;
    EditText et = (EditText) activity.dialog.findViewById(R.id.editText1);
    if (et != null) {
      activity.openUrl(et.getText().toString());
    }
    return true;
  }
}
