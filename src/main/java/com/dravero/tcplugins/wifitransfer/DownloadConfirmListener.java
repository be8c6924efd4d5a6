/*
 * Answers the download confirmation box: only the first button, index 0, starts the download, and
 * any other button does nothing.
 */
package com.dravero.tcplugins.wifitransfer;

import com.android.tcplugins.FileSystem.Utilities;

//DownloadConfirmListener实现OnButtonClickListener接口，作为确定下载时的响应监听器，点击第一个按钮时在新线程中开始下载
class DownloadConfirmListener implements Utilities.OnButtonClickListener {
    final DownloadStartListener owner;
    final String url;

    DownloadConfirmListener(DownloadStartListener owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    @Override
    public void onButtonClick(int which) {
        if (which == 0) {
            // The download runs on a new thread so the UI thread is not blocked.
            new Thread(new ConfirmDownloadTask(this)).start();
        }
    }

}
