/*
 * Fallback after a failed connect or launch in ReceiveConnectTask. It hides the progress display
 * and makes the dialog's surface view visible again, if that view exists.
 */
package com.dravero.tcplugins.wifitransfer;

import android.view.SurfaceView;
import android.view.View;

import com.android.tcplugins.FileSystem.Utilities;

/*package*/ final class SurfaceShowTask implements Runnable {
    final ReceiveConnectTask receiveTask;

    /*package*/ SurfaceShowTask(ReceiveConnectTask receiveTask) {
        this.receiveTask = receiveTask;
    }

    @Override
    public void run() {
        Utilities.hideProgress();
        SurfaceView surfaceView = (SurfaceView) receiveTask.activity.dialog.findViewById(R.id.surfaceView1);
        if (surfaceView != null)
            surfaceView.setVisibility(View.VISIBLE);
    }
}
