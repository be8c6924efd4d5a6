package com.dravero.tcplugins.wifitransfer;

import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import java.net.InetAddress;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Stand-in for the device's WiFi radio (a Robolectric shadow of WifiManager): its local-only hotspot
 * starts at once, and this machine gets its address.
 */
@Implements(WifiManager.class)
public class HotspotWifiManager extends ShadowWifiManager {
    @RealObject WifiManager real;

    @Implementation
    protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback callback, Handler handler) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        setConnectionInfo(info);
        // The handler is ignored and onStarted runs at once on the calling thread, unlike Android,
        // which delivers it later through the handler's looper.
        callback.onStarted(real.new LocalOnlyHotspotReservation(new SoftApConfiguration.Builder().setSsid("AndroidShare_1234")
                .setPassphrase("pass1234", SoftApConfiguration.SECURITY_TYPE_WPA2_PSK).build()));
    }
}
