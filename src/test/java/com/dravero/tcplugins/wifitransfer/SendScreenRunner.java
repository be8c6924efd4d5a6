package com.dravero.tcplugins.wifitransfer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Starts the app in its host here, as a user shares files: the send screen gets an ACTION_SEND_MULTIPLE
 * of the paths in -Dpaths (comma-separated), the privacy policy is accepted on its screen, and the
 * server serves on this machine (WiFi address 127.0.0.1) until the process is stopped (Ctrl-C).
 * The host file manager's document tree, through which shared paths are served on SDK 29+, and the
 * device's storage are the stand-in DeviceDocuments in stubs/. Not a test: it asserts nothing.
 * Run: mvn -q test -Dtest=SendScreenRunner -Dpaths=/a/file,/a/folder [-Duploads=true]
 */
@RunWith(RobolectricTestRunner.class)
public class SendScreenRunner {
    @Test
    public void run() throws Exception {
        TcApplication app = (TcApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.NEARBY_WIFI_DEVICES);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        DeviceDocuments.install();
        app.getContentResolver().takePersistableUriPermission(Uri.parse(WifiSendActivity.SHARED_TREE_URI),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : System.getProperty("paths", "").split(","))
            if (!path.isEmpty()) uris.add(Uri.fromFile(new File(path).getAbsoluteFile()));
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setClass(app, WifiSendActivity.class);
        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        share.setType("*/*");
        ActivityController<WifiSendActivity> controller = Robolectric.buildActivity(WifiSendActivity.class, share);
        WifiSendActivity send = controller.setup().get();

        Intent help = shadowOf(send).getNextStartedActivity();
        if (help != null && help.getComponent() != null
                && help.getComponent().getClassName().endsWith("HelpActivity")) {
            // The privacy policy screen comes first; the user reads it and presses OK.
            HelpActivity screen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
            Button ok = findButton(screen);
            if (ok != null) ok.performClick();
            shadowOf(send).receiveResult(help, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        }

        if (Boolean.getBoolean("uploads")) {
            // -Duploads=true: the user ticks the uploads box
            CheckBox uploads = send.findViewById(R.id.checkUploads);
            if (!uploads.isChecked()) uploads.performClick();
        }

        String shown = "";
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            TextView url = send.findViewById(R.id.urlView);
            String text = url == null ? "" : String.valueOf(url.getText());
            if (!text.equals(shown)) {
                shown = text;
                System.out.println(text);
                System.out.flush();
            }
            if (send.isFinishing()) break;
            Thread.sleep(200);
        }
    }

    private static Button findButton(Activity activity) {
        return findButton(activity.getWindow().getDecorView());
    }

    private static Button findButton(android.view.View view) {
        if (view instanceof Button && String.valueOf(((Button) view).getText())
                .equals(view.getContext().getString(R.string.button_ok))) return (Button) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button b = findButton(group.getChildAt(i));
                if (b != null) return b;
            }
        }
        return null;
    }
}
