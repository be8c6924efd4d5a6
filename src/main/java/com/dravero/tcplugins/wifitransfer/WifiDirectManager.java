/*
 * Static Wi-Fi Direct controller shared across the app. It holds the single manager and channel
 * and either advertises a local service or creates a group. A worker thread blocks in
 * connectAndWait while main-thread tasks and listeners update volatile fields such as
 * connectedDevice, connectStage, connectionStatus and groupFormed. initialize or initializeManager
 * must set the manager and channel before the other calls; several methods return early or do
 * nothing while those are null.
 */
package com.dravero.tcplugins.wifitransfer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.SystemClock;

import com.android.tcplugins.FileSystem.IRemoteProgressCallback;
import com.android.tcplugins.FileSystem.Utilities;

public class WifiDirectManager {
    public static final int RESULT_CONNECTED = 0;
    public static final int RESULT_UNSUPPORTED = 1;
    public static final int RESULT_DISABLED = 2;
    public static final int RESULT_NOT_FOUND = 3;
    public static final int RESULT_FAILED = 4;
    public static final int RESULT_BUSY = 5;

    /**
     * Set together by initialize or initializeManager, and both cleared when initialize throws.
     */
    static WifiP2pManager wifiManager;
    static WifiP2pManager.Channel channel;
    /**
     * The peer chosen for connection; once it is non-null, further discovery and connect attempts
     * are skipped.
     */
    static volatile WifiP2pDevice connectedDevice;
    /**
     * Progress stage of connectAndWait: 2 marks discovery started, and -2 and -3 map to the busy
     * and unsupported results.
     */
    static volatile int connectStage;
    static volatile boolean peerDiscoveryStarted;
    public static volatile String connectingMessage = "";
    public static volatile int errorCode;
    static WifiP2pManager.PeerListListener peerListListener;
    static String serviceName = "";
    /**
     * A value of -1 ends the connect wait as a failure.
     */
    static volatile int connectionStatus;
    /**
     * 1 means a group formed; any nonzero value ends the connect wait.
     */
    static volatile int groupFormed;
    /**
     * Polled by hasPeers: 0 means no answer yet, and a positive value means peers were found.
     */
    static volatile int peerRequestResult;
    public static boolean serviceRegistered;
    public static boolean connectPending;
    public static boolean discoverPending;
    public static boolean requestPending;

    /**
     * Blocks the calling thread in 100 ms steps while the posted tasks run on the main handler, so
     * it must not be called on the main thread.
     */
    @SuppressLint("NewApi")
    public static int connectAndWait(TcApplication application, String deviceName, IRemoteProgressCallback progressCallback, Dialog progressDialog) {
        connectionStatus = 0;
        groupFormed = 0;
        connectStage = 0;
        connectedDevice = null;
        // All state is reset before posting, so a result left from an earlier attempt cannot end
        // this wait.
        application.mainHandler.post(new P2pInitTask(application, deviceName));
        long startTime = SystemClock.uptimeMillis();
        // The wait ends on failure (-1), a formed group, the 60 s limit, or cancelRequested being
        // set.
        while (connectionStatus != -1 &&
                groupFormed == 0 &&
                Math.abs(SystemClock.uptimeMillis() - startTime) < 60000L &&
                !application.cancelRequested) {
            try {
                Thread.sleep(100L);
            } catch (Throwable _ex) {
            }
            // Each new device address is shown once, through the callback if given or else through
            // the dialog, followed by a 500 ms pause.
            if (connectedDevice != null) {
                try {
                    String progressMsg = application.getResourceString(R.string.progress_connecting_to) +
                            " " + connectedDevice.deviceAddress;
                    if (!progressMsg.equals(connectingMessage)) {
                        connectingMessage = progressMsg;
                        if (progressCallback != null)
                            progressCallback.showMessage(progressMsg, null);
                        else if (progressDialog != null)
                            Utilities.showMessage("", progressMsg);
                        Thread.sleep(500L);
                    }
                } catch (Throwable _ex) {
                }
            } else if (connectStage == 0 &&
                    Math.abs(SystemClock.uptimeMillis() - startTime) > 10000L) {
                // If no device is found within 10 s, one reconnect is posted; stage 2 keeps this
                // branch from firing again.
                connectStage = 2;
                application.mainHandler.post(new ReconnectTask());
            }
        }
        // Listeners are cleared on every exit, including timeout and cancel.
        application.mainHandler.post(new P2pListenerClearRunnable(application));
        // A device was chosen but no group formed, so the pending connect is cancelled.
        if (groupFormed != 1 && connectedDevice != null)
            application.mainHandler.post(new CancelConnectRunnable());
        // The checks run in order. For example, a timeout with stage 2, errorCode not -1 and no
        // device gives RESULT_NOT_FOUND, while stage -2 gives RESULT_BUSY whatever errorCode
        // holds.
        return groupFormed == 1 ? RESULT_CONNECTED : (
                connectStage == -2 ? RESULT_BUSY : (
                        connectStage == -3 ? RESULT_UNSUPPORTED : (
                                errorCode == -1 ? RESULT_DISABLED : (
                                        connectedDevice == null ? RESULT_NOT_FOUND : RESULT_FAILED))));
    }

