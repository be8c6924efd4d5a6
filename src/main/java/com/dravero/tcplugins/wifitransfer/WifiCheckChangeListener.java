/*
 * Saves the uploads checkbox state to preferences and shows the overwrite checkbox only while
 * uploads are on, then schedules a QR refresh.
 */
package com.dravero.tcplugins.wifitransfer;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/*package*/ final class WifiCheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    final WifiSendActivity activity;

    /*package*/ WifiCheckChangeListener(WifiSendActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton c, boolean isChecked) {
        SharedPreferences sp = activity.getSharedPreferences("WifiSend", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            // If the app refuses to enable uploads, false is stored and used for the overwrite
            // checkbox instead of the user's choice.
            if (!activity.app.setServerUploadsEnabled(isChecked))
                isChecked = false;
            e.putBoolean("uploads", isChecked);
            e.commit();
        }
        // This still runs when preferences are unavailable, using the checked state as the user
        // set it.
        CheckBox cb = (CheckBox) activity.findViewById(R.id.checkOverwrite);
        cb.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        activity.scheduleQrRefresh();
    }
}
