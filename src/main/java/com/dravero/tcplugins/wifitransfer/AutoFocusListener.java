/*
 * Clears the owning scan task's activity flag parametersChanged each time an autofocus pass ends,
 * whether focus succeeded or not.
 */
package com.dravero.tcplugins.wifitransfer;

import android.hardware.Camera;

class AutoFocusListener implements Camera.AutoFocusCallback {
    final QrScanTask owner;

    AutoFocusListener(QrScanTask task) {
        owner = task;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        owner.activity.parametersChanged = false;
    }
}
