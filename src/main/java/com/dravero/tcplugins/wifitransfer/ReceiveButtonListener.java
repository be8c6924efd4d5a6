/*
 * Click handler that forwards every click to the receive activity's switchCamera.
 */
package com.dravero.tcplugins.wifitransfer;

import android.view.View;

class ReceiveButtonListener implements View.OnClickListener {
    final WifiReceiveActivity receiveActivity;

    ReceiveButtonListener(WifiReceiveActivity activity) {
        receiveActivity = activity;
    }

    @Override
    public void onClick(View view) {
        receiveActivity.switchCamera();
    }
}
