/*
 * Gives the plugin interface a remote file system reached over HTTP, with the server addressed
 * over WiFi or WiFi Direct. ensureConnected gets a server address, from the application or from a
 * dialog it polls for, and may first join a network named in that address. It then builds an
 * OkHttp client with a shared cookie list and a Digest authenticator, and sets baseUrl and
 * remotePath. Listing, download, upload, MKCOL, DELETE, MOVE and PROPPATCH all build their URL
 * with toRemotePath and run through executeRequest. A null httpClient means not connected, so
 * several paths clear it to force a reconnect. Long waits poll the cancelled flag, and disconnect
 * restores the WiFi state recorded while connecting.
 */
package com.android.tcplugins.FileSystem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.SystemClock;

import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.dravero.tcplugins.wifitransfer.R;
import com.dravero.tcplugins.wifitransfer.TcApplication;
import com.dravero.tcplugins.wifitransfer.WifiDirectManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Challenge;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Route;

public class PluginFunctions extends IPluginFunctions.Stub
{
    /**
     * Setting identifiers that applySetting switches on; there the literal 4096 is handled the
     * same way as SETTING_LANGUAGE.
     */
    public static final int SETTING_THEME = 4097;
    public static final int SETTING_DELAY = 4098;
    public static final int SETTING_LANGUAGE = 4099;

    private static final int STATE_IDLE = 1;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_CONNECTED = 4;
    private static final int STATE_ERROR = 8;
    private static final int STATE_CLOSED = 16;

    public static final int MODE_READ = 1;
    public static final int MODE_WRITE = 2;
    public static final int MODE_APPEND = 3;
    public static final int MODE_RESUME = 4;

    public static final int ACTION_MOVE = 5;
    public static final int ACTION_DELETE = 6;
    public static final int ACTION_MKDIR = 7;
    public static final int ACTION_PROPERTIES = 8;

    private static final int PROGRESS_NONE 		= 0;
    private static final int PROGRESS_START 	= 1;
    private static final int PROGRESS_UPDATE 	= 2;
    private static final int PROGRESS_END 		= 3;
    private static final int PROGRESS_PAUSE 	= 4;
    private static final int PROGRESS_RESUME 	= 5;
    private static final int PROGRESS_CANCEL 	= 6;
    private static final int PROGRESS_DONE 		= 7;

    private static final int PROGRESS_ZERO 		= 0;
    private static final int PROGRESS_ONE 		= 1;

    /**
     * Both values are negative, so writing either into app.selectedIndex keeps the credential
     * polling loop in MyAuthenticator waiting until the dialog stores a result.
     */
    private static final int NO_VALUE 			= -1;
    private static final int INVALID_VALUE 		= -2;
    public  static final int CONNECT_TIMEOUT_MS = 5000;

    /**
     * Indexed by a nibble value 0 to 15, giving upper-case hex digits for percent escapes and
     * toHexPair.
     */
    private static String HEX_DIGITS = "0123456789ABCDEF";

    public static final int RESULT_OK			= 0;
    public static final int RESULT_EXISTS 		= 1;
    public static final int RESULT_FAILED 		= 2;
    public static final int RESULT_ABORTED 		= 3;
    public static final int RESULT_NOT_FOUND 	= 4;
    public static final int RESULT_CANCELLED 	= 5;
    public static final int RESULT_DENIED 		= 6;
    public static final int RESULT_EXISTING 	= 7;
    public static final int RESULT_NO_SPACE 	= 8;
    public static final int RESULT_BUSY 		= 9;
    public static final int RESULT_TIMEOUT 	    = 10;

    public static final int MSG_PROGRESS 		= 99;
    public static final int MSG_ERROR 			= 100;
    public static final int MSG_INFO 			= 101;
    public static final int MSG_WARNING 		= 102;
    public static final int MSG_DIALOG 			= 103;
    public static final int MSG_CONFIRM 		= 104;
    public static final int MSG_STATUS 			= 105;
    public static final int MSG_PROMPT 			= 106;

    public static final int FLAG_OVERWRITE		= 0x01;
    public static final int FLAG_RESUME 		= 0x02;
    public static final int FLAG_MOVE 			= 0x04;
    public static final int FLAG_NO_CACHE 		= 0x08;


    public final static int FLAG_HIDDEN 		= 0x0010;
    public final static int FLAG_READONLY 		= 0x0020;
    public final static int FLAG_ARCHIVE 		= 0x0040;
    public final static int FLAG_SYSTEM 		= 0x0080;
    public final static int FLAG_DIRECTORY 		= 0x0100;
    public final static int FLAG_COMPRESSED		= 0x0200;
    public final static int FLAG_ENCRYPTED 		= 0x0400;
    public final static int FLAG_TEMPORARY		= 0x0800;
    public final static int FLAG_SPARSE 		= 0x1000;
    public final static int FLAG_OFFLINE		= 0x2000;
    public final static int FLAG_LOCKED			= 0x4000;
    public final static int FLAG_DELETED		= 0x8000;
    /**
     * getCapabilities adds this bit to its fixed mask when Utilities.hasExtendedFeatures() is
     * true.
     */
    public final static int FLAG_LINK  			= 0x20000;

    public final static int FLAG_LARGE_FILE     = 0x40000;
    public final static int FLAG_EXTENDED       = 0x80000;

    public final static int BUFFER_SMALL		= 2048;
    public final static int BUFFER_MEDIUM		= 4096;

    /**
     * Size of the chunk used by the download copy loop and by the listing reader; the listing
     * reader also keeps leftover UTF-8 bytes at its front, so every read asks for bufferSize minus
     * the leftover count.
     */
    private final int bufferSize = 32768;

    private PluginService service = null;
    /**
     * Set through setCallbacks; notifyUser checks it for null, but several log calls use it
     * directly inside a try block that swallows any failure.
     */
    IRemoteProgressCallback progressCallback;
    private IRemoteDialogCallback dialogCallback;
    /**
     * Path part of the server address, set by ensureConnected through Utilities.cleanPath; it is
     * prefixed to every name before toRemotePath encodes it.
     */
    private String remotePath = "";
    TcApplication app;
    String baseUrl = "";
    /**
     * Written by setCancelled and reset to false when getFile starts copying; the download loop,
     * ensureConnected's wait and setWifiState's waits all stop when it is true.
     */
    boolean cancelled = false;
    /**
     * Raw address as handed out by the application or typed into the dialog; it may carry an SSID
     * and key after zero characters, which ensureConnected splits off.
     */
    private String serverAddress = null;
    /**
     * Set only by ensureConnected when no address is available and a dialog was declined;
     * listDirectory then returns an empty list rather than null.
     */
    private boolean connectFailed = false;
    WifiManager wifiManager;
    OkHttpClient.Builder clientBuilder = null;
    /**
     * Null means not connected: ensureConnected builds it, and disconnect, the info listing and
     * several error paths clear it so the next operation reconnects.
     */
    private OkHttpClient httpClient = null;
    /**
     * Created together with httpClient in ensureConnected; executeRequest writes its
     * credentialsTried flag before every call, so it must exist whenever httpClient does.
     */
    private MyAuthenticator authenticator = null;
    /**
     * Path of the last listing that was split into pages; a page request is served only when its
     * path matches this value.
     */
    private String pendingFolderPath = "";
    /**
     * Remaining pages of a split listing, each a List of PluginItem; cleared when the last page
     * has been handed out.
     */
    private ArrayList pendingPages = null;
    /**
     * Body stream of the last successful openRemoteStream call, meant to be drained with
     * readBuffer.
     */
    InputStream readStream = null;
    /**
     * Produces dates such as "Mon, 02 Mar 2020 10:15:00 GMT" style text for PROPPATCH; uploadFile
     * switches it to the GMT time zone before each format call.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
    /**
     * Bytes escaped by encodePath besides every non-ASCII byte; "/" is absent, so path separators
     * pass through unchanged.
     */
    private String unsafeChars = " %<>\"{}|^[]~`@=&#?";

    /**
     * Converts a signed byte to two hex digits, for example -1 becomes 255 and then "FF", and 10
     * becomes "0A".
     */
    private static String toHexPair(byte b) {
        int h = b;
        if (h<0) h += 256;
        return "" + HEX_DIGITS.charAt(h/16) + HEX_DIGITS.charAt(h%16);
    }

    /**
     * Maps a signed byte to 0 to 255, for example -128 becomes 128 while 100 stays 100.
     */
    private static int toUnsigned(byte b) {
        int u = b;
        if (u<0) u += 256;
        return u;
    }

