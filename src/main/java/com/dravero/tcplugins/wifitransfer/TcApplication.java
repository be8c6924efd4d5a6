/*
 * Keeps app-wide state as a singleton and publishes file paths through an embedded PicoServer that
 * clients reach over HTTP. It builds the URL and four-digit access code for that server, and finds
 * the device's LAN address from Wi-Fi, hotspot, Wi-Fi Direct or wired interfaces. It shows and
 * removes the ongoing server notification together with FileOperationService, finds storage roots
 * by parsing mount tables, and applies theme, locale and date formats to activities. onCreate sets
 * the static instance that other code reads through getInstance, so members reached that way
 * depend on onCreate having run. A server runs from serveRequest or serveItem until stopServer,
 * which parks its roots in savedSessions for startServer to restore.
 */
package com.dravero.tcplugins.wifitransfer;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.android.tcplugins.FileSystem.Android11Functions;
import com.android.tcplugins.FileSystem.AndroidOFunctions;
import com.android.tcplugins.FileSystem.LoadingActivity;
import com.android.tcplugins.FileSystem.MediaScannerThread;
import com.android.tcplugins.FileSystem.PicoServer;
import com.android.tcplugins.FileSystem.RootItem;
import com.android.tcplugins.FileSystem.Utilities;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

public class TcApplication extends Application {
    public static String privacyPolicyUrl = "https://www.privacy-docs.example/wifi_plugin_privacy_policy_mobile.htm";
    public static String localPrivacyPolicyUrl = "file:///android_asset/privacy_policy.htm";
    public static WifiConfiguration savedWifiConfig = null;
    public static boolean wifiEnabled = false;
    public static boolean hotspotActive = false;
    public static ConnectivityManager connectivityManager = null;
    public MediaScannerThread mediaScanner = null;
    public Handler mainHandler = null;
    /**
     * Set by the first update with a nonzero id, which posts the notification and starts the
     * service; while it is true, later updates only pass the message to the bound service.
     */
    public boolean notificationShown = false;
    /**
     * Set to true when the notification is first shown and to false when updateServiceNotification
     * is called with id 0.
     */
    public boolean serviceActive = true;
    public String countryCode = "";
    public String languageCode = "";
    public String serverHost = null;
    public String ipAddress = null;
    public String lastUrl = null;
    public boolean lanPreferred = false;
    public String sharedText = null;
    public String qrNetworkSuffix = "";
    public String networkSummary = "";
    public String lastWifiDirectIp = "";
    public int serverPort = 8081;
    /**
     * When false, buildServerUrl gives the short "/8888" URL for every request that is not in QR
     * mode, whatever shortUrl says.
     */
    public boolean quickConnect = true;
    public boolean permanentConnection = false;
    public boolean privacyPolicyAccepted = false;
    /**
     * Only changed together with an existing server, and reset to false whenever a server is
     * created or stopped; while true, startServer refuses to restore saved roots.
     */
    public boolean serverPaused = false;
    /**
     * Primary storage root, read when the object is built; it is left out of the storage-root scan
     * and treated apart in isStoragePath.
     */
    public String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Stays 0 until onCreate, so any SDK check made before that takes the oldest-platform branch.
     */
    public int sdkVersion = 0;
    public boolean usbConnected = false;
    public Uri pendingUri = null;
    public String pendingPath = null;
    public String pendingName = null;
    public String requestedTreeBase = "";
    public int sortOrder = 0;
    public int delaySetting = 0;
    public int viewMode = 0;
    public String lastMessage = "";
    public String lastDetail = "";
    public String lastSummary = "";
    public int selectedIndex = -1;
    /**
     * 0 selects the black styles and 1 the light ones; applyTheme and applyTranslucentTheme leave
     * the activity theme unchanged for any other value.
     */
    public int themeMode = 0;
    public boolean cancelRequested;
    /**
     * When non-null, replaces the locale in each activity's resource configuration through
     * applyLocale, applyTheme and applyTranslucentTheme.
     */
    public Locale overrideLocale = null;
    boolean qrRefreshBlocked = false;
    public ConnectivityManager.NetworkCallback networkCallback = null;
    // Two-letter codes packed as (last char * 256 + previous char)
    static final int regionCodeLT = 21580;
    /**
     * For example, "LV" packs as 'V' (86) * 256 + 'L' (76) = 22016 + 76 = 22092.
     */
    static final int regionCodeLV = 22092;
    static final int regionCodeVN = 20054;
    static final int regionCodeCN = 20035;
    static final int regionCodeJP = 20554;
    static final int regionCodeGR = 21063;
    static final int regionCodeTR = 21076;
    static final int regionCodeIL = 19529;
    static final int regionCodeAR = 21057;
    static final int regionCodeTW = 22356;
    static final int regionCodeKR = 21067;
    static final int regionCodeTH = 18516;
    static final int regionCodeEN = 20037;
    static final int regionCodeDE = 17732;
    static final int regionCodeHR = 21064;
    static final int regionCodeCZ = 23107;
    static final int regionCodeHU = 21832;
    static final int regionCodePL = 19536;
    static final int regionCodeRO = 20306;
    static final int regionCodeSK = 19283;
    static final int regionCodeSI = 18771;
    static final int regionCodeRU = 21842;
    static final int regionCodeUA = 16725;
    static final int regionCodeBG = 18242;
    static final int regionCodeBY = 22850;
    static final int regionCodeSR = 21075;
    static final int regionCodeYU = 21849;
    static final int regionCodeEE = 17733;
    /**
     * Assigned at the start of onCreate; getInstance returns null until then.
     */
    private static TcApplication instance;
    /**
     * Service used to update or remove the foreground notification; it is cleared on teardown, and
     * while it is null, message updates after the first are dropped.
     */
    FileOperationService operationService = null;
    ServiceConnection serviceConnection = new TcServiceConnection(this);
    Utilities.OnIntentReceivedListener intentListener;
    /**
     * Created on the first call to generateRandomBytes and reused afterwards.
     */
    SecureRandom secureRandom = null;
    /**
     * Non-null exactly while this class holds a registration for it, so registerP2pListener
     * registers only once and unregisterP2pListener does nothing when it is null.
     */
    WifiIntentReceiver p2pReceiver = null;
    boolean hotspotMode = false;
    boolean wifiDirectGroupActive = false;
    /**
     * Non-null only while the lock is held; setWifiLockHeld uses it to make acquire and release
     * happen once each.
     */
    WifiManager.WifiLock wifiLock = null;
    /**
     * Null means no server exists; the accessors below then return empty defaults (null, 0, false
     * or "").
     */
    private PicoServer server = null;
    /**
     * Default locale taken in onCreate; configureFormats uses it for the "1" patterns.
     */
    private Locale locale = null;
    /**
     * True until the first refreshStorageRoots call; isStoragePath uses it to scan the mount
     * tables lazily, only once.
     */
    boolean storageScanPending = true;
    WifiConfiguration hotspotConfig = null;
    private ArrayList storageRoots = new ArrayList();
    /**
     * A false value makes refreshStorageRoots return false at once, unless storageScanPending has
     * been set again.
     */
    private boolean storageFound = true;
    /**
     * Roots detached by stopServer and kept while no server runs; startServer hands them to a new
     * server and clears the field.
     */
    private Hashtable savedSessions = null;
    private DateFormat dateFormat = null;
    private DateFormat timeFormat = null;
    /**
     * Cached answer of hasTouchscreen: 0 not checked yet, -1 touchscreen present or the check
     * failed, 1 no touchscreen.
     */
    int touchscreenState = 0;

