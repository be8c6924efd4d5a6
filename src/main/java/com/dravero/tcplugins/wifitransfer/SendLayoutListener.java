/*
 * On each layout pass, caps the start/stop button's width at two thirds of the layout width left
 * beside a square of the layout's height. The cap only ever shrinks.
 */
package com.dravero.tcplugins.wifitransfer;

import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;

/*package*/ final class SendLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final WifiSendActivity activity;

    /*package*/ SendLayoutListener(WifiSendActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        try {
            LinearLayout layout = (LinearLayout) activity.findViewById(R.id.send_main_land);
            if (layout == null) {
                layout = (LinearLayout) activity.findViewById(R.id.send_main);
            }
            Button button = (Button) activity.findViewById(R.id.buttonStartStop);
            if (layout != null && button != null) {
                int layoutWidth = layout.getWidth();
                int layoutHeight = layout.getHeight();
                int buttonWidth = button.getWidth();
                int maxWidth = layoutWidth;
                // In landscape, the height is subtracted from the width. Example: a 1200 by 700
                // layout leaves 500, and two thirds of that is 333 after integer division.
                if (layoutWidth > layoutHeight) {
                    maxWidth -= layoutHeight;
                }
                maxWidth = 2 * maxWidth / 3;
                // layoutSize keeps the smallest cap applied so far, so later layout passes can
                // lower the maximum width but never raise it.
                if (buttonWidth > maxWidth && maxWidth < activity.layoutSize) {
                    activity.layoutSize = maxWidth;
                    button.setMaxWidth(maxWidth);
                }
            }
        } catch (Throwable t) {
        }
    }
}
