/*
 * Receives broadcast intents for the application and forwards each one to the intent listener the
 * application holds at that moment, so the handler can change without re-registering the receiver.
 * With no listener set, intents are dropped.
 */
package com.dravero.tcplugins.wifitransfer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.tcplugins.FileSystem.Utilities;

//声明Wifi广播接收器
class WifiIntentReceiver extends BroadcastReceiver {
    final TcApplication application;

    WifiIntentReceiver(TcApplication application) {
        super();
        this.application = application;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Utilities.OnIntentReceivedListener intentListener = application.intentListener;
        if (intentListener != null) {
            intentListener.onIntentReceived(intent);
        }
    }

}
