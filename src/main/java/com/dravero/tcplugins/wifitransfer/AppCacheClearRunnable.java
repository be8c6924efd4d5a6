package com.dravero.tcplugins.wifitransfer;

/**
 * Clears the registered P2P listener by passing null.
 */
class AppCacheClearRunnable implements Runnable {
	final TcApplication application;

	AppCacheClearRunnable(TcApplication application) {
		this.application = application;
	}

	@Override
	public void run() {
		application.registerP2pListener(null);
	}
}
