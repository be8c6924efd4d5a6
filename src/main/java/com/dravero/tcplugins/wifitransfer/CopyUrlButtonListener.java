/*
 * Button handler for a dialog that offers the share URL. On button index 0 it copies the URL to
 * the clipboard and shows a confirmation toast. Other buttons do nothing.
 */
package com.dravero.tcplugins.wifitransfer;

import android.content.Context;
import android.text.ClipboardManager;

import com.android.tcplugins.FileSystem.Utilities;

class CopyUrlButtonListener implements Utilities.OnButtonClickListener {
	final WifiSendActivity activity;
	final String url;

	CopyUrlButtonListener(WifiSendActivity activity, String url) {
			this.activity = activity;
			this.url = url;
		}

	@Override
	public void onButtonClick(int which) {
		if (which == 0) {
			try {
				// The legacy text clipboard service is used. If the service lookup returns null,
				// nothing is copied and no toast is shown.
				ClipboardManager clipboard = (ClipboardManager) activity
						.getSystemService(Context.CLIPBOARD_SERVICE);
				if (clipboard != null) {
					clipboard.setText(url);
					Utilities.showToast(activity,
							activity.app.getResourceString(R.string.copied_to_clip));
				}
			} catch (Throwable t) {
						}
		}
	}
}
