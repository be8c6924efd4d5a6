/*
 * Delayed Runnable that starts the camera preview on a given surface holder, but only while the
 * camera is not released and the surface is ready.
 */
package com.dravero.tcplugins.wifitransfer;

import android.view.SurfaceHolder;

class CameraPreviewStarter implements Runnable {
    final WifiReceiveActivity activity;
    final SurfaceHolder surfaceHolder;

    CameraPreviewStarter(WifiReceiveActivity activity, SurfaceHolder holder) {
        this.activity = activity;
        this.surfaceHolder = holder;
    }

    @Override
    public void run() {
        try {
            WifiReceiveActivity.logInfo("postDelayed", "run");
            // Cleared before the checks so that a later run can be scheduled even when this one
            // returns early.
            activity.previewScheduled = false;
            if (activity.cameraReleased || !activity.isSurfaceReady(surfaceHolder))
                return;
            activity.startCameraPreview(surfaceHolder);
        } catch (Throwable _ex) {
        }
    }
}
