/*
 * An IntentService that keeps the process in the foreground with notification id 1 while
 * PluginService.foregroundStarted is true. Each intent's VALUE and EXTRA extras show or update the
 * notification, or remove it when VALUE is 0. onHandleIntent then sleeps in one-second steps until
 * the flag clears, which holds the single worker thread, so later intents wait behind it.
 * onDestroy removes the notification and clears the flag, and a LocalBinder lets clients in the
 * same process reach the instance.
 */
package com.android.tcplugins.FileSystem;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.dravero.tcplugins.wifitransfer.R;

public class ForegroundService extends IntentService {
    public static final String EXTRA_VALUE = "VALUE";
    public static final String EXTRA_TEXT = "EXTRA";

    public ForegroundService() {
        super("TCPluginForegroundService");
    }

    public ForegroundService(String name) {
        super(name);
    }

    /**
     * A missing VALUE reads as 0 from Bundle.getInt, which removes the notification.
     */
    private void handleExtras(Intent intent) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                int value = bundle.getInt(EXTRA_VALUE);
                String extratext = bundle.getString(EXTRA_TEXT);
                updateNotification(value, extratext);
            }
        }
    }

    private int currentStatus = -1, lastStatus = -1;
    /**
     * Tracks whether startForeground has run, so the first nonzero status starts the foreground
     * state and later ones only re-post the notification.
     */
    private boolean isForeground = false;
    private NotificationManager notificationManager = null;

    @SuppressLint("NotificationPermission")
    void updateNotification(int status, String extratext) {
        // Any failure is swallowed, so a bad update leaves the current notification as it was
        // instead of crashing the service.
        try {
            if (notificationManager == null) notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // A nonzero status shows the notification. Status 0 removes it only when the service
            // is in the foreground, and otherwise does nothing.
            if (status != 0) {
                String text = getString(R.string.home_receive_wifi);
                Intent i = new Intent();
                // Tapping the notification launches an external app's launcher activity in a new
                // task, with extras naming the plugin path.
                i.setClassName("com.dravero.android.TotalCommander", "com.dravero.android.TotalCommander.TotalCommander");
                i.setAction(Intent.ACTION_MAIN);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                i.putExtra("dravero_fileName", "///wifitransfer");
                i.putExtra("plugin", true);

                // FLAG_IMMUTABLE is required for PendingIntents from API 31, and
                // FLAG_UPDATE_CURRENT replaces the extras of an existing matching intent.
                PendingIntent pi = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Notification notification = Android11Functions.createChannelNotification(this, null, text, extratext , pi, R.drawable.wificlientnotify, true, notificationManager, null);
                // Plain assignment replaces any flags the builder set, so the notification becomes
                // ongoing and cannot be cleared.
                notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
                if (!isForeground) {
                    // On 33+ the data-sync foreground service type is passed along with the
                    // notification.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        startForeground(1, notification,  ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                    else
                        startForeground(1, notification);
                }
                else {
                    notificationManager.notify(1, notification);
                }
                isForeground = true;
            }
            else if (isForeground) {
                currentStatus = 0;
                stopForegroundCompat();
                try {
                    notificationManager.cancel(1);
                } catch (Throwable t) {
                }
                isForeground = false;
            }
        }
        catch (Throwable t) {}
    }

    void stopForegroundCompat() {
        try {
            if (Build.VERSION.SDK_INT >= 24) {
                // Removes the notification along with the foreground state; below 24 the boolean
                // form does the same.
                stopForeground(STOP_FOREGROUND_REMOVE);
            }
            else
                stopForeground(true);
        } catch (Throwable s) {
        }
    }

    private static final Class[] startForegroundParamTypes = new Class[]{
            int.class, Notification.class
    };
    private static final Class[] stopForegroundParamTypes = new Class[]{
            boolean.class
    };

    private static final Class[] booleanParamTypes = new Class[]{
            boolean.class
    };

    public class LocalBinder extends Binder {
        /**
         * Returns this service instance directly, which only works for clients in the same
         * process.
         */
        ForegroundService getService() {
            return ForegroundService.this;
        }
    }

    private final IBinder binder = new LocalBinder();


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Status 0 removes the notification before the flag is cleared.
        updateNotification(0, "");
        PluginService.foregroundStarted = false;
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent workIntent) {
        handleExtras(workIntent);
        // IntentService stops itself once onHandleIntent returns and its queue is empty. This loop
        // keeps it running until another part of the code sets foregroundStarted to false.
        while (PluginService.foregroundStarted)
            try {
               Thread.sleep(1000);
            } catch (Throwable t) {
            }
    }
}
