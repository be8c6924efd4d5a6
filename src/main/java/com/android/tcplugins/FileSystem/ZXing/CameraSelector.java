package com.android.tcplugins.FileSystem.ZXing;

import android.hardware.Camera;

/**
 * Chooses the camera used for QR scanning and reports its facing and sensor orientation.
 */
public class CameraSelector {
    public static int orientation = 0;
    public static boolean frontFacing = false;

    public static int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    /** Picks the first back-facing camera, else camera 0; returns -1 when there is no camera. */
    public static int chooseCamera() {
        int count = getCameraCount();
        if (count <= 0) return -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                readCameraInfo(i);
                return i;
            }
        }
        readCameraInfo(0);
        return 0;
    }

    public static void readCameraInfo(int index) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        orientation = info.orientation;
        frontFacing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }
}
