/*
 * Decodes one camera preview frame for a QR code on a worker thread and routes the outcome. A long
 * enough decoded text is offered to the activity's handleUrl first. Otherwise, or when handleUrl
 * passes it on, the text goes to QrResultTask on the UI thread, and non-empty text also releases
 * the camera. On a miss, autofocus starts if parametersChanged is still false. Unless handleUrl
 * took the text, the task re-arms the preview callback 100 ms later so the next frame arrives.
 */
package com.dravero.tcplugins.wifitransfer;

import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.qrcode.QRCodeReader;

class QrScanTask implements Runnable {

    final WifiReceiveActivity activity;
    final byte[] frame;
    final int width;
    final int height;

    QrScanTask(WifiReceiveActivity activity, byte[] frame, int width, int height) {
        this.activity = activity;
        this.frame = frame;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        String text = null;
        SurfaceView view = (SurfaceView) activity.dialog.findViewById(R.id.surfaceView1);
        Result qrResult = null;
        // 预览可见时将当前帧作为二维码解码
        if (view != null && view.getVisibility() == View.VISIBLE) {
            // The whole frame is read as luminance from its top-left corner, width by height,
            // without cropping or mirroring.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false);
            BinaryBitmap bitmap = new BinaryBitmap(new com.google.zxing.common.HybridBinarizer(source));
            try {
                if (activity.qrReader == null) {
                    activity.qrReader = new QRCodeReader();
                }
                qrResult = activity.qrReader.decode(bitmap);
            } catch (Throwable e) {
                qrResult = null;
            }
            // The reader is reset after every attempt, hit or miss, so state from this frame does
            // not carry into the next.
            if (activity.qrReader != null) {
                activity.qrReader.reset();
            }
        }
        if (qrResult != null) {
            String resultText = qrResult.getText();
            if (resultText == null) {
                // A null text is treated as empty, which QrResultTask answers with an error toast.
                resultText = "";
            }

            text = resultText;
            // Only texts longer than 14 characters are offered to handleUrl; shorter ones go
            // straight to QrResultTask.
            if (text.length() > 14) {
                int returnCode = activity.handleUrl(text);
                // Return code -1 releases the camera and sets a single space as a marker to stop
                // below, 1 ends the run at once, and any other code falls through to QrResultTask.
                if (returnCode == -1) {
                    activity.releaseCamera();
                    text = " ";
                } else if (returnCode == 1) {
                    return;
                }
            }
        } else if (!activity.parametersChanged) {
            // The flag is set before autofocus starts, so later misses skip autofocus while it
            // stays true.
            activity.parametersChanged = true;
            try {
                activity.camera
                        .autoFocus(new AutoFocusListener(this));
            } catch (Throwable e) {
            }
        }

        if (text != null) {
            // The space marker from the -1 case ends the run with no dialog and no new preview
            // callback.
            if (text.equals(" ")) return;
            if (text.length() > 0) {
                // Non-empty text releases the camera on the main handler; empty text keeps the
                // camera for further scanning.
                activity.app.mainHandler.post(new CameraReleaseTask(this));
            }
            activity.runOnUiThread(new QrResultTask(this, text));
            try {
                // The 2-second pause delays the next preview callback while the result is shown.
                Thread.sleep(2000L);
            } catch (Throwable e) {
            }
        }
        activity.app.mainHandler.postDelayed(new PreviewCallbackTask(this), 100L);
    }

}
