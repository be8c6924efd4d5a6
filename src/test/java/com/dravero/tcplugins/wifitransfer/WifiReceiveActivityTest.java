/*
 * Robolectric tests for the receive screen. setUp confirms the policy, grants permissions and
 * registers a back camera. start() brings up the screen's surface and idles the main looper until
 * the camera runs. scan() then feeds the camera's preview callback a frame holding a QR code. The
 * decoded text decides the path. If the screen was started with the "internal" extra, a transfer
 * address goes to app.pendingName; otherwise it is saved and the host is started. With "*" network
 * details the screen joins a Wi-Fi network first, and with "?" it joins a Wi-Fi Direct group. A
 * link is offered to open, and other text is copied. Typed addresses go through the edit field,
 * the button or the Enter key.
 */
package com.dravero.tcplugins.wifitransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;

import com.android.tcplugins.FileSystem.MySocket;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The receive screen: a scanned or typed transfer address is handed on to the plug-in or the host. */
@RunWith(RobolectricTestRunner.class)
public class WifiReceiveActivityTest {
    /**
     * The expected transfer address: http, loopback, port 8081, path /1234. Typed input without
     * the scheme must be completed to exactly this.
     */
    static final String SERVER = "http://127.0.0.1:8081/1234";
    TcApplication app;

    @Before
    public void setUp() {
        app = (TcApplication) RuntimeEnvironment.getApplication();
        // With the policy already confirmed, the screen does not wait on the privacy policy
        // screen. receiveInfo is also stored as false.
        app.getSharedPreferences("WifiSend", 0).edit().putBoolean("confirmedPrivacyPolicy", true)
                .putBoolean("receiveInfo", false).commit();
        // Granting these up front keeps permission requests out of the flow, except where a test
        // denies one again.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.ACCESS_FINE_LOCATION);
        // Registered as camera 0 with a back-facing, 90-degree orientation, so the screen finds a
        // camera to open.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** Starts the screen, lets the surface come up and the delayed camera start run. */
    WifiReceiveActivity start(boolean internal) {
        Intent intent = new Intent(app, WifiReceiveActivity.class);
        // The "internal" extra marks a start by the plug-in. The tests expect pendingName to be
        // set then, and the host to be started otherwise.
        if (internal) intent.putExtra("internal", true);
        WifiReceiveActivity activity = Robolectric.buildActivity(WifiReceiveActivity.class, intent).setup().get();
        SurfaceView view = (SurfaceView) activity.dialog.findViewById(R.id.surfaceView1);
        SurfaceHolder holder = view.getHolder();
        // Iterates over a copy of the callback list, so a callback that adds or removes callbacks
        // while running does not disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // Advances the main looper's clock by 200 ms so the delayed camera start runs before the
        // test scans.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return activity;
    }

    /** Hands the camera's preview callback one NV21 frame that shows text as a QR code. */
    static void scan(WifiReceiveActivity activity, String text) throws Exception {
        int w = activity.previewSize.x, h = activity.previewSize.y;
        // The code is 40 pixels smaller than the preview height. For example, with a 640x480
        // preview it is 440x440, placed at left 100 and top 20, leaving a white margin.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, h - 40, h - 40);
        // An NV21 frame is w*h luminance bytes followed by w*h/2 chroma bytes, so 640x480 gives
        // 460800 bytes. Only the luminance plane is drawn into below.
        byte[] frame = new byte[w * h * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 255);
        int left = (w - matrix.getWidth()) / 2, top = (h - matrix.getHeight()) / 2;
        for (int y = 0; y < matrix.getHeight(); y++)
            for (int x = 0; x < matrix.getWidth(); x++)
                if (matrix.get(x, y)) frame[(top + y) * w + left + x] = 0;
        assertTrue("camera opened", activity.camera != null);
        // Delivers the frame as if the camera produced it, which starts decoding.
        shadowOf(activity.camera).invokePreviewCallback(frame);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of running the main looper and sleeping 15 ms. The sleep gives time to
        // work that does not run on the main looper.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(15);
        }
        // Checked once more after the loop, so running out of rounds fails with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    static void clickLatestDialogButton(String label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ArrayList<View> found = new ArrayList<>();
        // Finds views by their visible text, so the button is found by its label rather than by an
        // id.
        dialog.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        assertFalse("button " + label, found.isEmpty());
        found.get(0).performClick();
        // Runs whatever the click posted, such as a permission request or a started activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scannedAddressGoesToPluginWhenStartedByIt() throws Exception {
        WifiReceiveActivity activity = start(true);
        scan(activity, SERVER);
        // The scan is handled asynchronously, so the test waits for the address to arrive before
        // comparing it.
        waitFor(() -> app.pendingName != null);
        assertEquals(SERVER, app.pendingName);
        waitFor(activity::isFinishing);
    }

