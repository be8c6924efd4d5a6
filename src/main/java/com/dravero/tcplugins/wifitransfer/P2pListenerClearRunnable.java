/*
 * Runnable that clears the application's registered P2P listener by registering null.
 */
package com.dravero.tcplugins.wifitransfer;

class P2pListenerClearRunnable implements Runnable {
	final TcApplication application;

	P2pListenerClearRunnable(TcApplication application) {
		this.application = application;
	}

	@Override
	public void run() {
		application.registerP2pListener(null);
	}
}
