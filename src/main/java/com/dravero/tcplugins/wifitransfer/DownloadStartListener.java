/*
 * Intercepts downloads started in the help activity's web view and asks for confirmation in a
 * message box, handing the URL to DownloadConfirmListener, which starts the download.
 */
package com.dravero.tcplugins.wifitransfer;

import android.webkit.DownloadListener;

import com.android.tcplugins.FileSystem.Utilities;

//DownloadStartListener，HelpActivity开始下载时弹出确认对话框，确认后由DownloadConfirmListener处理
class DownloadStartListener implements DownloadListener {
    final HelpActivity activity;

    DownloadStartListener(HelpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent,
                                String contentDisposition, String mimeType, long contentLength) {
        String title = "Download";
        // Only the last path part is shown; for example, a URL ending in /files/a.zip shows a.zip
        // followed by a question mark.
        String urlMessage = "Download:\n" + Utilities.lastPathPart(url, '/') + "?";

        Utilities.showMessageBox(activity, activity.app, title, urlMessage, 2, new DownloadConfirmListener(this, url));
    }
}
