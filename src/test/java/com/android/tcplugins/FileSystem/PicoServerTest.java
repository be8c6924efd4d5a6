/*
 * Starts PicoServer with port 0 over a temp folder named share and drives it with raw HTTP/1.1
 * requests built by hand. Most tests send one request per connection through http, which adds
 * Connection: close. Other tests hold a socket open to send pipelined requests, a truncated body,
 * or requests from a second loopback address. /1234 is the current quick path and /4321 the old
 * one. setUp also allows writing and deleting, and tearDown stops the server after each test.
 * Together the tests cover listings, ranges, zip downloads, uploads, WebDAV methods, locks, digest
 * login, path checks, pausing and keep-alive.
 */
package com.android.tcplugins.FileSystem;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.provider.DocumentsContract;

import com.dravero.tcplugins.wifitransfer.DeviceDocuments;
import com.dravero.tcplugins.wifitransfer.TcApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The built-in server on a real loopback socket, started as TcApplication starts it. */
@RunWith(RobolectricTestRunner.class)
public class PicoServerTest {
    private TcApplication app;
    private PicoServer server;
    private File dir;

    @Before
    public void setUp() throws Exception {
        app = (TcApplication) RuntimeEnvironment.getApplication();
        // digestLoginOnPermanentPath depends on /8888 being served while permanentConnection is
        // on; checksPaths turns it off to see /8888 refused.
        app.quickConnect = true;
        app.permanentConnection = true;
        dir = new File(Files.createTempDirectory("pico").toFile(), "share");
        assertTrue(new File(dir, "sub").mkdirs());
        write(new File(dir, "a.txt"), "hello world");
        // A char array of 3000 NULs with each NUL replaced by z gives z.bin 3000 bytes, against 11
        // for a.txt.
        write(new File(dir, "z.bin"), new String(new char[3000]).replace('\0', 'z'));
        write(new File(dir, "sub/c.txt"), "in sub");
        // Port 0 is passed here, and every request takes its port from getPort, so no test depends
        // on a fixed port number.
        server = new PicoServer(app, 0);
        server.quickPath = "/1234";
        server.oldQuickPath = "/4321";
        // With null, the unique path comes from the folder name, share/. The documents test passes
        // docs/ and then reaches the same files under /1234/docs/.
        assertEquals("share/", server.uniquePath(new RootItem(dir.getPath()), null));
        server.setWriteAllowed(true);
        server.setDeleteAllowed(true);
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, failed ones included, and setUp builds a new server
        // for each test.
        server.stopServer(true);
    }

    @Test
    public void listsRootAndFolders() throws Exception {
        // alpha is an extra empty folder, so the listing has two folders ahead of the files.
        assertTrue(new File(dir, "alpha").mkdir());
        Resp root = http("GET", "/1234/", "", null);
        assertEquals(200, root.code);
        assertTrue(root.text(), root.text().contains("share/") && root.text().contains("/1234?z=1"));
        // ?p=1 returns plain text lines of tab-separated fields; a folder line has its name with a
        // slash and an empty size field.
        assertTrue(http("GET", "/1234/?p=1", "", null).text().startsWith("share/\t\t"));
        Resp redirect = http("GET", "/1234", "", null);
        // Without the trailing slash the server answers 302 with a Location of /1234/.
        assertTrue(redirect.code == 302 && redirect.head.contains("\r\nLocation: /1234/"));

        Resp page = http("GET", "/1234/share/", "", null);
        assertEquals(200, page.code);
        assertTrue(page.text().contains("href=\"a.txt\"") && page.text().contains("upload.php"));
        // With s=-3 the two folders still lead, and the files come in the order z.bin then a.txt,
        // the reverse of the s=1 order below.
        String[] bySizeDown = http("GET", "/1234/share/?s=-3&p=1", "", null).text().split("\r\n");
        assertTrue(bySizeDown[0].startsWith("alpha/\t\t") && bySizeDown[1].startsWith("sub/\t\t"));
        assertTrue(bySizeDown[2].startsWith("z.bin\t3000\t"));
        assertTrue(bySizeDown[3].startsWith("a.txt\t11\t"));
        String[] byName = http("GET", "/1234/share/?s=1&p=1", "", null).text().split("\r\n");
        assertTrue(byName[2].startsWith("a.txt\t") && byName[3].startsWith("z.bin\t"));
    }