    /**
     * Percent-encodes the UTF-8 bytes of a path one byte at a time, for example "a b" becomes
     * "a%20b" and "é" (bytes C3 A9) becomes "%C3%A9".
     */
    private String encodePath(String path)
    {
        // encode characters as % sequences
        byte [] raw = Utilities.encodeString(path, "utf-8");

        // Each input byte produces at most three output bytes ("%" plus two hex digits), so this
        // size always fits; ofs records how much was actually used.
        byte [] buf = new byte[3 * raw.length];
        int ofs = 0;

        for (int i=0; i<raw.length; i++) {
            int b = raw[i];
            // A negative byte value means the byte is 0x80 or higher, which covers every byte of a
            // multi-byte UTF-8 sequence; casting to char lets the ASCII list be searched directly.
            if (b<0 || unsafeChars.indexOf((char)b) >= 0) {
                buf[ofs++] = '%';
                if (b<0) b+=256;
                buf[ofs++] = (byte)HEX_DIGITS.charAt(b / 16);
                buf[ofs++] = (byte)HEX_DIGITS.charAt(b % 16);
            }
            else {
                buf[ofs++] = (byte)b;
            }
        }

        // The output holds only ASCII bytes, so decoding it as UTF-8 gives the same characters.
        return Utilities.bytesToString(buf, 0, ofs, "UTF-8");
    }

