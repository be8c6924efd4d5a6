/*
 * Wraps Android 6 (23) runtime-permission checks and requests. Each request passes a request code
 * (1 storage, 2 camera, 3 camera combined with storage or notifications, 4 location, 8
 * notifications), which the activity's result callback receives. From API 33 the location check
 * and request switch to the nearby Wi-Fi devices permission, and translatePermissionText rewrites
 * location wording in interface text to match.
 */
package com.android.tcplugins.FileSystem;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

@TargetApi(23)
public class AndroidMFunctions {
    private static String writeStoragePermission = "android.permission.WRITE_EXTERNAL_STORAGE";
    private static String readStoragePermission = "android.permission.READ_EXTERNAL_STORAGE";
    private static String cameraPermission = "android.permission.CAMERA";
    private static String locationPermission = "android.permission.ACCESS_FINE_LOCATION";
    private static String notificationPermission = "android.permission.POST_NOTIFICATIONS";
    private static String nearbyWifiPermission = "android.permission.NEARBY_WIFI_DEVICES";
    /**
     * Public, so a permission result handler can compare against the code used by
     * requestNotificationPermission.
     */
    public static final int REQUEST_NOTIFICATION_PERMISSION = 8;

    public static boolean canWriteSettings(Context context)
    {
        // Settings.System.canWrite exists only from API 23, so callers must check the level first.
        return Settings.System.canWrite(context);
    }

    public static boolean hasCameraPermission(Activity activity)
    {
        return activity.checkSelfPermission(cameraPermission)==PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasLocationPermission(Activity activity)
    {
        // On 33+ the nearby Wi-Fi devices permission is checked instead of fine location, the same
        // rule that requestLocationPermission uses.
        if (Build.VERSION.SDK_INT >= 33) return (activity.checkSelfPermission(nearbyWifiPermission)== PackageManager.PERMISSION_GRANTED);
        else return (activity.checkSelfPermission(locationPermission)== PackageManager.PERMISSION_GRANTED);
    }

    public static boolean hasNotificationPermission(Context context)
    {
        return context.checkSelfPermission(notificationPermission)==PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasStoragePermissions(Activity activity)
    {
        // Below 23, permissions are granted at install time, so this returns true without
        // checking. Otherwise both read and write must be granted.
        if (Utilities.getSdkVersion() < 23) return true;
        return ((activity.checkSelfPermission(writeStoragePermission)== PackageManager.PERMISSION_GRANTED)
                && (activity.checkSelfPermission(readStoragePermission)== PackageManager.PERMISSION_GRANTED));
    }

    /**
     * String.replace changes every exact, case-sensitive occurrence, and words that are absent
     * leave the text unchanged. For example, "Allow LOCATION access" becomes "Allow NEARBY DEVICES
     * access".
     */
    public static String translatePermissionText(String text)
    {
        text=text.replace("LOCATION", "NEARBY DEVICES");
        text=text.replace("Berechtigung", "GERÄTE-IN-DER-NÄHE");
        text=text.replace("UBICACIÓN", "DISPOSITIVOS CERCANOS");
        text=text.replace("МЕСТОПОЛОЖЕНИЮ", "УСТРОЙСТВА РЯДОМ");
        text=text.replace("розташування", "ПРИСТРОЇ ПОРУЧ");
        text=text.replace("POSITION", "APPAREILS À PROXIMITÉ");
        text=text.replace("HELYADATOK", "ESZKÖZÖK KÖZELÉBEN");
        text=text.replace("POLOHA", "ZAŘÍZENÍ V OKOLÍ");
        text=text.replace("LOKALIZACJA", "URZĄDZENIA W POBLIŻU");
        text=text.replace("LOCALIZAÇÃO", "DISPOSITIVOS PRÓXIMOS");

        return text;
    }

    public static void requestCameraAndNotificationPermissions(Activity activity)
    {
        // Both camera combinations use code 3, so a handler must look at the returned permission
        // names to tell them apart.
        activity.requestPermissions(new String [] {cameraPermission, notificationPermission},3);
    }

    public static void requestCameraAndStoragePermissions(Activity activity)
    {
        activity.requestPermissions(new String[] {cameraPermission, readStoragePermission, writeStoragePermission},3);
    }

    public static void requestCameraPermission(Activity activity)
    {
        activity.requestPermissions(new String [] {cameraPermission},2);
    }

    public static void requestLocationPermission(Activity activity)
    {
        // The permission is chosen by the same API 33 rule as hasLocationPermission, so the check
        // and the request always refer to the same permission.
        activity.requestPermissions(new String[] {Build.VERSION.SDK_INT >=33 ? nearbyWifiPermission : locationPermission }, 4);
    }

    public static void requestNotificationPermission(Activity activity)
    {
        activity.requestPermissions(new String[] {notificationPermission},REQUEST_NOTIFICATION_PERMISSION);
    }


    public static void requestStoragePermissions(Activity activity)
    {
        // Read is asked for together with write, matching hasStoragePermissions, which requires
        // both.
        activity.requestPermissions(new String[] {readStoragePermission,writeStoragePermission},1);
    }


}
