/*
 * Builds Notification objects that work across many API levels by guarding each newer feature with
 * an SDK check. createNotification reaches some builder methods through reflection and caches the
 * Method objects in static fields, so the first successful lookup is reused by later calls.
 * createChannelNotification registers a single low-importance channel on Android 8+ the first time
 * it runs and keeps its id in channelId. When the platform is older than Honeycomb or the builder
 * fails, it falls back to the legacy Notification constructor. relaxStrictMode replaces the VM
 * policy.
 */
package com.android.tcplugins.FileSystem;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import java.lang.reflect.Method;

/** Functions for Android 3.0 (11) and later */
@TargetApi(11)
public class Android11Functions {
    /**
     * Shared by all calls; each stays null if its lookup threw, and it is looked up again on the
     * next call.
     */
    private static Method setPriorityMethod, setCategoryMethod, buildMethod;
    /**
     * Null until the channel is created; once it is set, later calls skip creating the channel. It
     * resets only when the process restarts.
     */
    public static String channelId;

    @SuppressWarnings("deprecation")
    public static Notification createNotification(Context ctx, CharSequence text, CharSequence contentTitle, CharSequence ticker,
                                                  PendingIntent pendingIntent, int icon, boolean dontAutoCancel, int action_icon, String action_title, PendingIntent action_intent) {
        // The ticker argument becomes the visible content text, while text is used further down as
        // the status-bar ticker.
        Notification.Builder builder = new Notification.Builder(ctx)
            .setContentTitle(contentTitle)
            .setContentText(ticker)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setSmallIcon(icon);

        if (Build.VERSION.SDK_INT >= 16 && action_intent!=null) {
            builder.addAction(action_icon, action_title, action_intent);
        }
        if (text!=null) {
            builder.setTicker(text);
            // High priority is applied only when text is non-null, dontAutoCancel is set and the
            // level is 16 or higher.
            if (dontAutoCancel && Utilities.getSdkVersion() >= 16) 
            {
                try {
                	if (setPriorityMethod==null) setPriorityMethod=builder.getClass().getMethod("setPriority", int.class);
                	if (setPriorityMethod!=null) {
                		setPriorityMethod.invoke(builder, Notification.PRIORITY_HIGH);
                        if (Utilities.getSdkVersion() >= 21) {
                            builder.setVibrate(new long[0]);
                        }
                	}
                } catch (Throwable t) {};
            }
        }

        if (Utilities.getSdkVersion() >= 21) {
            try {
            	if (setCategoryMethod==null) setCategoryMethod=builder.getClass().getMethod("setCategory", String.class);
            	if (setCategoryMethod!=null) setCategoryMethod.invoke(builder, Notification.CATEGORY_PROGRESS);
            } catch (Throwable t) {};
        }

        Object result=null;
        try {
        	// getNotification is used below 16 and build from 16 up. The Method is cached, so the
        	// name chosen on the first call holds for the whole process.
        	if (buildMethod==null) buildMethod=builder.getClass().getMethod((Utilities.getSdkVersion() < 16 ? "getNotification" : "build"));
        	if (buildMethod!=null) result=buildMethod.invoke(builder);
        } catch (Throwable t) {};
        // Null if the lookup or the invoke failed, because result is still null.
        return (Notification) result;
    }

     @SuppressWarnings("deprecation")
     public static Notification createChannelNotification(Context ctx, CharSequence ticker, CharSequence contentTitle, CharSequence contentText,
                                                         PendingIntent pendingIntent, int icon, boolean ongoing, NotificationManager notificationManager, Notification.Action action) {
        // Below Honeycomb the whole builder block is skipped and only the legacy path below runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channelId==null) {
                // Low importance, no sound and secret lockscreen visibility keep this status
                // notification quiet and hidden on the lock screen.
                NotificationChannel channel=new NotificationChannel("tcplugin", "Connection status", NotificationManager.IMPORTANCE_LOW);
                channel.setDescription("Connection status");
                channel.setSound(null, null);
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                notificationManager.createNotificationChannel(channel);
                channelId=channel.getId();
            }
            Notification.Builder builder = new Notification.Builder(ctx)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setContentIntent(pendingIntent)
                    .setOngoing(ongoing)
                    .setSmallIcon(icon);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(channelId);
            }

            // setLocalOnly and addAction(Action) need level 20, so on older devices the action
            // argument is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                builder.setLocalOnly(true);
                if (action!=null) {
                    builder.addAction(action);
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setVisibility(Notification.VISIBILITY_SECRET);
            }

            if (ticker!=null) {
                builder.setTicker(ticker);
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                try { builder.setCategory(Notification.CATEGORY_PROGRESS); } catch (Throwable t) {};
            }

            // If building throws, control falls through to the legacy constructor, so a
            // notification is still returned.
            try {
                if (Build.VERSION.SDK_INT >= 16) return builder.build();
                else return builder.getNotification();
            } catch (Throwable t) {};
        }

        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, null, when);
        try {
            // setLatestEventInfo is reached by reflection because newer platforms lack it. If that
            // fails, the notification carries only the icon and the time.
            Method setLatestEventInfoMethod=Notification.class.getMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
            setLatestEventInfoMethod.invoke(notification, ctx, contentTitle, contentText, pendingIntent);
        } catch (Throwable t) {} 

        return notification;
	}

     public static void relaxStrictMode()
     {
         // A builder with no detections enabled, so the VM policy that was active before is
         // replaced by an empty one.
         StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
         StrictMode.setVmPolicy(builder.build());
     }


}
