/*
 * Button handler that, on button index 0, asks AndroidLDataWriter for storage access to the stored
 * path prefixed with EXTERNAL_TREE_PREFIX. The result comes back under the supplied request code.
 * Other buttons do nothing.
 */
package com.dravero.tcplugins.wifitransfer;

import com.android.tcplugins.FileSystem.AndroidLDataWriter;
import com.android.tcplugins.FileSystem.Utilities;

class SendFileConfirmListener implements Utilities.OnButtonClickListener {
			final WifiSendActivity activity;
			final String path;
			final int requestCode;

			SendFileConfirmListener(WifiSendActivity activity, String path, int requestCode) {
					this.activity = activity;
					this.path = path;
					this.requestCode = requestCode;
				}

			@Override
			public void onButtonClick(int which) {
					if (which == 0) {
						AndroidLDataWriter.requestAccess(activity.app, activity, WifiSendActivity.EXTERNAL_TREE_PREFIX + path, requestCode, false);
					}
			}
		}
