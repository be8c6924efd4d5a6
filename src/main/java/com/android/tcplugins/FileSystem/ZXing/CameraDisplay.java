package com.android.tcplugins.FileSystem.ZXing;

import android.app.Activity;
import android.hardware.Camera;

/**
 * Turns the camera preview to match the display rotation.
 */
public class CameraDisplay {
    /** A rotation of -1 uses the activity's current display rotation. */
    public static void setDisplayOrientation(Activity activity, int cameraIndex, boolean frontFacing, int cameraOrientation, Camera camera, int rotation) {
        if (rotation < 0) rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = rotation * 90;
        int result;
        if (frontFacing) {
            result = (360 - (cameraOrientation + degrees) % 360) % 360;
        } else {
            result = (cameraOrientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }
}
