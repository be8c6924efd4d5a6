/*
 * Button handler for the warning shown by ErrorDialogTask. Whichever button is pressed, it hides
 * progress and reopens the hotspot dialog.
 */
package com.dravero.tcplugins.wifitransfer;

import com.android.tcplugins.FileSystem.Utilities;

/*package*/ final class RetryClickListener implements Utilities.OnButtonClickListener {
    final ErrorDialogTask parent;

    /*package*/ RetryClickListener(ErrorDialogTask parent) {
        this.parent = parent;
    }

    @Override
    public void onButtonClick(int which) {
        parent.controller.activity.dismissProgress();
        parent.controller.activity.showHotspotDialog(true);
    }
}