    private static boolean isPrivateAddress(byte[] ipBytes) {
        return (ipBytes[0] == (byte) 192 && ipBytes[1] == (byte) 168) ||
                (ipBytes[0] == (byte) 172 && ipBytes[1] >= 16 && ipBytes[1] <= 31) ||
                ipBytes[0] == 10;
    }

    public static TcApplication getInstance() {
        return instance;
    }

    /**
     * Returns the first private IPv4 address on a wireless-looking interface, or null when there
     * is none or enumeration throws; getServerHost uses it when WifiManager reports no address.
     */
    private byte[] findWifiAddressBytes() {
        try {
            Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface iface = (NetworkInterface) interfaces.nextElement();
                String name = iface.getName().toLowerCase();
                // Names with "wl" or "p2p", or beginning with "ap", cover station, Wi-Fi Direct
                // and access-point interfaces; the name is lowercased first.
                if (name.contains("wl") || name.contains("p2p") || name.startsWith("ap")) {
                    Enumeration addresses = iface.getInetAddresses();
                    while (addresses.hasMoreElements()) {
                        InetAddress addr = (InetAddress) addresses.nextElement();
                        if (!addr.isLoopbackAddress()) {
                            byte[] ipBytes = addr.getAddress();
                            if (ipBytes.length == 4 && isPrivateAddress(ipBytes)) {
                                return ipBytes;
                            }
                        }
                    }
                }
            }
            return null;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Finds the address clients should use when a specific Wi-Fi network is wanted. On API 26+,
     * with a stored SSID, it returns the Wi-Fi address if the phone is on that network. Otherwise
     * it looks for a private IPv4 address on another interface, such as a hotspot, skipping the
     * current Wi-Fi address. Returns null if nothing fits.
     */
    private byte[] resolveLocalAddressBytes() {
        byte[] wifiBytes = null;
        try {
            if (Build.VERSION.SDK_INT >= 26 && AndroidOFunctions.wifiSsid != null) {
                try {
                    WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                    int wifiIp = wifiManager.getConnectionInfo().getIpAddress();
                    String currentSsid = wifiManager.getConnectionInfo().getSSID();
                    if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN))
                        wifiIp = Integer.reverseBytes(wifiIp);
                    wifiBytes = BigInteger.valueOf(wifiIp).toByteArray();
                    // Same network as the stored SSID, with a real address: that address is the
                    // answer. On any other network wifiBytes is kept so the loop below skips that
                    // address.
                    if (currentSsid.equals(AndroidOFunctions.wifiSsid)) {
                        if (wifiIp != 0) {
                            return wifiBytes;
                        }
                    } else if (currentSsid.startsWith("<")) {
                        wifiBytes = null;
                    }
                } catch (Throwable ignored) {
                    // Any failure while reading Wi-Fi info makes the method fall back to the plain
                    // interface scan.
                    wifiBytes = null;
                }
            }

            Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface iface = (NetworkInterface) interfaces.nextElement();
                String name = iface.getName();
                // Interfaces named "lan..." are always skipped, and "wlan..." only count when a
                // Wi-Fi address is known, because that address is then filtered out below.
                if (name != null && (wifiBytes != null || !name.toLowerCase().startsWith("wlan")) && !name.toLowerCase().startsWith("lan")) {
                    Enumeration addresses = iface.getInetAddresses();
                    while (addresses.hasMoreElements()) {
                        InetAddress addr = (InetAddress) addresses.nextElement();
                        if (!addr.isLoopbackAddress()) {
                            byte[] ipBytes = addr.getAddress();
                            if (ipBytes.length == 4 && isPrivateAddress(ipBytes)) {
                                // Returns the first private IPv4 address that is not the current
                                // Wi-Fi address, such as the one on a hotspot or Wi-Fi Direct
                                // interface.
                                if (wifiBytes == null || !Arrays.equals(ipBytes, wifiBytes)) {
                                    return ipBytes;
                                }
                            }
                        }
                    }
                }
            }
            return null;
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Returns the server name stored by saveServerAddress if it was saved less than 30 seconds
     * ago, else null; with removeAfterRead the entry is cleared in either case.
     */
    public String consumeSavedServer(boolean removeAfterRead) {
        SharedPreferences prefs = getSharedPreferences("WifiScan", Context.MODE_PRIVATE);
        if (prefs == null) {
            return null;
        }

        long scanTs = prefs.getLong("scanTime", -1L);
        String serverName = prefs.getString("server", null);

        // Removal happens before the age check, so a stale entry is removed as well and a second
        // call returns null.
        if (removeAfterRead) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("server");
            editor.remove("scanTime");
            editor.commit();
        }

        // A missing timestamp (-1) or one older than 30000 ms makes the entry void; for example, a
        // name saved 31 s ago gives null.
        if (scanTs == -1L || System.currentTimeMillis() - scanTs > 30000L) {
            return null;
        }

