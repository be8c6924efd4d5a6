/*
 * Holds the state and helpers of a small HTTP/WebDAV file server on Android: the table of shared
 * root folders, WebDAV locks, sessions, the listening socket and the run, pause and write flags.
 * Request handling reads the header and any following body bytes into a shared buffer; readFully,
 * readOrSkipBody and parsePropPatch take that buffer plus its filled length and consume, skip or
 * parse the body. Writes to protected storage go through the Storage Access Framework:
 * ensureWritable obtains a tree URI by prompting the user and polling flags on the application
 * object. moveDocument and deleteDocumentPath work on document URIs that use "%2F" as the path
 * separator. stopServer, setRunning and detachRoots clear the flag that makes ensureWritable stop
 * prompting.
 */
package com.android.tcplugins.FileSystem;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import com.dravero.tcplugins.wifitransfer.R;
import com.dravero.tcplugins.wifitransfer.TcApplication;
import com.dravero.tcplugins.wifitransfer.WifiSendActivity;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PicoServer
{
    int port = 0;
    ServerSocket serverSocket = null;
    /**
     * Maps a key string to a RootItem; keys ending in "/" form a second group for countRoots and
     * listRootNames. The whole table can be swapped by setRoots or set to null by detachRoots.
     */
    private Hashtable rootItems = new Hashtable();
    private static final int LEVEL_FIVE = 5;
    private static final int AUTH_MALFORMED_HEADER = 3;
    private static final int AUTH_URI_MISMATCH = 7;
    private static final int AUTH_INVALID_PARAMS = 1;
    private static final int ONE_HOUR_MS = 3600_000;


    private static String lastMessage = "";
    private Thread serverThread;
    private boolean running = true;
    private boolean started = false;
    private boolean paused = false;
    private int counter = 0;
    boolean listening = false;

    /**
     * volatile so changes made by request threads are seen by other threads without locking.
     */
    public volatile int activeRequests = 0;
    public String hostName = "";
    public String baseUrl = "";
    public Hashtable failedLogins = new Hashtable();
    private boolean running2 = false;
    private boolean allowWrite = false;

    private boolean debugLogging = false;
    private String lastRequest = null;
    private boolean busy = false;
    TcApplication app;


    /**
     * Locale.US keeps day and month names in English whatever the device locale, as HTTP dates
     * require; parsePropPatch sets its time zone to GMT before parsing.
     */
    SimpleDateFormat httpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

    List activeSockets = new ArrayList();

    Hashtable sessions = new Hashtable();

    /**
     * Maps a normalized path to the PicoClientContext of its lock; buildLockDiscovery writes that
     * context's query as the lock owner and its body as the lock token.
     */
    private Hashtable locks = new Hashtable();
    public static final String PERMANENT_ROOT_PATH = "/8888";

    /**
     * Returns a fixed style block with CRLF line endings; the #progr element starts hidden.
     */
    private String buildStyleSheet()
    {
        String css =
                "<style>\r\n" +
                        "body {background-color:#fff; color:#000;}\r\n" +
                        "h1 {font-size:1.2em; font-weight:bold; margin-bottom:1em;}\r\n" +
                        "h2 {font-size:1.1em; font-weight:bold; margin-bottom:1em;}\r\n" +
                        "p,li,a {font-size:1em; font-weight:normal;}\r\n" +
                        ".container {\r\n    max-height: 200px;\r\n    }\r\n" +
                        ".name, .size, .time {\r\n    padding-right: 25px;\r\n    }\r\n" +
                        ".tools {\r\n    float: right;\r\n    background-color:#eee;\r\n    }\r\n" +
                        ".name2 {\r\n    padding-right: 25px;\r\n    background-color:#eee;\r\n    }\r\n" +
                        ".size {\r\n    padding-left: 32px;\r\n    min-width: 100px;\r\n    display: inline-block;\r\n    text-align: left;\r\n    vertical-align:top;\r\n    }\r\n" +
                        ".time {\r\n    padding-left: 25px;\r\n    min-width: 100px;\r\n    display: inline-block;\r\n    text-align: left;\r\n    vertical-align:top;\r\n    }\r\n" +
                        ".name p, .name2 p, .time p, .size p {\r\n    margin: 1px 1px;\r\n    }\r\n" +
                        "img {\r\n    vertical-align:middle;\r\n    }\r\n" +
                        "a   {\r\n    vertical-align:middle;\r\n    }\r\n" +
                        "#progr {\r\n\t  display: none;\r\n\t}\r\n</style>\r\n";
        return css;
    }
    /**
     * Looks the key up in the private "users" preferences (mode 0); returns null when no entry
     * exists.
     */
    private String getStoredUser(String s)
    {
        SharedPreferences preferences = app.getSharedPreferences("users",0);
        return (preferences.getString(s, null));
    }

    /**
     * Builds a WebDAV lockdiscovery element from the nearest locked ancestor. The path is
     * normalized, looked up, and on a miss cut at its last slash and tried again. Example: a lock
     * on "/a" and a request for "/a/b/c" tries "/a/b/c", then "/a/b", then finds "/a". An empty
     * lock table returns "" at once.
     */
    private String buildLockDiscovery(String path)
    {
        if (locks.isEmpty())
            return "";
        String tmp = Utilities.cleanPath(path);
        PicoClientContext pcc = (PicoClientContext) locks.get(tmp);
        if (pcc != null)
        {
            return "<D:lockdiscovery><D:activelock><D:locktype><D:write/></D:locktype>" +
                    "<D:lockscope><D:exclusive/></D:lockscope><D:depth>infinite</D:depth>\n" +
                    "<D:owner>" + pcc.query + "</D:owner><D:timeout>Infinite</D:timeout>\n" +
                    "<D:locktoken><D:href>opaquelocktoken:" + pcc.body + "</D:href></D:locktoken>" +
                    "</D:activelock></D:lockdiscovery>";
        }
        else
        {
            // no lock on this path: look at the parent folders
            int ix = tmp.lastIndexOf('/');
            // The walk ends once the last slash is at index 0 or absent, so "/a" with no lock
            // yields "" rather than trying the bare root.
            if (ix > 0)
                return buildLockDiscovery(tmp.substring(0, ix));
            else
                return "";
        }
    }
    public int getPort2()
    {
        return this.port;
    }
    /**
     * Returns the Win32LastModifiedTime from a PROPPATCH body in milliseconds since the epoch, or
     * -1 when it is absent, unparsable or the body is too large. pHeaderLen is in/out: on entry it
     * holds how many bytes headerBuf contains, on exit how many of them remain after this body.
     */
    long parsePropPatch(InputStream input, long length, byte[] headerBuf, int[] pHeaderLen)
    {
        long result = -1;
        try
        {
            // findHeaderEnd gives the offset of the first body byte in headerBuf; a negative value
            // means the header end was not found.
            int start = findHeaderEnd(headerBuf, pHeaderLen[0]);
            if ((start < 0) || (length <= 0))
                return -1;
            // Bodies of 65536 bytes or more are never parsed; readOrSkipBody discards their unread
            // part, and the buffer counts as empty afterwards.
            if (length >= 65536L)
            {
                // only small bodies are read completely, larger ones are skipped
                readOrSkipBody(input, length, headerBuf, pHeaderLen[0]);
                pHeaderLen[0] = 0;
                return -1;
            }
            byte[] data = new byte[(int) length];
            int valid;
            int read = pHeaderLen[0];
            // The buffer already holds the whole body. Example: 300 bytes buffered, body starting
            // at 200, length 80: 80 <= 100, so the body is copied out and 20 bytes are counted as
            // left over.
            if (length <= (read - start))
            {
                // whole body is already in headerBuf, no need to read
                valid = (int) length;
                int remaining = (int) (read - start - length);
                System.arraycopy(headerBuf, start, data, 0, valid);
                if (remaining > 0)
                    System.arraycopy(headerBuf, start, headerBuf, 0, remaining);
                pHeaderLen[0] = remaining;
                valid = headerBuf.length;
            } else
            {
                // Body only partly buffered. Example: read=300, start=200, length=150: the 100
                // buffered bytes are copied first, then readInto fetches the other 50 into data at
                // offset 100.
                if (read != start)
                    System.arraycopy(headerBuf, start, data, 0, read - start);
                read = pHeaderLen[0] - start;
                valid = read + Utilities.readBlock(input, data, read, (int) (length - read));
                pHeaderLen[0] = 0;
            }
            log(Utilities.bytesToString(data, 0, valid, "utf-8"));
            XmlPullParserFactory foo = XmlPullParserFactory.newInstance();
            // Namespace awareness makes getName return the local name, so a prefixed element such
            // as Z:Win32LastModifiedTime still matches.
            foo.setNamespaceAware(true);
            XmlPullParser xpp = foo.newPullParser();
            xpp.setInput(new ByteArrayInputStream(data, 0, valid), "UTF-8");
            int et = xpp.getEventType();
            String name;
            // only the Win32LastModifiedTime property is evaluated
            while (et != XmlPullParser.END_DOCUMENT)
            {
                switch (et)
                {
                    case XmlPullParser.START_TAG:
                        name = xpp.getName();
                        if (name.equalsIgnoreCase("Win32LastModifiedTime"))
                        {
                            // Only a text event directly after the start tag is used; any other
                            // event is consumed and scanning continues.
                            if (xpp.next() == XmlPullParser.TEXT)
                            {
                                name = xpp.getText();
                                log("PROPPATCH: Win32LastModifiedTime=" + name);
                                httpDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                                // A ParseException here lands in the catch below, and the method
                                // returns -1 because result has not been set yet.
                                Date t = httpDateFormat.parse(name);
                                result = t.getTime();
                                return result;
                            }
                        }
                        break;
                }
                et = xpp.next();
            }
        } catch (Throwable e)
        {

        }
        return result;
    }



    /**
     * True only when the table holds exactly one entry and it sits under ROOT_KEY, which is what
     * addRoot produces.
     */
    public boolean hasOnlyRoot()
    {
        int n = getRootCount();
        if (n!= 1)
            return false;
        return rootItems.containsKey(ROOT_KEY);
    }
    public int getRootCount()
    {
        // rootItems is null after detachRoots, so the count is 0 then.
        if (rootItems != null)
            return rootItems.size();
        return 0;
    }

    /**
     * Blocks until the user answers the dialog in WifiSendActivity. With no activity it returns 0
     * immediately, which ensureWritable treats as the answer that goes on to the folder picker.
     */
    public int showAlert(String title, String body, int choice)
    {
        WifiSendActivity wsa = WifiSendActivity.getActivity();
        if (wsa != null)
            return wsa.askUserBlocking(title, body, choice);

        return 0;
    }

    /**
     * Moves a document between folders given as document URIs. Each parent is found by cutting at
     * the last "%2F", for example "x%2Fy%2Fz" has parent "x%2Fy". Returns false below SDK 30, for
     * null or separator-free URIs, or when the move itself fails. After a move the source's parent
     * is deleted too.
     */
    public boolean moveDocument(ContentResolver cr, String Src2, String Dst2, boolean overwrite)
    {
        if ((Build.VERSION.SDK_INT < 30) || (Src2 == null) || (Dst2 == null))
            return false;
        try
        {
            int ix = Src2.lastIndexOf("%2F");
            int iy = Dst2.lastIndexOf("%2F");
            if ((ix < 0) || (iy < 0))
                return false;
            String SrcParent = Src2.substring(0, ix);
            String DstParent = Dst2.substring(0, iy);
            // With overwrite the destination is deleted first; a failure here, such as no existing
            // file, is ignored, and the move goes ahead.
            if (overwrite)
            {
                try
                {
                    DocumentsContract.deleteDocument(cr, Uri.parse(Dst2));
                } catch (Throwable ignored)
                { }

            }

            Uri SrcUri = Uri.parse(Src2);
            Uri Dst = null;
            try
            {
                Dst = DocumentsContract.moveDocument(cr, SrcUri, Uri.parse(SrcParent), Uri.parse(DstParent));
            }
            catch (Throwable err)
            {
            }
            // moveDocument returns null or throws on failure; both cases arrive here with Dst
            // still null.
            if (Dst == null)
            {
                try
                { // move failed - delete source and its parent
                    DocumentsContract.deleteDocument(cr, Uri.parse(Src2));
                    DocumentsContract.deleteDocument(cr,Uri.parse(SrcParent));
                } catch (Throwable ignored)
                {
                }
                return false;
            }
            try
            {
                DocumentsContract.deleteDocument(cr, Uri.parse(SrcParent));
            } catch (Throwable err)
            {

            }


            return true;
        } catch (Throwable e1)
        {
            e1.printStackTrace();
        }
        return true;
    }
    /**
     * Clears debugLogging so ensureWritable prompts again, and keeps started equal to running.
     */
    public void setRunning(boolean running2)
    {
        try
        {
            debugLogging = false;
            running = running2;
            started = running2;
            if (running2)
                closeClients();
        } catch (Throwable ignore)
        { }
    }
    /**
     * Posts an ActivityUiRunnable to the UI thread of the current WifiSendActivity; nothing
     * happens when there is none.
     */
    public void runOnUi()
    {
        WifiSendActivity wsa = WifiSendActivity.getActivity();
        if (wsa != null)
            wsa.runOnUiThread(new ActivityUiRunnable(this, wsa));
    }


    /**
     * Closing the ServerSocket makes a thread blocked in accept() get a SocketException, which
     * ends the wait; any error, including a null socket, is ignored.
     */
    public void stop() {
        listening = true;
        try {
            serverSocket.close();
        } catch (Throwable t)
        {
        }
    }

    /**
     * addRoot always stores under this single key, so each call replaces the previous root rather
     * than adding one.
     */
    public static String ROOT_KEY = "/*txt";

    public String addRoot(String path)
    {
        RootItem rootItem = new RootItem();
        rootItem.name = path;
        String key = ROOT_KEY;
        rootItems.put(key, rootItem);
        return key;
    }

    /**
     * Keeps the caller's table itself, so later changes the caller makes to it are visible here.
     */
    public void setRoots(Hashtable dirs)
    {
        this.rootItems = dirs;
    }

    public void setPaused(boolean x) {
        paused = x;
    }
    public void setAllowWrite(boolean x) {

        allowWrite = x;
    }

    /**
     * Always reports success.
     */
    public boolean setSendEnabled(boolean x)
    {
        running2 = x;
        return true;
    }

    /**
     * running is cleared first so polling loops such as those in ensureWritable end. Then clients
     * and the listening socket are closed, and the server thread is optionally joined. If any step
     * throws, the remaining steps are skipped.
     */
    public void stopServer(boolean wait)
    {
        try
        {
            debugLogging = false;
            running = false;
            closeClients();
            serverSocket.close();
            if (wait)
                serverThread.join();
        } catch (Throwable t)
        { }
    }
    /**
     * Hands the root table to the caller and leaves null behind, so getRootCount and countRoots
     * report 0 afterwards.
     */
    public Hashtable detachRoots()
    {
        try
        {
            debugLogging = false;
            running = false;
            Hashtable result = rootItems;
            rootItems = null;
            return result;
        }
        catch (Throwable t)
        {

        }
        return null;
    }


    /**
     * Deletes a document and then its parent, found by cutting at the last "%2F". Returns true
     * once the parent is found even if either delete fails, because those errors are ignored.
     * Returns false below SDK 30 or without a separator.
     */
    public boolean deleteDocumentPath(ContentResolver cr, String file)
    {
        if (Build.VERSION.SDK_INT< 30)
            return false;

        try
        {
            int ix = file.lastIndexOf("%2F");
            if (ix < 0)
                return false;
            String parent = file.substring(0,ix);
            try
            {
                DocumentsContract.deleteDocument(cr, Uri.parse(file));
                DocumentsContract.deleteDocument(cr, Uri.parse(parent));
            }
            catch (Throwable ignored) {}
            return true;
        } catch (Throwable e)
        {
           e.printStackTrace();
        }
        return false;
    }

    /**
     * Small bodies go to readFully. For larger ones only the bytes not yet buffered are skipped on
     * the stream and nothing is kept. Example: length=100000, headerLen=4096, start=1000 leaves
     * inBuffer=3096, so 96904 bytes are skipped.
     */
    public byte[] readOrSkipBody(InputStream input, long length, final byte[] headerBuf, int headerLen)
    {
        // small bodies are read completely
        if (length < 65536L)
            return readFully(input, length, headerBuf, headerLen);
        int start = findHeaderEnd(headerBuf, headerLen);
        if (start < 0)
            return null;
        if (length == -1)
            length = 0;
        long inBuffer = headerLen - start;
        if (length == inBuffer)
            return null;
        if (length < inBuffer)
        { // read from headerBuf only
            int valid = (int) (inBuffer - length);
            byte[] rest = new byte[valid];
            int bodyLen = (int) length;
            byte[] data = new byte[bodyLen];
            System.arraycopy(headerBuf, start, data, 0, bodyLen);
            log(Utilities.bytesToString(data, "utf-8"));
            System.arraycopy(headerBuf, start, rest, 0, valid);
            return rest;
        }
        // large body: skip the part not yet read
        long remaining = length - inBuffer;
        while (remaining > 0)
        {
            try
            {
                // skip may return fewer bytes than asked for, so it is repeated until the
                // remaining count reaches 0 or an exception ends the loop.
                long skipped = input.skip(remaining);
                if (skipped > 0)
                    remaining -= skipped;
            } catch (Throwable e)
            {
                break;
            }
        }
        return null;
    }

    /**
     * Consumes a body of known length that follows the header in headerBuf, logging it as UTF-8.
     * Returns null when the body ended exactly at or beyond the buffered bytes. When the buffer
     * held more than the body, it returns a new array sized to the surplus, for example 50 bytes
     * for 200 buffered and a 150-byte body. A length of -1 is treated as 0.
     */
    public byte[] readFully(InputStream input, long length, final byte[] headerBuf, int headerLen)
    {
        byte[] data;
        int valid;
        int remaining;
        int start = findHeaderEnd(headerBuf, headerLen);
        if (start < 0)
            return null;
        if (length == -1)
            length = 0;
        if ((length == headerLen - start))
        { // whole length has already been read
            return null;
        }
        else if (length < (headerLen - start))
        { // read from headerBuf only
            valid = (int) (headerLen - start - length);
            byte[] rest = new byte[valid];
            remaining = (int) (length);
            data = new byte[remaining];
            System.arraycopy(headerBuf, start, data, 0, remaining);
            log(Utilities.bytesToString(data, "utf-8"));
            System.arraycopy(headerBuf, start, rest, 0, valid);
            return rest;
        }
        // Example: headerLen=400, start=300, length=1000: 100 bytes are already buffered and 900
        // are still to read.
        remaining = (int) (length - (headerLen - start));
        data = new byte[(int) (length)];
        if (headerLen != start)
            System.arraycopy(headerBuf, start, data, 0, headerLen - start);
        while (remaining > 0)
        {
            try
            {
                // headerLen grows with every successful read, so the next read writes after the
                // previous chunk and asks for less; an exception stops the loop early.
                valid = (int) input.read(data, headerLen - start, (int) (length - (headerLen - start)));
                if (valid > 0)
                {
                    headerLen += valid;
                    remaining -= valid;
                }
            } catch (Throwable e)
            {
                break;
            }
        }
        if (length > 0L)
            log(Utilities.bytesToString(data, "utf-8"));
        return null;
    }

    /**
     * Returns true when a tree URI for dir is already registered or can be obtained now. It blocks
     * the calling thread while dialogs and pickers are open, polling app.usbConnected every 50 ms
     * until it is set or the server stops. The result URI arrives in app.pendingUri, and
     * registerToken returning 0 means success.
     */
    public boolean ensureWritable(TcApplication app, String dir)
    {
        Uri uri = AndroidLDataWriter.getTreeUri(app, dir);
        if (uri != null)
            return true;
        // Set once the user has declined; from then on the method fails without prompting until
        // setRunning, stopServer or detachRoots clear it.
        if (debugLogging)
            return false;

        WifiSendActivity wsa = WifiSendActivity.getActivity();

        if ((wsa != null) && AndroidLDataWriter.startAccessIntent(app, wsa, dir, 7))
        {
            // wait for the result of the access request
            while (!app.usbConnected && running)
            {
                try {
                    Thread.sleep(50);
                } catch (Throwable ignore) {}
            }
            // Only a returned URI is registered; no URI falls through to the explanation dialog
            // below.
            if (app.pendingUri != null)
            {
                app.getContentResolver();
                int res = AndroidLDataWriter.registerToken(app, dir, app.pendingUri, false);
                if (res == 0)
                    return true;
            }
        }
        String txt1 = app.getResourceString(R.string.android5_protected1) + "\n" +
                app.getResourceString(R.string.android5_protected2);
        txt1 += "\n\n" + app.getResourceString(R.string.android5_grant_rights);
        int x = showAlert(app.getResourceString(R.string.title_write_protected), txt1, 1);

        // A non-zero answer means the user declined, which stops further prompts; 0 opens the
        // system folder picker.
        if (x != 0)
            debugLogging = true;
        else while (true)
        {

            Intent inta = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
            inta.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            Activity wsa2 = WifiSendActivity.getActivity();
            if (wsa2 != null)
            {
                // Both result fields are cleared before launching, so a result left over from an
                // earlier request cannot end the wait.
                app.usbConnected = false;
                app.pendingUri = null;
                wsa2.startActivityForResult(inta, 7);
                // wait for the folder picker result
                while (!app.usbConnected && running)
                {
                    try
                    {
                        Thread.sleep(50);
                    } catch (Throwable ignore)
                    {
                    }
                }
                if (app.pendingUri != null)
                {
                    app.getContentResolver();
                    int res = AndroidLDataWriter.registerToken(app, dir, app.pendingUri, true);
                    if (res == 0)
                        return true;
                    else
                    {
                        // registerToken returning 1 means the chosen folder was not accepted; the
                        // user may try again (answer 0) or give up, which sets the declined flag.
                        if (res == 1)
                        {
                            x = showAlert(app.getResourceString(R.string.title_wrong_folder), app.getResourceString(R.string.wrong_folder) + "\n\n" + app.getResourceString(R.string.android5_grant_rights), 3);
                            if (x == 0)
                                continue; // let the user pick another folder
                            debugLogging = true;
                        }
                    }

                } else
                {
                    txt1 = app.getResourceString(R.string.title_no_folder) +
                            "\n\n" + app.getResourceString(R.string.missing_label);
                    showAlert(app.getResourceString(R.string.title_write_protected), txt1, 0);
                }
            }
            // Every path except the retry after a wrong folder leaves after one picker round.
            break;
        }
        return false;
    }


    /**
     * Lists root names in the table's enumeration order, which Hashtable does not define. When s
     * is true, names whose keys end in "/" are prefixed with "|".
     */
    public ArrayList listRootNames(boolean s)
    {
        ArrayList ls = new ArrayList();
        Enumeration keys = rootItems.keys();
        while (keys.hasMoreElements())
        {
            String tmp = (String) keys.nextElement();
            RootItem ri = (RootItem) rootItems.get(tmp);
            if (!s || (!tmp.endsWith("/")))
                ls.add(ri.name);
            else
                ls.add("|" + ri.name);
        }

        return ls;
    }
    /**
     * With s true counts keys ending in "/", otherwise the rest; a detached (null) table counts 0.
     */
    public int countRoots(boolean s)
    {
        if (rootItems== null)
            return 0;
        int count = 0;
        Enumeration keys = rootItems.keys();
        while (keys.hasMoreElements())
        {
            String tmp = (String) keys.nextElement();
            if (tmp.endsWith("/") == s)
                count++;
        }
        return count;
    }

}
