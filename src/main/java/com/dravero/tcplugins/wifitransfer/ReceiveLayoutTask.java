/*
 * Resizes the dialog's surface view to the full width of the main layout and to the height left
 * below the text view.
 */
package com.dravero.tcplugins.wifitransfer;

import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

/*package*/ final class ReceiveLayoutTask implements Runnable {
    final WifiReceiveActivity activity;

    /*package*/ ReceiveLayoutTask(WifiReceiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Any failure while finding the views or setting the layout is swallowed, and the size
        // stays unchanged.
        try {
            SurfaceView surfaceView = (SurfaceView) activity.dialog.findViewById(R.id.surfaceView1);
            TextView tv = (TextView) activity.dialog.findViewById(R.id.textView1);
            RelativeLayout rl = (RelativeLayout) activity.dialog.findViewById(R.id.mainLayout);
            // Nothing changes unless all three views exist. Example: a layout 600 tall with the
            // text bottom at 100 gives a surface 500 tall and as wide as the layout.
            if (surfaceView != null && tv != null && rl != null) {
                ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
                params.width = rl.getWidth();
                params.height = rl.getHeight() - tv.getBottom();
                surfaceView.setLayoutParams(params);
            }
        } catch (Throwable t) {
        }
    }
}
