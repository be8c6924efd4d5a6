package com.android.tcplugins.FileSystem;

/**
 * Hands the text read from the other device's info path to the clipboard, with a toast.
 */
class ServerInfoTask implements Runnable {
	final PluginFunctions functions;
	final String text;

	ServerInfoTask(PluginFunctions functions, String text) {
		this.functions = functions;
		this.text = text;
	}

	@Override
	public void run() {
		new CopyToClipboardTask(functions, text).run();
	}
}
