/*
 * Runs the download for the URL held by its confirmation listener by calling the help activity's
 * downloadFile, on the thread DownloadConfirmListener starts.
 */
package com.dravero.tcplugins.wifitransfer;

//ConfirmDownloadTask，为DownloadConfirmListener的进一步服务，调用HelpActivity.downloadFile(url)
class ConfirmDownloadTask implements Runnable {
    final DownloadConfirmListener confirm;

    ConfirmDownloadTask(DownloadConfirmListener confirm) {
        this.confirm = confirm;
    }

    @Override
    public void run() {
        confirm.owner.activity.downloadFile(confirm.url);
    }
}
