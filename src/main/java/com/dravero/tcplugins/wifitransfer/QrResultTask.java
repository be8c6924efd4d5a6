/*
 * Acts on text decoded from a QR code, on the UI thread. Web URLs get a dialog whose buttons
 * UrlDialogListener handles. Other non-empty text is copied to the clipboard, and then the dialog
 * and activity close. Empty text only shows a not-a-code toast. Clipboard failures are ignored, so
 * closing still happens.
 */
package com.dravero.tcplugins.wifitransfer;

import android.content.Context;
import android.text.ClipboardManager;

import com.android.tcplugins.FileSystem.Utilities;

//QrResultTask处理扫描到的二维码文本，在QrScanTask中创建，在UI线程中运行
class QrResultTask implements Runnable {
    final QrScanTask scanTask;
    final String text;

    QrResultTask(QrScanTask scanTask, String text) {
        this.scanTask = scanTask;
        this.text = text;
    }

    @Override
    public void run() {
        if ((this.text.startsWith("http://")) || (this.text.startsWith("https://"))) {
            String urlMessage = this.scanTask.activity.app.getResourceString(R.string.url_received) + "\n" + this.text;
            String open = this.scanTask.activity.app.getResourceString(R.string.button_open);
            String copyClip = this.scanTask.activity.app.getResourceString(R.string.menu_copy_clip);
            String cancel = this.scanTask.activity.app.getResourceString(R.string.button_cancel);
            // The three labels map in order to UrlDialogListener's indexes 0 (open), 1 (copy) and
            // the remaining one (cancel).
            Utilities.showDialog(this.scanTask.activity, this.scanTask.activity.app, "URL", urlMessage, 5, open, copyClip, cancel, new UrlDialogListener(this));

        } else if (this.text.length() > 0) {
            try {
                ClipboardManager clipboardManager = (ClipboardManager) this.scanTask.activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboardManager != null) {
                    clipboardManager.setText(this.text);
                    String copyString = this.scanTask.activity.app.getResourceString(R.string.copied_to_clip) + "\n" + this.text;
                    Utilities.showToast(this.scanTask.activity, copyString);
                }
            } catch (Throwable e) {
            }

            this.scanTask.activity.dialog.dismiss();
            this.scanTask.activity.finish();
        } else {
            // Empty text leaves the dialog open and the camera held, so the preview callback
            // QrScanTask re-arms lets scanning go on.
            String errorString = this.scanTask.activity.app.getResourceString(R.string.notTCCode) + "\n";
            Utilities.showToast(this.scanTask.activity, errorString);
        }
    }
}
