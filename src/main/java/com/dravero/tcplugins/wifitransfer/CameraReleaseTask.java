/*
 * Releases the scanning activity's camera and clears the field, so later null checks, such as the
 * preview callback task's, skip it.
 */
package com.dravero.tcplugins.wifitransfer;

class CameraReleaseTask implements Runnable {
    final QrScanTask scanTask;

    CameraReleaseTask(QrScanTask scanTask) {
        this.scanTask = scanTask;
    }

    @Override
    public void run() {
        if (scanTask.activity.camera != null) {
            scanTask.activity.camera.release();
            scanTask.activity.camera = null;
        }
    }

}
