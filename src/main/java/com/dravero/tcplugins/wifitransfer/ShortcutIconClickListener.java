/*
 * Starts a system content picker limited to images, so the user can choose the icon for a
 * shortcut.
 */
package com.dravero.tcplugins.wifitransfer;

import android.content.Intent;
import android.view.View;

/**
 * Lets the user pick the shortcut icon; the result arrives with REQUEST_IMAGE_PICK.
 */
class ShortcutIconClickListener implements View.OnClickListener {
    final WifiSendActivity activity;

    ShortcutIconClickListener(WifiSendActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // If starting the picker fails, for example because no app handles ACTION_GET_CONTENT, the
        // error is swallowed and the click does nothing.
        try {
            activity.startActivityForResult(intent, WifiSendActivity.REQUEST_IMAGE_PICK);
        } catch (Throwable t) {}
    }
}