        return serverName;
    }

    public String getResourceString(int resId) {
        return getString(resId);
    }

    /**
     * Builds both formats with default patterns on first use if configureFormats has not run yet.
     */
    public DateFormat getTimeFormat() {
        if (timeFormat == null) {
            configureFormats("", "");
        }
        return timeFormat;
    }

    /**
     * True when text has been set to share, or when a server exists and its hasOnlyRoot reports
     * true.
     */
    public boolean isTextShared() {
        return sharedText != null || server != null && server.hasOnlyRoot();
    }

    /**
     * Decides by the MIME type from Utilities.getMimeType: any audio, video or image type, or the
     * two playlist/container types listed, counts; no known type counts as false.
     */
    boolean isMediaFile(String path) {
        String contentType = Utilities.getMimeType(path);
        if (contentType == null) {
            return false;
        }
        String mimeStr = contentType.toLowerCase();
        return mimeStr.startsWith("audio")
                || mimeStr.startsWith("video")
                || mimeStr.startsWith("image")
                || mimeStr.equals("application/vnd.ms-wpl")
                || mimeStr.equals("application/ogg");
    }

    /**
     * Checks, in order: any /storage path outside primary storage, the secondary app-volume roots,
     * then the roots found by scanning mount tables. A path under primary storage that is not on
     * another volume gives false.
     */
    public boolean isStoragePath(String path) {
        if (path.startsWith("/storage") && !path.startsWith(externalStoragePath)) {
            return true;
        }

        if (isExternalStoragePath(path)) {
            return true;
        }

        // The mount tables are scanned only on the first call that gets this far; later calls
        // reuse storageRoots.
        if (storageScanPending) {
            refreshStorageRoots();
        }

        if (storageRoots != null) {
            int count = storageRoots.size();
            for (int i = 0; i < count; ++i) {
                // The trailing slash keeps a root such as "/mnt/usb" from matching
                // "/mnt/usb2/file".
                String storagePath = Utilities.withTrailingSlash((String) storageRoots.get(i));
                if (path.startsWith(storagePath)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Result is cached in touchscreenState, so the package manager is queried at most once per
     * process.
     */
    public boolean hasTouchscreen() {
        if (touchscreenState == 0) {
            touchscreenState = -1; // assume a touchscreen unless the feature check says otherwise

            try {
                Method hasFeatureMethod = PackageManager.class.getMethod("hasSystemFeature", String.class);
                // Called through reflection, and any failure keeps the state at -1, so the method
                // then answers true.
                boolean hasTouch = (Boolean) hasFeatureMethod.invoke(this.getPackageManager(), "android.hardware.touchscreen");
                if (!hasTouch) {
                    touchscreenState = 1;
                }
            } catch (Throwable ignored) {
            }
        }

        return touchscreenState < 0;
    }

    /**
     * Returns the IPv4 address of a wired interface (names containing "lan", "eth" or "usb" but
     * not "wlan"), or null. Where several match, the last address found wins, because foundAddr is
     * overwritten on each match.
     */
    public String getLocalIpAddress(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            List netInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            String foundAddr = null;

            for (Object netInterfaceObj : netInterfaces) {
                NetworkInterface netInterface = (NetworkInterface) netInterfaceObj;

                try {
                    List addrList = Collections.list(netInterface.getInetAddresses());
                    // Dummy and loopback interfaces never carry a reachable address.
                    if (netInterface.getName().startsWith("dummy") || netInterface.getName().equals("lo")) {
                        continue;
                    }

                    // Only wired interfaces (lan, eth, usb), never wlan
                    if (!netInterface.getName().contains("wlan")
                            && (netInterface.getName().contains("lan")
                            || netInterface.getName().contains("eth")
                            || netInterface.getName().contains("usb"))) {
                        List addressList = Collections.list(netInterface.getInetAddresses());

                        for (Object addrObj : addressList) {
                            InetAddress inetAddr = (InetAddress) addrObj;
                            if (!inetAddr.isLoopbackAddress()) {
                                String addrStr = inetAddr.getHostAddress();
                                if (inetAddr.getAddress() != null && inetAddr.getAddress().length == 4) {
                                    foundAddr = addrStr;
                                }
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
            }

            return foundAddr;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Puts overrideLocale into the activity's resource configuration; with no override, or if the
     * update throws, the activity keeps the system locale.
     */
    public void applyLocale(Activity activity) {
        try {
            if (this.overrideLocale != null) {
                Configuration baseConfig = this.getBaseContext().getResources().getConfiguration();
                Configuration activityConfig = new Configuration(baseConfig);
                activityConfig.locale = this.overrideLocale;
                Resources resources = activity.getResources();
                DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                resources.updateConfiguration(activityConfig, displayMetrics);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * True when the path lies under one of the secondary volume roots from getExternalDirPaths;
     * before API 19, or on any error, it is false.
     */
    public boolean isExternalStoragePath(String path) {
        if (sdkVersion < 19) {
            return false;
        }

        try {
            String[] externalPaths = this.getExternalDirPaths();
            if (externalPaths != null) {
                int pathLen = externalPaths.length;

                // Starts at 1 because entry 0 of getExternalFilesDirs is the primary storage
                // volume, which isStoragePath treats separately.
                for (int i = 1; i < pathLen; ++i) {
                    if (externalPaths[i] != null && path.startsWith(externalPaths[i])) {
                        return true;
                    }
                }
            }

            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Does nothing when no server exists, so serverPaused can only be true while a server is
     * present.
     */
    public void setServerPaused(boolean pause) {
        if (server != null) {
            server.setPaused(pause);
            serverPaused = pause;
        }
    }

    public boolean isServerCreated() {
        return server != null;
    }

    /**
     * Restores a server stopped by stopServer, handing it the saved roots. It returns false if a
     * server already exists, if a pause is in effect, if there is nothing saved, or if creation
     * throws; in that last case savedSessions is kept for another try.
     */
    public boolean startServer() {
        if (server == null && !serverPaused && savedSessions != null) {
            try {
                server = new PicoServer(this, 0);
                server.setRoots(savedSessions);
                // Clearing the saved roots makes a second call a no-op, and isServerSuspended
                // false.
                savedSessions = null;
                serverPaused = false;
                return true;
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /**
     * Sets the activity theme from themeMode, then applies overrideLocale the same way applyLocale
     * does.
     */
    public void applyTheme(Activity activity) {
        try {
            switch (themeMode) {
                case 0:
                    activity.setTheme(R.style.MainThemeBlack);
                    break;
                case 1:
                    activity.setTheme(R.style.MainThemeLight);
                    break;
            }

            if (overrideLocale != null) {
                Configuration baseConfig = getBaseContext().getResources().getConfiguration();
                Configuration activityConfig = new Configuration(baseConfig);
                activityConfig.locale = overrideLocale;
                Resources resources = activity.getResources();
                DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                resources.updateConfiguration(activityConfig, displayMetrics);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Same as applyTheme, but with the translucent styles.
     */
    public void applyTranslucentTheme(Activity activity) {
        try {
            switch (themeMode) {
                case 0:
                    activity.setTheme(R.style.TranslucentThemeBlack);
                    break;
                case 1:
                    activity.setTheme(R.style.TranslucentThemeLight);
                    break;
            }

            if (overrideLocale != null) {
                Configuration baseConfig = this.getBaseContext().getResources().getConfiguration();
                Configuration activityConfig = new Configuration(baseConfig);
                activityConfig.locale = this.overrideLocale;
                Resources resources = activity.getResources();
                DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                resources.updateConfiguration(activityConfig, displayMetrics);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sets dateFormat and timeFormat from two patterns. "" gives the default-locale SHORT format,
     * "1" the SHORT format for the locale stored in onCreate, and anything else a SimpleDateFormat
     * pattern. Returns true if either format differs from the one it replaced.
     */
    public boolean configureFormats(String datePattern, String timePattern) {
        DateFormat oldDateFormat = dateFormat;
        DateFormat oldTimeFormat = timeFormat;
        try {
            if (datePattern.length() != 0) {
                if (datePattern.equals("1")) {
                    dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, locale);
                } else {
                    try {
                        // An invalid pattern throws here and falls back to the default SHORT
                        // format, so a bad setting never leaves the field unset.
                        dateFormat = new SimpleDateFormat(datePattern);
                    } catch (Throwable ignored) {
                        dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
                    }
                }
            } else {
                dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
            }
        } catch (Throwable ignored) {
            // Reached only if the outer branch itself throws, for example on a null pattern; a US
            // SHORT format is used then.
            dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);
        }

        try {
            if (timePattern.length() != 0) {
                if (timePattern.equals("1")) {
                    timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
                } else {
                    try {
                        timeFormat = new SimpleDateFormat(timePattern);
                    } catch (Throwable ignored) {
                        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
                    }
                }
            } else {
                timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
            }
        } catch (Throwable ignored) {
            timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.US);
        }

        // Both formats are compared with the previous ones, so callers can tell whether displayed
        // dates need redrawing.
        if (dateFormat != null && timeFormat != null) {
            return !dateFormat.equals(oldDateFormat) || !timeFormat.equals(oldTimeFormat);
        } else {
            return false;
        }
    }

    public void resetServerCache() {
        PicoServer.advanceEpoch();
    }

    /**
     * The server's roots are detached before it stops, so startServer can bring them back later.
     */
    public void stopServer() {
        if (server != null) {
            savedSessions = server.detachRoots();
            server.stopServer(false);
            server = null;
            serverPaused = false;
        }
    }

    /**
     * Stores a server name with the current time, for consumeSavedServer to read within 30 s; null
     * removes only the name and leaves the old timestamp.
     */
    public void saveServerAddress(String serverName) {
        SharedPreferences prefs = getSharedPreferences("WifiScan", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (serverName != null) {
                editor.putString("server", serverName);
                editor.putLong("scanTime", System.currentTimeMillis());
            } else {
                editor.remove("server");
            }

            editor.commit();
        }
    }

    /**
     * Returns the dotted address of the Wi-Fi side as a string, or null. With filterWifi it uses
     * resolveLocalAddressBytes. Otherwise it uses WifiManager's address, and with checkWifi it
     * gives null as soon as Wi-Fi has an address. If neither gives an address, it scans wireless
     * interfaces.
     */
    public String getServerHost(Context context, boolean checkWifi, boolean filterWifi) {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        byte[] ipBytes = null;
        int wifiIp = 0;

        try {
            if (filterWifi) {
                ipBytes = resolveLocalAddressBytes();
            } else {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                wifiIp = wifiInfo.getIpAddress();
                // With checkWifi, a connected Wi-Fi answers null: the caller only wants an address
                // when normal Wi-Fi is not in use.
                if (checkWifi && wifiIp != 0) {
                    return null;
                }
            }
        } catch (Throwable ignored) {
        }

        if (ipBytes == null) {
            if (wifiIp == 0) {
                // No address from WifiManager, for example when the phone is the hotspot itself,
                // so the wireless-interface scan is tried.
                ipBytes = findWifiAddressBytes();
                if (ipBytes == null) {
                    return null;
                }
            } else {
                int ipValue = wifiIp;
                if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
                    ipValue = Integer.reverseBytes(wifiIp);
                }

                ipBytes = BigInteger.valueOf(ipValue).toByteArray();
            }
        }

        try {
            return InetAddress.getByAddress(ipBytes).getHostAddress();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Creates a server on demand if none exists and adds the path as a root, returning what
     * addRoot returns; null if the server could not be created.
     */
    public String serveRequest(String path) {
        if (server == null) {
            serverPaused = false;
            try {
                server = new PicoServer(this, 0);
            } catch (Throwable ignored) {
                return null;
            }
        }
        return server.addRoot(path);
    }

    /**
     * Like serveRequest, but registers a RootItem under root and returns the path from uniquePath;
     * null if the server could not be created.
     */
    public String serveItem(RootItem item, String root) {
        if (server == null) {
            serverPaused = false;
            try {
                server = new PicoServer(this, 0);
            } catch (Throwable ignored) {
                return null;
            }
        }

        if (item.name.startsWith("file:///")) {
            item.name = Utilities.decodeUrl(item.name);
            item.name = item.name.substring(7);
        }
        return server.uniquePath(item, root);
    }

    public void setServerOverwriteAllowed(boolean allowOverwrite) {
        if (server == null) {
            return;
        }
        server.setDeleteAllowed(allowOverwrite);
    }

    /**
     * Returns false when no server exists; otherwise the server's setWriteAllowed gives the
     * result.
     */
    public boolean setServerUploadsEnabled(boolean uploadsEnabled) {
        if (server == null) {
            return false;
        }
        return server.setWriteAllowed(uploadsEnabled);
    }

    /**
     * Returns "" when no server exists and null when no local address can be found. A stored
     * access code is reused or a new one is made only while server.quickPath is empty.
     */
    public String buildServerUrl(Context context, boolean qrMode, String givenHost, boolean forceHost, boolean shortUrl, boolean specificWifi) {
        // Callers must tell "" (no server) apart from null (no address).
        if (server == null) {
            return "";
        }

        // The access code is chosen only once per server; after that quickPath is reused as it is.
        if (server.quickPath.length() == 0) {
            // Reuse the stored 4-digit code until it expires, else generate a new one
            long now = Calendar.getInstance().getTimeInMillis();
            SharedPreferences prefs = this.getSharedPreferences("WifiReceive", Context.MODE_PRIVATE);
            String code = null;
            String previousCode = null;

            if (prefs != null) {
                long expiryTime = prefs.getLong("expires", -1L);
                previousCode = prefs.getString("code", null);
                code = previousCode;
                // A missing or past expiry, or a stored "8888" (the path of the short URL), makes
                // the stored code unusable.
                if (expiryTime == -1L || now > expiryTime || code != null && code.equals("8888")) {
                    code = null;
                }

                // Anything that is not exactly four characters is also thrown away and replaced.
                if (code != null && code.length() != 4) {
                    code = null;
                }

                // When the stored code is reused, the code saved before it is loaded too, so the
                // previous path can be kept as oldQuickPath.
                if (code != null) {
                    previousCode = prefs.getString("previousCode", null);
                }
            }

            // Each digit is a random byte mod 10, which lies in -9..9 in Java, made positive and
            // added to '0' (48). For example, byte -37 gives -37 % 10 = -7, abs 7, so '7'.
            if (code == null) {
                // Generate a new 4-digit code

                byte[] randomBytes = this.generateRandomBytes(4);
                char c0 = (char) (48 + Math.abs(randomBytes[0] % 10));
                char c1 = (char) (48 + Math.abs(randomBytes[1] % 10));
                char c2 = (char) (48 + Math.abs(randomBytes[2] % 10));
                char c3 = (char) (48 + Math.abs(randomBytes[3] % 10));
                this.server.quickPath = "/" + c0 + c1 + c2 + c3;
                // "/8888" would collide with the short URL below, so that one value is moved to
                // "/8889".
                if (this.server.quickPath.equals("/8888")) {
                    this.server.quickPath = "/8889";
                }

                // When a new code is made, the code that was stored until now becomes oldQuickPath
                // and is saved as "previousCode".
                this.server.oldQuickPath = "/" + previousCode;
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    // Codes last 90 days: 90 * 24 * 3600 * 1000 = 7,776,000,000 ms, computed in
                    // long because of the 90L.
                    editor.putLong("expires", now + 90L * 24 * 3600 * 1000);
                    editor.putString("code", this.server.quickPath.substring(1));
                    editor.putString("previousCode", previousCode);
                    editor.commit();
                }
            } else {
                // With no saved previous code, the current code also serves as the old path.
                if (previousCode == null) previousCode = code;
                this.server.quickPath = "/" + code;
                this.server.oldQuickPath = "/" + previousCode;
            }
        }

        // Get server address
        String serverAddr = this.getServerHost(this, false, specificWifi);
        // forceHost always uses the wired address; otherwise the wired address is used only when
        // no Wi-Fi side address was found.
        if (serverAddr == null || forceHost) {
            serverAddr = this.getLocalIpAddress(context);
        }

        if (serverAddr == null) {
            return null;
        }

        // A non-null givenHost is used as the host unless forceHost is set, but the lookup above
        // must still have found some address first.
        if (givenHost != null && !forceHost) {
            serverAddr = givenHost;
        }

        // With forceHost, a host already stored on the server is left alone.
        if (this.server.host == null || !forceHost) {
            this.server.host = serverAddr;
        }

        // With quickConnect false, the short "/8888" URL is always used unless qrMode is set.
        boolean shortenUrl = instance.quickConnect ? shortUrl : true;
        return !qrMode && shortenUrl
                ? "http://" + serverAddr + ":" + this.server.getPort() + "/8888"
                : "http://" + serverAddr + ":" + this.server.getPort() + (qrMode ? PicoServer.textPath : this.server.quickPath);
    }

    /**
     * Shortcut for buildServerUrl with no given host, a full (not short) URL and no specific-Wi-Fi
     * filtering.
     */
    public String getServerUrl(Context context, boolean qrMode, boolean forceHost) {
        return this.buildServerUrl(context, qrMode, null, forceHost, false, false);
    }

    /**
     * Replaces the listener on every call, but creates and registers the receiver for the Wi-Fi
     * Direct broadcasts only once; a null listener at first call registers nothing.
     */
    public void registerP2pListener(Utilities.OnIntentReceivedListener receiver) {
        this.intentListener = receiver;
        if (this.p2pReceiver == null && this.intentListener != null) {
            this.p2pReceiver = new WifiIntentReceiver(this);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.wifi.p2p.STATE_CHANGED");
            intentFilter.addAction("android.net.wifi.p2p.CONNECTION_STATE_CHANGE");
            intentFilter.addAction("android.net.wifi.p2p.PEERS_CHANGED");
            intentFilter.addAction("android.net.wifi.p2p.THIS_DEVICE_CHANGED");
            intentFilter.addAction("android.net.wifi.p2p.DISCOVERY_STATE_CHANGE");
            this.registerReceiver(this.p2pReceiver, intentFilter);
        }
    }

    /**
     * Safe to call repeatedly: after the first call the field is null and the receiver is not
     * unregistered twice.
     */
    public void unregisterP2pListener() {
        if (this.p2pReceiver != null) {
            this.unregisterReceiver(this.p2pReceiver);
            this.p2pReceiver = null;
        }
    }

    /**
     * true acquires a full-mode Wi-Fi lock once, false releases it once; repeated calls with the
     * same value do nothing.
     */
    public void setWifiLockHeld(boolean lock) {
        if (lock) {
            if (wifiLock == null) {
                WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "wifitransfer");
                wifiLock.acquire();
            }
        } else if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }
    }

    /**
     * Sends a path on shared storage to the media scanner thread, which is created on first use.
     * Empty, null or other paths are ignored, and any error is swallowed.
     */
    public void scanMediaFile(String path, boolean requiresRoot) {
        try {
            if (path != null && path.length() > 0) {
                if (path.startsWith("/sdcard") || path.startsWith("/storage") || path.startsWith(externalStoragePath) || isStoragePath(path)) {
                    // On API 11 and later every file is queued; older platforms queue only audio,
                    // video, image and playlist files.
                    if (sdkVersion >= 11 || isMediaFile(path)) {
                        if (mediaScanner == null) {
                            mediaScanner = new MediaScannerThread(this);
                        }

                        mediaScanner.queueScan(path, requiresRoot);
                    }
                }
            }
        } catch (Throwable ignored) {
        }

    }

    /**
     * A nonzero id shows or updates the ongoing server notification; 0 removes it. A null message
     * becomes a count of served files and folders. The first call posts the notification (always
     * with id 2) and starts and binds FileOperationService; later calls go through the bound
     * service.
     */
    public void updateServiceNotification(int notificationId, String message) {
        if (notificationId != 0) {
            if (message == null) {
                int fileCount = instance.getItemCount(false);
                int dirCount = instance.getItemCount(true);
                message = this.getResourceString(R.string.check_files) + ": " + fileCount + ", " + this.getResourceString(R.string.check_folders) + ": " + dirCount;
            }

            if (!notificationShown) {
                serviceActive = true;
                notificationShown = true;
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                String appTitle = instance.getResourceString(R.string.title_send_via_wifi);
                // The part of the title from " (" on is cut off, so "Name (extra)" shows as
                // "Name"; a title without it, or one that starts with " (", is used whole.
                int parenthesisPos = appTitle.indexOf(" (");
                String notificationTitle;
                if (parenthesisPos > 0) {
                    notificationTitle = appTitle.substring(0, parenthesisPos);
                } else {
                    notificationTitle = appTitle;
                }

                Intent notificationIntent = new Intent();
                // The tap opens the send activity by its explicit component, as a launcher-style
                // MAIN intent.
                ComponentName componentName = new ComponentName("com.dravero.tcplugins.wifitransfer", "com.dravero.tcplugins.wifitransfer.WifiSendActivity");
                notificationIntent.setComponent(componentName);
                notificationIntent.setAction("android.intent.action.MAIN");
                // FLAG_ACTIVITY_NEW_TASK is needed when an activity is started from a non-activity
                // context.
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                notificationIntent.addCategory("android.intent.category.LAUNCHER");
                // API 23+ needs a mutability flag on PendingIntents, and these intents never
                // change after creation.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= 23) {
                    flags |= PendingIntent.FLAG_IMMUTABLE;
                }

                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, flags);
                // The notification's stop action opens LoadingActivity with "stopServer" set to
                // true.
                Intent stopIntent = new Intent();
                stopIntent.setClass(this, LoadingActivity.class);
                stopIntent.setAction("android.intent.action.MAIN");
                stopIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                stopIntent.putExtra("stopServer", true);
                int stopFlags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= 23) {
                    stopFlags |= PendingIntent.FLAG_IMMUTABLE;
                }

                Notification notification;
                PendingIntent stopPendingIntent = PendingIntent.getActivity(this, 0, stopIntent, stopFlags);
                // API 26+ needs a channel-aware builder, API 11+ uses the Notification builder
                // helper, and older releases use the legacy constructor.
                if (instance.sdkVersion >= 26) {
                    notification = AndroidOFunctions.createServerNotification(this, null, notificationTitle, message, pendingIntent, R.drawable.wifiservernotify, R.drawable.exitbtn_menu, this.getString(R.string.button_stop_server), stopPendingIntent);
                } else if (instance.sdkVersion >= 11) {
                    notification = Android11Functions.createNotification(this, null, notificationTitle, message, pendingIntent, R.drawable.wifiservernotify, false, R.drawable.exitbtn_menu, this.getString(R.string.button_stop_server), stopPendingIntent);
                } else {
                    notification = new Notification(R.drawable.wifiservernotify, null, System.currentTimeMillis());
                    Utilities.setLatestEventInfo(notification, this, notificationTitle, message, pendingIntent);
                }

                // FLAG_ONGOING_EVENT, so the user cannot swipe the notification away while the
                // server runs.
                notification.flags = Notification.FLAG_ONGOING_EVENT;
                notification.vibrate = null;

                if (sdkVersion >= 21) {
                    try {
                        Field visibilityField = Notification.class.getDeclaredField("visibility");
                        visibilityField.setAccessible(true);
                        // VISIBILITY_PUBLIC, so the notification is shown on the lock screen. It is
                        // set through reflection for older build SDKs.
                        visibilityField.setInt(notification, Notification.VISIBILITY_PUBLIC);
                    } catch (Throwable ignored) {
                    }
                }

                try {
                    // The same id 2 is cancelled on teardown when no service is bound.
                    notificationManager.notify(2, notification);
                } catch (Throwable ignored) {
                }

                try {
                    Intent intent = new Intent(this, FileOperationService.class);
                    // Value 1 and the message tell FileOperationService what to show; binding
                    // gives operationService, used for later updates.
                    intent.putExtra(FileOperationService.VALUE_KEY, 1);
                    intent.putExtra(FileOperationService.EXTRA_KEY, message);
                    this.startService(intent);
                    // BIND_ABOVE_CLIENT exists from API 14; older platforms bind with no flags.
                    int bindFlags = Utilities.getSdkVersion() >= 14 ? Context.BIND_ABOVE_CLIENT : 0;
                    this.bindService(intent, serviceConnection, bindFlags);
                } catch (Throwable ignored) {
                }
            } else if (operationService != null) {
                try {
                    operationService.updateForegroundNotification(1, message, false);
                } catch (Throwable ignored) {
                }
            }

        } else {
            // Teardown: the service removes its foreground notification if bound, otherwise the
            // notification is cancelled directly.
            serviceActive = false;

            try {
                if (operationService != null) {
                    operationService.updateForegroundNotification(0, "", true);
                } else {
                    NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(2);
                }
            } catch (Throwable ignored) {
            }

            notificationShown = false;
            // Dropping the service reference and notificationShown makes the next nonzero call
            // post a new notification and start the service again.
            operationService = null;
        }
    }

    /**
     * True exactly when startServer would try to restore a stopped server.
     */
    public boolean isServerSuspended() {
        return server == null && !serverPaused && savedSessions != null;
    }

    public DateFormat getDateFormat() {
        if (dateFormat == null) {
            configureFormats("", "");
        }
        return dateFormat;
    }

    /**
     * Runs before any activity; it sets the singleton and the SDK level, locale and main-thread
     * handler that the other methods read.
     */
    @Override
    public void onCreate() {
        // Set before super.onCreate so getInstance already works during the rest of start-up.
        instance = this;
        super.onCreate();
        sdkVersion = Utilities.getSdkVersion();
        locale = Locale.getDefault();
        countryCode = locale.getCountry();
        languageCode = locale.getLanguage();
        mainHandler = new Handler(this.getMainLooper());
        // Shortcut publishing needs API 25, and a failure there must not stop the app from
        // starting.
        if (this.sdkVersion >= 25) {
            try {
                ShortcutPublisher.publishDcimShortcut(this);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Maps the country code's last two letters, then the language code, to a small group number
     * using the packed constants; 1 is the default. For example, country "RU" gives 'U' (85) * 256
     * + 'R' (82) = 21842, so 3.
     */
    public int getRegionCode() {
        int countryLength = countryCode.length();
        if (countryLength >= 2) {
            int bytePair = countryCode.charAt(countryLength - 1) * 256 + countryCode.charAt(countryLength - 2);
            switch (bytePair) {
                case regionCodeIL:
                    return 6;
                case regionCodeLV:
                case regionCodeLT:
                    return 8;
                case regionCodeVN:
                    return 9;
                case regionCodeCN:
                    return 11;
                case regionCodeTW:
                    return 12;
                case regionCodeJP:
                    return 13;
                case regionCodeKR:
                    return 14;
                case regionCodeGR:
                    return 4;
                case regionCodeTR:
                    return 5;
                case regionCodeEN:
                case regionCodeDE:
                    return 1;
                case regionCodeHR:
                case regionCodeCZ:
                case regionCodeHU:
                case regionCodePL:
                case regionCodeRO:
                case regionCodeSK:
                case regionCodeSI:
                    return 2;
                case regionCodeRU:
                case regionCodeUA:
                case regionCodeBG:
                case regionCodeBY:
                case regionCodeSR:
                case regionCodeYU:
                    return 3;
                case regionCodeEE:
                    return 8;
            }
        }

        // The language is checked only when the country matched none of the cases, and only
        // against the TH and AR constants.
        int languagePair = languageCode.length();
        if (languagePair >= 2) {
            languagePair = languageCode.charAt(languagePair - 1) * 256 + languageCode.charAt(languagePair - 2);
            if (languagePair == regionCodeTH) {
                return 10;
            }

            if (languagePair == regionCodeAR) {
                return 7;
            }
        }

        return 1;
    }

    /**
     * Light theme gets DialogLight; otherwise API 11+ gets DialogDark and older platforms get 0
     * (no dialog style).
     */
    public int getDialogTheme() {
        if (themeMode != 1) {
            return sdkVersion >= 11 ? R.style.DialogDark : 0;
        } else {
            return R.style.DialogLight;
        }
    }

    public int getFullHeightDialogTheme() {
        return themeMode != 1 ? R.style.FullHeightDialogBlack : R.style.FullHeightDialogLight;
    }

    /**
     * Calls getExternalFilesDirs(null) through reflection; null before API 19, on failure, or when
     * the call returns null.
     */
    public File[] getExternalFileDirs() {
        if (sdkVersion < 19) {
            return null;
        } else {
            try {
                Method getDirMethod = this.getClass().getMethod("getExternalFilesDirs", String.class);
                if (getDirMethod == null) {
                    return null;
                }

                Object result = getDirMethod.invoke(this, new Object[]{null});
                if (result != null) {
                    return (File[]) result;
                }
            } catch (Throwable ignored) {
            }

            return null;
        }
    }

    /**
     * Cuts each app-specific dir back to its volume root. For example,
     * "/storage/ABCD-1234/Android/data/pkg/files" becomes "/storage/ABCD-1234/". The fallback path
     * cuts at "com.dravero" and then drops two more levels.
     */
    public String[] getExternalDirPaths() {
        if (sdkVersion < 19) {
            return null;
        } else {
            String[] paths = null;
            File[] fileDirs = this.getExternalFileDirs();
            if (fileDirs != null && fileDirs.length > 0) {
                int fileCount = fileDirs.length;
                paths = new String[fileCount];

                for (int i = 0; i < fileCount; ++i) {
                    if (fileDirs[i] == null) continue; // an unavailable volume keeps a null entry
                    // Each entry is cut at "android/data/"; substring(0, pos - 1) also drops the
                    // slash in front of it.
                    String dirPath = Utilities.cleanPath(Utilities.cleanPath(fileDirs[i].getAbsolutePath()));
                    int androidDataPos = dirPath.toLowerCase().lastIndexOf("android/data/");
                    if (androidDataPos >= 0) {
                        // For example, "/storage/emulated/0/Android/data/pkg/files" cut at
                        // "Android/data/" becomes "/storage/emulated/0", then
                        // "/storage/emulated/0/" after withTrailingSlash.
                        dirPath = dirPath.substring(0, androidDataPos - 1);
                    } else {
                        androidDataPos = dirPath.lastIndexOf("com.dravero");
                        if (androidDataPos >= 0) {
                            dirPath = dirPath.substring(0, androidDataPos - 1);

                            int pos = dirPath.lastIndexOf('/');
                            if (pos >= 0) {
                                dirPath = dirPath.substring(0, pos);
                            }

                            pos = dirPath.lastIndexOf('/');
                            if (pos >= 0) {
                                dirPath = dirPath.substring(0, pos);
                            }
                        }
                    }

                    paths[i] = Utilities.withTrailingSlash(dirPath);
                }
            }

            return paths;
        }
    }

    /**
     * Root names from the server, with folders marked if asked; null when no server exists.
     */
    public ArrayList getFileList(boolean markFolders) {
        return server == null ? null : server.listRootNames(markFolders);
    }

    public int getActiveConnections() {
        return server == null ? 0 : server.getRootCount();
    }

    /**
     * Number of served roots that are directories (true) or files (false); 0 without a server.
     */
    public int getItemCount(boolean directory) {
        return server == null ? 0 : server.countRoots(directory);
    }

    /**
     * Returns length fresh random bytes from one SecureRandom kept for the life of the process.
     */
    public byte[] generateRandomBytes(int length) {
        if (secureRandom == null) {
            secureRandom = new SecureRandom();
        }

        byte[] randomBytes = new byte[length];
        secureRandom.nextBytes(randomBytes);
        return randomBytes;
    }

    /**
     * Rebuilds storageRoots with the mount points of secondary storage (SD cards, USB drives) and
     * returns true when at least one is found. Before API 18 it first reads vold.fstab to get a
     * list of allowed mounts, then reads /proc/mounts. It then drops duplicate media_rw views,
     * adds app-volume roots on API 19+, and puts USB roots last.
     */
    public boolean refreshStorageRoots() {
        // A pending scan always runs; after that, storageFound from the last scan decides whether
        // a rescan is done at all.
        if (storageScanPending) {
            storageFound = true;
        }
        storageScanPending = false;
        if (!storageFound) {
            return false;
        }

        // The primary storage mount is left out of both lists, since it is not secondary storage.
        String mountPoint = Environment.getExternalStorageDirectory().getAbsolutePath();
        ArrayList voldMounts = new ArrayList();
        ArrayList usbRoots = new ArrayList();

        storageRoots.clear();

        // vold.fstab is only read on platforms before API 18; a missing file just leaves
        // voldMounts empty.
        if (sdkVersion < 18) {
            try {
                Scanner scanner = new Scanner(new File("/system/etc/vold.fstab"));

                while (scanner.hasNext()) {
                    String line = scanner.nextLine();
                    if (line.startsWith("dev_mount")) {
                        // In a "dev_mount label mountpoint ..." line, parts[3] is normally the
                        // path; if it has no slash, parts[2] is used.
                        String[] parts = line.split("[ \t]");
                        if (parts.length >= 4) {
                            String newMount = parts[3];
                            if (!newMount.contains("/")) {
                                newMount = parts[2];
                            }

                            // Anything from the first ':' on is dropped from the mount path.
                            if (newMount.contains(":")) {
                                newMount = newMount.substring(0, newMount.indexOf(":"));
                            }

                            if (!newMount.equals(mountPoint)) {
                                voldMounts.add(newMount);
                            }

                            // "/storage/sdcard" is 15 characters long, so "/storage/sdcard1" also
                            // allows "/storage/removable/sdcard1".
                            if (newMount.startsWith("/storage/sdcard")) {
                                String altMount = "/storage/removable/sdcard" + newMount.substring(15);
                                if (!altMount.equals(mountPoint)) {
                                    voldMounts.add(altMount);
                                }
                            }
                        }
                    }
                }
                scanner.close();
            } catch (Throwable e) {
            }
        }

        try {
            Scanner scanner = null;
            // When vold gave mounts, storageFound starts false and turns true only if /proc/mounts
            // has a block or fuse device line.
            storageFound = voldMounts.isEmpty();
            scanner = new Scanner(new File("/proc/mounts"));

            readLines:
            while (true) {
                String mountLine;
                while (true) {
                    if (!scanner.hasNext()) {
                        break readLines;
                    }

                    mountLine = scanner.nextLine();
                    // Only lines whose device looks like removable or user storage count; all
                    // other lines are skipped.
                    if (mountLine.startsWith("/dev/block/vold/") || mountLine.startsWith("/dev/block/mmcblk") || mountLine.startsWith("/mnt/media_rw/") || mountLine.startsWith("/dev/fuse") || mountLine.startsWith("/dev/block/sd")) {
                        break;
                    }
                }

                storageFound = true;

                // In /proc/mounts, parts[0] is the device and parts[1] the mount point.
                String[] parts = mountLine.split("[ \t]");
                if (parts.length >= 2) {
                    String newMount = parts[1];

                    try {
                        String altMount = newMount;
                        // For "/mnt/USB_DISK2/udisk0", the parent "/mnt/USB_DISK2" is also
                        // accepted when matching against the vold list.
                        if (newMount.contains("/USB_DISK")) {
                            int pos = newMount.lastIndexOf('/');
                            if (newMount.substring(pos).startsWith("/udisk")) {
                                altMount = newMount.substring(0, pos);
                            }
                        }

                        boolean skipMount = true;
                        // With no vold list, a mount counts when its name holds a storage word,
                        // does not start with a system path, and is not the primary mount; with a
                        // vold list, it counts only if listed there.
                        if (voldMounts.isEmpty()) {
                            String[] forbiddenStrings = new String[]{"/root", "/sys", "/proc", "/system", "/mnt/asec"};
                            String[] allowedStrings = new String[]{"sdcard", "external_sd", "/sd", "externalsd", "microsd", "external", "extsd", "usbdisk", "usbdrive", "/storage/usb", "usbotg"};
                            String lowerCaseMount = newMount.toLowerCase();

                            boolean hasStorageName = false;
                            int i;
                            // The loop bounds 11 and 5 are the lengths of allowedStrings and
                            // forbiddenStrings, so the lists and bounds must change together.
                            for (i = 0; i < 11; ++i) {
                                if (lowerCaseMount.contains(allowedStrings[i])) {
                                    hasStorageName = true;
                                    break;
                                }
                            }

                            if (hasStorageName) {
                                skipMount = false;
                                for (i = 0; i < 5; ++i) {
                                    if (lowerCaseMount.startsWith(forbiddenStrings[i])) {
                                        skipMount = true;
                                        break;
                                    }
                                }

                                if (newMount.equalsIgnoreCase(mountPoint)) {
                                    skipMount = true;
                                }
                            }
                        } else if (voldMounts.contains(newMount) || voldMounts.contains(altMount)) {
                            skipMount = false;
                        }

                        if (!skipMount) {
                            // "/data/media/" is 12 characters, so index 13 skips the user digit:
                            // "/data/media/0/usbStorage/sda1" becomes externalStoragePath +
                            // "/usbStorage/sda1".
                            if (newMount.startsWith("/data/media/") && newMount.substring(13).startsWith("/usbStorage/sd")) {
                                newMount = Utilities.withTrailingSlash(externalStoragePath) + newMount.substring(14);
                            }

                            File newMountFile = new File(newMount);
                            // Only existing directories are kept; names containing "usb" go to
                            // usbRoots, so they are added after all other roots.
                            if (newMountFile.exists() && newMountFile.isDirectory()) {
                                if (newMount.toLowerCase().contains("usb")) {
                                    usbRoots.add(newMount);

                                    // After adding, any entry equal to this line's device path is
                                    // removed from the same list.
                                    for (int j = usbRoots.size() - 1; j >= 0; --j) {
                                        if ((usbRoots.get(j)).equals(parts[0])) {
                                            usbRoots.remove(j);
                                        }
                                    }
                                } else {
                                    storageRoots.add(newMount);

                                    for (int j = storageRoots.size() - 1; j >= 0; --j) {
                                        if ((storageRoots.get(j)).equals(parts[0])) {
                                            storageRoots.remove(j);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
            scanner.close();
        } catch (Throwable e) {
            // A failure while reading /proc/mounts gives no roots at all, and not a partial list.
            storageRoots.clear();
            return false;
        }

        try {
            // Drop /mnt/media_rw/ entries whose /storage/ counterpart is already listed
            nextRoot:
            for (int i = storageRoots.size() - 1; i >= 0; --i) {
                String path = (String) storageRoots.get(i);
                // "/mnt/media_rw/" is 14 characters; "/mnt/media_rw/ABCD-1234" maps to
                // "/storage/ABCD-1234".
                if (path.length() > 14 && path.startsWith("/mnt/media_rw/")) {
                    path = "/storage/" + path.substring(14);
                    if (!path.equals(externalStoragePath)) {
                        int j = storageRoots.size() - 1;

                        while (true) {
                            if (j < 0) {
                                // No "/storage/" counterpart is listed, so this raw mount stays.
                                continue nextRoot;
                            }

                            if ((storageRoots.get(j)).equals(path)) {
                                break;
                            }

                            --j;
                        }
                    }

                    // Reached when the "/storage/" view is the primary storage or is already in
                    // the list, so the raw media_rw entry is dropped.
                    storageRoots.remove(i);
                }
            }
        } catch (Throwable ignored) {
        }

        try {
            if (sdkVersion >= 19) {
                try {
                    // App-volume roots are only used when the mount scan found nothing; inside
                    // this branch useAlways is true, so every non-null entry from index 1 on is
                    // tried.
                    boolean useAlways = storageRoots.isEmpty();
                    if (useAlways) {
                        String[] externalPaths = this.getExternalDirPaths();
                        if (externalPaths != null && externalPaths.length > 0) {
                            int externalCount = externalPaths.length;

                            for (int i = 1; i < externalCount; ++i) {
                                if (((i & 1) == 0 || useAlways) && externalPaths[i] != null) {
                                    String currentPath = Utilities.cleanPath(externalPaths[i]);
                                    // A path that is the primary storage or is already listed is
                                    // not added again.
                                    boolean keepPath = currentPath.equals(externalStoragePath);

                                    if (!keepPath) {
                                        for (int j = 0; j < storageRoots.size(); ++j) {
                                            if ((storageRoots.get(j)).equals(currentPath)) {
                                                keepPath = true;
                                                break;
                                            }
                                        }
                                    }

                                    if (!keepPath) {
                                        storageRoots.add(currentPath);
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
            }

            // USB roots go after all other roots, so the SD card and volume roots come first in
            // the list.
            if (!usbRoots.isEmpty()) {
                for (int i = 0; i < usbRoots.size(); ++i) {
                    storageRoots.add(usbRoots.get(i));
                }
            }

            if (!storageRoots.isEmpty()) {
                return true;
            }
        } catch (Throwable ignored) {
        }

        // No roots found, or an error, leaves an empty list and false.
        storageRoots.clear();
        return false;
    }
}
