/*
 * Robolectric tests for the application object. They cover starting the built-in HTTP server when
 * a text is shared, and the serving notification whose first action stops the server through
 * LoadingActivity. They also cover the touchscreen check, the content provider that hands out
 * .x-1wifilink list files, and the dynamic shortcut. The Wi-Fi connection is given a loopback
 * address so the tests can reach the server directly. The server is stopped after every test so
 * none of its state carries into the next.
 */
package com.dravero.tcplugins.wifitransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import com.android.tcplugins.FileSystem.LoadingActivity;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/** The app shell: server on demand, its notification and Stop action, the list-file provider, the shortcut. */
@RunWith(RobolectricTestRunner.class)
public class TcApplicationTest {
    private final TcApplication app = (TcApplication) RuntimeEnvironment.getApplication();

    @After
    public void stopServer() {
        // Runs even when a test fails, so a running server or its notification cannot leak into
        // the next test.
        app.stopServer();
    }

    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies until read returns -1 at end of stream, then decodes the bytes as UTF-8.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    @Test
    public void sharedTextCreatesTheServerWhichServesItOverHttp() throws Exception {
        // With a loopback address on the Wi-Fi connection, the server URL points at this machine,
        // and the test can open it with plain java.net.
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifiInfo);
        assertFalse(app.isServerCreated());

        // Sharing a text is what creates the server; the assertFalse above shows that none existed
        // before.
        app.serveRequest("some shared text");
        String url = app.getServerUrl(app, true, false);

        assertTrue(url, url.startsWith("http://127.0.0.1:"));
        URLConnection text = new URL(url).openConnection();
        // The shared text is served as text/plain, and the body is exactly the shared string.
        assertTrue(text.getContentType().startsWith("text/plain"));
        try (InputStream in = text.getInputStream()) {
            assertEquals("some shared text", readAll(in));
        }
    }

    @Test
    public void notificationShowsWhileServingAndItsStopActionStopsTheServer() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        app.serveRequest("text");
        // The notification is checked under id 2. Serving also starts FileOperationService, as the
        // next assertions show.
        app.updateServiceNotification(1, "serving");

        Notification notification = shadowOf(manager).getNotification(2);
        assertNotNull(notification);
        assertEquals(FileOperationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The saved intent of the first action's PendingIntent is the Stop request. Starting
        // LoadingActivity with it should stop everything.
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, stop).create().get();

        // LoadingActivity finishes at once. The server is gone and notification 2 is cancelled.
        assertTrue(loading.isFinishing());
        assertFalse(app.isServerCreated());
        assertNull(shadowOf(manager).getNotification(2));
    }

    @Test
    public void aTouchscreenIsReported() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        assertTrue(app.hasTouchscreen());
    }

    @Test
    public void providerHandsOutListFiles() throws Exception {
        // The name ends in .x-1wifilink, the extension whose MIME type the provider reports below.
        File list = new File(app.getCacheDir(), "sharedlist1.x-1wifilink");
        try (FileOutputStream out = new FileOutputStream(list)) {
            out.write("/sdcard/a.jpg\n".getBytes("UTF-8"));
        }
        Robolectric.setupContentProvider(TcContentProvider.class, "com.dravero.tcplugins.wifitransfer.files");
        ContentResolver resolver = app.getContentResolver();
        // The authority is followed directly by the absolute path, so the content URI's path is
        // the file's full path in the cache dir.
        Uri uri = Uri.parse("content://com.dravero.tcplugins.wifitransfer.files" + list.getAbsolutePath());

        assertEquals("application/x-1wifilink", resolver.getType(uri));
        // Left open: closing a ParcelFileDescriptor needs java.io opened to Robolectric on this JDK.
        assertEquals("/sdcard/a.jpg\n", readAll(resolver.openInputStream(uri)));
        try (Cursor row = resolver.query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            // _size and _display_name are the OpenableColumns names. The size must equal the file
            // length on disk.
            assertEquals(list.length(), row.getLong(row.getColumnIndex("_size")));
            assertEquals("sharedlist1.x-1wifilink", row.getString(row.getColumnIndex("_display_name")));
        }
    }

    @Test
    public void startPublishesTheDcimShortcut() {
        // The test makes no call before reading the shortcuts, so the single shortcut already
        // exists once the application is set up.
        List<ShortcutInfo> shortcuts = app.getSystemService(ShortcutManager.class).getDynamicShortcuts();

        assertEquals(1, shortcuts.size());
        Intent intent = shortcuts.get(0).getIntent();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals(WifiSendActivity.class.getName(), intent.getComponent().getClassName());
        String data = intent.getData().toString();
        // The shortcut's data is a content URI of this app's provider ending in /DCIM, and its
        // intent is a send to WifiSendActivity.
        assertTrue(data, data.startsWith("content://com.dravero.tcplugins.wifitransfer.files/") && data.endsWith("/DCIM"));
    }
}
