package com.android.tcplugins.FileSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.dravero.tcplugins.wifitransfer.R;
import com.dravero.tcplugins.wifitransfer.TcApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The plug-in bound as the host binds it, talking to this project's PicoServer on 127.0.0.1 as
 * the other device.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginFunctionsTest {
    /**
     * Each test gets a fresh temporary directory, deleted afterwards, so shared files never leak
     * between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    TcApplication app;
    PicoServer server;
    File share;
    IPluginFunctions plugin;
    /**
     * Synchronized because the callbacks can fire on the worker thread that the login tests start
     * while the test thread reads these lists.
     */
    final List<Integer> progress = Collections.synchronizedList(new ArrayList<>());
    final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    /**
     * A blocking queue lets waitForIntent wait with a timeout for the next intent passed to
     * runIntent.
     */
    final BlockingQueue<Intent> intents = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        app = (TcApplication) RuntimeEnvironment.getApplication();
        PluginService.foregroundStarted = false; // a static of the process, left over by earlier tests
        // this device's Wi-Fi is up, so connecting does not wait for an address
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        // Registers the faked address with the WifiManager shadow so the plug-in reads it as the
        // current connection.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        share = tmp.newFolder("share");
        write(new File(share, "a.txt"), "hello");
        new File(share, "sub").mkdir();
        // Port 0 lets the server take any free port, and connect reads it back through getPort.
        server = new PicoServer(app, 0);
        // With this root registered, listing "/" yields just "share/", as listsFolders expects.
        server.uniquePath(new RootItem(share.getPath()), null);
        // connect("/1234") in setUp uses this same path.
        server.quickPath = "/1234";
        // The upload, mkdir, rename and delete tests need both of these enabled.
        server.setWriteAllowed(true);
        server.setDeleteAllowed(true);
        app.quickConnect = true;

        Intent bind = new Intent("com.android.tcplugins.FileSystem.IPluginFunctions");
        PluginService service = Robolectric.buildService(PluginService.class, bind).create().get();
        plugin = IPluginFunctions.Stub.asInterface(service.onBind(bind));
        // prompt returns null and runIntent returns 1 without starting anything, so each test
        // builds the queued activity itself.
        plugin.setCallbacks(new IRemoteProgressCallback.Stub() {
            public void setProgress(int percent) {progress.add(percent);}
            public void showMessage(String text, String detail) {messages.add(text);}
            public void log(int status, String message) {messages.add(message);}
        }, new IRemoteDialogCallback.Stub() {
            public String prompt(int flags, String msg, String title) {messages.add(title); return null;}
            public int runIntent(Intent intent, int requestCode) {intents.add(intent); return 1;}
        });
        connect("/1234");
    }

    @After
    public void tearDown() {
        // Stops the server so its port and thread do not outlive the test.
        server.stopServer(false);
    }

    /** Stores the address the way the receive screen does after scanning. */
    void connect(String path) {
        app.saveServerAddress("http://127.0.0.1:" + server.getPort() + path);
    }

    static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Adds "/" to folder names and sorts, so results compare regardless of server order; a file
     * a.txt and a folder sub give [a.txt, sub/].
     */
    static List<String> names(List items) {
        List<String> names = new ArrayList<>();
        for (Object item : items) names.add(((PluginItem) item).name + (((PluginItem) item).isDirectory ? "/" : ""));
        Collections.sort(names);
        return names;
    }

    /**
     * The stored value is the MD5 of "user:realm:password", the form HTTP Digest authentication
     * hashes, so joe/secret becomes a valid login. The tests that follow see a login prompt or
     * stored credentials.
     */
    void addUser() {
        app.permanentConnection = true;
        app.getSharedPreferences("users", 0).edit()
                .putString("joe", PicoServer.md5Hex("joe:" + PicoServer.getRealm(app) + ":secret")).commit();
        connect("/8888");
    }

    Intent waitForIntent(Class<?> activity) throws Exception {
        // At most 200 rounds of idling the main looper and waiting 100 ms, about 20 s, and intents
        // for other activities are dropped on the way.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = intents.poll(100, TimeUnit.MILLISECONDS);
            if (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName()))
                return intent;
        }
        throw new AssertionError("no " + activity.getSimpleName());
    }

    @Test
    public void listsFolders() throws Exception {
        assertEquals(List.of("share/"), names(plugin.listDirectory("/")));
        List items = plugin.listDirectory("/share/");
        assertEquals(List.of("a.txt", "sub/"), names(items));
        // The listing is not sorted, so a.txt is picked by name.
        PluginItem file = (PluginItem) items.get(((PluginItem) items.get(0)).name.equals("a.txt") ? 0 : 1);
        assertEquals(5, file.size);
        // Only whole seconds are compared, so sub-second precision lost in transfer does not fail
        // the test.
        assertEquals(new File(share, "a.txt").lastModified() / 1000, file.modifiedTime / 1000);
    }

    @Test
    public void downloadsFileAndReportsProgress() throws Exception {
        File target = new File(tmp.getRoot(), "down.txt");
        // Passes 5, the length of a.txt, and the time 1000000 ms, which the downloaded file must
        // carry as its modification time.
        assertEquals(0, plugin.getFile("/share/a.txt", new String[] {target.getPath()}, 0, 5, 1000000L));
        assertEquals("hello", read(target));
        assertEquals(1000000L, target.lastModified());
        assertTrue(progress.contains(100));
        // an existing target is not overwritten without the overwrite flag
        assertEquals(7, plugin.getFile("/share/a.txt", new String[] {target.getPath()}, 0, 5, 0));
        // overwriting a longer file leaves exactly the downloaded bytes
        write(target, "an older and much longer local file");
        assertEquals(0, plugin.getFile("/share/a.txt", new String[] {target.getPath()}, 2, 5, 0));
        assertEquals("hello", read(target));
    }

    @Test
    public void namesWithAQuestionMarkReachTheServer() throws Exception {
        // An unescaped "?" would start a URL query, so this name checks both download and upload
        // paths keep it.
        write(new File(share, "q?.txt"), "query");
        File target = new File(tmp.getRoot(), "q.txt");
        assertEquals(0, plugin.getFile("/share/q?.txt", new String[] {target.getPath()}, 0, 5, 0));
        assertEquals("query", read(target));
        assertEquals(0, plugin.putFile(target.getPath(), "/share/what?.txt", 0));
        assertEquals("query", read(new File(share, "what?.txt")));
    }

    @Test
    public void streamsFileThroughRemoteReader() throws Exception {
        IRemoteCopyCallback reader = plugin.openRemoteReader("/share/a.txt");
        // Opening at offset 1 skips the "h", so the first read returns 4 bytes and the next
        // returns -1.
        assertTrue(reader.open(1));
        byte[] buffer = new byte[100];
        assertEquals(4, reader.read(buffer, 100));
        assertEquals("ello", new String(buffer, 0, 4, StandardCharsets.UTF_8));
        assertEquals(-1, reader.read(buffer, 100));
        reader.close();
    }

    @Test
    public void uploadsLocalFileWithItsTime() throws Exception {
        File local = tmp.newFile("up.txt");
        write(local, "uploaded");
        // The modification time, 1500000000000 ms, must arrive unchanged on the server copy.
        local.setLastModified(1500000000000L);
        assertEquals(0, plugin.putFile(local.getPath(), "/share/up.txt", 0));
        assertEquals("uploaded", read(new File(share, "up.txt")));
        assertEquals(1500000000000L, new File(share, "up.txt").lastModified());
    }

    @Test
    public void uploadsFromHostCallback() throws Exception {
        final byte[] data = "from the host".getBytes(StandardCharsets.UTF_8);
        IRemoteCopyCallback source = new IRemoteCopyCallback.Stub() {
            int pos;
            public boolean open(long offset) {pos = (int) offset; return true;}
            // Copies at most toRead bytes from pos and returns 0 once the data is used up; the
            // total length goes to putFileFromCallback separately.
            public int read(byte[] buffer, int toRead) {
                int n = Math.min(toRead, data.length - pos);
                System.arraycopy(data, pos, buffer, 0, n);
                pos += n;
                return n;
            }
            public void close() {}
        };
        assertEquals(0, plugin.putFileFromCallback(source, "/share/cb.txt", 0, data.length, 1500000000000L));
        assertEquals("from the host", read(new File(share, "cb.txt")));
    }

    @Test
    public void makesDirectory() throws Exception {
        // The root is listed before the first change, the order in which a host browses and then
        // acts.
        plugin.listDirectory("/");
        assertTrue(plugin.makeDirectory("/share/new"));
        assertTrue(new File(share, "new").isDirectory());
    }

    @Test
    public void deletesFileAndFolder() throws Exception {
        plugin.listDirectory("/");
        assertTrue(plugin.deleteFile("/share/a.txt"));
        assertTrue(plugin.removeDir("/share/sub"));
        assertEquals(0, share.list().length);
    }

    @Test
    public void renamesAndRefusesExistingTarget() throws Exception {
        plugin.listDirectory("/");
        assertEquals(0, plugin.renameMoveFile("/share/a.txt", "/share/b.txt", true, false, 5, 0));
        assertEquals("hello", read(new File(share, "b.txt")));
        assertFalse(new File(share, "a.txt").exists());
        write(new File(share, "c.txt"), "keep");
        // c.txt already exists, so the rename is refused with RESULT_EXISTS and c.txt keeps its
        // content.
        assertEquals(PluginFunctions.RESULT_EXISTS, plugin.renameMoveFile("/share/b.txt", "/share/c.txt", true, false, 5, 0));
        assertEquals("keep", read(new File(share, "c.txt")));
        // A target at the top level, outside any shared folder, is refused with RESULT_DENIED.
        assertEquals(PluginFunctions.RESULT_DENIED, plugin.renameMoveFile("/share/b.txt", "/x.txt", false, false, 5, 0));
    }

    @Test
    public void logsInWithStoredCredentials() throws Exception {
        addUser();
        app.getSharedPreferences("credentials", 0).edit().putString("127.0.0.1_user", "joe")
                .putString("127.0.0.1_pass", Utilities.encodePassword("secret")).commit();
        assertEquals(List.of("a.txt", "sub/"), names(plugin.listDirectory("/share/")));
    }

    @Test
    public void asksForLoginAndRemembersUser() throws Exception {
        addUser();
        // The listing blocks until the prompt is answered, so it runs on its own thread while this
        // thread drives the prompt.
        FutureTask<List> listing = new FutureTask<>(() -> plugin.listDirectory("/share/"));
        new Thread(listing).start();
        CredentialsActivity prompt = Robolectric.buildActivity(CredentialsActivity.class, waitForIntent(CredentialsActivity.class)).setup().get();
        ((EditText) prompt.dialog.findViewById(R.id.editUser)).setText("joe ");
        ((EditText) prompt.dialog.findViewById(R.id.editPass)).setText("secret");
        // The user name was typed as "joe " with a trailing space, and the stored name must be
        // "joe".
        prompt.dialog.findViewById(R.id.okbtn).performClick();
        assertEquals(List.of("a.txt", "sub/"), names(listing.get(30, TimeUnit.SECONDS)));
        assertEquals("joe", app.getSharedPreferences("credentials", 0).getString("127.0.0.1_user", null));
        // A password entered in the prompt is not remembered, only the user name.
        assertFalse(app.getSharedPreferences("credentials", 0).contains("127.0.0.1_pass"));
    }

    @Test
    public void logsInWhenTheRightPasswordFollowsAWrongOne() throws Exception {
        addUser();
        FutureTask<List> listing = new FutureTask<>(() -> plugin.listDirectory("/share/"));
        new Thread(listing).start();
        // After the wrong password a second prompt must appear, so each round waits for a new
        // intent.
        for (String password : new String[] {"wrong", "secret"}) {
            CredentialsActivity prompt = Robolectric.buildActivity(CredentialsActivity.class, waitForIntent(CredentialsActivity.class)).setup().get();
            ((EditText) prompt.dialog.findViewById(R.id.editUser)).setText("joe");
            ((EditText) prompt.dialog.findViewById(R.id.editPass)).setText(password);
            prompt.dialog.findViewById(R.id.okbtn).performClick();
        }
        assertEquals(List.of("a.txt", "sub/"), names(listing.get(30, TimeUnit.SECONDS)));
    }

    @Test
    public void disconnectDropsConnection() throws Exception {
        plugin.listDirectory("/");
        // The address is saved again so the test also shows that disconnect clears it.
        connect("/1234");
        // Disconnect returns an empty string, logs "DISCONNECT /", clears the saved server, and
        // the next makeDirectory fails without creating anything.
        assertEquals("", plugin.disconnect("/"));
        assertTrue(messages.contains("DISCONNECT /"));
        assertNull(app.consumeSavedServer(false));
        assertFalse(plugin.makeDirectory("/share/new"));
        assertFalse(new File(share, "new").exists());
    }

    @Test
    public void showsNotificationWhileConnected() throws Exception {
        ForegroundService notifier = Robolectric.buildService(ForegroundService.class).create().get();
        // bindService from the app now returns the binder of this notifier instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ForegroundService.class), notifier.onBind(null));
        plugin.listDirectory("/");
        // the host starts the loading screen, which starts the notification from the front
        assertTrue(Robolectric.buildActivity(LoadingActivity.class, waitForIntent(LoadingActivity.class)).setup().get().isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records started services, so the recorded intent is delivered to the
        // notifier by hand.
        notifier.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits up to 100 × 50 ms, 5 s, for notification 1 to be posted.
        for (int i = 0; i < 100 && shadowOf(notifications).getNotification(1) == null; i++) Thread.sleep(50);
        Notification shown = shadowOf(notifications).getNotification(1);
        assertEquals("127.0.0.1:" + server.getPort() + "/1234", shown.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((shadowOf(shown.contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
        plugin.disconnect("/");
        // Disconnecting removes the notification.
        assertNull(shadowOf(notifications).getNotification(1));
    }

    @Test
    public void showsSharedTextOfInfoPath() throws Exception {
        server.addRoot("shared text");
        connect(PicoServer.textPath);
        // Connecting to the text path gives no listing; the text lands on the clipboard once the
        // main looper runs.
        assertNull(plugin.listDirectory("/"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("shared text", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
    }

    @Test
    public void appliesHostSettings() throws Exception {
        plugin.applySetting("LIGHT", 0, PluginFunctions.SETTING_THEME);
        assertEquals(1, app.themeMode);
        plugin.applySetting("DARK", 0, PluginFunctions.SETTING_THEME);
        assertEquals(0, app.themeMode);
        plugin.applySetting("300", 0, PluginFunctions.SETTING_DELAY);
        // "soon" is not a number, so the delay stays at 300.
        plugin.applySetting("soon", 0, PluginFunctions.SETTING_DELAY);
        assertEquals(300, app.delaySetting);
        plugin.applySetting("de_AT", 0, PluginFunctions.SETTING_LANGUAGE);
        assertEquals(new Locale("de", "AT"), app.overrideLocale);
        assertEquals("de", app.getResources().getConfiguration().locale.getLanguage());
        // An empty value under setting 4096 clears the override locale.
        plugin.applySetting("", 0, 4096);
        assertNull(app.overrideLocale);
    }

    @Test
    public void showsAboutWithLicence() throws Exception {
        // "properties" on the root returns 1 and asks the host to open AboutActivity, while "open"
        // on a file returns -1.
        assertEquals(1, plugin.executeFile(new String[] {"/"}, "properties"));
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, waitForIntent(AboutActivity.class)).setup().get();
        assertTrue(((TextView) about.findViewById(R.id.abouttext)).getText().length() > 0);
        assertEquals(-1, plugin.executeFile(new String[] {"/share/a.txt"}, "open"));
    }
}
