/*
 * Keeps a persistent notification for the wifi server and holds the service alive while it is
 * shown. onHandleIntent passes the intent's state value and text to updateForegroundNotification.
 * It then waits, checking the application's notificationShown flag once per second, until that
 * flag is cleared. updateForegroundNotification builds notification id 2 for any nonzero state and
 * either makes the service foreground or reposts it through NotificationManager; a zero state
 * cancels it. onDestroy forces the zero-state path and then clears notificationShown.
 */
package com.dravero.tcplugins.wifitransfer;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.android.tcplugins.FileSystem.Android11Functions;
import com.android.tcplugins.FileSystem.AndroidOFunctions;
import com.android.tcplugins.FileSystem.LoadingActivity;
import com.android.tcplugins.FileSystem.Utilities;

import java.lang.reflect.Field;

public class FileOperationService extends IntentService
{
    /**
     * Keys read by dispatchExtras: VALUE_KEY carries the int state, where 0 removes the
     * notification, and EXTRA_KEY carries optional text for the notification body.
     */
    public static final String VALUE_KEY = "VALUE";
    public static final String EXTRA_KEY = "EXTRA";

    private int serviceState = -1;
    private int savedFlags = -1;
    /**
     * Bit 2 records that notification id 2 has been posted. The removal branch returns early while
     * it is clear, so a zero state before any post does nothing.
     */
    private int foregroundFlags = 0;

    private NotificationManager notificationManager = null;

    /**
     * Set once forceUpdate has taken the service out of the foreground; from then on every update
     * is posted with notify instead of startForeground.
     */
    private boolean stopRequested = false;

    /**
     * Refreshed in onHandleIntent and onDestroy, which read and clear the shared notificationShown
     * flag through it.
     */
    TcApplication app = TcApplication.getInstance();

    private final IBinder binder = new ServiceBinder(this);

    @Override
    protected void onHandleIntent(Intent intent)
    {
        app = TcApplication.getInstance();
        dispatchExtras(intent);

        // IntentService handles one intent at a time on its worker thread, so while this loop
        // waits any later intents are queued behind it.
        while(app.notificationShown)
        {
            try {
                // An interrupt is swallowed and polling simply continues.
                Thread.sleep(1000);
            }
            catch (Throwable e)
            {
            }
        }
    }

    /**
     * A null intent or missing extras leaves the notification as it is. A missing VALUE extra
     * reads as 0 from getInt and so takes the removal path.
     */
    private void dispatchExtras(Intent intent)
    {
        if(intent != null)
        {
            Bundle extras = intent.getExtras();
            if(extras != null)
                updateForegroundNotification(extras.getInt(VALUE_KEY), extras.getString(EXTRA_KEY), false);
        }
    }

