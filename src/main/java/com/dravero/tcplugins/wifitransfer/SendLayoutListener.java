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
        // Caps the button at two thirds of the free width; in landscape the height is subtracted
        // first, e.g. 1200x700 gives 2*500/3=333.
        try {
            LinearLayout layout1 = (LinearLayout) activity.findViewById(R.id.send_main_land);
            if (layout1 == null) {
                layout1 = (LinearLayout) activity.findViewById(R.id.send_main);
            }
            Button button = (Button) activity.findViewById(R.id.buttonStartStop);
            if (layout1 != null && button != null) {
                int layout1Width = layout1.getWidth();
                int layout1Height = layout1.getHeight();
                int button1Width = button.getWidth();
                int max_width = layout1Width;
                if (layout1Width > layout1Height) {
                    max_width -= layout1Height;
                }
                max_width = 2 * max_width / 3;
                // Only shrinks when the new cap is smaller than the last one applied, so repeated
                // layout passes cannot loop.
                if (button1Width > max_width && max_width < activity.layoutSize) {
                    activity.layoutSize = max_width;
                    button.setMaxWidth(max_width);
                }
            }
        } catch (Throwable t) {
        }
    }
}
