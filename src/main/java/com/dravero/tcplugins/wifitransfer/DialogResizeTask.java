/*
 * Grows the hotspot dialog's content panel when the text inside it, plus the scroll view's
 * padding, is taller than the panel. It only enlarges the panel and never shrinks it. It does
 * nothing when the dialog or any of the three views is missing.
 */
package com.dravero.tcplugins.wifitransfer;

import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

class DialogResizeTask implements Runnable {
    final WifiSendActivity activity;

    DialogResizeTask(WifiSendActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.hotspotDialog != null) {
            LinearLayout contentPanel = (LinearLayout)activity.hotspotDialog
                    .findViewById(R.id.contentPanel);
            ScrollView scrollView = (ScrollView)activity.hotspotDialog
                    .findViewById(R.id.scrollView);
            TextView textView = (TextView)activity.hotspotDialog
                    .findViewById(R.id.TextView01);
            if ((textView != null) && (contentPanel != null)
                    && (scrollView != null)) {
                // Heights come from the last layout pass, so this must run after the dialog has
                // been laid out; example: a text height of 500 with paddings of 16 and 16 gives
                // 532.
                int totalHeight = textView.getHeight() + scrollView.getPaddingBottom() + scrollView.getPaddingTop();
                int panelHeight = contentPanel.getHeight();
                if (totalHeight > panelHeight) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) contentPanel.getLayoutParams();
                    // With a 400-pixel panel, 532 exceeds it and becomes the panel's fixed height;
                    // setLayoutParams then asks for a new layout.
                    layoutParams.height = totalHeight;
                    contentPanel.setLayoutParams(layoutParams);
                }
            }
        }
    }
}
