/*
 * Button handler for the receive info dialog. If the dialog's checkbox is ticked, it stores
 * receiveInfo=false in the WifiSend preferences. When the handler was built with closeAfter, it
 * then calls checkPermissions(false).
 */
package com.dravero.tcplugins.wifitransfer;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import com.android.tcplugins.FileSystem.Utilities;

class ReceiveInfoDismissListener implements Utilities.OnButtonClickListener {
    final WifiReceiveActivity activity;
    final boolean closeAfter;

    ReceiveInfoDismissListener(WifiReceiveActivity activity, boolean closeAfter) {
        this.activity = activity;
        this.closeAfter = closeAfter;
    }

    @Override
    public void onButtonClick(int which) {
        // Returns at once if the dialog reference is already gone, which skips both the preference
        // write and the permission check.
        if (activity.infoDialog == null)
            return;
        CheckBox chkbox = (CheckBox) activity.infoDialog.findViewById(R.id.checkBox1);
        if (chkbox != null)
            if (chkbox.isChecked()) {
                SharedPreferences prefs = activity.getSharedPreferences("WifiSend", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("receiveInfo", false);
                edit.commit();
            }
        if (closeAfter) {
            activity.checkPermissions(false);
        }
    }
}
