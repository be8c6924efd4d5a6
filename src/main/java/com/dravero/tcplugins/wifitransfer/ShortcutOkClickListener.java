/*
 * Reads the label and the file names from the configure dialog, writes the names to a list file
 * through writeListFile, and builds an intent that reopens WifiSendActivity on that file through a
 * content Uri. The icon is copied from the dialog's image button into a bitmap. On API 26 and
 * later the shortcut is requested through the pinned-shortcut helper; earlier versions get the
 * launcher's install-shortcut broadcast. The dialog is dismissed only after one of these requests
 * has been made.
 */
package com.dravero.tcplugins.wifitransfer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.android.tcplugins.FileSystem.AndroidOFunctions;
import com.android.tcplugins.FileSystem.Utilities;

/**
 * Saves the listed items to a list file and puts a launcher shortcut to it on the home screen.
 * The shortcut starts this screen with the list file, which serves the items again.
 */
class ShortcutOkClickListener implements View.OnClickListener {
    final WifiSendActivity activity;

    ShortcutOkClickListener(WifiSendActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        String label = ((EditText) activity.configureDialog.findViewById(R.id.editLabel)).getText().toString();
        String names = ((EditText) activity.configureDialog.findViewById(R.id.editFileNames)).getText().toString();

        // On a null path the method returns at once, so no shortcut is requested and the dialog
        // stays open.
        String path = activity.writeListFile(names, false);
        if (path == null)
            return;

        // The path from writeListFile is appended directly after the provider prefix to form the
        // shortcut's data Uri.
        Intent intent = new Intent("com.dravero.tcplugins.wifitransfer.send_wifi_multiple2",
            Uri.parse("content://com.dravero.tcplugins.wifitransfer.files" + path));
        intent.setClass(activity, WifiSendActivity.class);

        Drawable drawable = ((ImageButton) activity.configureDialog.findViewById(R.id.imageButton1)).getDrawable();
        // A drawable with no intrinsic size reports -1, and createBitmap rejects sizes of zero or
        // less, so Math.max keeps the bitmap at least 1x1.
        Bitmap icon = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, icon.getWidth(), icon.getHeight());
        drawable.draw(new Canvas(icon));

        if (Utilities.getSdkVersion() >= 26) {
            AndroidOFunctions.createPinShortcut(activity, path, label, icon, intent);
        } else {
            Intent install = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            install.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
            install.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
            install.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
            activity.sendBroadcast(install);
        }

        activity.configureDialog.dismiss();
    }
}
