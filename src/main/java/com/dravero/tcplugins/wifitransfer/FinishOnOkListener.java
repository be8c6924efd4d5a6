/*
 * Message box listener that closes the send activity when any button is clicked, but only if it
 * was built with finishOnOk true; otherwise clicks do nothing.
 */
package com.dravero.tcplugins.wifitransfer;

import com.android.tcplugins.FileSystem.Utilities;

/*package*/ final class FinishOnOkListener implements Utilities.OnButtonClickListener {
    final WifiSendActivity activity;
    final boolean finishOnOk;

    /*package*/ FinishOnOkListener(WifiSendActivity activity, boolean finishOnOk) {
        this.activity = activity;
        this.finishOnOk = finishOnOk;
    }

    @Override
    public void onButtonClick(int which) {
        if (finishOnOk) {
            activity.finish();
        }
    }
}
