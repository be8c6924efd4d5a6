/*
 * Maps a click on a hotspot dialog button to an action on the send activity, then dismisses the
 * dialog and clears its reference.
 */
package com.dravero.tcplugins.wifitransfer;

import android.view.View;

class DialogButtonListener implements View.OnClickListener {
    final WifiSendActivity activity;

    DialogButtonListener(WifiSendActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Defaults to 1, meaning connect, for any view other than Button02, Button03 or Button04.
        int result = 1;

        if (v.getId() == R.id.Button02) {
            result = 2;
        } else if (v.getId() == R.id.Button03) {
            result = 3;
        } else if (v.getId() == R.id.Button04) {
            result = -1;
        }

        if (result == 1) {
            activity.startConnecting();
        } else if (result == -1) {
            activity.toggleServer(true);
        } else {
            // Only results 2 and 3 reach here; 3 passes true and 2 passes false.
            activity.startHotspot(result == 3);
        }

        activity.hotspotDialog.dismiss();
        activity.hotspotDialog = null;
    }
}