    @SuppressLint("NotificationPermission")
    public void updateForegroundNotification(int serviceStateNew, String extraInfo, boolean forceUpdate)
    {
        try {
            if (notificationManager == null)
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Any nonzero state posts or refreshes the notification; only 0 removes it.
            if (serviceStateNew != 0) {
                String notificationTitle = app.getResourceString(R.string.title_send_via_wifi);
                // Cuts the title at the first " (" found after index 0, so "Send (WiFi)" becomes
                // "Send". A match at index 0, or no match, keeps the whole title.
                int pos = notificationTitle.indexOf(" (");
                if(pos > 0)
                    notificationTitle = notificationTitle.substring(0, pos);

                String serviceText;
                // names holds only an empty string, so serviceText starts empty and a nonempty
                // extraInfo becomes the whole body text.
                CharSequence names[] = {""};
                int serviceIcon = R.drawable.wifiservernotify;

                long when = System.currentTimeMillis();
                serviceText = names[0].toString();

                if (extraInfo != null && extraInfo.length() > 0) {
                    if(serviceText.length() != 0)
                    {
                        // With a prefix such as "Status:" the result is "Status: info"; any other
                        // prefix is joined as "prefix - info".
                        if(serviceText.endsWith(":"))
                            serviceText = serviceText + " " + extraInfo;
                        else
                            serviceText = serviceText + " - " + extraInfo;
                    }
                    else
                        serviceText = extraInfo;
                }

                // Tapping the notification opens WifiSendActivity. SINGLE_TOP reuses an instance
                // already on top instead of stacking a new one.
                Intent launchIntent = new Intent();
                launchIntent.setClassName("com.dravero.tcplugins.wifitransfer", "com.dravero.tcplugins.wifitransfer.WifiSendActivity");
                launchIntent.setAction("android.intent.action.MAIN");
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // FLAG_IMMUTABLE exists only from API 23 (M), so older releases add no extra flag.
                int mutableFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | mutableFlag);

                Notification notification;

                Intent stopIntent = new Intent();
                stopIntent.setClass(this, LoadingActivity.class);
                stopIntent.setAction("android.intent.action.MAIN");
                stopIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                stopIntent.putExtra("stopServer", true);

                mutableFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
                // Both PendingIntents use request code 0 but target different activities, so they
                // stay distinct. FLAG_UPDATE_CURRENT refreshes the extras when one is reused.
                PendingIntent pendingStopIntent = PendingIntent.getActivity(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | mutableFlag);

                // Chooses the builder by the application's sdkVersion: the API 26 helper, then the
                // API 11 helper, each with a stop-server action, else the old Notification
                // constructor without one.
                if (app.sdkVersion >= Build.VERSION_CODES.O)
                    notification = AndroidOFunctions.createServerNotification(this, null, notificationTitle, serviceText, pendingIntent, serviceIcon, R.drawable.exitbtn_menu, getString(R.string.button_stop_server), pendingStopIntent);
                else if (app.sdkVersion >= 11)
                    notification = Android11Functions.createNotification(this, null, notificationTitle, serviceText, pendingIntent, serviceIcon, false, R.drawable.exitbtn_menu, getString(R.string.button_stop_server), pendingStopIntent);
                else {
                    notification = new Notification(serviceIcon, null, when);
                    Utilities.setLatestEventInfo(notification, this, notificationTitle, serviceText, pendingIntent);
                }
                // Plain assignment replaces any flags the helpers set, leaving the notification
                // ongoing and not clearable.
                notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

                if (app.sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        // Sets the visibility field by reflection so the full content shows on the
                        // lock screen. Any failure is ignored and the notification keeps its
                        // default visibility.
                        Field vis = Notification.class.getDeclaredField("visibility");
                        vis.setAccessible(true);
                        vis.setInt(notification, Notification.VISIBILITY_PUBLIC);
                    }
                    catch(Throwable e)
                    {
                    }
                }

                // Normal updates promote the service to the foreground under id 2, with the
                // data-sync type on API 33 and later.
                if ((!stopRequested) && (!forceUpdate)) {
                    if (Build.VERSION.SDK_INT >= 33)
                        startForeground(2, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                    else
                        startForeground(2, notification);
                }
                else {
                    // forceUpdate sets stopRequested for good and drops foreground status before
                    // reposting as an ordinary notification.
                    if(forceUpdate) {
                        stopRequested = true;
                        stopForegroundCompat();
                    }
                    notification.vibrate = null; //reset vibration
                    notificationManager.notify(2, notification);
                }
                foregroundFlags |= 2;
            } else {
                // If nothing was posted there is nothing to remove, so repeated zero-state calls
                // return here.
                if ((foregroundFlags & 2) == 0)
                    return;
                serviceState = 0;
                notificationManager.cancel(2);
                stopForegroundCompat();
                foregroundFlags &= ~2;
            }
        }
        catch(Throwable e)
        {
        }
    }

    /**
     * Uses the int overload from API 24 and the boolean one before it; both also remove the
     * notification, and any error is swallowed.
     */
    void stopForegroundCompat()
    {
        try {
            if (Build.VERSION.SDK_INT >= 24)
                stopForeground(STOP_FOREGROUND_REMOVE);
            else
                stopForeground(true);
        } catch (Throwable e) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy()
    {
        // Runs the removal path first, then clears notificationShown so the shared flag does not
        // stay set after the service ends.
        updateForegroundNotification(0, "", true);
        app = TcApplication.getInstance();
        app.notificationShown = false;
        super.onDestroy();
    }

    /**
     * The name labels the IntentService worker thread.
     */
    public FileOperationService(String name) {
        super(name);
    }

    public FileOperationService() {
        super("WifiTransferOperationService");
    }
}
