package com.android.tcplugins.FileSystem;

import com.dravero.tcplugins.wifitransfer.TcApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ZzHostExampleCheckTest {
    @Test public void run() throws Exception {
        TcApplication app = (TcApplication) RuntimeEnvironment.getApplication();
        File share = Files.createTempDirectory("share").toFile();
        Files.write(new File(share, "a.txt").toPath(), "hello".getBytes());
        PicoServer server = new PicoServer(app, 0);
        server.uniquePath(new RootItem(share.getPath()), null);
        server.quickPath = "/1234"; server.setSendEnabled(true); server.setAllowWrite(true);
        app.pluginEnabled = true;
        System.setProperty("url", "http://127.0.0.1:" + server.getPort2() + "/1234");
        long t = System.currentTimeMillis();
        new HostExample().run();
        System.out.println("took " + (System.currentTimeMillis() - t) + " ms; files: " + java.util.Arrays.toString(share.list()));
    }
}
