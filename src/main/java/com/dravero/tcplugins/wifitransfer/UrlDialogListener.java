/*
 * Acts on the button pressed in the scanned-URL dialog: index 0 opens the URL, 1 copies it to the
 * clipboard and any other index just closes. Opening tries an ACTION_VIEW intent first and then
 * the app's HelpActivity with the URL as data. Only when both fail does it show a not-found
 * dialog. In every other path the scanner dialog is dismissed and the activity finishes.
 */
package com.dravero.tcplugins.wifitransfer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.ClipboardManager;

import com.android.tcplugins.FileSystem.Utilities;

//UrlDialogListener实现OnButtonClickListener接口，负责根据对话框中的按钮采取相应的操作
class UrlDialogListener implements Utilities.OnButtonClickListener {
    final QrResultTask resultTask;

    UrlDialogListener(QrResultTask resultTask) {
        this.resultTask = resultTask;
    }

    @Override
    public void onButtonClick(int which) {
        Intent viewIntent;
        // openFailed stays true until an activity for the URL has started.
        boolean openFailed = true;
        if (which == 0) {
            viewIntent = new Intent("android.intent.action.VIEW", Uri
                    .parse(resultTask.text));
            try {
                resultTask.scanTask.activity.startActivity(viewIntent);
                openFailed = false;
            } catch (Throwable e) {
                openFailed = true;
            }
            // HelpActivity is the fallback when startActivity throws, for example when no app can
            // handle the view intent.
            if (openFailed) {
                try {
                    Intent helpIntent = new Intent(resultTask.scanTask.activity,
                            HelpActivity.class);
                    helpIntent.setData(Uri.parse(resultTask.text));
                    resultTask.scanTask.activity.startActivity(helpIntent);
                    openFailed = false;
                } catch (Throwable e) {
                }
                if (openFailed) {
                    String message = resultTask.scanTask.activity.app
                            .getResourceString(R.string.error_server_not_found)
                            + "\n" + resultTask.text;
                    String title = resultTask.scanTask.activity.app
                            .getResourceString(R.string.button_ok);
                    Utilities.showDialog(resultTask.scanTask.activity,
                            resultTask.scanTask.activity.app, "URL", message, 0, title,
                            null, null, null);
                    // Returning here keeps the scanner activity open behind the error dialog
                    // instead of finishing it.
                    return;
                }
            }
        } else if (which == 1) {
            // Clipboard errors are swallowed; the dialog still closes and the activity finishes.
            try {
                ClipboardManager clipboardManager = (ClipboardManager) resultTask.scanTask.activity
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboardManager != null) {
                    clipboardManager.setText(resultTask.text);
                    String copiedText = resultTask.scanTask.activity.app
                            .getResourceString(R.string.copied_to_clip);
                    Utilities.showToast(resultTask.scanTask.activity, copiedText);
                }
            } catch (Throwable e) {
            }
        }

        resultTask.scanTask.activity.dialog.dismiss();
        resultTask.scanTask.activity.finish();

    }

}
