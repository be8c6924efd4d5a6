/*
 * Pairs an intent with the authenticator, so that running it later calls startIntent on the
 * authenticator's plugin functions.
 */
package com.android.tcplugins.FileSystem;

import android.content.Intent;

class IntentRunnable implements Runnable {
	final PluginFunctions.MyAuthenticator authenticator;
	final Intent intent;

	IntentRunnable(PluginFunctions.MyAuthenticator authenticator, Intent intent) {
		this.authenticator = authenticator;
		this.intent = intent;
	}

	@Override
	public void run() {
		authenticator.functions.startIntent(intent);
	}
}
