/*
 * Android service that hands a lazily created PluginFunctions binder to clients whose bind action
 * ends in the interface's simple name. It keeps static locale state that decides right-to-left
 * layout and reapplies an app locale on configuration changes. updateForegroundService starts,
 * updates or removes a companion foreground service and its notification; onDestroy drives the
 * removal path.
 */
package com.android.tcplugins.FileSystem;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;

import java.util.Locale;

public class PluginService extends Service {

	/**
	 * Set in onCreate; getInstance returns null until the service has been created.
	 */
	static PluginService instance;
	/**
	 * Lower-case language code computed lazily by isRightToLeft. The empty string means not yet
	 * computed, and onConfigurationChanged overwrites it whenever an app locale is set.
	 */
	public static String cachedLanguage = "";
	/**
	 * When non-null, overrides the system locale and is forced back as the default on each
	 * configuration change.
	 */
	public static Locale appLocale;
	public static Locale systemLocale = Locale.getDefault();
	/**
	 * True once a foreground start has been attempted; it is reset if that attempt throws and when
	 * icon 0 removes the notification.
	 */
	public static boolean foregroundStarted = false;

	String notificationText = "";
	NotificationManager notificationManager;
	
	/**
	 * Created on the first matching bind and returned for every later one.
	 */
	PluginFunctions pluginFunctions = null;
	boolean bound = false;
	ServiceConnection connection = null;
	ForegroundService foregroundService = null;

	/**
	 * Used to bind to the PluginFunctions service
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Only the part from the last dot on is compared. With an action such as
		// "x.y.IPluginFunctions", both sides give ".IPluginFunctions" and the bind succeeds; an
		// action with no dot, or a dot only at index 0, gets null.
		String name = IPluginFunctions.class.getName();
		String action = intent.getAction();
		int nameDot = name.lastIndexOf('.');
		int actionDot = action.lastIndexOf('.');

		if ((nameDot > 0) && (actionDot > 0) && name.substring(nameDot).equals(action.substring(actionDot))) {
	       if (pluginFunctions == null)
	    	   pluginFunctions = new PluginFunctions(this);
		   return pluginFunctions;
		}

		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it has been killed.
		return START_STICKY;
	}

	public static PluginService getInstance() {
		return instance;
	}

	/**
	 * Hebrew ("iw") and Arabic ("ar") count as right-to-left. The language comes from appLocale if
	 * set, else from systemLocale, and it is cached only once an instance exists; before that the
	 * empty cache gives false.
	 */
	public static boolean isRightToLeft() {
		if (cachedLanguage.equals("") && (instance != null)) {
			String lang = appLocale != null ? appLocale.getLanguage().toLowerCase() : systemLocale.getLanguage().toLowerCase();
			cachedLanguage = lang;
		}
		return cachedLanguage.equals("iw") || cachedLanguage.equals("ar");
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	// The new system default is saved before appLocale is forced back as the default, so
    	// systemLocale keeps tracking the device setting.
    	systemLocale = Locale.getDefault();
    	if ((appLocale != null) && (newConfig != null)) {
    		Locale.setDefault(appLocale);
    		Configuration config = new Configuration(newConfig);
    		config.locale = appLocale;
    		// Rewrites the base context's resources so later resource lookups use appLocale.
    		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    		cachedLanguage = appLocale.getLanguage().toLowerCase();
    	}
    }
	
	@Override
	public void onCreate() {
		instance = this;
		systemLocale = Locale.getDefault();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}
	
	@Override
	public void onDestroy() {
		// Notification id 1 is cancelled here and again by the removal path when no foreground
		// service object is held; the call with icon 0 resets the foreground state.
		notificationManager.cancel(1);
		updateForegroundService(null, 0, "");
	}
	
	/**
	 * A nonzero icon starts the foreground service on the first call and updates its notification
	 * on later calls; icon 0 clears the text and removes the notification. Nothing happens below
	 * API 21.
	 */
	public void updateForegroundService(Context context, int icon, String text) {
		if (Build.VERSION.SDK_INT < 21)
			return;

		String extra = "";
		// The text is kept only with a nonzero icon. A null or empty text leaves notificationText
		// unchanged and sends an empty extra.
		if (text != null && text.length() > 0) {
			if (icon != 0) 
				notificationText = text;
			else
				notificationText = "";
		    if (icon != 0)
		    	extra = notificationText;
		}
	    
	    if (icon != 0) {
	    	if (!foregroundStarted) {
	    		// The flags are set before starting so that a repeat call takes the update branch;
	    		// if starting throws, foregroundStarted goes back to false and the next call tries
	    		// again.
	    		bound = foregroundStarted = true;
	    		
	    		// Without a caller context, the service itself starts and binds the foreground
	    		// service.
	    		if (context == null)
	    			context = this;

	    		try {
					Intent i = new Intent(context, ForegroundService.class);
					i.putExtra(ForegroundService.EXTRA_VALUE, icon);
					i.putExtra(ForegroundService.EXTRA_TEXT, extra);
	    			context.startService(i);
	    			connection = new ForegroundServiceConnection(this, context);
					int flags;
					// BIND_IMPORTANT exists only from API 14, so older levels bind with no flags.
					if (Build.VERSION.SDK_INT >= 14)
						flags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
					else
						flags = 0;
					context.bindService(i, connection, flags);
				} catch (Throwable e) {
	    			foregroundStarted = false;
				}
	    		
	    	} else if (connection != null) {
				// Any exception from the update, such as a call while foregroundService is still
				// null, is ignored.
				try {
					foregroundService.updateNotification(icon, extra);
				} catch (Throwable e) {
				}	    		
	    	}
	    } else {
	    	// remove notification from system tray
   			notificationText = "";
   			bound = false;

   			try {
		   		// When no foreground service object is held, the notification with id 1 is
		   		// cancelled directly.
		   		if (foregroundService != null)
		   			foregroundService.updateNotification(0, "");
		   		else {
					((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
		   		}
   			} catch (Throwable e) {
   			}
	    	
	    	// After this reset, the next nonzero icon starts the service afresh.
	    	foregroundStarted = false;
	    	foregroundService = null;
	    }
	}

}
