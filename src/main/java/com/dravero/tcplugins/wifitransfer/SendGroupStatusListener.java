package com.dravero.tcplugins.wifitransfer;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * State 1 means connected. Other values mean the group closed, and negative states add a
 * diagnostic suffix.
 */
class SendGroupStatusListener implements ConnectionStateCallback {
	final WifiSendActivity activity;
			
	SendGroupStatusListener(WifiSendActivity activity) {
		this.activity = activity;
				}

				@Override
				public void onConnectionState(int state) {
					// Callback action for WiFi network status
					if (state == 1) {
						// Show status when a peer connects
						TextView urlText = (TextView) activity.findViewById(R.id.urlView);
						if (urlText != null) {
							urlText.setText("connected");
			}
		} else {
						// The QR refresh block is cleared when the group closes.
						activity.app.qrRefreshBlocked = false;
						// Hide QR image if WiFi network group is closed
						ImageView iv = (ImageView) activity.findViewById(R.id.imageView1);
						if (iv != null) {
							iv.setVisibility(ImageView.GONE);
			}
						TextView urlText = (TextView) activity.findViewById(R.id.urlView);
						if (urlText != null) {
							String infoString = "";
							// Values not listed, such as 2, show no suffix.
							switch (state) {
							case -3:
								infoString = " (!owner,owner)";
								break;
				case -2:
								infoString = " (group==null,owner)";
								break;
				case -1:
								infoString = " (!owner)";
								break;
				case 0:
								infoString = " (group==null)";
								break;
							default:
								break;
							}
							urlText.setText("\n"
									+ activity.app
											.getResourceString(R.string.server_group_closed)
									+ infoString);
		}
		}
	}
			}