    @Test
    public void scannedAddressIsSavedAndHostStartedWhenStandalone() throws Exception {
        WifiReceiveActivity activity = start(false);
        scan(activity, SERVER);
        waitFor(activity::isFinishing);
        // Standalone, the address is stored under "server" in the "WifiScan" preferences instead
        // of going into pendingName.
        assertEquals(SERVER, app.getSharedPreferences("WifiScan", 0).getString("server", null));
        Intent host = shadowOf(activity).getNextStartedActivity();
        // The host is started with this fixed data URI and an explicit component.
        assertEquals("content://///wifitransfer", host.getData().toString());
        assertTrue(host.getComponent() != null);
        assertNull(app.pendingName);
    }

    /** The phone is in the WiFi network ssid, with this machine's address. */
    void inNetwork(String ssid) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @Test
    public void scannedNetworkDetailsJoinThatNetworkFirst() throws Exception {
        // The static is cleared so the wait below can see the screen set it while joining a
        // network.
        TcApplication.connectivityManager = null;
        inNetwork("OtherNet");
        WifiReceiveActivity activity = start(true);
        // The scanned text holds the address, a NUL, "*" with the network name, a NUL, and the
        // password. The "*" form leads to a network callback being registered.
        scan(activity, SERVER + "\0*TestNet\0secret-password");
        // Waits until the screen has requested the network, which shows up as a registered
        // callback.
        waitFor(() -> TcApplication.connectivityManager != null
                && !shadowOf(TcApplication.connectivityManager).getNetworkCallbacks().isEmpty());
        ConnectivityManager.NetworkCallback callback =
                shadowOf(TcApplication.connectivityManager).getNetworkCallbacks().iterator().next();
        assertTrue(callback instanceof WifiNetworkCallback);
        // The phone is moved into TestNet before onAvailable, so the screen finds the right
        // network and hands the address on.
        inNetwork("TestNet");
        // Any network instance will do here; 7 is just its id.
        callback.onAvailable(ShadowNetwork.newInstance(7));
        waitFor(() -> app.pendingName != null);
        assertEquals(SERVER, app.pendingName);
    }

    @Test
    public void aNetworkAlreadyJoinedIsNotJoinedAgain() throws Exception {
        TcApplication.connectivityManager = null;
        inNetwork("TestNet");
        WifiReceiveActivity activity = start(true);
        scan(activity, SERVER + "\0*TestNet\0secret-password");
        waitFor(() -> app.pendingName != null);
        assertEquals(SERVER, app.pendingName);
        // Already in TestNet, the screen hands the address on without ever setting
        // connectivityManager.
        assertNull(TcApplication.connectivityManager);
    }

