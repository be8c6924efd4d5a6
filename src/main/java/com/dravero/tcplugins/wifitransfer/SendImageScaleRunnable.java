/*
 * Runnable that resizes the QR bitmap to a square fitting the available layout space. It then
 * writes the result back to the view and to the activity's qrBitmap. If no size can be computed
 * yet, it schedules another QR refresh instead.
 */
package com.dravero.tcplugins.wifitransfer;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

class SendImageScaleRunnable implements Runnable {
	final WifiSendActivity activity;

	SendImageScaleRunnable(WifiSendActivity activity) {
			this.activity = activity;
		}

	@Override
	public void run() {
		// The landscape container exists only in the two-pane layout; its presence selects the
		// sizing rule.
		View sendMainLand = activity.findViewById(R.id.send_main_land);
		ImageView imageView = (ImageView) activity.findViewById(R.id.imageView1);
		// Nothing happens if either the image view or the bitmap is missing.
		Bitmap bitmap = activity.qrBitmap;
		if (imageView != null && bitmap != null) {
			// Calculate uniform image dimensions based on available space.
			int newImageSize = 0;
			if (sendMainLand == null) {
				// Single-pane case: the side is the smaller of the image layout's width and
				// height, so 720x900 gives 720.
				View top = activity.findViewById(R.id.image_layout);
				int height = top.getHeight();
				int width = top.getWidth();
				newImageSize = Math.min(width, height);
			} else {
				int height = sendMainLand.getHeight();
				int width = sendMainLand.getWidth();
				int leftPad = sendMainLand.getPaddingLeft();
				int rightPad = sendMainLand.getPaddingRight();
				int bottomPad = sendMainLand.getPaddingBottom();
				int topPad = sendMainLand.getPaddingTop();
				// Two-pane case: the image gets half the padded width. For width 1000, side
				// padding 20+20, height 600 and vertical padding 10+10, width is 480 and height
				// 580, giving 480.
				width = (width - leftPad - rightPad) / 2;
				height = height - bottomPad - topPad;
				newImageSize = Math.min(width, height);
			}
			// A size of zero or less occurs before layout has measured the views.
			if (newImageSize > 0) {
				// Resize and reapply bitmap.
				Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, newImageSize, newImageSize, false);
				imageView.setImageBitmap(newBitmap);
				// The scaled bitmap replaces the stored one, so a later run scales from this copy.
				activity.qrBitmap = newBitmap;
				ViewGroup.LayoutParams params = imageView.getLayoutParams();
				params.width = newImageSize;
				params.height = newImageSize;
				imageView.setLayoutParams(params);
			} else {
				activity.scheduleQrRefresh();
			}
		}
	}
}
