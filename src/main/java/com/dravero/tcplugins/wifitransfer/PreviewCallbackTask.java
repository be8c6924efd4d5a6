/*
 * Arms a one-shot preview callback so the next camera frame goes to the receive activity; it is
 * skipped once the camera has been released.
 */
package com.dravero.tcplugins.wifitransfer;

class PreviewCallbackTask implements Runnable {
    final QrScanTask scanTask;

    PreviewCallbackTask(QrScanTask scanTask) {
        this.scanTask = scanTask;
    }

    @Override
    public void run() {
        if (scanTask.activity.camera != null) {
            scanTask.activity.camera.setOneShotPreviewCallback(scanTask.activity);
        }
    }

}