    @Test
    @Config(shadows = DeviceP2pManager.class)
    public void scannedWifiDirectDetailsJoinTheGroupOwnerFirst() throws Exception {
        inNetwork("OtherNet");
        WifiReceiveActivity activity = start(true);
        // With "?" before the network name, the screen goes the Wi-Fi Direct way and registers a
        // WifiP2pIntentListener.
        scan(activity, SERVER + "\0?TestNet\0secret-password");
        waitFor(() -> app.intentListener instanceof WifiP2pIntentListener);
        WifiP2pDevice owner = new WifiP2pDevice();
        owner.deviceAddress = "02:00:00:00:00:01";
        owner.groupCapability = 1; // group owner
        // The List.of result is copied into an ArrayList because List.of gives an immutable list.
        DeviceP2pManager.peers = new WifiP2pDeviceList(new ArrayList<>(List.of(owner)));
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
        // The group is already formed with a loopback owner. The socket target checked at the end
        // therefore becomes 127.0.0.1.
        shadowOf(WifiDirectManager.wifiManager).setConnectionInfo(WifiDirectManager.channel, info);
        // Reporting Wi-Fi Direct as enabled moves the connection to stage 1.
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
        waitFor(() -> WifiDirectManager.connectStage == 1);
        // The peer change lets the screen pick the group owner; connectionStatus 1 and
        // connectedDevice show that it connected to it.
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        waitFor(() -> WifiDirectManager.connectionStatus == 1);
        assertEquals(owner.deviceAddress, WifiDirectManager.connectedDevice.deviceAddress);
        // The connection change is what finally makes the screen hand on the address.
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
        waitFor(() -> app.pendingName != null);
        assertEquals(SERVER, app.pendingName);
        assertEquals(info.groupOwnerAddress, MySocket.targetAddress);
    }

    @Test
    public void typedAddressIsCompletedAndHandedOn() {
        WifiReceiveActivity activity = start(true);
        ((EditText) activity.dialog.findViewById(R.id.editText1)).setText("127.0.0.1:8081/1234");
        activity.dialog.findViewById(R.id.button1).performClick();
        assertEquals(SERVER, app.pendingName);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aKeyOnTheScreenOpensTheTypedAddressOnlyOnEnter() {
        WifiReceiveActivity activity = start(true);
        ((EditText) activity.dialog.findViewById(R.id.editText1)).setText("127.0.0.1:8081/1234");
        View layout = activity.dialog.findViewById(R.id.mainLayout);
        assertTrue(layout.requestFocus()); // as on a device with a keyboard
        // A key other than Enter sets no address and leaves the screen open.
        activity.dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
        assertNull(app.pendingName);
        assertFalse(activity.isFinishing());
        // Enter on the layout submits the typed address, just as the button does.
        activity.dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(SERVER, app.pendingName);
    }

    @Test
    public void aTypedAddressWithANetworkWaitsForTheLocationPermission() {
        // With NEARBY_WIFI_DEVICES denied, an address with Wi-Fi Direct details cannot proceed
        // straight away.
        shadowOf(app).denyPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
        WifiReceiveActivity activity = start(true);
        ((EditText) activity.dialog.findViewById(R.id.editText1)).setText(SERVER + "\0?TestNet\0secret-password");
        activity.dialog.findViewById(R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The screen stays open because it is waiting for permission.
        assertFalse(activity.isFinishing());
        clickLatestDialogButton(app.getResourceString(R.string.button_ok)); // the warning asks for it
        // After the warning is confirmed, a permission request with request code 4 is made.
        assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void emptyAddressIsRefused() {
        WifiReceiveActivity activity = start(true);
        // With an empty field, the click sets no address, starts nothing and keeps the screen
        // open.
        activity.dialog.findViewById(R.id.button1).performClick();
        assertNull(app.pendingName);
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void scannedLinkIsOfferedToOpen() throws Exception {
        WifiReceiveActivity activity = start(true);
        String link = "http://localhost/page.html";
        scan(activity, link);
        // Waits for a dialog other than the screen's own, which is the one offering the link.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != activity.dialog);
        // Choosing Open starts an ACTION_VIEW for the link and closes the screen without setting
        // an address.
        clickLatestDialogButton(app.getResourceString(R.string.button_open));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(link, view.getDataString());
        assertTrue(activity.isFinishing());
        assertNull(app.pendingName);
    }

    @Test
    public void scannedTextIsCopied() throws Exception {
        WifiReceiveActivity activity = start(true);
        String text = "Some plain text from a QR code";
        scan(activity, text);
        // Text that is neither an address nor a link is put on the clipboard, and the screen
        // closes.
        waitFor(activity::isFinishing);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertNull(app.pendingName);
    }
}
