/*
 * Click listener for the start button that passes the activity's stored pendingIntent to
 * handleIntent.
 */
package com.dravero.tcplugins.wifitransfer;

import android.view.View;

/*package*/ final class StartButtonClickListener implements View.OnClickListener {
    final ButtonSetupTask parent;

    /*package*/ StartButtonClickListener(ButtonSetupTask parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View v) {
        parent.activity.handleIntent(parent.activity.pendingIntent);
    }
}
