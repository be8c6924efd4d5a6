package com.android.tcplugins.FileSystem;

import android.media.MediaScannerConnection;
import android.net.Uri;

// Client of the media scanner connection; MediaScannerThread polls isConnected() itself
class ScanConnectionListener implements MediaScannerConnection.MediaScannerConnectionClient {
	final MediaScannerThread scanner;

	ScanConnectionListener(MediaScannerThread scanner) {
		this.scanner = scanner;
	}

	@Override
	public void onMediaScannerConnected() {
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
	}
}
