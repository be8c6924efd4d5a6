/*
 * Plays the file manager's side against the plug-in service inside Robolectric, talking to the
 * server at the URL given in the url system property. It gives the simulated WiFi an address,
 * saves the server address, and binds PluginService through its AIDL stub with callbacks that
 * print to the console. It then lists the root, downloads the first file, lists the first folder,
 * uploads a small text file into that folder, downloads it back and disconnects. Without -Durl the
 * run stops at once with IllegalArgumentException.
 */
package com.android.tcplugins.FileSystem;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.dravero.tcplugins.wifitransfer.TcApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;

/**
 * Example host: does the file manager's part of the plug-in, run on demand with
 * mvn -q test -Dtest=HostExample -Durl=http://127.0.0.1:PORT/NNNN (the other device's server URL).
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        String url = System.getProperty("url");
        if (url == null) throw new IllegalArgumentException("give the server URL with -Durl=http://127.0.0.1:PORT/NNNN");

        TcApplication app = (TcApplication) RuntimeEnvironment.getApplication();
        // this simulated device's Wi-Fi is connected (Robolectric's clock stands still, so the plug-in
        // would wait for an address for ever)
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        Shadows.shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        Shadows.shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        // the receive screen saves the scanned address for the plug-in
        app.saveServerAddress(url);

        // bind the plug-in's service as the host does
        Intent bind = new Intent("com.android.tcplugins.FileSystem.IPluginFunctions");
        PluginService service = Robolectric.buildService(PluginService.class, bind).create().get();
        // In the same process asInterface returns the service's own stub, so the calls run
        // directly, without IPC.
        IPluginFunctions plugin = IPluginFunctions.Stub.asInterface(service.onBind(bind));

        plugin.setCallbacks(new IRemoteProgressCallback.Stub() {
            public void setProgress(int percent) {System.out.println("progress " + percent + "%");}
            public void showMessage(String text, String detail) {if (text.length() > 0) System.out.println("message: " + text);}
            public void log(int status, String message) {System.out.println("log " + status + ": " + message);}
        }, new IRemoteDialogCallback.Stub() {
            // prompt prints the question and returns null every time; runIntent prints the intent
            // and returns 1 every time.
            public String prompt(int flags, String text, String title) {System.out.println(title + ": " + text); return null;}
            public int runIntent(Intent intent, int requestCode) {System.out.println("start " + intent); return 1;}
        });

        List items = plugin.listDirectory("/");
        if (items == null) {
            System.out.println("listing failed");
            return;
        }
        String folder = null;
        PluginItem file = null;
        for (Object o : items) {
            PluginItem item = (PluginItem) o;
            System.out.println((item.isDirectory ? "<dir> " : item.size + " ") + item.name);
            // Only the first folder and the first file of the root listing are kept; the folder
            // name gets a slash on each side so file names can be appended to it.
            if (item.isDirectory && folder == null) folder = "/" + item.name + "/";
            if (!item.isDirectory && file == null) file = item;
        }
        if (file != null) {
            File copy = File.createTempFile("host", file.name);
            // getFile receives the remote path, the local target in an array, the flag 2, and the
            // expected size and modified time; a result of 0 prints the copy's length.
            int result = plugin.getFile("/" + file.name, new String[] {copy.getPath()}, 2, file.size, file.modifiedTime);
            System.out.println("download /" + file.name + ": " + result + (result == 0 ? ", " + copy.length() + " bytes in " + copy : ""));
        }
        // With no folder in the root there is nowhere to upload, so the run ends after the
        // download.
        if (folder == null) return;
        for (Object o : plugin.listDirectory(folder)) System.out.println("  " + ((PluginItem) o).name);

        File local = File.createTempFile("host", ".txt");
        try (FileWriter writer = new FileWriter(local)) {
            writer.write("Uploaded by the host example\n");
        }
        System.out.println("upload " + folder + "hostexample.txt: " + plugin.putFile(local.getPath(), folder + "hostexample.txt", 2));

        File back = new File(local.getPath() + ".back");
        // The uploaded file is fetched back using the local file's length and time as the expected
        // values, and its text is printed on result 0.
        int result = plugin.getFile(folder + "hostexample.txt", new String[] {back.getPath()}, 2, local.length(), local.lastModified());
        System.out.println("download: " + result + (result == 0 ? ", content: " + new String(Files.readAllBytes(back.toPath()), "UTF-8") : ""));

        plugin.disconnect("/");
        local.delete();
        back.delete();
    }
}
