/*
 * Records a two-way choice from a message box: button 0 sets result code 0, and any other button
 * sets 1. The ready flag is raised only after the code is set.
 */
package com.dravero.tcplugins.wifitransfer;

import com.android.tcplugins.FileSystem.Utilities;

/*package*/ final class ChoiceClickListener implements Utilities.OnButtonClickListener {
    final WifiSendActivity activity;

    /*package*/ ChoiceClickListener(WifiSendActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onButtonClick(int which) {
        if (which == 0)
            activity.resultCode = 0;
        else
            activity.resultCode = 1;
        activity.resultReady = true;
    }
}
