/*
 * Click handler that records acceptance of the privacy policy in the private WifiSend preferences,
 * then closes the help activity with RESULT_OK.
 */
package com.dravero.tcplugins.wifitransfer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

class PrivacyConfirmListener implements View.OnClickListener {
    final HelpActivity activity;

    PrivacyConfirmListener(HelpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        SharedPreferences prefs = activity.getSharedPreferences("WifiSend", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("confirmedPrivacyPolicy", true);
        // commit writes synchronously, so the flag is stored before finish runs.
        edit.commit();
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
