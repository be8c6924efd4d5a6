/*
 * Resets the start/stop button to an enabled start state with the play icon. Its click listener
 * hands the activity's stored pending intent back to handleIntent.
 */
package com.dravero.tcplugins.wifitransfer;

import android.widget.Button;

/*package*/ final class ButtonSetupTask implements Runnable {
    final WifiSendActivity activity;

    /*package*/ ButtonSetupTask(WifiSendActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Button btn = (Button) activity.findViewById(R.id.buttonStartStop);
        // If the current layout has no start/stop button, all of this setup is skipped.
        if (btn != null) {
            btn.setEnabled(true);
            btn.setText(activity.app.getResourceString(R.string.button_start_server));
            btn.setCompoundDrawablesWithIntrinsicBounds(
                activity.getResources().getDrawable(R.drawable.play_btn), null, null, null);
            btn.setOnClickListener(new StartButtonClickListener(this));
        }
    }
}
