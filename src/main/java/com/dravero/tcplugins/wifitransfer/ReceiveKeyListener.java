package com.dravero.tcplugins.wifitransfer;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

/**
 * Any key other than Back opens the typed URL and consumes the event.
 */
class ReceiveKeyListener implements View.OnKeyListener {
  final WifiReceiveActivity activity;
  
  ReceiveKeyListener(WifiReceiveActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event) {
    // Back is not consumed, so the default back handling still runs.
    if (keyCode == KeyEvent.KEYCODE_BACK) return false;
    EditText et = (EditText) activity.dialog.findViewById(R.id.editText1);
    if (et != null) {
      activity.openUrl(et.getText().toString());
    }
    return true;
  }
}
