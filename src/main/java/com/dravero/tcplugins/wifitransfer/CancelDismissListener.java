/*
 * Finishes the receive activity when its dialog is cancelled, so cancelling the dialog closes the
 * whole receive screen.
 */
package com.dravero.tcplugins.wifitransfer;

import android.content.DialogInterface;

/*package*/ final class CancelDismissListener implements DialogInterface.OnCancelListener {
    final WifiReceiveActivity activity;

    /*package*/ CancelDismissListener(WifiReceiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }
}