    /**
     * Requests the current peer list and waits up to 1 s in 100 ms steps. A missing manager or
     * channel, no answer, or a non-positive result all give false.
     */
    @SuppressLint("NewApi")
    public static boolean hasPeers() {
        boolean hasPeers = false;
        if (wifiManager == null || channel == null)
            return false;
        peerRequestResult = 0;
        wifiManager.requestPeers(channel, new PeerListCounter());
        long startTime = SystemClock.uptimeMillis();
        while (peerRequestResult == 0 && Math.abs(SystemClock.uptimeMillis() - startTime) < 1000L) {
            try {
                Thread.sleep(100L);
            } catch (Throwable _ex) {
            }
        }
        if (peerRequestResult > 0)
            hasPeers = true;
        return hasPeers;
    }

    /**
     * Starts a new session: it clears the shown progress message and the one-connect guard, and
     * creates the peer list listener only once.
     */
    @SuppressLint("NewApi")
    static void setServiceName(String name) {
        serviceName = name;
        connectingMessage = "";
        peerDiscoveryStarted = false;
        try {
            if (peerListListener == null)
                peerListListener = new PeerDiscoveryListener();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    public static void createGroup(ResultCallback callback) {
        wifiManager.createGroup(channel, new CreateGroupListener(callback));
    }

    /**
     * With an activity, it gets a new manager and channel; with null, it reuses the existing ones
     * or returns if there are none. Any old group is removed first. API 16+ then advertises a
     * local service, while older versions create a group. A thrown error clears the manager and
     * channel and is reported to the callback under "init".
     */
    @SuppressLint("NewApi")
    public static void initialize(Activity activity, ResultCallback callback) {
        if (activity == null && (wifiManager == null || channel == null))
            return;
        try {
            TcApplication.getInstance().registerP2pListener(new WifiP2pStateReceiver());
            if (activity != null) {
                wifiManager = (WifiP2pManager) activity.getSystemService(Context.WIFI_P2P_SERVICE);
                channel = wifiManager.initialize(activity, activity.getMainLooper(), null);
            }
            wifiManager.removeGroup(channel, null);
            if (Utilities.getSdkVersion() >= 16) {
                WifiP2pServiceRegistrar.registerService(wifiManager, channel, new AddServiceListener(callback));
            } else {
                createGroup(callback);
            }
        } catch (Throwable t) {
            wifiManager = null;
            channel = null;
            callback.reportResult(false, t.getMessage(), "init", null, null);
        }
    }

    static void reset() {
        TcApplication.getInstance().registerP2pListener(new WifiP2pIntentListener());
    }

    /**
     * Only the unsupported and busy codes have text; every other code gives null.
     */
    protected static String errorMessage(int errorCode) {
        switch (errorCode) {
            case WifiP2pManager.P2P_UNSUPPORTED:
                return "unsupported";
            case WifiP2pManager.BUSY:
                return "busy";
        }
        return null;
    }

    /**
     * Does nothing without a manager, and any thrown error is swallowed.
     */
    @SuppressLint("NewApi")
    public static void removeGroup() {
        try {
            if (wifiManager != null)
                wifiManager.removeGroup(channel, new ResetP2pListener());
        } catch (Throwable _ex) {
        }
    }

    private static void sleepQuietly(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Throwable _ex) {
        }
    }

    /**
     * Skipped once a device is chosen; setting stage 2 also stops connectAndWait from posting its
     * reconnect.
     */
    @SuppressLint("NewApi")
    static void discoverPeers(WifiP2pManager.Channel ch) {
        if (connectedDevice != null)
            return;
        connectStage = 2;
        wifiManager.discoverPeers(ch, new P2pActionListener());
    }

    /**
     * Reuses an existing manager but creates a new channel on each call, then withdraws any
     * advertised service. It returns quietly if the manager or channel is unavailable.
     */
    @SuppressLint("NewApi")
    public static void initializeManager() {
        try {
            Context context = TcApplication.getInstance();
            if (wifiManager == null)
                wifiManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
            if (wifiManager != null) {
                channel = wifiManager.initialize(context, context.getMainLooper(), null);
                if (channel != null) {
                    unregisterService();
                } else {
                    return;
                }
            } else {
                return;
            }
        } catch (Throwable _ex) {
        }
    }

    @SuppressLint("NewApi")
    public static void unregisterService() {
        // Cleared even when there is nothing to remove, so the next startSession registers a new
        // receiver.
        serviceRegistered = false;

        if (wifiManager == null || channel == null) {
            return;
        }

        try {
            // API 16+ removes the advertised service; older versions remove the group that
            // initialize created instead.
            if (Utilities.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
                WifiP2pServiceRegistrar.unregisterService(wifiManager, channel, new WifiP2pActionCallback());
            }else{
                removeGroup();
            }
        } catch (Throwable _ex) {
        }
    }

    /**
     * Posts a GroupRequestTask carrying the retry count to the main handler after 1 s.
     */
    @SuppressLint("NewApi")
    public static void scheduleCallback(int retries, ResultCallback callback) {
        TcApplication.getInstance().mainHandler.postDelayed(new GroupRequestTask(callback, retries), 1000L);
    }

    /**
     * Registers the receiver at most once: repeat calls return true with no work until
     * unregisterService clears the flag. Without a manager or channel it returns false. The
     * pending flags are reset before the receiver is registered.
     */
    @SuppressLint("NewApi")
    public static boolean startSession(ConnectionStateCallback callback) {
        if (serviceRegistered)
            return true;
        if (wifiManager == null)
            return false;
        if (channel == null)
            return false;
        serviceRegistered = true;
        connectPending = false;
        discoverPending = false;
        requestPending = false;
        try {
            TcApplication.getInstance().registerP2pListener(new WifiP2pIntentReceiver(callback));
        } catch (Throwable _ex) {
        }
        return true;
    }
}