    /**
     * Builds a request path with exactly one leading slash, for example "/docs/a b" and "docs/a b"
     * both give "/docs/a%20b"; any exception during encoding yields null, which some callers check
     * before building a URL.
     */
    private String toRemotePath(String path)
    {
       try {
            if (path.startsWith("/")) path = path.substring(1);

            path = "/" + encodePath(path);

            return path;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Keeps one cookie list for the whole client: every request gets the same list whatever its
     * URL, and cookies are matched by name only, without domain or path.
     */
    public class MyCookieJar implements CookieJar
    {
        private ArrayList cookies = new ArrayList<>();

        @Override
        public List loadForRequest(HttpUrl url)
        {
            if (cookies != null) return cookies;

            return new ArrayList<>();
        }

        @Override
        public void saveFromResponse(HttpUrl url, List list)
        {
            // For each received cookie, the first stored cookie with the same name is removed
            // before the new one is appended, so a second "sid" cookie replaces the first and each
            // name appears at most once.
            for(int i=0; i < list.size(); i++) {
                Cookie cookie = (Cookie)list.get(i);

                try {
                    String name = cookie.name();

                    // replace a stored cookie with the same name
                    for (int j = 0; j < cookies.size(); j++) {
                        if (name.equals(((Cookie)cookies.get(j)).name())) {
                            cookies.remove(j);
                            break;
                        }
                    }

                    cookies.add(cookie);
                }
                catch (Throwable ex) {}
            }
        }
    }

    /**
     * Answers only Digest challenges, using credentials kept in memory, then those stored in the
     * "credentials" preferences under host + "_user" and host + "_pass", and otherwise those typed
     * into a dialog. credentialsTried marks that the current request has already been answered
     * once, so a second 401 is taken as a rejection; executeRequest clears it before each call.
     */
    public class MyAuthenticator implements CachingAuthenticator {

        /**
         * Built lazily once a password is known, reused for preemptive authentication, and dropped
         * when a tried attempt is answered with another 401.
         */
        DigestAuthenticator digestAuthenticator = null;
        boolean credentialsTried = false;
        String userName = "";
        String password = "";
        String host;
        final PluginFunctions functions = PluginFunctions.this;

        /**
         * Adds the Authorization header before a request is sent once a Digest authenticator
         * exists; before the first challenge it returns null, so the request goes out without
         * credentials.
         */
        @Override
        public Request authenticateWithState(Route route, Request request) throws IOException
        {
            if (digestAuthenticator != null) {
                Request req = digestAuthenticator.authenticateWithState(route, request);
                if (req != null) return req;
            }

            return null;
        }

        @Override
        public Request authenticate(Route route, Response response) throws IOException
        {
            List<Challenge> challenges = response.challenges();
            Authenticator authenticator = null;

            if (!challenges.isEmpty()) {
                for (Challenge challenge : challenges) {
                    String scheme = challenge.scheme();

                    // A second 401 after credentials were sent means they were rejected; dropping
                    // the authenticator forces the credential lookup and dialog below.
                    if (credentialsTried && digestAuthenticator != null) {
                        if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            digestAuthenticator = null;
                        }
                    }

                    // Challenges with any other scheme are skipped; when no Digest challenge is
                    // answered the method returns null and OkHttp stops retrying with the 401
                    // response.
                    if (scheme != null && scheme.toLowerCase().equals("digest")) {
                        authenticator = digestAuthenticator;

                        if (authenticator == null) {
                            SharedPreferences settings = app.getSharedPreferences("credentials", Context.MODE_PRIVATE);

                            // Stored values fill in only fields that are still empty, so
                            // credentials typed earlier in this connection take precedence over
                            // saved ones.
                            if (userName.length() == 0) userName = settings.getString(this.host + "_user", "");

                            if (password.length() == 0)
                                password = Utilities.decodePassword(settings.getString(this.host + "_pass", ""));

                            boolean hasPassword = false;

                            // After a rejected attempt, credentialsTried makes this false even
                            // when a user name and password are known, which forces the dialog
                            // instead of resending the same pair.
                            boolean hasCredentials = !credentialsTried && userName.length() > 0 && password.length() > 0;

                            if (password.length() > 0)
                                hasPassword = true;

                            if (!hasCredentials) {
                                // ask the user for credentials
                                app.lastMessage = host;
                                // The dialog receives host, user name and password through these
                                // shared application fields and reports its outcome by writing
                                // app.selectedIndex; the old values are kept to detect changes.
                                String oldUserName = app.lastDetail = userName;
                                String oldPassword = app.lastSummary = password;

                                // INVALID_VALUE when a password is already known, NO_VALUE
                                // otherwise; the dialog can tell the two cases apart, and both are
                                // below zero so the loop below keeps waiting.
                                app.selectedIndex = hasPassword ? INVALID_VALUE : NO_VALUE;

                                Intent intent = new Intent();
                                intent.setClass(app, CredentialsActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setAction(Intent.ACTION_VIEW);

                                // The activity is started on the main thread through the handler
                                // while this thread, which is running the HTTP call, blocks in the
                                // polling loop below.
                                app.mainHandler.post(new IntentRunnable(this, intent));

                                long start = System.currentTimeMillis();

                                // Polls every 100 ms for at most 300000 ms, five minutes; if the
                                // time runs out selectedIndex is still negative and the code below
                                // throws "Aborted".
                                while (app.selectedIndex < 0) {
                                    if (Math.abs(System.currentTimeMillis() - start) >= 300000) break; // 5 mins

                                    try {
                                        Thread.sleep(100);
                                    } catch (Throwable ex) {}
                                }

                                // Only a positive selectedIndex accepts the entry; zero or a
                                // timeout throws an IOException, which fails the request that
                                // triggered the challenge.
                                if (app.selectedIndex > 0) {
                                    userName = app.lastDetail;
                                    password = app.lastSummary;

                                    // The password counts as changed when a previously known
                                    // password differs from the new one, or when selectedIndex is
                                    // 2. Example: old password empty, new one "x", selectedIndex
                                    // 1, gives no change, so only a changed user name is saved.
                                    boolean passwordChanged = (oldPassword.length() > 0 && !oldPassword.equals(password)) || app.selectedIndex == 2;

                                    if (!oldUserName.equals(userName) || passwordChanged) {
                                        SharedPreferences.Editor editor = settings.edit();
                                        editor.putString(this.host + "_user", userName);

                                        if (passwordChanged) {
                                            // selectedIndex 2 stores the encoded password; any
                                            // other change removes the stored password, so it has
                                            // to be typed again next time.
                                            if (app.selectedIndex == 2)
                                                editor.putString(this.host + "_pass", Utilities.encodePassword(password));
                                            else
                                                editor.remove(this.host + "_pass");
                                        }

                                        // commit writes synchronously, so the preferences are
                                        // updated before the retried request is sent.
                                        editor.commit();
                                    }
                                }
                                else {
                                    throw new IOException("Aborted");
                                }
                            }

                            // A Digest authenticator is created only with a non-empty password;
                            // otherwise authenticator stays null and the method returns null.
                            if (password.length() > 0 && digestAuthenticator == null)
                                digestAuthenticator = new DigestAuthenticator(new Credentials(userName, password));

                            authenticator = digestAuthenticator;
                        }

                        // credentialsTried is set before answering, so if this answer is rejected
                        // the next 401 for the same request takes the rejection path above.
                        if (authenticator != null) {
                            credentialsTried = true;

                            // The rejected Authorization is dropped, or the authenticator refuses
                            // to answer the same nonce again with the new credentials.
                            return authenticator.authenticate(route, response.newBuilder().request(response.request().newBuilder().removeHeader("Authorization").build()).build());
                        }
                    }
                }
            }

            return null;
        }


        /**
         * host is the key prefix for the stored credentials and is also shown in the dialog.
         */
        private MyAuthenticator(String host) {
            this.host = host;
        }
    }

    /**
     * Either argument may be null; both closes share one try block and any exception is swallowed.
     */
    public void closeStreams(InputStream stream, ResponseBody responseBody)
    {
        try {if (stream!=null) stream.close(); if (responseBody!=null) responseBody.close();} catch (Exception e) {}
    }

    @Override
    public String queryString(String name, String renameTo) throws RemoteException {return null;}

    public PluginFunctions(PluginService service)
    {
        this.service = service;
        this.app = TcApplication.getInstance();
        this.wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public void applySetting(String value, int hash, int settingId) throws RemoteException
    {
        String currentLanguage = "";

        switch (settingId)
        {
            case SETTING_THEME:

                // Any value other than exactly "LIGHT" selects mode 0.
                app.themeMode = (value.equals("LIGHT")) ? 1 : 0;
                break;

            case SETTING_LANGUAGE:
            case 4096:

                try {
                    if (service != null && PluginService.appLocale != null)
                        currentLanguage = PluginService.appLocale.getLanguage();

                    // Nothing changes when the requested language already matches the current one.
                    // An empty value resets to systemLocale, but only if a custom locale is set
                    // at the moment.
                    if (!value.equalsIgnoreCase(currentLanguage)) {
                        if (value.length() > 0 || PluginService.appLocale != null) {
                            if (value.length() > 0) {
                                // "de_AT" gives language "de" and country "AT"; "de", or a value
                                // whose underscore is at position 0, becomes a language-only
                                // locale made from the whole string.
                                int underScorePos = value.indexOf("_");
                                if (underScorePos > 0)
                                    PluginService.appLocale = new Locale(value.substring(0, underScorePos), value.substring(underScorePos + 1));
                                else
                                    PluginService.appLocale = new Locale(value);

                                app.overrideLocale = PluginService.appLocale;
                            }
                            else {
                                PluginService.appLocale = PluginService.systemLocale;
                                app.overrideLocale = null;
                            }

                            // The default locale and the resources of both the service and the
                            // application context are updated, so strings loaded through either
                            // context use the new language.
                            Locale.setDefault(PluginService.appLocale);

                            Configuration config = new Configuration(service.getBaseContext().getResources().getConfiguration());

                            config.locale = PluginService.appLocale;

                            PluginService.cachedLanguage = PluginService.appLocale.getLanguage().toLowerCase();

                            service.getBaseContext().getResources().updateConfiguration(config, service.getBaseContext().getResources().getDisplayMetrics());

                            config = new Configuration(app.getBaseContext().getResources().getConfiguration());

                            config.locale = PluginService.appLocale;

                            app.getBaseContext().getResources().updateConfiguration(config, app.getBaseContext().getResources().getDisplayMetrics());
                        }
                    }
                }
                catch (Exception e) {}
                break;

            case SETTING_DELAY:
                try {
                    // A value that does not parse as an integer leaves the previous delaySetting
                    // unchanged.
                    app.delaySetting = Integer.parseInt(value);
                }
                catch (Throwable t) {}
                break;
        }
    }

    @Override
    public Bitmap getPreviewBitmap(String remoteName) throws RemoteException
    {
        return null;
    }

    @Override
    public String getDescription(String ServerPlugin) throws RemoteException
    {
        return null;
    }

    /**
     * The flag is set to the cancel argument, so passing false also clears an earlier cancel.
     * Cancelling also cancels every call in progress on the client's dispatcher, which unblocks a
     * download or listing that is waiting.
     */
    @Override
    public void setCancelled(String ClientPlugin, boolean cancel) throws RemoteException
    {
        cancelled = cancel;

        if (app != null) app.cancelRequested = cancel;

        try {if (httpClient != null && httpClient.dispatcher() != null) httpClient.dispatcher().cancelAll();} catch (Throwable ex) {}
    }

    @Override
    public boolean removeDir(String remoteName) throws RemoteException
    {
        return deleteFile(remoteName);
    }

    @Override
    public int executeFile(String[] remoteName, String verb) throws RemoteException
    {
        // "open" is matched case-insensitively and returns -1, while "properties" must match
        // exactly. Properties on any path other than "/" also return -1, and the root posts a
        // DeferredPluginTask to the main thread; other verbs fall through to 1.
        if (verb.equalsIgnoreCase("open")) {
            return -1;
        }
        else if (verb.compareTo ("properties") == 0) {
            if (!remoteName [0].equals("/")) {
                return -1;
            }

            app.mainHandler.post(new DeferredPluginTask(this));
        }

        return 1;
    }

    /**
     * Passes -1 for size and time; uploadFile reads both from the local file or content URI
     * instead.
     */
    @Override
    public int putFile(String localName, String remoteName, final int copyFlags) throws RemoteException
    {
        return uploadFile(localName, null, remoteName, copyFlags, -1, -1);
    }

    /**
     * Returns null when the reader cannot be constructed, for any exception or error.
     */
    @Override
    public IRemoteCopyCallback openRemoteReader(String remoteName) throws RemoteException
    {
        RemoteCopyReader reader = null;

        try {reader = new RemoteCopyReader(this, remoteName);} catch (Throwable ex) {}

        return reader;
    }

    /**
     * Size and modification time come from the caller because the source is a stream callback;
     * uploadFile refuses resume for this source.
     */
    @Override
    public int putFileFromCallback(IRemoteCopyCallback sourceCallback, String destName, final int copyFlags, long size, long lastModified) throws RemoteException
    {
        return this.uploadFile(null, sourceCallback, destName, copyFlags, size, lastModified);
    }

    /**
     * Creates a collection with WebDAV MKCOL on the name with a trailing slash added; it returns
     * false without trying to connect when no client exists.
     */
    @Override
    public boolean makeDirectory(String remoteName) throws RemoteException
    {
        if (httpClient == null) return false;

        remoteName = toRemotePath(Utilities.cleanPath(remotePath) + Utilities.withTrailingSlash(remoteName));

        Request.Builder request = new Request.Builder().method("MKCOL", null).url(baseUrl + remoteName);
        request.addHeader("Content-type", "text/xml; charset=\"utf-8\"");
        request.addHeader("Content-Length", "0");

        Response response;

        try {response = executeRequest(request, true);}
        catch (Exception e) {
            String message = e.getMessage();
            if (message == null) message = "";
            if (e instanceof UnknownHostException) message = app.getResourceString(R.string.error_server_not_found) + "\n" + message;

            if (message.length() > 0) {
                String details = e.getMessage();
                if (details.length() > 0 && !message.equals(details)) message += "\n" + details;

                // notifyUser sleeps one second after each message, so these three calls keep the
                // final error text on screen for about three seconds.
                notifyUser("");
                notifyUser("");
                notifyUser(message);
            }

            return false;
        }

        if (response != null) {
            int code = response.code();
            try {response.close();} catch (Exception e) {}
            // Only 2xx statuses count as success; the status reason text is shown for any other
            // code.
            if (code < 200 || code >= 300) {
                notifyUser(response.message());
                return false;
            }
        }

        return true;
    }

    /**
     * Sends WebDAV DELETE for the name passed through withTrailingSlash; removeDir uses this same
     * method for folders.
     */
    @Override
    public boolean deleteFile(String remoteName) throws RemoteException
    {
        if (httpClient == null) return false;

        remoteName = toRemotePath(Utilities.cleanPath(remotePath) + Utilities.withTrailingSlash(remoteName));

        Request.Builder request = new Request.Builder().method("DELETE", null).url(baseUrl + remoteName);
        request.addHeader("Content-type", "text/xml; charset=\"utf-8\"");
        request.addHeader("Content-Length", "0");

        Response response;

        try {response = executeRequest(request, true);}
        catch (Exception e) {
            String message = e.getMessage();
            if (message == null) message = "";
            if (e instanceof UnknownHostException) message = app.getResourceString(R.string.error_server_not_found) + "\n" + message;

            if (message.length() > 0) {
                String details = e.getMessage();
                if (details.length() > 0 && !message.equals(details)) message += "\n" + details;

                notifyUser("");
                notifyUser("");
                notifyUser(message);
            }

            return false;
        }

        if (response != null) {
            int code = response.code();
            try {response.close();} catch (Exception e) {}
            if (code < 200 || code >= 300) {
                notifyUser(response.message());
                return false;
            }
        }

        return true;
    }

    /**
     * Sends WebDAV MOVE with the target as a full URL in the Destination header. The result is
     * RESULT_DENIED across file systems, RESULT_NOT_FOUND without a client or on a non-2xx status,
     * and RESULT_EXISTS when a path cannot be built or the request throws. A 412 answer while
     * overwrite is off also gives RESULT_EXISTS, because of the "Overwrite: F" header.
     */
    @Override
    public int renameMoveFile(String sourceName, String renameTo, boolean sameFileSystem, final boolean overwrite, long size, long lastModified) throws RemoteException
    {
        int error = 0;

        if (!sameFileSystem) return RESULT_DENIED;

        if (httpClient == null) return RESULT_NOT_FOUND;

        String remoteName = toRemotePath(Utilities.cleanPath(remotePath) + Utilities.cleanPath(sourceName));
        String newName = new StringBuilder(baseUrl).append(toRemotePath(Utilities.cleanPath(remotePath) + Utilities.cleanPath(renameTo))).toString();

        if (remoteName == null || newName == null) return RESULT_EXISTS;

        Request.Builder request = new Request.Builder().method("MOVE", null).url(baseUrl + remoteName);
        request.addHeader("Destination", newName);
        request.addHeader("Content-Length", "0");

        if (!overwrite) request.addHeader("Overwrite", "F");

        Response response;

        try {response = executeRequest(request, false);}
        catch (Exception e) {
            if (e.getMessage() != null && e.getMessage().length() > 0) notifyUser(e.getMessage());
            return RESULT_EXISTS;
        }

        if (response != null) {
            response.close();
            int code = response.code();
            if (code >= 200 && code < 300)
                error = 0;
            else if (!overwrite && code == HttpURLConnection.HTTP_PRECON_FAILED)
                error = RESULT_EXISTS;
            else
                error = RESULT_NOT_FOUND;
        }
        else {
            error = RESULT_NOT_FOUND;
        }

        return error;
    }

    @Override
    public int getCapabilities() throws RemoteException {
        return 0x00472E7 | (Utilities.hasExtendedFeatures() ? FLAG_LINK : 0);
    }

    @Override
    public void setCallbacks(IRemoteProgressCallback pCallback, IRemoteDialogCallback dCallback) throws RemoteException {
        this.progressCallback = pCallback;
        this.dialogCallback = dCallback;
    }

    /**
     * Clears the client, removes the WiFi Direct group on SDK 14 and later, and removes any
     * network added by connectWifi. It then resets the foreground service and consumes the saved
     * server before restoring WiFi as ensureConnected recorded it. wifiEnabled means WiFi was
     * switched on for this connection and is switched off again; hotspotActive switches it back
     * on.
     */
    @Override
    public String disconnect(String remoteName) throws RemoteException
    {
        httpClient = null;

        try {
            app.pendingName = null;
            progressCallback.log(2, "DISCONNECT /");

            if (Utilities.getSdkVersion() >= 14) WifiDirectManager.removeGroup();

            cleanupWifi();
            service.updateForegroundService(null, 0, null);
            app.consumeSavedServer(true);

            // restore the WiFi state from before connecting
            if (TcApplication.wifiEnabled) {
                TcApplication.wifiEnabled = false;
                Thread.sleep(500);
                setWifiState(false, false);
            }

            if (TcApplication.hotspotActive) {
                TcApplication.hotspotActive = false;
                Thread.sleep(500);
                setWifiState(true, false);
            }
        }
        catch (Throwable e) {}

        return "";
    }

    /**
     * Values above 100 are clamped; nothing is sent while no progress callback is set.
     */
    public void reportProgress(int percent) throws RemoteException
    {
        IRemoteProgressCallback callback = progressCallback;
        if (callback != null) callback.setProgress(percent > 100 ? 100 : percent);
    }

    /**
     * Downloads to a local file or content URI; bit 2 of copyFlags means overwrite and bit 4 means
     * resume. It returns 3 when there is no connection, a bad status or no body, and 2 when the
     * path cannot be encoded. 7 or 1 mean the target exists or is a folder, 4 means the output
     * cannot be opened or written, 6 means the server ignored the range, 5 means cancelled and 0
     * means done.
     */
    @Override
    public int getFile(String remoteName, String[] localName, int copyFlags, long size, long lastModified)
    {
        if (!ensureConnected()) return 3;

        boolean overwrite = (copyFlags & 2) != 0;
        boolean resume = (copyFlags & 4) != 0;

        String remote = toRemotePath(Utilities.cleanPath(remotePath) + remoteName);
        if (remote == null) return 2;

        long offset;
        ParcelFileDescriptor descriptor;
        OutputStream stream;

        // For a content URI, getSizeTime decides whether the target exists: a size of 0 or more
        // returns 7, and a size of -1 with a known time returns 1.
        if (localName[0].startsWith("content:")) {
            if (!overwrite && !resume) {
                MediaFileFunctions.SizeTime sizeTime = MediaFileFunctions.getSizeTime(service, localName[0]);
                long existingSize = sizeTime.size;
                if (existingSize >= 0) return 7;
                if (existingSize == -1 && sizeTime.lastModified != -1) return 1;
                offset = 0;
            }
            else if (resume) {
                offset = MediaFileFunctions.getSizeTime(service, localName[0]).size;
                // Resume is used only when at least 8192 bytes are already present; a 5000-byte
                // partial file is downloaded again from the start.
                if (offset < 8192) {
                    offset = 0;
                    resume = false;
                }
            }
            else {
                offset = 0;
            }

            descriptor = null;
            // Mode "wa" appends for a resume and "wt" truncates otherwise; when no descriptor can
            // be opened, an output stream for the URI is tried instead.
            try {descriptor = MediaFileFunctions.openFileDescriptorForUri(service, localName[0], resume ? "wa" : "wt");} catch (Throwable e) {}

            if (descriptor != null)
                stream = new FileOutputStream(descriptor.getFileDescriptor());
            else
                stream = MediaFileFunctions.openOutputStreamForUri(service, localName[0], resume ? "wa" : "wt");
        }
        else {
            // An existing folder always returns 1, and an existing file returns 7 unless resume or
            // overwrite was requested.
            File file = new File(localName[0]);
            if (file.exists()) {
                if (file.isDirectory()) return 1;
                if (!resume && !overwrite) return 7;
            }

            offset = 0;
            try {
                stream = new RandomBufferedFileOutputStream(localName[0], false);
            }
            catch (Exception e) {
                stream = null;
            }
            descriptor = null;
        }

        if (stream == null) return 4;

        // For a local file the resume offset is its current length, and the stream is positioned
        // at that end so new bytes follow the existing ones.
        if (resume && !localName[0].startsWith("content:")) {
            offset = 0;
            try {offset = ((RandomBufferedFileOutputStream) stream).length();} catch (Exception e) {}

            if (offset < 8192) {
                offset = 0;
                resume = false;
            }
            else {
                try {
                    ((RandomBufferedFileOutputStream) stream).seek(offset);
                }
                catch (Exception e) {
                    try {stream.close();} catch (Exception e1) {}
                    return 4;
                }
            }
        }

        // Like mode "wt" above, a download that is not a resume leaves only the downloaded bytes.
        if (!resume && stream instanceof RandomBufferedFileOutputStream)
            try {((RandomBufferedFileOutputStream) stream).truncate(0);} catch (Exception e) {}

        // When resuming, the Range header below asks from the offset onward, for example
        // "bytes=8192-100000" when size is 100000, or "bytes=8192-" when size is not larger than
        // the offset.
        Request.Builder request = new Request.Builder().method("GET", null).url(baseUrl + remote).addHeader("Content-Length", "0");

        if (resume && offset > 0)
            request.addHeader("Range", "bytes=" + offset + "-" + (size > offset ? String.valueOf(size) : ""));

        Response response;

        try {response = executeRequest(request, true);}
        catch (Exception e) {
            if (e.getMessage() != null && e.getMessage().length() > 0) notifyUser(e.getMessage());
            try {stream.close();} catch (Exception e1) {}
            if (descriptor != null) {
                try {descriptor.close();} catch (Exception e1) {}
            }
            return 1;
        }

        if (response != null) {
            int code = response.code();

            // A resumed request needs a 206 answer; a full 200 body would be written after the
            // existing bytes, so the method returns 6 instead.
            if (resume && code != HttpURLConnection.HTTP_PARTIAL) {
                try {stream.close();} catch (Exception e) {}
                return 6;
            }

            if (code < 200 || code >= 300) {
                try {stream.close();} catch (Exception e) {}
                notifyUser("Download error:" + code);
                return 3;
            }
        }

        ResponseBody body = response.body();

        if (body == null) return 3;

        InputStream input;

        try {input = body.byteStream();}
        catch (Exception e) {
            try {stream.close();} catch (Exception e1) {}
            return 3;
        }

        // Bytes collect in the buffer and are written only in full 32768-byte chunks; the partial
        // remainder is written when the stream ends or the copy is cancelled.
        long lastTicks = SystemClock.uptimeMillis();
        // Any cancel that arrived before the copy loop starts is cleared here, so only a cancel
        // during the transfer stops it.
        cancelled = false;

        byte[] buffer = new byte[bufferSize];
        int filled = 0;
        int result;

        while (true) {
            try {
                int read = input.read(buffer, filled, bufferSize - filled);

                if (read == -1) {
                    result = 0;
                }
                else {
                    if (read > 0) {
                        filled += read;
                        if (filled == bufferSize) {
                            stream.write(buffer, 0, filled);
                            filled = 0;
                        }
                    }

                    // offset counts from the resume position, so progress covers the whole file.
                    // Example: 49152 of 98304 bytes gives 50 percent.
                    offset += read;

                    long now = SystemClock.uptimeMillis();

                    // report progress at most every 200 ms
                    if (offset >= size || absValue(now - lastTicks) > 200) {
                        // Progress is sent when the end is reached or more than 200 ms have
                        // passed; with an unknown size (0 or less) no percentage is sent.
                        if (size > 0) {
                            int percent = (int) (offset * 100.0 / size);
                            if (percent > 100) percent = 100;

                            try {progressCallback.setProgress(percent);} catch (Exception e) {}
                        }

                        lastTicks = now;
                    }

                    if (!cancelled) continue;

                    result = 5;
                }

                if (filled > 0) stream.write(buffer, 0, filled);
                // Reached at end of stream with result 0 or on cancel with result 5; the loop
                // continues only while data arrives and no cancel is set.
                break;
            }
            catch (Exception e) {
                // A read or write exception ends the copy with result 4; bytes still waiting in
                // the buffer are not written.
                result = 4;
                break;
            }
        }

        // Cancelling every call on the dispatcher aborts the response so closing it does not wait
        // for the rest of the body.
        try {
            if (cancelled) {
                if (httpClient != null && httpClient.dispatcher() != null) httpClient.dispatcher().cancelAll();
            }
            input.close();
            response.close();
        }
        catch (Exception e) {}

        try {stream.close();} catch (Exception e) {}

        // The local modification time is set to the server's time; for a content URI this goes
        // through the descriptor's /proc/self/fd path, which requires SDK 12 or later and an open
        // descriptor.
        try {
            if (localName[0].startsWith("content:")) {
                if (Build.VERSION.SDK_INT >= 12 && descriptor != null) {
                    File file = new File("/proc/self/fd/" + descriptor.getFd());
                    if (file.exists()) file.setLastModified(lastModified);
                }
            }
            else {
                new File(localName[0]).setLastModified(lastModified);
            }
        }
        catch (Exception e) {}

        if (descriptor != null) {
            try {descriptor.close();} catch (Exception e) {}
        }

        return result;
    }

    /**
     * Lists a folder with GET on the folder path plus "?p=1" and parses one
     * "name<TAB>size<TAB>time" line per entry, with folder names ending in "/". In info mode, when
     * remotePath is PicoServer.textPath, the body is shown as text and the connection is closed
     * instead.
     */
    @Override
    public List listDirectory(String path)
    {
        boolean isInfoPath = this.remotePath.equals(PicoServer.textPath);
        int slashPos = path.indexOf('/');
        String text = "";

        // "<page>/<path>" requests a further page of a previously split listing
        if (!isInfoPath && slashPos > 0) {
            // Example: the first listing of "/docs" is stored under that path, and "1/docs" then
            // yields page 1 because the substring from the slash is "/docs"; unknown pages or
            // paths return null.
            int page = Integer.parseInt(path.substring(0, slashPos));

            if (path.substring(slashPos).equals(pendingFolderPath) && page >= 0) {
                if (pendingPages != null && page < pendingPages.size()) {
                    List pageItems = (List) pendingPages.get(page);

                    if (page == pendingPages.size() - 1) {
                        pendingFolderPath = "";
                        pendingPages.clear();
                        pendingPages = null;
                    }

                    return pageItems;
                }
            }

            return null;
        }

        boolean wasConnected = httpClient != null;
        connectFailed = false;

        // Connects on demand; when the dialog was declined (connectFailed), an empty list is
        // returned instead of null.
        if (!wasConnected && !ensureConnected()) {
            if (connectFailed) return new ArrayList<>(16);
            return null;
        }

        boolean infoMode = remotePath != null && remotePath.equals(PicoServer.textPath);

        // Up to five tries, 500 ms apart. A response ends the loop at once, while a request error
        // on a fresh connection returns null at once.
        int retries = 5;
        Response response;

        do {
            String remote = toRemotePath(Utilities.cleanPath(remotePath) + Utilities.withTrailingSlash(path));
            String url = infoMode ? Utilities.cleanPath(remote) : remote + "?p=1";

            Request.Builder request = new Request.Builder().method("GET", null).url(baseUrl + url);
            request.addHeader("Content-type", "text/xml; charset=\"utf-8\"");
            request.addHeader("Content-Length", "0");

            try {
                response = executeRequest(request, false);
                response.header("scheme");
            }
            catch (Exception e) {
                String message = e.getMessage();
                if (message == null) message = "";
                if (e instanceof UnknownHostException) message = app.getResourceString(R.string.error_server_not_found) + "\n" + message;

                if (message.length() > 0) {
                    String details = e.getMessage();
                    if (details.length() > 0 && !message.equals(details)) message += "\n" + details;

                    notifyUser("");
                    notifyUser("");
                    notifyUser(message);
                }

                if (!wasConnected) return null;

                response = null;
            }

            retries--;

            int code;
            if (response != null) {
                code = response.code();
                retries = 0;
            }
            else {
                code = 0;
            }

            // an existing connection may have been lost: reconnect and try again
            if (wasConnected) {
                // On an existing connection a failed request, or an HTTP 410 answer, drops the
                // client, reconnects and restarts with five tries. wasConnected becomes false, so
                // a second failure returns null instead of looping.
                if (response == null) {
                    if (Utilities.getSdkVersion() >= 14 && retries > 0) WifiDirectManager.initializeManager();

                    httpClient = null;
                    if (!ensureConnected()) return null;

                    wasConnected = false;
                    retries = 5;
                }
                else if (code == HttpURLConnection.HTTP_GONE) {
                    httpClient = null;
                    if (!ensureConnected()) return null;

                    wasConnected = false;
                    retries = 5;
                }
            }

            // No pause after a response, because retries is already 0.
            if (retries > 0) {
                try {Thread.sleep(500);} catch (Throwable e) {}
            }
        } while (retries > 0);

        if (response != null) {
            int code = response.code();
            if (code < 200 || code >= 300) {
                notifyUser(response.message());
                try {response.close();} catch (Exception e) {}
                if (infoMode) httpClient = null;
                return null;
            }
        }

        int fileCount;
        try {
            // Used only in the progress log; a missing or non-numeric header gives -1, which
            // leaves out the "/total" part.
            String countStr = response.header("Folder-File-Count", null);
            if (countStr != null)
                fileCount = Integer.parseInt(countStr);
            else
                fileCount = -1;
        }
        catch (Throwable e) {
            fileCount = -1;
        }

        ResponseBody body = response.body();
        InputStream stream;

        try {stream = body.byteStream();}
        catch (Throwable e) {
            try {body.close();} catch (Throwable e1) {}
            return null;
        }

        byte[] buffer = new byte[bufferSize];

        if (!infoMode) {
            try {
                ArrayList pages = new ArrayList<>();
                ArrayList items = new ArrayList<>(16);
                int leftover = 0;
                int progressCount = 0;
                int totalCount = 0;
                String pending = "";
                int pageCount = 0;

                while (true) {
                    int read = stream.read(buffer, leftover, bufferSize - leftover);

                    if (read == -1) {
                        stream.close();
                        body.close();

                        // Listings under 5000 entries have no pages and are returned directly;
                        // otherwise the final page is added and stored, and page 0 is returned.
                        if (pages.isEmpty()) return items;

                        pages.add(items);
                        pendingFolderPath = path;
                        pendingPages = pages;
                        return (List) pages.get(0);
                    }

                    int end = read + leftover;

                    if (end <= 0) {
                        leftover = 0;
                    }
                    else {
                        // keep an incomplete UTF-8 sequence at the end for the next read
                        int last = end - 1;
                        int pos = last;

                        // Walks back over continuation bytes (10xxxxxx) to the last lead byte and
                        // from it finds how many bytes the sequence needs. Example: end is 10 and
                        // a three-byte lead sits at position 8, so extra is 2 and 8 + 2 >= 10.
                        // Those two bytes are moved to the front as leftover and decoded after the
                        // next read.
                        while (true) {
                            int b = buffer[pos];
                            if (b < 0) {
                                b += 256;
                                if ((b & 0xc0) == 128) {
                                    if (pos > 0) {
                                        pos--;
                                        continue;
                                    }
                                }
                                else {
                                    int extra = pos == last ? 1 : 0;
                                    if (b >= 252) extra = 5;
                                    else if (b >= 248) extra = 4;
                                    else if (b >= 240) extra = 3;
                                    else if (b >= 224) extra = 2;
                                    else if (b >= 192) extra = 1;

                                    if (extra + pos >= end) {
                                        leftover = end - pos;
                                        end = pos;
                                        break;
                                    }
                                }
                            }

                            leftover = 0;
                            break;
                        }

                        // Only complete UTF-8 sequences are decoded, so a character split across
                        // two reads is never decoded in halves.
                        pending = pending + Utilities.bytesToString(buffer, 0, end, "UTF-8");

                        if (leftover > 0) System.arraycopy(buffer, end, buffer, 0, leftover);
                    }

                    // each line: name<TAB>size<TAB>time, folders end with "/"
                    while (true) {
                        // A line ending in CRLF or LF is accepted; text after the last newline
                        // stays in pending until more data arrives.
                        int newline = pending.indexOf("\n");
                        if (newline < 0) break;

                        String line;
                        if (newline > 0 && pending.charAt(newline - 1) == '\r')
                            line = pending.substring(0, newline - 1);
                        else
                            line = pending.substring(0, newline);

                        pending = pending.substring(newline + 1);

                        int tab = line.indexOf('\t');
                        PluginItem item = new PluginItem();

                        // A line with no tab, or one starting with a tab, is dropped and ends
                        // parsing for this chunk; the remaining lines wait in pending for the next
                        // read.
                        if (tab <= 0) break;

                        item.name = line.substring(0, tab);

                        String rest = line.substring(tab + 1);
                        int tab2 = rest.indexOf('\t');

                        // "a.txt\t120\t1600000000" gives size and time, "a.txt\t\t1600000000"
                        // gives time only and "a.txt\t120" gives size only; a parse failure leaves
                        // the remaining fields at their defaults.
                        try {
                            if (tab2 > 0) {
                                item.size = Long.parseLong(rest.substring(0, tab2));
                                item.modifiedTime = Long.parseLong(rest.substring(tab2 + 1));
                            }
                            else if (tab2 == 0) {
                                item.modifiedTime = Long.parseLong(rest.substring(1));
                            }
                            else {
                                item.size = Long.parseLong(rest);
                            }
                        }
                        catch (Throwable e) {}

                        // A trailing "/" marks a folder: the slash is removed, attribute 16 is set
                        // and the size is forced to 0.
                        if (item.name.endsWith("/")) {
                            item.isDirectory = true;
                            item.attributes = 16;
                            item.name = item.name.substring(0, item.name.length() - 1);
                            item.size = 0;
                        }

                        if (item.name.length() > 0) {
                            items.add(item);
                            pageCount++;
                            progressCount++;
                            totalCount++;
                        }

                        // Every 1000 entries a running count is logged, for example "3000/12000"
                        // when the server sent a total.
                        if (progressCount >= 1000) {
                            progressCallback.log(3, "" + totalCount + (fileCount > 0 ? "/" + fileCount : ""));
                            progressCount = 0;
                        }

                        // split very large listings into pages, marked by a "\t" item
                        if (pageCount >= 5000) {
                            // Each full page of 5000 entries ends with a marker entry named "\t".
                            // Example: 12000 entries give pages of 5000 plus marker, 5000 plus
                            // marker and 2000; later pages are fetched as "1/path" and "2/path".
                            PluginItem marker = new PluginItem();
                            marker.name = "\t";
                            items.add(marker);
                            pages.add(items);
                            items = new ArrayList<>(16);
                            pageCount = 0;
                        }
                    }
                }
            }
            catch (Throwable e) {
                // Any read or parse error returns null for the whole listing.
                return null;
            }
        }

        try {
            // The client is cleared before reading so that the next operation builds a new
            // connection after the info text is shown.
            httpClient = null;

            while (true) {
                int read = Utilities.readBlock(stream, buffer, 0, bufferSize);
                if (read == -1) break;
                text = text + Utilities.bytesToString(buffer, 0, read, "UTF-8");
            }

            stream.close();
            body.close();

            app.mainHandler.post(new ServerInfoTask(this, text));
            disconnect("/");
            return null;
        }
        catch (Throwable e) {}

        return null;
    }

    /**
     * Blocks the calling thread for one second after each message so that consecutive messages
     * stay readable; notifyStatus below does not wait.
     */
    private void notifyUser(String text) {
        try {
            if (progressCallback != null) progressCallback.showMessage(text, null);
            Thread.sleep(1000);
        }
        catch (Exception e) {}
    }

    private void notifyStatus(String text) {
        try {
            if (progressCallback != null) progressCallback.showMessage(text, null);
        }
        catch (Exception e) {}
    }

    private void showError(String text) {
        try {
            dialogCallback.prompt(8, app.getResourceString(R.string.title_error), text);
        }
        catch (Exception e) {}
    }

    /**
     * Makes at most two attempts and retries only an exception whose message contains "broken
     * pipe", in any case. An exception without a message uses its cause's message and is retried
     * unless it is an InterruptedIOException. Other failures are rethrown to the caller.
     */
    private Response executeRequest(final Request.Builder request, final boolean stopReconnect) throws Exception
    {
        int count = 2;

        while (count > 0) {
            count--;

            try {
                Request request1 = request.build();

                authenticator.credentialsTried = false;

                // credentialsTried is reset just before, so each new request may first be answered
                // with stored credentials before the dialog is shown.
                return httpClient.newCall(request1).execute();
            }
            catch (Exception e) {
                String message = e.getMessage();

                // only a broken pipe is retried
                if (message == null) {
                    if (e.getCause() != null) message = e.getCause().getMessage();
                    if (message == null) message = "";
                    if (e instanceof InterruptedIOException) count = 0;
                }
                else if (!message.toLowerCase().contains("broken pipe")) {
                    count = 0;
                }

                // Before the second attempt the user is told of the retry, and notifyUser adds a
                // one-second pause.
                if (count <= 0) throw e;

                notifyUser(app.getString(R.string.error_http_connect_failed) + " " + app.getString(R.string.progress_retrying) + " (" + message + ")");
            }
        }

        throw new Exception("Error");
    }

    final void showAbout()
    {
        Intent intent = new Intent();
        intent.setClass(app, AboutActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        startIntent(intent);
    }

    private boolean ensureConnected()
    {
        if (httpClient != null) return true;

        notifyStatus("");

        // consumeSavedServer hands out the address once. When none is available, a dialog is opened
        // and this thread polls until one is entered or the operation is cancelled.
        if ((this.serverAddress = this.app.consumeSavedServer(true)) == null)
        {
            // An empty pendingName marks a dialog that was already declined, so a second
            // prompt is not opened and connectFailed is reported instead.
            if (this.app.pendingName != null && this.app.pendingName.equals("")) {
                // The empty marker is consumed here, so only this one call fails without a dialog.
                this.app.pendingName = null;

                this.connectFailed = true;

                return false;
            }

            // The dialog task is posted with a one-second delay; pendingName stays null until it
            // stores an address or an empty string.
            app.pendingName = null;
            app.mainHandler.postDelayed(new OpenWifiReceiveTask(this), 1000);

            // wait until a server address has been set
            while (app.pendingName == null && !cancelled) {try {Thread.sleep(100);} catch (Throwable ex) {break;}}

            // An address is taken only when the dialog set a non-empty value; otherwise the
            // attempt fails.
            String enteredAddress = app.pendingName;

            if (enteredAddress == null || enteredAddress == "") {
                // When delaySetting is below 219, the failure is marked with an empty pendingName
                // and connectFailed, so the next call returns at once without a new dialog.
                connectFailed = app.delaySetting < 219;
                app.pendingName = connectFailed ? "" : null;
                try {Thread.sleep(500);} catch (Throwable ex) {}
                return false;
            }

            this.serverAddress = enteredAddress;

            app.pendingName = null;
        }

        String serverAddress = this.serverAddress;

        // Only "http:" is removed here; the following "//" is stripped together with any other
        // leading slashes after the WiFi step.
        if (serverAddress.toLowerCase().startsWith("http:")) serverAddress = serverAddress.substring(5);

        boolean connected;

        // address, SSID and pre-shared key are separated by zero characters
        int separatorPos = 0;
        // Position 0 is not treated as a separator, so an address must come before the first zero
        // character.
        if ((separatorPos = serverAddress.indexOf(0)) > 0) {

            String ssid = serverAddress.substring(separatorPos + 1);
            serverAddress = serverAddress.substring(0, separatorPos);

            String preSharedKey = "";
            if ((separatorPos = ssid.indexOf(0)) > 0) {
                preSharedKey = ssid.substring(separatorPos + 1);
                ssid = ssid.substring(0, separatorPos);
            }

            // Records whether WiFi was already on, which disconnect uses to switch it back on
            // after the added network is removed.
            TcApplication.hotspotActive = wifiManager.isWifiEnabled();

            connected = this.connectWifi(ssid, preSharedKey);

            this.app.unregisterP2pListener();

            if (!connected)
            {
                this.setWifiState(false, false);

                return false;
            }

            TcApplication.wifiEnabled = true;
        }
        else
        {
            // Without an SSID, wifiEnabled is set when WiFi was off so that disconnect switches it
            // off again, and hotspotActive is set when it was already on.
            TcApplication.wifiEnabled = !(TcApplication.hotspotActive = wifiManager.isWifiEnabled());

            try {progressCallback.log(3, app.getResourceString(R.string.progress_connecting_to) + " " + "WiFi");} catch (Throwable ex) {}

            connected = this.setWifiState(true, true);
        }

        while (serverAddress.length() > 0 && serverAddress.startsWith("/")) serverAddress = serverAddress.substring(1);

        if (!connected) {
            try {
                progressCallback.log(3, app.getResourceString(R.string.title_no_connection));
                Thread.sleep(1000);
            }
            catch (Throwable ex) {
            }
        }
        else {
            try {
                progressCallback.log(PROGRESS_START, "CONNECT /");
                this.openLoadingScreen(serverAddress);
            } catch (Throwable ex) {
            }
        }

        // Bracketed IPv6 literals are rejected with an error dialog before any port parsing.
        if (serverAddress.startsWith("[")) {
            showError("IPv6 not yet supported!");

            return false;
        }

        int colonPos = serverAddress.indexOf(":");
        int remotePathPos = serverAddress.indexOf("/");

        // A port and a path are both required and the path must follow the colon; "host/dir" or
        // "host:8080" fail without a message.
        if (colonPos < 0 || remotePathPos < 0 || remotePathPos < colonPos) {
            return false;
        }

        String portStr = serverAddress.substring(colonPos + 1, remotePathPos);
        remotePath = Utilities.cleanPath(serverAddress.substring(remotePathPos));

        serverAddress = serverAddress.substring(0, colonPos);

        try {

            // Each connection gets a new authenticator for this host and a new cookie jar, so
            // credentials typed and cookies received do not carry over from an earlier connection.
            authenticator = new MyAuthenticator(serverAddress);

            clientBuilder = new OkHttpClient.Builder()
                .cookieJar(new MyCookieJar())
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(new LoggingInterceptor(this))
                .socketFactory(new MySocketFactory())
                .authenticator(authenticator);

            httpClient = clientBuilder.build();

            baseUrl = "http://" + serverAddress + ":" + portStr;

            // When the WiFi step did not succeed, the client is still built and the code below
            // opens the loading screen and returns true, so a network failure surfaces on the
            // first request.
            if (connected) return true;

            if (httpClient == null) return true;
        }
        catch (Throwable e) {
            return false;
        }

        try {
            progressCallback.log(PROGRESS_START, "CONNECT /");

            this.openLoadingScreen(serverAddress);
        }
        catch (Throwable ex) {}

        return true;
    }

    /**
     * Returns whether WiFi ends up in the requested state. When the state already matches and
     * waitForAddress is false, nothing is done; with waitForAddress the wait runs even if WiFi is
     * already on.
     */
    public boolean setWifiState(boolean enable, boolean waitForAddress)
    {
        boolean wifiEnabled = wifiManager.isWifiEnabled();

        if (wifiEnabled != enable || waitForAddress) {
            long extraWait = 0;
            boolean switched;

            // newer Android versions only allow the user to switch WiFi on
            if (enable && Utilities.getSdkVersion() >= 29) {
                // On SDK 29 and later WiFi cannot be switched on by code, so the settings panel is
                // opened and the wait is extended by 30 seconds for the user.
                if (!wifiEnabled) {
                    try {
                        startIntent(new Intent("android.settings.panel.action.WIFI"));
                        extraWait = 30000;
                    }
                    catch (Throwable e) {}
                }
                switched = true;
            }
            else {
                switched = wifiManager.setWifiEnabled(enable);
            }

            if (!switched) return false;

            long start = SystemClock.uptimeMillis();

            if (enable) {
                long elapsed;
                do {
                    // With waitForAddress the loop ends once getServerHost returns a non-empty
                    // address, then pauses one second. Example: on SDK 29 with WiFi off, the limit
                    // is 5000 + 30000 + 5000 ms, 40 seconds.
                    if (enable && waitForAddress) {
                        String address = null;
                        try {address = app.getServerHost(app, false, false);} catch (Throwable e) {}

                        if (address != null && address.length() > 0) {
                            try {Thread.sleep(1000);} catch (Throwable e) {}
                            break;
                        }
                    }
                    else if (wifiManager.isWifiEnabled()) {
                        try {Thread.sleep(2000);} catch (Throwable e) {}
                        break;
                    }

                    try {Thread.sleep(100);} catch (Throwable e) {}

                    elapsed = Math.abs(SystemClock.uptimeMillis() - start);
                } while (!cancelled && elapsed < 5000 + extraWait + (waitForAddress ? 5000 : 0));
            }
            else {
                // Switching off spins for two seconds without sleeping, or until cancelled, before
                // the state is checked.
                long elapsed;
                do {
                    elapsed = Math.abs(SystemClock.uptimeMillis() - start);
                } while (!cancelled && elapsed < 2000);
            }
        }

        return wifiManager.isWifiEnabled() == enable;
    }

    protected long absValue(long value)
    {
        return value < 0 ? -value : value;
    }

    /**
     * The dialog callback may start the intent itself by returning 1; otherwise, or when it
     * throws, the service starts the activity, and any failure there is ignored.
     */
    public void startIntent(Intent intent)
    {
        boolean started = false;

        try {
            if (1 == dialogCallback.runIntent(intent, -1)) started = true;
        }
        catch (Throwable e) {}

        if (!started) {
            try {service.startActivity(intent);} catch (Exception e) {}
        }
    }

    /**
     * Opens a ranged download whose end is exclusive. Example: offset 100 and end 200 send
     * "bytes=100-199", and an end not above the offset sends "bytes=100-". It returns 0 with
     * readStream set, 6 when a range was ignored, 1 when the request throws and 3 otherwise.
     */
    public int openRemoteStream(String remoteName, long offset, long end, ResponseBody[] bodies)
    {
        if (!ensureConnected()) return 3;

        String remote = toRemotePath(Utilities.cleanPath(remotePath) + Utilities.cleanPath(remoteName));

        Request.Builder request = new Request.Builder().method("GET", null).url(baseUrl + remote);

        if (offset > 0)
            request.addHeader("Range", "bytes=" + offset + "-" + (end > offset ? String.valueOf(end - 1) : ""));

        request.addHeader("Content-Length", "0");

        Response response;

        try {response = executeRequest(request, false);}
        catch (Throwable e) {
            if (e.getMessage() != null && e.getMessage().length() > 0) notifyUser(e.getMessage());
            return 1;
        }

        if (response != null) {
            int code = response.code();

            if (offset > 0 && code != HttpURLConnection.HTTP_PARTIAL) return 6;

            if (code >= 200 && code < 300) {
                ResponseBody body = response.body();

                if (body != null) {
                    try {
                        readStream = body.byteStream();
                        return 0;
                    }
                    catch (Exception e) {
                        return 3;
                    }
                }

                if (bodies != null && bodies.length > 0) bodies[0] = body;
            }
        }

        return 3;
    }

    /**
     * Fills up to length bytes, looping over short reads. Example: with length 4096 and 1000 bytes
     * left, it returns 1000, and the next call returns -1. A read exception is treated like the
     * end of the stream.
     */
    public int readBuffer(InputStream stream, byte[] buffer, int length)
    {
        if (stream == null) return 3;

        int total = 0;

        do {
            int read = -1;

            try {read = stream.read(buffer, total, length - total);} catch (Throwable e) {}

            // -1 is returned only when nothing was read in this call; a partial fill returns its
            // count instead.
            if (read <= 0) return read < 0 && total == 0 ? -1 : total;

            total += read;
        } while (total != length);

        return length;
    }

    public void cleanupWifi()
    {
        // Removes the network that connectWifi added, switching WiFi off first and waiting one
        // second if it is on.
        if (TcApplication.savedWifiConfig != null) {
            if (wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(false);
                try {Thread.sleep(1000);} catch (Throwable e) {}
            }

            wifiManager.disableNetwork(TcApplication.savedWifiConfig.networkId);
            wifiManager.removeNetwork(TcApplication.savedWifiConfig.networkId);
            TcApplication.savedWifiConfig = null;
        }

        // On SDK 21 and later the stored network callback is unregistered when MySocket.network is
        // set, and the reference is cleared in every case.
        if (Build.VERSION.SDK_INT >= 21) {
            if (MySocket.network != null) {
                ConnectivityManager manager = TcApplication.connectivityManager;

                if (manager != null) {
                    ConnectivityManager.NetworkCallback callback = app.networkCallback;
                    if (callback != null) manager.unregisterNetworkCallback(callback);
                }
            }

            app.networkCallback = null;
        }
    }

    /**
     * Returns true at once when already connected to the SSID, with the quotes the platform
     * reports removed. "*" selects a default SSID and a leading "*" forces a normal WiFi join.
     * Otherwise SDK 29 and later try WiFi Direct first. A WiFi Direct result of 0 succeeds, 1
     * shows "not supported" and falls back to a WPA network configuration, and 2 to 5 fail with an
     * error.
     */
    @SuppressLint("MissingPermission")
    public boolean connectWifi(String ssid, String preSharedKey)
    {
        notifyUser(app.getResourceString(R.string.progress_connecting_to) + " " + ssid);

        try {
            String currentSsid = wifiManager.getConnectionInfo().getSSID();
            if ((currentSsid.startsWith("\"") && currentSsid.endsWith("\"") ? currentSsid.substring(1, currentSsid.length() - 1) : currentSsid).equals(ssid))
                return true;
        }
        catch (Throwable e) {}

        int ipAddress = 0;
        // Resets the application's cancel request so that a cancel from an earlier operation does
        // not abort the WiFi Direct wait.
        app.cancelRequested = false;

        boolean useWifiDirect;

        if (ssid.equals("*")) {
            ssid = "Total_Commander";
            useWifiDirect = false;
        }
        else if (ssid.startsWith("*")) {
            ssid = ssid.substring(1);
            useWifiDirect = false;
        }
        else {
            useWifiDirect = Utilities.getSdkVersion() >= 29;
        }

        if (!wifiManager.isWifiEnabled() && !setWifiState(true, false)) {
            notifyUser(app.getResourceString(R.string.error_wifi_not_enabled));
            return false;
        }

        WifiConfiguration existingConfig = null;

        if (useWifiDirect) {
            notifyStatus(app.getResourceString(R.string.progress_wifi_direct_discovery));

            int result = WifiDirectManager.connectAndWait(app, ssid, progressCallback, null);

            if (result == 0) return true;

            if (result != 1) {
                if (result == 2) {
                    app.mainHandler.post(new WifiDirectErrorTask(this));
                    httpClient = null;
                    serverAddress = null;
                    return false;
                }

                if (result == 3) {
                    showError(app.getResourceString(R.string.error_other_device_not_found) + "\n"
                            + app.getString(R.string.error_connect_instructions));
                    serverAddress = null;
                    httpClient = null;
                    return false;
                }

                if (result == 4) {
                    showError(app.getResourceString(R.string.error_http_connect_failed) + "\n"
                            + app.getString(R.string.error_connect_instructions));
                    serverAddress = null;
                    httpClient = null;
                    return false;
                }

                if (result == 5) {
                    showError(app.getResourceString(R.string.error_wifi_direct_busy) + "\n"
                            + app.getString(R.string.error_connect_instructions));
                    serverAddress = null;
                    httpClient = null;
                    return false;
                }
            }
            else {
                showError(app.getResourceString(R.string.error_wifi_direct_not_supported));
            }
        }

        // A cancel during WiFi Direct discovery stops here, before any network configuration is
        // changed.
        if (cancelled) {
            serverAddress = null;
            httpClient = null;
            return false;
        }

        int oldIpAddress = 0;

        try {oldIpAddress = wifiManager.getConnectionInfo().getIpAddress();} catch (Throwable e) {}

        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        config.hiddenSSID = true;
        config.status = WifiConfiguration.Status.ENABLED;
        config.priority = 40;
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        config.preSharedKey = "\"" + preSharedKey + "\"";

        List<WifiConfiguration> configs = null;

        try {configs = wifiManager.getConfiguredNetworks();} catch (Throwable e) {}

        if (configs != null) {
            // SSIDs are compared case-insensitively with quotes; when several match, the last one
            // found is removed and replaced by the new configuration.
            for (WifiConfiguration configured : configs) {
                if (configured.SSID.equalsIgnoreCase("\"" + ssid + "\"")) existingConfig = configured;
            }
        }

        if (existingConfig != null) {
            wifiManager.removeNetwork(existingConfig.networkId);
            wifiManager.saveConfiguration();

            try {
                wifiManager.disableNetwork(existingConfig.networkId);
                Thread.sleep(500);
            }
            catch (Throwable e) {}
        }

        // If adding fails, updating the configuration is tried, and as a last resort the id of the
        // removed configuration is reused.
        int networkId = wifiManager.addNetwork(config);

        if (networkId < 0) {
            networkId = wifiManager.updateNetwork(config);
            if (networkId < 0 && existingConfig != null) networkId = existingConfig.networkId;
        }

        // Passing true disables the other configured networks, so the device moves to this
        // network.
        boolean enabled = wifiManager.enableNetwork(networkId, true);

        if (enabled) {
            long start = SystemClock.uptimeMillis();

            // wait for a new IP address
            while ((ipAddress == 0 || ipAddress == oldIpAddress) && Math.abs(SystemClock.uptimeMillis() - start) < 10000) {
                // Waits up to 10 seconds for an address that is non-zero and differs from the one
                // held before, which shows the new network has been joined.
                try {
                    ipAddress = wifiManager.getConnectionInfo().getIpAddress();

                    if (ipAddress != 0 && ipAddress != oldIpAddress) continue;

                    Thread.sleep(100);
                }
                catch (Throwable e) {}
            }

            if (ipAddress != 0) {
                StringBuilder builder = new StringBuilder("IP address: ").append(Utilities.unsignedByte((byte) (ipAddress & 0xff))).append(".");
                int part = (byte) (ipAddress >> 8 & 0xff);
                builder.append(part < 0 ? part + 256 : part).append(".");
                part = (byte) (ipAddress >> 16 & 0xff);
                builder.append(part < 0 ? part + 256 : part).append(".");
                part = (byte) (ipAddress >> 24);
                notifyStatus(builder.append(part < 0 ? part + 256 : part).toString());
            }

            try {Thread.sleep(2000);} catch (Throwable e) {}

            // The added network is stored here, and cleanupWifi later removes it.
            config.networkId = networkId;
            // The stored config carries the network id so that cleanupWifi can disable and remove
            // it on disconnect.
            TcApplication.savedWifiConfig = config;
            return enabled;
        }

        notifyStatus("enableNetwork() failed!");

        try {Thread.sleep(2000);} catch (Throwable e) {}

        return enabled;
    }

    /**
     * Does nothing below SDK 21. An unbound service opens LoadingActivity with the host as the
     * "extra" value; a bound one gets the host through updateForegroundService instead.
     */
    public void openLoadingScreen(String host)
    {
        if (Build.VERSION.SDK_INT >= 21) {
            PluginService pluginService = service;

            if (!pluginService.bound) {
                Intent intent = new Intent(service, LoadingActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("extra", host);
                startIntent(intent);
            }
            else {
                pluginService.updateForegroundService(null, 1, host);
            }
        }
    }

    /**
     * Uploads with PUT from a local file, a content URI or a stream callback, and afterwards sets
     * the server's modification time with PROPPATCH. It returns 3 when there is no connection or
     * the source cannot be read. 4 means resume was requested, the path failed, the request threw
     * or the status was not 2xx; 0 means success.
     */
    public int uploadFile(String localName, IRemoteCopyCallback callback, String remoteName, int copyFlags, long size, long lastModified)
    {
        if (!ensureConnected()) return 3;

        int result = 0;
        boolean overwrite = (copyFlags & 2) != 0;
        boolean resume = (copyFlags & 4) != 0;
        int status = 4;

        if (callback != null) {
            if (resume) return 4;
        }
        else if (localName.startsWith("content:")) {
            MediaFileFunctions.SizeTime sizeTime = MediaFileFunctions.getSizeTime(service, localName);

            if (sizeTime != null) {
                size = sizeTime.size;
                lastModified = sizeTime.lastModified;
            }
            else {
                size = -1;
                lastModified = -1;
            }

            // A content URI whose size cannot be determined is refused, because the request body
            // needs the length.
            if (size < 0) return 3;
        }
        else {
            try {
                File file = new File(localName);
                // A file is refused only when it is neither a regular file nor readable.
                if (!file.isFile() && !file.canRead()) return 3;

                size = file.length();
                lastModified = file.lastModified();
            }
            catch (Exception e) {
                return 3;
            }
        }

        if (resume) return 4;

        // When either bit of 0x18 is set in copyFlags and neither overwrite nor resume is, the
        // method returns 1 without sending anything.
        if ((copyFlags & 0x18) != 0 && !(overwrite || resume)) return 1;

        String remote = toRemotePath(Utilities.cleanPath(remotePath) + remoteName);
        if (remote == null) return 4;

        // Unknown file types are sent as "application/octet-stream".
        String mimeType = Utilities.getMimeType(remoteName);
        String contentType = mimeType == null || mimeType.length() == 0 ? "application/octet-stream" : mimeType;

        // The body streams from position 0 for size bytes out of the file, URI or callback.
        MyRequestBody body = new MyRequestBody(service, localName, callback, contentType, this, 0L, size);

        Request.Builder request = new Request.Builder().method("PUT", body).url(baseUrl + remote).addHeader("Content-type", contentType);

        Response response;

        try {response = executeRequest(request, false);}
        catch (Exception e) {
            if (e.getMessage() != null && e.getMessage().length() > 0) notifyUser(e.getMessage());
            return 4;
        }

        if (response != null) {
            int code = response.code();
            if (code >= 200 && code < 300) status = 0;

            try {response.close();} catch (Exception e) {}

            // set the file time on the server
            if (status == 0 && lastModified != -1) {
                // Runs only after a 2xx upload with a known time. The same formatted GMT date is
                // sent for both properties, and any failure of this request leaves the upload
                // result unchanged.
                try {
                    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                    String date = dateFormat.format(Long.valueOf(lastModified));
                    String xml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<D:propertyupdate xmlns:D=\"DAV:\" xmlns:Z=\"urn:schemas-microsoft-com:\">\n<D:set>\n<D:prop>\n<D:getlastmodified>"
                            + date + "</D:getlastmodified>\n<Z:Win32LastModifiedTime>" + date
                            + "</Z:Win32LastModifiedTime>\n</D:prop>\n</D:set>\n</D:propertyupdate>";

                    RequestBody patchBody = null;

                    try {patchBody = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), xml);} catch (Throwable e) {}

                    Response patchResponse = executeRequest(new Request.Builder().method("PROPPATCH", patchBody).url(baseUrl + remote).addHeader("Content-type", contentType)
                            .addHeader("Content-type", "text/xml; charset=\"utf-8\""), false);

                    if (patchResponse != null) patchResponse.close();
                }
                catch (Exception e) {}
            }

            result = status;
        }

        return result;
    }

}
