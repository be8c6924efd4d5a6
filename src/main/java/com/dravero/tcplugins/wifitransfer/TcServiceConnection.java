/*
 * On connection, stores the bound operation service on the application and unbinds at once,
 * keeping only the object reference. A binder of another type or a failing unbind is silently
 * ignored.
 */
package com.dravero.tcplugins.wifitransfer;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class TcServiceConnection implements ServiceConnection {
    final TcApplication application;

    TcServiceConnection(TcApplication application) {
        this.application = application;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        try {
            application.operationService = ((ServiceBinder) service).getService();
            application.unbindService(application.serviceConnection);
        } catch (Throwable _ex) {
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
