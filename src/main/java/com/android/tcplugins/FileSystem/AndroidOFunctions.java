/*
 * Android 8 (26)+ helpers for a server notification on its own channel, pinned home-screen
 * shortcuts and a local-only Wi-Fi hotspot. The hotspot state lives in static fields. startHotspot
 * resets errorCode and hands a HotspotCallback to the Wi-Fi manager. getErrorMessage turns
 * errorCode into display text, and closeHotspot releases and clears hotspotReservation. Because
 * the state is static, every caller in the process shares one hotspot status.
 */
package com.android.tcplugins.FileSystem;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.dravero.tcplugins.wifitransfer.R;

/** Functions for Android 8.0 (26) and later */
@TargetApi(26)
public class AndroidOFunctions {
    /**
     * Created on the first createServerNotification call and reused after that, so the channel is
     * registered once per process.
     */
    public static NotificationChannel serverChannel;
    public static String serverChannelId="server";

    /**
     * While held, it keeps the hotspot running; closeHotspot closes it and sets it back to null.
     */
    static WifiManager.LocalOnlyHotspotReservation hotspotReservation;

    /**
     * The local codes are negative so they never collide with the platform's
     * LocalOnlyHotspotCallback error codes, which are positive.
     */
    public static final int TIMEOUT_CODE=-1,NO_STATUS_CODE=-2, HOTSPOT_STOPPED_CODE=-3, LOCATION_DISABLED_CODE=-4;
    /**
     * Reset to TIMEOUT_CODE at each start, so a message read before any callback arrives reports a
     * timeout.
     */
    public static int errorCode=TIMEOUT_CODE;

    public static String wifiSsid, wifiPassword;

    public static Notification createServerNotification(Context ctx, CharSequence text, CharSequence contentTitle, CharSequence ticker,
                                                  PendingIntent pendingIntent, int icon, int action_icon, String action_title, PendingIntent action_intent) {

        if (serverChannel==null)
        {
            serverChannel=new NotificationChannel(serverChannelId, ctx.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            serverChannel.setDescription("Server");
            serverChannel.enableLights(false);
            serverChannel.enableVibration(false);
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(serverChannel);
        }

        // The channel id is given both to the constructor and to setChannelId, so both refer to
        // the channel registered above.
        Notification.Builder builder = new Notification.Builder(ctx, serverChannelId)
                .setContentTitle(contentTitle)
                .setContentText(ticker)
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setChannelId(serverChannelId)
                .setOngoing(true)
                .addAction(action_icon, action_title, action_intent)
                .setCategory(Notification.CATEGORY_PROGRESS)
                .setSmallIcon(icon);

        if (text!=null) builder.setTicker(text);

        try {
                return builder.build();
        } catch (Throwable t) {};
        // Null when build throws, so callers must handle a missing notification.
        return null;
    }

    public static boolean createPinShortcut(Activity activity, String shortcutId, String shortcutName, Bitmap shortcutBitmap, Intent shortcutIntent)
    {
        final ShortcutManager shortcutManager = activity.getSystemService(ShortcutManager.class);

        // ShortcutInfo rejects an empty short label, so a null or empty name is replaced by a
        // default label.
        if (shortcutName==null || shortcutName.length()==0) shortcutName="WifiTransfer";

        // Returns false when the launcher cannot pin shortcuts. requestPinShortcut returning true
        // only means the request was sent, not that the user accepted it.
        if (shortcutManager.isRequestPinShortcutSupported()) {
            ShortcutInfo pinShortcutInfo =
                    new ShortcutInfo.Builder(activity, Utilities.trimPath(shortcutId, '/')).
                            setShortLabel(shortcutName).setLongLabel(shortcutName).
                            setIntent(shortcutIntent).setIcon(Icon.createWithBitmap(shortcutBitmap)).build();


            return shortcutManager.requestPinShortcut(pinShortcutInfo, null /*Intent*/);
        }
        else return false;
    }

    public static String getErrorMessage()
    {
        // NO_STATUS_CODE yields an empty string, and unlisted codes fall to the default case; for
        // example, 7 gives "Error code 7".
        switch (errorCode)
        {
            case WifiManager.LocalOnlyHotspotCallback.ERROR_NO_CHANNEL: return "No Wifi Channel.";
            case WifiManager.LocalOnlyHotspotCallback.ERROR_GENERIC: return "Unknown error.";
            case WifiManager.LocalOnlyHotspotCallback.ERROR_INCOMPATIBLE_MODE: return "Incompatible mode.";
            case WifiManager.LocalOnlyHotspotCallback.ERROR_TETHERING_DISALLOWED: return "Tethering disallowed!";
            case TIMEOUT_CODE: return "Timeout!";
            case NO_STATUS_CODE: return "";
            case HOTSPOT_STOPPED_CODE: return "Hotspot stopped";
            case LOCATION_DISABLED_CODE: return "Location services disabled!";
            default: return "Error code "+errorCode;
        }
    }

    /**
     * A second call does nothing, because the null check skips close when no reservation is held.
     */
    public static void closeHotspot()
    {
        if (hotspotReservation!=null) hotspotReservation.close();
        hotspotReservation=null;
    }


    /**
     * A SecurityException sets LOCATION_DISABLED_CODE. An IllegalStateException, which the
     * platform throws while an earlier request is still outstanding, closes the held reservation,
     * waits 100 ms and retries once; isRetry stops further recursion, so after a second failure
     * errorCode stays TIMEOUT_CODE. Any other throwable sets HOTSPOT_STOPPED_CODE.
     */
    public static void startHotspot(Context context, WifiManager wifiManager, boolean isRetry)
    {
        errorCode =TIMEOUT_CODE;
        try {
            // new Handler() binds the callback to the calling thread's Looper. On a thread without
            // one it throws, which the last catch turns into HOTSPOT_STOPPED_CODE.
            wifiManager.startLocalOnlyHotspot(new HotspotCallback(), new Handler());
        } catch (SecurityException e) { errorCode=LOCATION_DISABLED_CODE; } catch (IllegalStateException ie)
        {
            closeHotspot();

            try { Thread.sleep(100); } catch (Throwable t) {};

            if (!isRetry) startHotspot(context, wifiManager, true);
        }
        catch (Throwable t)
        { errorCode=HOTSPOT_STOPPED_CODE; }
    }

}
