/*
 * Thin static wrappers over zxing's CameraConfigurationUtils for the QR scanner camera: one sets
 * the focus mode in a Camera.Parameters, the other picks a supported preview size close to a
 * wanted size.
 */
package com.android.tcplugins.FileSystem.ZXing;

import android.graphics.Point;
import android.hardware.Camera;

import com.google.zxing.client.android.camera.CameraConfigurationUtils;

/**
 * Focus and preview size settings for QR scanning, from zxing's android-core.
 */
public class CameraConfigurator {
    /**
     * This only edits the Parameters object; the caller must still pass it to Camera.setParameters
     * for the camera to use it.
     */
    public static void applySettings(Camera.Parameters parameters, boolean autoFocus, boolean disableContinuous, boolean safeMode) {
        CameraConfigurationUtils.setFocus(parameters, autoFocus, disableContinuous, safeMode);
    }

    public static Point findPreviewSize(Camera.Parameters parameters, Point desiredSize) {
        return CameraConfigurationUtils.findBestPreviewSizeValue(parameters, desiredSize);
    }
}