    @Test
    public void downloadsWithRangeAndHead() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/1234/share/a.txt").openConnection();
        c.setRequestProperty("Range", "bytes=2-4");
        assertEquals(206, c.getResponseCode());
        // The range bytes=2-4 includes both ends: three bytes of the 11-byte hello world, llo.
        assertEquals("bytes 2-4/11", c.getHeaderField("Content-Range"));
        assertEquals("llo", new String(readAll(c.getInputStream()), UTF_8));

        Resp head = http("HEAD", "/1234/share/a.txt", "", null);
        assertEquals(200, head.code);
        assertTrue(head.head.contains("Content-Length: 11"));
        // The reply states Content-Length 11 but sends no bytes; read's loop stops at end of
        // stream, so the body stays empty.
        assertEquals(0, head.body.length);
        assertEquals("in sub", http("GET", "/1234/share/sub/c.txt", "", null).text());
    }

    @Test
    public void zipsAllItems() throws Exception {
        Resp stored = http("GET", "/1234/?z=0", "", null);
        assertEquals(200, stored.code);
        // The z=0 reply must give its full length in advance, matching the bytes that actually
        // arrive.
        assertTrue(stored.head.contains("Content-Length: " + stored.body.length));
        Resp zip = http("GET", "/1234/?z=1", "", null);
        assertEquals(200, zip.code);
        Map<String, String> entries = entries(zip.body);
        // Both archives must hold the same entries with the same contents, each named by share/
        // followed by the file's relative path.
        assertEquals(entries, entries(stored.body));
        assertEquals("hello world", entries.get("share/a.txt"));
        assertEquals("in sub", entries.get("share/sub/c.txt"));
    }

    @Test
    public void uploadsWhenAllowed() throws Exception {
        // A minimal multipart body, boundary XyZ, with one file part named up.txt, posted to
        // upload.php inside the folder.
        String form = "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"up.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nuploaded!\r\n--XyZ--\r\n";
        assertEquals(200, http("POST", "/1234/share/upload.php", "Content-Type: multipart/form-data; boundary=XyZ\r\n", form).code);
        assertEquals("uploaded!", read(new File(dir, "up.txt")));

        assertEquals(201, http("PUT", "/1234/share/put.txt", "", "put data").code);
        assertEquals("put data", read(new File(dir, "put.txt")));
        server.setDeleteAllowed(false);
        // With delete off, a PUT over an existing file gets 409; with write off as well, a new PUT
        // and the form upload both get 403.
        assertEquals(409, http("PUT", "/1234/share/put.txt", "", "again").code);
        server.setWriteAllowed(false);
        assertEquals(403, http("PUT", "/1234/share/new.txt", "", "refused").code);
        assertEquals(403, http("POST", "/1234/share/upload.php", "Content-Type: multipart/form-data; boundary=XyZ\r\n", form).code);
        assertFalse(new File(dir, "new.txt").exists());
    }

    @Test
    public void rangesAndCutUploadsOnSharedDocuments() throws Exception {
        DeviceDocuments.install();
        // Adds a second root for the same folder through a document Uri under the primary tree,
        // with the unique path docs/. The folder's path without its leading slash follows primary:
        // as the document id.
        server.uniquePath(new RootItem(DocumentsContract.buildDocumentUriUsingTree(DocumentsContract.buildTreeDocumentUri("com.dravero.files", "primary:"),
                "primary:" + dir.getPath().substring(1)).toString()), "docs/");
        try (Socket s = new Socket("127.0.0.1", server.getPort())) {
            s.setSoTimeout(20000);
            // Two requests are pipelined on one socket without Connection: close, and the replies
            // must come back in order, the ranged llo first.
            s.getOutputStream().write(request("GET", "/1234/docs/a.txt", "Range: bytes=2-4\r\n", null));
            s.getOutputStream().write(request("GET", "/1234/docs/a.txt", "", null));
            assertEquals("llo", read(s.getInputStream()).text());
            assertEquals("hello world", read(s.getInputStream()).text());
        }
        try (Socket s = new Socket("127.0.0.1", server.getPort())) {
            s.setSoTimeout(20000);
            // The PUT promises 100 bytes but sends 3 and closes its output; it gets 404 and a.txt
            // is unchanged, while the complete PUT below replaces it.
            s.getOutputStream().write("PUT /1234/docs/a.txt HTTP/1.1\r\nContent-Length: 100\r\n\r\ncut".getBytes(UTF_8));
            s.shutdownOutput();
            assertEquals(404, read(s.getInputStream()).code);
        }
        assertEquals("hello world", read(new File(dir, "a.txt")));
        assertEquals(201, http("PUT", "/1234/docs/a.txt", "", "whole new").code);
        assertEquals("whole new", read(new File(dir, "a.txt")));
    }

    @Test
    public void answersWebDav() throws Exception {
        Resp options = http("OPTIONS", "/1234/", "", null);
        // OPTIONS advertises DAV classes 1 and 2 and lists PROPFIND among the allowed methods.
        assertTrue(options.head.contains("DAV: 1,2") && options.head.contains("PROPFIND"));

        Resp folder = http("PROPFIND", "/1234/share/", "Depth: 1\r\n", null);
        assertEquals(207, folder.code);
        // With Depth 1 the folder's children are included, so z.bin's 3000 bytes appear as a
        // getcontentlength.
        assertTrue(folder.text().contains("a.txt</D:href>") && folder.text().contains("<D:getcontentlength>3000<"));
        try (Socket s = new Socket("127.0.0.1", server.getPort())) {
            s.setSoTimeout(900); // the reply ends as the connection closes, not a second later
            s.getOutputStream().write(request("PROPFIND", "/1234/share/a.txt", "Connection: close\r\nDepth: 0\r\n", null));
            assertTrue(read(s.getInputStream()).text().contains("<D:getcontentlength>11<"));
        }

        // The Win32LastModifiedTime property sets the file's modified time; the millisecond value
        // asserted below is the epoch form of the HTTP date that was sent.
        Resp patch = http("PROPPATCH", "/1234/share/a.txt", "", propPatch("Wed, 01 Jan 2020 10:00:00 GMT"));
        assertTrue(patch.head, patch.head.startsWith("HTTP/1.1 200 time set"));
        assertEquals(1577872800000L, new File(dir, "a.txt").lastModified());

        assertEquals(201, http("MKCOL", "/1234/share/made", "", null).code);
        assertTrue(new File(dir, "made").isDirectory());
        // The Destination may be a full URL with host and port; the server maps it back to its own
        // /1234/share/b.txt.
        String dest = "Destination: http://127.0.0.1:" + server.getPort() + "/1234/share/b.txt\r\n";
        assertEquals(201, http("MOVE", "/1234/share/a.txt", dest, null).code);
        assertEquals("hello world", read(new File(dir, "b.txt")));
        // A MOVE whose Destination is a bare path into sub gets 403, so b.txt is still there for
        // the DELETE.
        assertEquals(403, http("MOVE", "/1234/share/b.txt", "Destination: /1234/share/sub/b.txt\r\n", null).code);
        assertEquals(200, http("DELETE", "/1234/share/b.txt", "", null).code);
        assertFalse(new File(dir, "b.txt").exists());
    }

    @Test
    public void locksAndUnlocks() throws Exception {
        Resp lock = http("LOCK", "/1234/share/a.txt", "", LOCK_INFO);
        assertEquals(200, lock.code);
        // The token is the opaquelocktoken Uri in the LOCK reply; its hex-and-dash part is
        // captured for UNLOCK.
        Matcher m = Pattern.compile("opaquelocktoken:([-0-9a-f]+)").matcher(lock.text());
        assertTrue(m.find());
        assertTrue(http("PROPFIND", "/1234/share/a.txt", "", null).text().contains("<D:owner>tester</D:owner>"));
        assertEquals(200, http("PUT", "/1234/share/a.txt", "", "own lock").code);
        // An unknown token gets 404, and only the issued token releases the lock, with 204.
        assertEquals(404, http("UNLOCK", "/1234/share/a.txt", "Lock-Token: <opaquelocktoken:0>\r\n", null).code);
        assertEquals(204, http("UNLOCK", "/1234/share/a.txt", "Lock-Token: <opaquelocktoken:" + m.group(1) + ">\r\n", null).code);
    }

    @Test
    public void refusesChangesUnderAnotherClientsLock() throws Exception {
        try (Socket other = new Socket(InetAddress.getByName("127.0.0.1"), server.getPort(), InetAddress.getByName("127.0.0.2"), 0)) {
            other.setSoTimeout(20000);
            other.getOutputStream().write(request("LOCK", "/1234/share/sub", "Connection: close\r\n", LOCK_INFO));
            assertEquals(200, read(other.getInputStream()).code);
        }
        // A PUT inside the locked folder and a DELETE of the folder both get 423 Locked, while a
        // new file outside it is still accepted.
        assertEquals(423, http("PUT", "/1234/share/sub/c.txt", "", "mine").code);
        assertEquals(423, http("DELETE", "/1234/share/sub", "", null).code);
        assertEquals(201, http("PUT", "/1234/share/free.txt", "", "free").code);
        assertEquals("in sub", read(new File(dir, "sub/c.txt")));
    }

    @Test
    public void digestLoginOnPermanentPath() throws Exception {
        String realm = PicoServer.getRealm(app);
        // The users preferences store HA1 for each user, the MD5 of user:realm:password, so the
        // password itself is never stored.
        app.getSharedPreferences("users", 0).edit().putString("alice", PicoServer.md5Hex("alice:" + realm + ":secret")).commit();
        try (Socket s = new Socket("127.0.0.1", server.getPort())) {
            s.setSoTimeout(20000);
            OutputStream out = s.getOutputStream();
            InputStream in = s.getInputStream();
            // With no Authorization header the first request gets 401 and a nonce, which every
            // later attempt on this socket reuses.
            out.write(request("GET", "/8888/?p=1", "", null));
            Resp challenge = read(in);
            assertEquals(401, challenge.code);
            Matcher m = Pattern.compile("nonce=\"([^\"]+)\"").matcher(challenge.head);
            assertTrue(m.find());

            // A wrong password and an unknown user are told apart by the status text of the 401.
            out.write(request("GET", "/8888/?p=1", digest("alice", realm, "wrong", m.group(1), "00000001"), null));
            assertTrue(read(in).head.startsWith("HTTP/1.1 401 Authentication required: wrong password!"));
            out.write(request("GET", "/8888/?p=1", digest("bob", realm, "secret", m.group(1), "00000001"), null));
            assertTrue(read(in).head.startsWith("HTTP/1.1 401 Authentication required: unknown user!"));
            // The correct answer with nc 00000002 is accepted; sending that same nc again gets a
            // new challenge marked stale=TRUE.
            out.write(request("GET", "/8888/?p=1", digest("alice", realm, "secret", m.group(1), "00000002"), null));
            Resp ok = read(in);
            assertEquals(200, ok.code);
            assertTrue(ok.text().startsWith("share/\t"));
            out.write(request("GET", "/8888/?p=1", digest("alice", realm, "secret", m.group(1), "00000002"), null));
            assertTrue(read(in).head.contains("stale=TRUE"));
        }
        // The quick path still answers without any login.
        assertEquals(200, http("GET", "/1234/?p=1", "", null).code);
    }

    @Test
    public void checksPaths() throws Exception {
        write(new File(dir.getParentFile(), "outside.txt"), "outside");
        // A percent-encoded .. segment must not reach outside.txt in share's parent folder.
        assertFalse(http("GET", "/1234/share/%2e%2e/outside.txt", "", null).text().contains("outside"));
        // The unknown path /9999 answers 410 to GET and 403 to DELETE; a PROPPATCH there gets 200,
        // but a.txt's time is left unchanged.
        assertEquals(410, http("GET", "/9999/share/a.txt", "", null).code);
        assertEquals(403, http("DELETE", "/9999/share/a.txt", "", null).code);
        assertEquals(200, http("PROPPATCH", "/9999/share/a.txt", "", propPatch("Wed, 01 Jan 2020 10:00:00 GMT")).code);
        assertTrue(new File(dir, "a.txt").exists() && new File(dir, "a.txt").lastModified() != 1577872800000L);
        // The old quick path /4321 answers 410 pointing to the current path, and its plain listing
        // starts with a notice that the URL has changed.
        assertTrue(http("GET", "/4321/share/a.txt", "", null).head.contains("410 Gone: The server path has changed, please use"));
        assertTrue(http("GET", "/4321/?p=1", "", null).text().startsWith("The URL has changed"));
        app.permanentConnection = false;
        // With permanentConnection off, /8888 is refused with 403.
        assertEquals(403, http("GET", "/8888/", "", null).code);
        for (int i = 0; i < 10; i++)
            http("GET", "/5555/", "", null);
        assertTrue(http("GET", "/1234/", "", null).head.contains("403 IP 127.0.0.1 banned"));
    }

    @Test
    public void checksRangesAndPause() throws Exception {
        // A range starting at 20, past the end of the 11-byte file, gets 416; the open range from
        // 6 returns bytes 6 to 10, world.
        assertEquals(416, http("GET", "/1234/share/a.txt", "Range: bytes=20-\r\n", null).code);
        Resp tail = http("GET", "/1234/share/a.txt", "Range: bytes=6-\r\n", null);
        assertEquals(206, tail.code);
        assertEquals("world", tail.text());
        assertTrue(tail.head.contains("Content-Range: bytes 6-10/11"));
        server.setPaused(true);
        // While the server is paused, a file download gets 403.
        assertEquals(403, http("GET", "/1234/share/a.txt", "", null).code);
    }

    @Test
    public void keepAliveRequestsWithAndWithoutBodies() throws Exception {
        // Delete is off, so the PUT over the existing z.bin below gets 409 and does not replace
        // the file.
        server.setDeleteAllowed(false);
        try (Socket s = new Socket("127.0.0.1", server.getPort())) {
            s.setSoTimeout(20000);
            OutputStream out = s.getOutputStream();
            InputStream in = s.getInputStream();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            // All five requests go out in one write on a kept-alive connection, some with bodies
            // and some without. The server must read each body exactly to its Content-Length for
            // the later replies to line up.
            all.write(keepAlive("PROPFIND", "/1234/share/a.txt", "<?xml version=\"1.0\"?><D:propfind xmlns:D=\"DAV:\"><D:allprop/></D:propfind>"));
            all.write(keepAlive("PROPPATCH", "/1234/share/a.txt", propPatch("Wed, 01 Jan 2020 10:00:00 GMT")));
            // A PROPPATCH with no body still gets 200.
            all.write(keepAlive("PROPPATCH", "/1234/share/a.txt", null));
            all.write(keepAlive("PUT", "/1234/share/z.bin", "refused"));
            all.write(keepAlive("GET", "/1234/share/a.txt", null));
            out.write(all.toByteArray());
            assertEquals(207, read(in).code);
            String patched = read(in).head;
            assertTrue(patched, patched.startsWith("HTTP/1.1 200 time set"));
            assertEquals(200, read(in).code);
            assertEquals(409, read(in).code);
            Resp get = read(in);
            assertEquals(200, get.code);
            assertEquals("hello world", get.text());
        }
        // The PROPPATCH that had a body set the time, even though more requests followed on the
        // same connection.
        assertEquals(1577872800000L, new File(dir, "a.txt").lastModified());
    }

    @Test
    public void closesConnectionsWhoseBodyIsCutShort() throws Exception {
        // Both bodies are cut short after 3 bytes, and the sender shuts its output. The OPTIONS
        // reply still arrives, and then the server closes the connection, which shows as read
        // returning -1.
        for (int length : new int[] {100, 100000}) {
            try (Socket s = new Socket("127.0.0.1", server.getPort())) {
                s.setSoTimeout(5000);
                s.getOutputStream().write(("OPTIONS /1234/ HTTP/1.1\r\nContent-Length: " + length + "\r\n\r\nabc").getBytes(UTF_8));
                s.shutdownOutput();
                assertEquals(200, read(s.getInputStream()).code);
                assertEquals(-1, s.getInputStream().read());
            }
        }
    }

    // ---- helpers ----

    private static final String LOCK_INFO = "<?xml version=\"1.0\"?><D:lockinfo xmlns:D=\"DAV:\">"
            + "<D:lockscope><D:exclusive/></D:lockscope><D:locktype><D:write/></D:locktype>"
            + "<D:owner><D:href>tester</D:href></D:owner></D:lockinfo>";

    /**
     * One parsed reply: the status code, the raw header block up to and including the blank line,
     * and the body bytes.
     */
    private static class Resp {
        int code;
        String head;
        byte[] body;

        String text() {
            return new String(body, UTF_8);
        }
    }

    private static String propPatch(String time) {
        return "<?xml version=\"1.0\"?><D:propertyupdate xmlns:D=\"DAV:\" xmlns:Z=\"urn:schemas-microsoft-com:\">"
                + "<D:set><D:prop><Z:Win32LastModifiedTime>" + time + "</Z:Win32LastModifiedTime></D:prop></D:set></D:propertyupdate>";
    }

    /**
     * Builds a qop=auth digest header for GET /8888/?p=1 with the fixed cnonce c0ffee. The
     * response is the MD5 of HA1:nonce:nc:c0ffee:auth:HA2, where HA2 is the MD5 of GET:/8888/?p=1.
     */
    private static String digest(String user, String realm, String password, String nonce, String nc) {
        String ha1 = md5(user + ":" + realm + ":" + password);
        String response = md5(ha1 + ":" + nonce + ":" + nc + ":c0ffee:auth:" + md5("GET:/8888/?p=1"));
        return "Authorization: Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce
                + "\", uri=\"/8888/?p=1\", qop=auth, nc=" + nc + ", cnonce=\"c0ffee\", response=\"" + response + "\"\r\n";
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits; %02x prints a negative byte as
            // its unsigned value, so -1 becomes ff.
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            // If the MD5 algorithm is missing, the test fails with an AssertionError.
            throw new AssertionError(e);
        }
    }

    private static byte[] request(String method, String path, String headers, String body) {
        // A Content-Length header is sent only when there is a body, and it counts UTF-8 bytes,
        // not characters.
        byte[] data = body == null ? new byte[0] : body.getBytes(UTF_8);
        return (method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n" + headers
                + (body == null ? "" : "Content-Length: " + data.length + "\r\n") + "\r\n" + (body == null ? "" : body)).getBytes(UTF_8);
    }

    private static byte[] keepAlive(String method, String path, String body) {
        return request(method, path, "Connection: keep-alive\r\n", body);
    }

    private Resp http(String method, String path, String headers, String body) throws IOException {
        try (Socket s = new Socket("127.0.0.1", server.getPort())) {
            s.setSoTimeout(20000);
            // Connection: close goes ahead of the caller's headers, so a reply with no length can
            // still end at end of stream.
            s.getOutputStream().write(request(method, path, "Connection: close\r\n" + headers, body));
            return read(s.getInputStream());
        }
    }

    /** Reads one response: by Content-Length, chunked, or up to the end of the stream. */
    private static Resp read(InputStream in) throws IOException {
        Resp r = new Resp();
        r.head = line(in, "\r\n\r\n");
        assertNotNull(r.head);
        // The status code is characters 9 to 11 of the status line, for example 206 in HTTP/1.1
        // 206 Partial Content.
        r.code = Integer.parseInt(r.head.substring(9, 12));
        // The pattern matches case-insensitively and must follow a CRLF, so it finds only a real
        // Content-Length header.
        Matcher length = Pattern.compile("(?i)\r\nContent-Length: (\\d+)").matcher(r.head);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (length.find()) {
            // The loop stops early at end of stream, so a HEAD reply that states a length yields
            // an empty body.
            for (int n = Integer.parseInt(length.group(1)), b; n > 0 && (b = in.read()) >= 0; n--)
                body.write(b);
        } else if (r.head.contains("Transfer-Encoding: chunked")) {
            // Each chunk size line is hex, so 1a means 26 bytes, and a size of 0 ends the loop.
            // The update step consumes the CRLF after each chunk's data, and the call after the
            // loop consumes the CRLF after the zero chunk.
            for (int n; (n = Integer.parseInt(line(in, "\r\n").trim(), 16)) > 0; line(in, "\r\n"))
                for (int i = 0; i < n; i++)
                    body.write(in.read());
            line(in, "\r\n");
        } else {
            // With neither a length nor chunking, the body runs until the server closes the
            // connection.
            body.write(readAll(in));
        }
        r.body = body.toByteArray();
        return r;
    }

    /** The entries of a zip, read through its central directory, as stored entries with data descriptors need. */
    private static Map<String, String> entries(byte[] zip) throws IOException {
        // ZipFile reads only from a file, so the bytes are written to a temp file first.
        File file = File.createTempFile("items", ".zip");
        Files.write(file.toPath(), zip);
        Map<String, String> entries = new HashMap<>();
        try (ZipFile zf = new ZipFile(file)) {
            for (Enumeration<? extends ZipEntry> en = zf.entries(); en.hasMoreElements(); ) {
                ZipEntry e = en.nextElement();
                entries.put(e.getName(), new String(readAll(zf.getInputStream(e)), UTF_8));
            }
        }
        return entries;
    }

    private static String line(InputStream in, String end) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Reads one byte at a time, each taken as one char, so nothing past the delimiter is
        // consumed and pipelined replies stay intact. At end of stream it returns the text read so
        // far, or null if nothing was read.
        for (int b; !sb.toString().endsWith(end); sb.append((char) b))
            if ((b = in.read()) < 0)
                return sb.length() == 0 ? null : sb.toString();
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // The loop ends at end of stream (-1); read returns 0 only for an empty buffer, which buf
        // never is.
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void write(File f, String s) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(s.getBytes(UTF_8));
        }
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), UTF_8);
    }
}
