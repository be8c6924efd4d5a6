package com.android.tcplugins.FileSystem;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Hands the bound ForegroundService to PluginService, which updates its notification through it.
 * The context is the one that bound the service.
 */
class ForegroundServiceConnection implements ServiceConnection {
	final PluginService service;

	ForegroundServiceConnection(PluginService service, Context context) {
		this.service = service;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		try {
			service.foregroundService = ((ForegroundService.LocalBinder) binder).getService();
		} catch (Throwable e) {
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		service.foregroundService = null;
	}
}
