/*
 * Click handler that closes the help activity and hands RESULT_CANCELED back to the activity that
 * started it.
 */
package com.dravero.tcplugins.wifitransfer;

import android.app.Activity;
import android.view.View;

class HelpCancelListener implements View.OnClickListener {
    final HelpActivity activity;

    HelpCancelListener(HelpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }
}
