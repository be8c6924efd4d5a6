/*
 * Robolectric tests for the send screen, with two test shadow classes for the Wi-Fi hotspot and
 * Wi-Fi Direct. setUp confirms the privacy policy, grants permissions and sets a loopback Wi-Fi
 * address. It also installs DeviceDocuments with a persisted grant on SHARED_TREE_URI, and builds
 * a share folder holding a.txt, b.txt and folder/c.txt. Each test starts the screen with the kind
 * of intent the host file manager or another app sends. It then reads the URL from urlView and
 * decodes the QR code shown in imageView1. http() makes real requests to the server on a
 * background thread, while waitFor keeps running the main looper so work the server posts there
 * can finish. tearDown stops the server after each test.
 */
package com.dravero.tcplugins.wifitransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.tcplugins.FileSystem.LoadingActivity;
import com.android.tcplugins.FileSystem.PicoServer;
import com.android.tcplugins.FileSystem.Utilities;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** The send screen, started as the host file manager or another app starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HotspotWifiManager.class, DeviceP2pManager.class})
public class WifiSendActivityTest {
    TcApplication app;
    // dir is the share folder; a and b are files in it, and folder is its subfolder holding c.txt.
    File dir, a, b, folder;

    @Before
    public void setUp() throws Exception {
        app = (TcApplication) RuntimeEnvironment.getApplication();
        // A confirmed policy keeps the screen from waiting on the privacy policy screen.
        app.getSharedPreferences("WifiSend", 0).edit().putBoolean("confirmedPrivacyPolicy", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.NEARBY_WIFI_DEVICES);
        setWifiAddress("127.0.0.1");
        // The host file manager's tree, granted as its own grant flow leaves it.
        DeviceDocuments.install();
        // Read and write are granted on SHARED_TREE_URI, the tree the screen uses.
        app.getContentResolver().takePersistableUriPermission(Uri.parse(WifiSendActivity.SHARED_TREE_URI),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        dir = new File(Environment.getExternalStorageDirectory(), "share");
        folder = new File(dir, "folder");
        // mkdirs also creates the share folder, so the writes below have their parents.
        folder.mkdirs();
        a = write(new File(dir, "a.txt"), "alpha");
        b = write(new File(dir, "b.txt"), "beta");
        // c.txt exists only in the subfolder, so the upload test can check that an overwrite is
        // refused and then allowed.
        write(new File(folder, "c.txt"), "gamma");
    }

    @After
    public void tearDown() {
        app.stopServer();
    }

    void setWifiAddress(String ip) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // With a null ip, the connection info has no address. The hotspot tests use this to show
        // the screen no network.
        if (ip != null)
            shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf((WifiManager) app.getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    static String read(File f) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
    }

    static File write(File f, String text) throws Exception {
        try (FileOutputStream os = new FileOutputStream(f)) {
            os.write(text.getBytes("UTF-8"));
        }
        return f;
    }

    Intent share(String action) {
        // Gives any action an explicit target, so the screen gets the intent exactly as built.
        return new Intent(action).setClass(app, WifiSendActivity.class);
    }

    static WifiSendActivity start(Intent intent) {
        WifiSendActivity activity = Robolectric.buildActivity(WifiSendActivity.class, intent).setup().get();
        // Runs what the screen posted while starting, so the URL and QR code are in place when the
        // test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    WifiSendActivity shareAll() {
        // Two files and a folder, counted by the screen as "2" files and "1" folder.
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(Uri.fromFile(a), Uri.fromFile(b), Uri.fromFile(folder)));
        return start(share(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
    }

    static String text(WifiSendActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The address on this machine: 127.0.0.1 with the shown URL's port and path. */
    static String local(String url) {
        Uri uri = Uri.parse(url);
        return "http://127.0.0.1:" + uri.getPort() + uri.getPath();
    }

    /** Decodes the QR code that the screen shows. */
    static String qr(WifiSendActivity activity) throws Exception {
        // Expects the image view to hold a BitmapDrawable; any other drawable fails the cast.
        Bitmap bmp = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView1)).getDrawable()).getBitmap();
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] pixels = new int[w * h];
        // The ARGB pixels feed RGBLuminanceSource, which turns them into grey values for the
        // reader.
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        // the code is drawn pure and upright: read as such, or some codes' format bits are missed
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))),
                Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    /** "code body" of a request made from another thread while the screen keeps running (the server may ask it). */
    static String http(String method, String url, String body, OkHttpClient client) throws Exception {
        OkHttpClient c = client != null ? client : new OkHttpClient();
        FutureTask<String> task = new FutureTask<>(() -> {
            // A null body sends no request body, as GET needs; otherwise the text is sent as UTF-8
            // bytes, as for PUT.
            Request request = new Request.Builder().url(url).method(method, body == null ? null : RequestBody.create(body.getBytes("UTF-8"))).build();
            try (Response r = c.newCall(request).execute()) {
                // Gives, for example, "200 <listing...>" or "403 ...". The tests look only at the
                // start or check what it contains.
                return r.code() + " " + r.body().string();
            }
        });
        // Requesting on the test thread would block the main looper while the server may need it.
        // The call runs on its own thread while waitFor keeps the looper going.
        new Thread(task).start();
        waitFor(task::isDone);
        // Returns the result once done. An exception from the request comes back wrapped in
        // ExecutionException.
        return task.get();
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        // At most 300 rounds, each moving the main looper's clock 100 ms ahead and sleeping 20 ms.
        // That is up to 30 s of looper time and at least 6 s of real time.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static void press(int button) {
        // Clicks a button of the latest AlertDialog, such as BUTTON_POSITIVE, then runs what the
        // click posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sharingFilesAndAFolderServesThemAndShowsTheUrlAsQrCode() throws Exception {
        WifiSendActivity activity = shareAll();
        String url = text(activity, R.id.urlView);
        assertTrue(url, url.startsWith("http://127.0.0.1:"));
        // The QR code carries exactly the text shown under it.
        assertEquals(url, qr(activity));
        assertEquals(app.getString(R.string.check_files) + ": 2\n" + app.getString(R.string.check_folders) + ": 1",
                text(activity, R.id.textView3));
        // A GET on the root lists every shared item.
        String listing = http("GET", local(url), null, null);
        assertTrue(listing, listing.startsWith("200") && listing.contains("a.txt") && listing.contains("b.txt") && listing.contains("folder"));
    }

    @Test
    public void sendingOneFileServesIt() throws Exception {
        // A single file is shared as ACTION_SEND with EXTRA_STREAM, and only that file is listed.
        WifiSendActivity activity = start(share(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(a)).setType("text/plain"));
        String listing = http("GET", local(text(activity, R.id.urlView)), null, null);
        assertTrue(listing, listing.startsWith("200") && listing.contains("a.txt") && !listing.contains("b.txt"));
    }

    @Test
    public void aSharedLinkIsShownAsQrCodeWithoutServer() throws Exception {
        // A shared text link is shown as it is, both as text and as a QR code, with "URL" as the
        // summary and no server started.
        WifiSendActivity activity = start(share(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "https://example.org/page").setType("text/plain"));
        assertEquals("https://example.org/page", qr(activity));
        assertEquals("https://example.org/page", text(activity, R.id.urlView));
        assertEquals("URL", text(activity, R.id.textView3));
        assertFalse(app.isServerCreated());
        Button button = activity.findViewById(R.id.buttonStartStop);
        // With no server, the only button cancels, and pressing it closes the screen.
        assertEquals(app.getString(R.string.button_cancel), button.getText().toString());
        button.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aListFileServesTheListedItems() throws Exception {
        // The list file names one path per line: here the file a and the subfolder. Its name
        // contains a space and ends in .x-1wifilink.
        File list = write(new File(dir, "two items.x-1wifilink"), a.getPath() + "\n" + folder.getPath());
        // Opened with ACTION_VIEW, the screen serves just the listed items, so b.txt must not show
        // up.
        WifiSendActivity activity = start(share(Intent.ACTION_VIEW).setData(Uri.fromFile(list)));
        String listing = http("GET", local(text(activity, R.id.urlView)), null, null);
        assertTrue(listing, listing.contains("a.txt") && listing.contains("folder") && !listing.contains("b.txt"));
    }

    @Test
    public void theButtonStopsAndRestartsTheServer() throws Exception {
        WifiSendActivity activity = shareAll();
        String url = text(activity, R.id.urlView);
        Button button = activity.findViewById(R.id.buttonStartStop);
        // The first click stops serving. The URL clears, the button offers to start, and the old
        // URL answers 403 rather than the listing.
        button.performClick();
        assertEquals("", text(activity, R.id.urlView));
        assertEquals(app.getString(R.string.button_start_server), button.getText().toString());
        assertTrue(http("GET", local(url), null, null).startsWith("403"));
        // The second click restarts serving on the same URL.
        button.performClick();
        assertEquals(url, text(activity, R.id.urlView));
        assertTrue(http("GET", local(url), null, null).startsWith("200"));
    }

    @Test
    public void aStopShareStopsTheServerAndClosesTheScreen() throws Exception {
        // A controller is kept so the test can pause, deliver a new intent and destroy the same
        // screen.
        ActivityController<WifiSendActivity> controller = Robolectric.buildActivity(WifiSendActivity.class,
                share(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(Uri.fromFile(a))))).setup();
        shadowOf(Looper.getMainLooper()).idle();
        String url = local(text(controller.get(), R.id.urlView));
        controller.pause().newIntent(share(Intent.ACTION_SEND).setData(Uri.parse("content://stop"))).resume(); // as Android delivers it
        // Gives 600 ms of looper time for the stop and the closing of the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(controller.get().isFinishing());
        assertTrue(http("GET", url, null, null).startsWith("403"));
        // Tears the screen down before checking that nothing keeps serving or notifying.
        controller.pause().stop().destroy();
        assertStoppedWithoutNotification();
    }

    @Test
    public void theNotificationsStopLeavesTheScreenStopped() throws Exception {
        ActivityController<WifiSendActivity> controller = Robolectric.buildActivity(WifiSendActivity.class,
                share(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(a))).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Notification 2 is the one shown while serving; its first action is Stop.
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2);
        controller.pause();
        // The Stop action runs while the screen is paused, as it would from the notification
        // shade.
        Robolectric.buildActivity(LoadingActivity.class, shadowOf(shown.actions[0].actionIntent).getSavedIntent()).setup();
        // After resuming, the screen must show the stopped state: an empty URL and a Start button.
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(controller.get(), R.id.urlView));
        assertEquals(app.getString(R.string.button_start_server), ((Button) controller.get().findViewById(R.id.buttonStartStop)).getText().toString());
        assertStoppedWithoutNotification();
    }

    void assertStoppedWithoutNotification() {
        assertFalse(app.isServerCreated());
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2));
        assertFalse(app.notificationShown); // ends FileOperationService's loop
    }

    @Test
    public void themeAndLanguageExtrasApply() throws Exception {
        // Theme LIGHT sets themeMode 1 and locale "de_AT" becomes Locale("de", "AT"). Then DARK
        // sets 0, and an empty locale clears the override to null.
        start(share(Intent.ACTION_MAIN).putExtra("theme", "LIGHT").putExtra("locale", "de_AT"));
        assertEquals(1, app.themeMode);
        assertEquals(new Locale("de", "AT"), app.overrideLocale);
        start(share(Intent.ACTION_MAIN).putExtra("theme", "DARK").putExtra("locale", ""));
        assertEquals(0, app.themeMode);
        assertEquals(null, app.overrideLocale);
    }

    @Test
    public void lanWlanSwitchesBetweenTheTwoAddresses() throws Exception {
        WifiSendActivity activity = shareAll();
        // lastUrl is the WLAN URL. The LAN URL is a copy with the host replaced by localhost, set
        // as the app's ipAddress.
        String wlan = app.lastUrl, lan = wlan.replace("127.0.0.1", "localhost");
        app.ipAddress = lan;
        Button button = activity.findViewById(R.id.buttonLanWlan);
        // Switching to LAN shows the LAN URL and QR code, and stores preferLan as true. The button
        // then reads "WLAN", offering the way back.
        button.performClick();
        assertEquals(lan, text(activity, R.id.urlView));
        assertEquals(lan, qr(activity));
        assertEquals("WLAN", button.getText().toString());
        assertTrue(app.getSharedPreferences("WifiSend", 0).getBoolean("preferLan", false));
        button.performClick();
        assertEquals(wlan, text(activity, R.id.urlView));
        // The default true means the test only passes if false was actually written.
        assertFalse(app.getSharedPreferences("WifiSend", 0).getBoolean("preferLan", true));
    }

    @Test
    public void theSharedNamesAreCopiedToTheClipboard() throws Exception {
        WifiSendActivity activity = shareAll();
        // Tapping the summary opens a dialog; its positive button copies the shared names to the
        // clipboard.
        activity.findViewById(R.id.textView3).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        String clip = ((ClipboardManager) app.getSystemService(ClipboardManager.class)).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(clip, clip.contains("a.txt") && clip.contains("b.txt") && clip.contains("folder"));
    }

    @Test
    public void shareSendsTheUrlToAnotherApp() {
        WifiSendActivity activity = shareAll();
        shadowOf(activity).clickMenuItem(R.id.menu_share);
        // The started activity carries the real send intent under EXTRA_INTENT, with the shown URL
        // as its text.
        Intent inner = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(text(activity, R.id.urlView), inner.getStringExtra(Intent.EXTRA_TEXT));
        // Chosen in turn, the screen closes at once rather than sharing its own address.
        assertTrue(Robolectric.buildActivity(WifiSendActivity.class, inner).create().get().isFinishing());
    }

    @Test
    public void aLauncherLinkServesTheSameItemsAgain() throws Exception {
        WifiSendActivity activity = shareAll();
        shadowOf(activity).clickMenuItem(R.id.menu_createlink);
        Dialog dialog = activity.configureDialog;
        ((EditText) dialog.findViewById(R.id.editLabel)).setText("My items");
        // The image button asks for an image with REQUEST_IMAGE_PICK. No result is delivered, so
        // the link keeps its default image.
        dialog.findViewById(R.id.imageButton1).performClick();
        assertEquals(WifiSendActivity.REQUEST_IMAGE_PICK, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // OK pins a shortcut with the typed label.
        dialog.findViewById(R.id.ok).performClick();
        ShortcutInfo link = app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        assertEquals("My items", link.getShortLabel().toString());
        // The server is stopped so that opening the link's intent has to serve the same three
        // items from scratch.
        app.stopServer();
        String listing = http("GET", local(text(start(link.getIntent()), R.id.urlView)), null, null);
        assertTrue(listing, listing.contains("a.txt") && listing.contains("b.txt") && listing.contains("folder"));
    }

    @Test
    public void theConfigureDialogSetsPortAndConnectionKinds() throws Exception {
        WifiSendActivity activity = shareAll();
        int oldPort = Uri.parse(text(activity, R.id.urlView)).getPort(), port;
        // Binding port 0 and closing the socket again yields a port that is free at that moment.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        shadowOf(activity).clickMenuItem(R.id.menu_configure);
        Dialog dialog = activity.configureDialog;
        ((EditText) dialog.findViewById(R.id.editPortNumber)).setText("" + port);
        CheckBox quick = dialog.findViewById(R.id.checkQuickConnect), permanent = dialog.findViewById(R.id.checkPermanentConnection);
        quick.setChecked(false);
        // With the permanent connection still off, unchecking quick connect leaves it checked.
        assertTrue(quick.isChecked());
        permanent.setChecked(true);
        // The permanent URL is shown with the old port and the path /8888, because the new port is
        // not applied yet.
        assertEquals("URL: http://127.0.0.1:" + oldPort + "/8888", text(activity.configureDialog.findViewById(R.id.urlPermanent)));
        dialog.findViewById(R.id.privacy).performClick();
        // The privacy button opens the online policy URL.
        assertEquals(TcApplication.privacyPolicyUrl, shadowOf(activity).getNextStartedActivity().getDataString());
        // Dismissing applies the settings; the permanent connection is then refused.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Without users the permanent address is refused.
        assertEquals(app.getString(R.string.error_noUsersDefined), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Only the permanent connection is refused. The new port is saved and already serves.
        assertFalse(app.permanentConnection);
        assertEquals(port, app.getSharedPreferences("WifiSend", 0).getInt("portNumber", 0));
        String url = text(activity, R.id.urlView);
        assertEquals(port, Uri.parse(url).getPort());
        assertTrue(http("GET", local(url), null, null).startsWith("200"));
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void aUserAddedLogsInOnThePermanentAddressAndCanBeDeleted() throws Exception {
        WifiSendActivity activity = shareAll();
        shadowOf(activity).clickMenuItem(R.id.menu_configure);
        Dialog dialog = activity.configureDialog;
        ((CheckBox) dialog.findViewById(R.id.checkPermanentConnection)).setChecked(true);
        dialog.findViewById(R.id.add).performClick();
        ((EditText) activity.addUserDialog.findViewById(R.id.editUser)).setText("bob ");
        ((EditText) activity.addUserDialog.findViewById(R.id.editPassword)).setText("secret");
        // The name "bob " is trimmed to "bob", both in the list and as the preferences key.
        activity.addUserDialog.findViewById(R.id.Button01).performClick();
        ListView list = dialog.findViewById(R.id.list);
        assertEquals("bob", list.getAdapter().getItem(0));
        // The stored value is the MD5 hex of "user:realm:password", the HA1 value of HTTP digest
        // authentication, so the password itself is not stored.
        assertEquals(PicoServer.md5Hex("bob:" + PicoServer.getRealm(app) + ":secret"), app.getSharedPreferences("users", 0).getString("bob", null));
        // Dismissing restarts the server with the permanent address enabled.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // the restarted server may have taken the next port while the old one was still closing
        int port = Uri.parse(text(activity, R.id.urlView)).getPort();
        // The permanent address is /8888/ on the current port.
        String permanent = "http://127.0.0.1:" + port + "/8888/";
        // Without credentials, the permanent address answers 401.
        assertTrue(http("GET", permanent, null, null).startsWith("401"));
        // OkHttp's digest authenticator answers the 401 challenge with bob's name and password.
        OkHttpClient login = new OkHttpClient.Builder().authenticator(new DigestAuthenticator(new Credentials("bob", "secret"))).build();
        String listing = http("GET", permanent, null, login);
        assertTrue(listing, listing.startsWith("200") && listing.contains("a.txt"));

        shadowOf(activity).clickMenuItem(R.id.menu_configure);
        list = activity.configureDialog.findViewById(R.id.list);
        // A long press on the first user asks to delete it, and the positive button confirms.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(app.getSharedPreferences("users", 0).contains("bob"));
    }

    @Test
    public void theUploadAndOverwriteSwitchesActOnTheServer() throws Exception {
        WifiSendActivity activity = shareAll();
        String target = local(text(activity, R.id.urlView)) + "/folder/";
        // While uploads are off, a PUT is refused with 403.
        assertTrue(http("PUT", target + "new.txt", "one", null).startsWith("403"));
        CheckBox uploads = activity.findViewById(R.id.checkUploads), overwrite = activity.findViewById(R.id.checkOverwrite);
        // Turning uploads on also shows the overwrite switch.
        uploads.performClick();
        assertEquals(View.VISIBLE, overwrite.getVisibility());
        // "%20" is decoded, so the file is created as "new one.txt"; any 2xx status passes.
        assertTrue(http("PUT", target + "new%20one.txt", "one", null).startsWith("20"));
        assertEquals("one", read(new File(folder, "new one.txt")));
        // With overwrite off, replacing the existing c.txt gives 409 and leaves it unchanged.
        assertTrue(http("PUT", target + "c.txt", "two", null).startsWith("409"));
        overwrite.performClick();
        assertTrue(http("PUT", target + "c.txt", "two", null).startsWith("20"));
        assertEquals("two", read(new File(folder, "c.txt")));
        // Both switches are also stored in the "WifiSend" preferences.
        assertTrue(app.getSharedPreferences("WifiSend", 0).getBoolean("uploads", false));
        assertTrue(app.getSharedPreferences("WifiSend", 0).getBoolean("overwrite", false));
    }

    @Test
    public void withoutNetworkAHotspotIsStartedAndItsNameAndPasswordShown() throws Exception {
        // No Wi-Fi address, as when the phone is in no network.
        setWifiAddress(null);
        WifiSendActivity activity = shareAll();
        activity.showHotspotDialog(false); // what the screen shows when it finds no address
        // Button02 starts the hotspot.
        activity.hotspotDialog.findViewById(R.id.Button02).performClick();
        // networkSummary becomes non-empty once the hotspot is up.
        waitFor(() -> app.networkSummary.length() > 0);
        String url = app.serverHost;
        assertTrue(url, url.startsWith("http://127.0.0.1:"));
        // The URL view shows the network name, then ", ", the localized password label and the
        // password.
        assertTrue(text(activity, R.id.urlView), text(activity, R.id.urlView).contains("AndroidShare_1234, " + app.getString(R.string.password) + " pass1234"));
        // The QR text is the URL, a NUL, "*" with the network name, a NUL, and the password, the
        // same "*" form the receive screen joins as a Wi-Fi network.
        assertEquals(url + "\0*AndroidShare_1234\0pass1234", qr(activity));
        // A rotation keeps the network under the URL.
        activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
        assertTrue(text(activity, R.id.urlView), text(activity, R.id.urlView).contains("AndroidShare_1234"));
    }

    @Test
    public void aHotspotPasswordOfARequestedLengthIsGenerated() throws Exception {
        setWifiAddress(null);
        // With defaultAccessPoint off, the stored password text "50" is a requested length; the
        // next lines expect a generated key of 50 characters.
        app.getSharedPreferences("WifiSend", 0).edit().putBoolean("defaultAccessPoint", false)
                .putString("accessPointPassword", Utilities.encodePassword("50")).commit();
        WifiSendActivity activity = shareAll();
        activity.showHotspotDialog(false);
        activity.hotspotDialog.findViewById(R.id.Button02).performClick();
        // The key is generated synchronously by the click, before the hotspot comes up.
        assertEquals(50, app.hotspotConfig.preSharedKey.length());
        waitFor(() -> app.networkSummary.length() > 0);
    }

    @Test
    public void withoutNetworkAWifiDirectGroupIsStartedAndItsNameAndPasswordShown() throws Exception {
        WifiSendActivity activity = shareAll();
        // Cleared so the wait below can see that the click created a new channel.
        WifiDirectManager.channel = null;
        activity.showHotspotDialog(false);
        // Button03 starts a Wi-Fi Direct group instead of a hotspot.
        activity.hotspotDialog.findViewById(R.id.Button03).performClick();
        waitFor(() -> WifiDirectManager.channel != null);
        // The group name, passphrase and owner are handed back through the shadow as if the group
        // had formed.
        WifiP2pGroup group = new WifiP2pGroup();
        group.setNetworkName("DIRECT-xy-Send");
        group.setPassphrase("p2ppass12");
        group.setOwner(new WifiP2pDevice());
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
        ShadowWifiP2pManager p2p = shadowOf(WifiDirectManager.wifiManager);
        p2p.setGroupInfo(WifiDirectManager.channel, group);
        p2p.setConnectionInfo(WifiDirectManager.channel, info);
        waitFor(() -> app.networkSummary.length() > 0);
        assertTrue(text(activity, R.id.urlView), text(activity, R.id.urlView).contains("DIRECT-xy-Send, " + app.getString(R.string.password) + " p2ppass12"));
        // Here the network name follows the NUL directly, without the "*" used for a hotspot.
        assertEquals(app.serverHost + "\0DIRECT-xy-Send\0p2ppass12", qr(activity));
        // The Wi-Fi Direct instructions replace the usual ones.
        assertEquals(app.getString(R.string.send_wifi_direct_instructions), text(activity, R.id.wifiInstructionsView));
    }
}
