package com.android.tcplugins.FileSystem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.dravero.tcplugins.wifitransfer.R;
import com.dravero.tcplugins.wifitransfer.TcApplication;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shared helpers of the plug-in and the WiFi transfer screens: paths, text encodings, URLs, zip
 * fields, content URIs and the message, progress and toast boxes.
 */
public class Utilities {

    /** Called with the 0-based index of the pressed button; back (cancel) gives the last index. */
    public interface OnButtonClickListener {
        void onButtonClick(int which);
    }

    /** Receives the broadcasts that TcApplication registers for. */
    public interface OnIntentReceivedListener {
        void onIntentReceived(Intent intent);
    }

    /** The UI thread, as recorded by the receive screen. */
    public static Thread uiThread;
    /** The open progress box of showProgress, or null. */
    public static volatile Dialog progressDialog;
    /** Why the last resolveUri failed. */
    public static String lastErrorText = "";
    public static Throwable lastErrorInfo;

    private static Context progressContext;
    private static String progressTitle;

    // ANSI and OEM (DOS) code pages per region code of TcApplication.getRegionCode()
    private static final String[] ANSI_CHARSETS = {"windows-1252", "windows-1252", "windows-1250", "windows-1251",
            "windows-1253", "windows-1254", "windows-1255", "windows-1256", "windows-1257", "windows-1258", "TIS-620",
            "GBK", "Big5", "Shift_JIS", "EUC-KR"};
    private static final String[] OEM_CHARSETS = {"IBM850", "IBM850", "IBM852", "IBM866", "x-IBM737", "IBM857",
            "IBM862", "IBM864", "IBM775", "windows-1258", "TIS-620", "GBK", "Big5", "Shift_JIS", "EUC-KR"};

    // ---------------------------------------------------------------- environment

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /** From Android 10 on, shared files can't be opened by their paths. */
    public static boolean isScopedStorage() {
        return getSdkVersion() >= 29;
    }

    /** Android 13 asks for NEARBY_WIFI_DEVICES instead of the location permission. */
    public static boolean useNewWifiPermissions() {
        return getSdkVersion() >= 33;
    }

    /** The shortcut help names one maker's extra permission. */
    public static boolean isHelpAvailable() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** Links (pinned shortcuts) can be made from Android 8 on. */
    public static boolean hasExtendedFeatures() {
        return getSdkVersion() >= 26;
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm == null || lm.isLocationEnabled();
    }

    /** IME Go/Done, or the Enter key going down. */
    public static boolean isEnterAction(int actionId, KeyEvent event) {
        return actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE
                || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN;
    }

    /** A local interface address in the same subnet as remote, else null. */
    public static InetAddress getLocalAddressFor(InetAddress remote) {
        try {
            byte[] r = remote.getAddress();
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    byte[] l = ia.getAddress().getAddress();
                    int bits = ia.getNetworkPrefixLength();
                    boolean same = l.length == r.length && bits > 0;
                    for (int i = 0; same && bits > 0; i++, bits -= 8)
                        same = ((l[i] ^ r[i]) & (0xFF00 >> Math.min(bits, 8)) & 0xFF) == 0;
                    if (same)
                        return ia.getAddress();
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    // ---------------------------------------------------------------- paths and names

    /** Appends "/" if missing; "" stays "". */
    public static String withTrailingSlash(String s) {
        return s.length() == 0 || s.endsWith("/") ? s : s + "/";
    }

    /** Removes one trailing "/". */
    public static String cleanPath(String s) {
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    /** Last component, a folder's with its trailing "/"; content URIs are decoded first. */
    public static String baseName(String s) {
        if (s.startsWith("content:"))
            s = decodeUrl(s);
        return s.substring(s.lastIndexOf('/', s.length() - 2) + 1);
    }

    /** Strips c from both ends. */
    public static String trimPath(String s, char c) {
        int b = 0, e = s.length();
        while (b < e && s.charAt(b) == c)
            b++;
        while (e > b && s.charAt(e - 1) == c)
            e--;
        return s.substring(b, e);
    }

    public static String lastPathPart(String s, char c) {
        return s.substring(s.lastIndexOf(c) + 1);
    }

    public static String substringAfterLast(String s, String sep) {
        int i = s.lastIndexOf(sep);
        return i < 0 ? s : s.substring(i + sep.length());
    }

    /** A request path without "." and ".." segments; the leading and trailing "/" stay. */
    public static String sanitizePath(String p) {
        StringBuilder sb = new StringBuilder();
        for (String seg : p.split("/"))
            if (seg.length() > 0 && !seg.equals(".") && !seg.equals(".."))
                sb.append('/').append(seg);
        if (p.endsWith("/") || sb.length() == 0)
            sb.append('/');
        return p.startsWith("/") ? sb.toString() : sb.substring(1);
    }

    /** A name usable as a file name. */
    public static String sanitizeName(String s) {
        return s.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
    }

    /** An archive child name without separators. */
    public static String cleanName(String s) {
        return trimPath(s.replace('\\', '/'), '/');
    }

    /** Archive names compare ignoring case. */
    public static String toSearchKey(String s) {
        return s.toLowerCase(Locale.ROOT);
    }

    /** The local path of a file: URL or path. */
    public static String toFilePath(String s) {
        return s.startsWith("file:") ? Uri.parse(s).getPath() : s;
    }

    /**
     * A content folder as the path of an entry inside it ("%2F" appended, tree URIs get their
     * document part); parentPath gives back the folder's document URI for listing.
     */
    public static String toDocumentPath(String uri) {
        List<String> seg = Uri.parse(uri).getPathSegments();
        if (seg.size() == 2 && "tree".equals(seg.get(0)))
            uri = DocumentsContract.buildDocumentUriUsingTree(Uri.parse(uri), seg.get(1)).toString();
        return uri + "%2F";
    }

    public static String parentPath(String s) {
        int i = Math.max(s.lastIndexOf("%2F"), s.lastIndexOf('/'));
        return i > 0 ? s.substring(0, i) : s;
    }

    /** Storage volume id ("primary" or "XXXX-XXXX") of a path or storage content URI, else null. */
    public static String getVolumeId(String s) {
        if (s == null)
            return null;
        s = decodeUrl(s);
        String v = null;
        if (s.startsWith("content:")) {
            int i = s.indexOf("/document/");
            i = i >= 0 ? i + 10 : s.indexOf("/tree/") + 6;
            int c = s.indexOf(':', i);
            if (i >= 6 && c > i)
                v = s.substring(i, c);
        } else {
            if (s.startsWith("file://"))
                s = s.substring(7);
            if (s.startsWith("/storage/emulated/") || s.startsWith("/sdcard/"))
                return "primary";
            if (s.startsWith("/storage/"))
                v = (s + "/").substring(9, (s + "/").indexOf('/', 9));
        }
        return v != null && (v.equals("primary") || v.matches("[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}")) ? v : null;
    }

    /** Own-provider URIs (content://com.dravero.tcplugins.wifitransfer.files/path) as file URIs. */
    public static Uri normalizeUri(Uri uri) {
        return "com.dravero.tcplugins.wifitransfer.files".equals(uri.getAuthority()) ? Uri.fromFile(new File(uri.getPath())) : uri;
    }

    /**
     * The name under which a shared URI is served, folders ending in "/"; "" on failure. Sets
     * item.name to the file path (or null), rangeStart to the size and rangeEnd to the modified
     * time. A SecurityException sets AndroidLDataWriter.securityDenied.
     */
    public static String resolveUri(Context context, Uri uri, RootItem item) {
        item.name = null;
        item.rangeStart = -1;
        item.rangeEnd = -1;
        try {
            if ("file".equals(uri.getScheme())) {
                File f = new File(uri.getPath());
                if (!f.exists())
                    return "";
                item.name = f.getPath();
                item.rangeStart = f.isDirectory() ? 0 : f.length();
                item.rangeEnd = f.lastModified();
                return f.isDirectory() ? f.getName() + "/" : f.getName();
            }
            List<String> seg = uri.getPathSegments();
            if (seg.size() == 2 && "tree".equals(seg.get(0)))
                uri = DocumentsContract.buildDocumentUriUsingTree(uri, seg.get(1));
            Cursor c = context.getContentResolver().query(uri, null, null, null, null);
            if (c == null)
                return "";
            try {
                if (!c.moveToFirst())
                    return "";
                String name = column(c, OpenableColumns.DISPLAY_NAME);
                String size = column(c, OpenableColumns.SIZE);
                String time = column(c, DocumentsContract.Document.COLUMN_LAST_MODIFIED);
                item.name = column(c, "_data");
                item.rangeStart = size != null ? Long.parseLong(size) : -1;
                item.rangeEnd = time != null ? Long.parseLong(time) : -1;
                if (name == null)
                    name = lastPathPart(uri.getLastPathSegment(), '/');
                return DocumentsContract.Document.MIME_TYPE_DIR.equals(column(c, DocumentsContract.Document.COLUMN_MIME_TYPE)) ? name + "/" : name;
            } finally {
                c.close();
            }
        } catch (Throwable t) {
            if (t instanceof SecurityException)
                AndroidLDataWriter.securityDenied = true;
            lastErrorText = String.valueOf(t.getMessage());
            lastErrorInfo = t;
        }
        return "";
    }

    private static String column(Cursor c, String name) {
        int i = c.getColumnIndex(name);
        return i < 0 || c.isNull(i) ? null : c.getString(i);
    }

    /** True when the file is a symbolic link (its canonical path differs). */
    public static boolean isSymlink(File f) throws IOException {
        File parent = f.getParentFile();
        File c = parent == null ? f : new File(parent.getCanonicalFile(), f.getName());
        return !c.getCanonicalFile().equals(c.getAbsoluteFile());
    }

    /** 1 when something exists at path, 0 when the name is free. */
    public static int countExisting(String path) {
        return new File(path).exists() ? 1 : 0;
    }

    /** Digest header parameter-name characters. */
    public static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '-' || c == '_';
    }

    // ---------------------------------------------------------------- text, bytes and encodings

    public static byte[] encodeString(String s, String charset) {
        try {
            return s.getBytes(charset);
        } catch (Throwable t) {
            return s.getBytes();
        }
    }

    public static String bytesToString(byte[] b, String charset) {
        return bytesToString(b, 0, b.length, charset);
    }

    public static String bytesToString(byte[] b, int off, int len, String charset) {
        try {
            return new String(b, off, len, charset);
        } catch (Throwable t) {
            return new String(b, off, len);
        }
    }

    /** ANSI code page name of a region code. */
    public static String encodingNameFor(int region) {
        return ANSI_CHARSETS[region > 0 && region < ANSI_CHARSETS.length ? region : 1];
    }

    /** A zip entry name in the OEM code page of the region. */
    public static byte[] encodeWithId(int region, String s) {
        return encodeString(s, OEM_CHARSETS[region > 0 && region < OEM_CHARSETS.length ? region : 1]);
    }

    public static String decodeWithId(int region, byte[] b) {
        return bytesToString(b, OEM_CHARSETS[region > 0 && region < OEM_CHARSETS.length ? region : 1]);
    }

    /** Base64 without line breaks. */
    public static String encodeBytes(byte[] b) {
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    /** null on bad input. */
    public static byte[] decodeBytes(String s) {
        try {
            return Base64.decode(s, Base64.NO_WRAP);
        } catch (Throwable t) {
            return null;
        }
    }

    /** The stored form of a password: Base64 of its UTF-8 bytes. */
    public static String encodePassword(String s) {
        return encodeBytes(encodeString(s, "utf-8"));
    }

    /** "" for "" or a bad value. */
    public static String decodePassword(String s) {
        byte[] b = decodeBytes(s);
        return b == null ? "" : bytesToString(b, "utf-8");
    }

    /** Two lowercase hex digits. */
    public static String hexByte(byte b) {
        return Integer.toHexString((b & 0xFF) | 0x100).substring(1);
    }

    public static int unsignedByte(byte b) {
        return b & 0xFF;
    }

    public static byte lowByte(int v) {
        return (byte) (v & 0xFF);
    }

    public static int min(int a, int b) {
        return Math.min(a, b);
    }

    // ---------------------------------------------------------------- streams and zip fields

    /** Reads until len bytes or end of stream; -1 at the end with nothing read. */
    public static int readBlock(InputStream in, byte[] b, int off, int len) throws IOException {
        int total = 0;
        while (total < len) {
            int n = in.read(b, off + total, len - total);
            if (n < 0)
                return total == 0 ? -1 : total;
            total += n;
        }
        return total;
    }

    /** Skips exactly n bytes; EOFException at the end of stream. */
    public static void skipFully(InputStream in, long n) throws IOException {
        while (n > 0) {
            long s = in.skip(n);
            if (s <= 0) {
                if (in.read() < 0)
                    throw new EOFException();
                s = 1;
            }
            n -= s;
        }
    }

    /** Unsigned 16 bits from two little-endian bytes. */
    public static int combineLE(byte lo, byte hi) {
        return (lo & 0xFF) | (hi & 0xFF) << 8;
    }

    public static int readShortLE(byte[] b, int off) {
        return combineLE(b[off], b[off + 1]);
    }

    /** Signed 32 bits. */
    public static int readIntLE(byte[] b, int off) {
        return readShortLE(b, off) | readShortLE(b, off + 2) << 16;
    }

    /** Unsigned 32 bits; 0xFFFFFFFF (the ZIP64 marker) gives -1. */
    public static long readUnsignedIntLE(byte[] b, int off) {
        long v = readIntLE(b, off) & 0xFFFFFFFFL;
        return v == 0xFFFFFFFFL ? -1 : v;
    }

    public static long readLongLE(byte[] b, int off) {
        return (readIntLE(b, off) & 0xFFFFFFFFL) | (long) readIntLE(b, off + 4) << 32;
    }

    public static void fillBytes(byte[] b, byte v, int len) {
        Arrays.fill(b, 0, len, v);
    }

    /** DOS attributes: 0x10 directory, 0x20 archive. */
    public static int flagBits(boolean isDir, boolean archive) {
        return (isDir ? 0x10 : 0) | (archive ? 0x20 : 0);
    }

    /** DOS time (low 16 bits) and date (high 16 bits) in local time; before 1980 gives 1980-01-01. */
    public static long toDosTime(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        int year = c.get(Calendar.YEAR);
        if (year < 1980)
            return (1 << 21) | (1 << 16);
        return ((long) (year - 1980) << 25) | (c.get(Calendar.MONTH) + 1) << 21 | c.get(Calendar.DAY_OF_MONTH) << 16
                | c.get(Calendar.HOUR_OF_DAY) << 11 | c.get(Calendar.MINUTE) << 5 | c.get(Calendar.SECOND) >> 1;
    }

    public static long dosTimeToMillis(int d) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(((d >> 25) & 0x7F) + 1980, ((d >> 21) & 0x0F) - 1, (d >> 16) & 0x1F, (d >> 11) & 0x1F, (d >> 5) & 0x3F, (d & 0x1F) << 1);
        return c.getTimeInMillis();
    }

    // ---------------------------------------------------------------- URLs, XML, HTTP and MIME

    /** Percent-encodes UTF-8, keeping "/". */
    public static String urlEncode(String s) {
        return Uri.encode(s, "/");
    }

    /** Percent-encodes UTF-8, "/" too. */
    public static String encodeUriPath(String s) {
        return Uri.encode(s);
    }

    /** Percent-decodes UTF-8; '+' stays. */
    public static String decodeUrl(String s) {
        return Uri.decode(s);
    }

    public static String escapeXml(String s) {
        return PicoServer.escapeAttribute(s);
    }

    /** RFC 1123, e.g. "Sun, 06 Nov 1994 08:49:37 GMT". */
    public static String formatHttpDate(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(d);
    }

    /** MIME type from the extension; "application/octet-stream" when unknown. */
    public static String getMimeType(String name) {
        int dot = name.lastIndexOf('.');
        String type = dot > name.lastIndexOf('/') ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT)) : null;
        if (type == null)
            type = URLConnection.guessContentTypeFromName(name);
        return type != null ? type : "application/octet-stream";
    }

    // ---------------------------------------------------------------- messages, dialogs and progress

    public static String prepareMessage(String s) {
        return getSdkVersion() >= 33 ? AndroidMFunctions.translatePermissionText(s) : s;
    }

    /** Notification.setLatestEventInfo of old Android, by reflection. */
    public static void setLatestEventInfo(Notification n, Context context, CharSequence title, CharSequence text, PendingIntent intent) {
        try {
            Notification.class.getMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class)
                    .invoke(n, context, title, text, intent);
        } catch (Throwable ignored) {
        }
    }

    public static void showToast(Context context, String s) {
        runOnUi(new UiTask(UiTask.TOAST, context, s, Toast.LENGTH_SHORT));
    }

    public static void showError(Context context, String s) {
        runOnUi(new UiTask(UiTask.TOAST, context, s, Toast.LENGTH_LONG));
    }

    public static void showOutOfMemoryError(Activity activity) {
        runOnUi(new UiTask(UiTask.TOAST, activity, "Out of memory", Toast.LENGTH_LONG));
    }

    /** Button codes: 0 = OK; 5 = three buttons; other = OK and Cancel. */
    public static void showMessageBox(Activity activity, TcApplication app, String title, String msg, int buttons, OnButtonClickListener listener) {
        showDialog(activity, app, title, msg, buttons, null, null, null, listener);
    }

    /**
     * A modal box with the given labels (null = OK/Cancel). label2 is the third button of code 5,
     * else the text of a check box R.id.checkBox1. Off the UI thread it is posted and null
     * returned.
     */
    public static Dialog showDialog(Activity activity, TcApplication app, String title, String msg, int buttons,
                                    String label0, String label1, String label2, OnButtonClickListener listener) {
        UiTask task = new UiTask(UiTask.DIALOG, activity, msg, buttons == 0 ? 1 : buttons == 5 ? 3 : 2);
        task.app = app;
        task.title = title;
        task.labels = new String[]{label0, label1, label2};
        task.listener = listener;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUi(task);
            return null;
        }
        String ok = app.getResourceString(R.string.button_ok), cancel = app.getResourceString(R.string.button_cancel);
        AlertDialog.Builder b = new AlertDialog.Builder(activity, app.getDialogTheme()).setTitle(title).setMessage(msg)
                .setOnCancelListener(task).setPositiveButton(label0 != null ? label0 : ok, task);
        if (task.count == 3)
            b.setNeutralButton(label1, task).setNegativeButton(label2 != null ? label2 : cancel, task);
        else if (task.count == 2)
            b.setNegativeButton(label1 != null ? label1 : cancel, task);
        if (task.count != 3 && label2 != null) {
            CheckBox box = new CheckBox(activity);
            box.setId(R.id.checkBox1);
            box.setText(label2);
            b.setView(box);
        }
        Dialog d = b.create();
        try {
            d.show();
        } catch (Throwable ignored) {
        }
        return d;
    }

    /** Creates and shows the progress box (on the UI thread); its Cancel sets app.cancelRequested. */
    public static void showProgress(Context context, String title) {
        progressContext = context;
        progressTitle = title;
        TcApplication app = TcApplication.getInstance();
        Dialog d = new Dialog(context, app != null ? app.getDialogTheme() : 0);
        d.setTitle(title);
        d.setCanceledOnTouchOutside(false);
        d.setContentView(R.layout.progressdialog0);
        View cancel = d.findViewById(R.id.Cancel);
        if (cancel != null)
            cancel.setOnClickListener(new UiTask(UiTask.CANCEL, context, null, 0));
        try {
            d.show();
            progressDialog = d;
        } catch (Throwable ignored) {
        }
    }

    /** Sets the two lines of the progress box, showing it again if it was hidden; from any thread. */
    public static void showMessage(String line1, String line2) {
        UiTask task = new UiTask(UiTask.PROGRESS, progressContext, line2, 0);
        task.title = line1;
        runOnUi(task);
    }

    /** Dismisses the progress box; from any thread. */
    public static void hideProgress() {
        runOnUi(new UiTask(UiTask.HIDE, null, null, 0));
    }

    private static void runOnUi(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper())
            r.run();
        else
            new Handler(Looper.getMainLooper()).post(r);
    }

    /** A UI-thread step of the functions above, and the button handler of their boxes. */
    private static final class UiTask implements Runnable, DialogInterface.OnClickListener, DialogInterface.OnCancelListener, View.OnClickListener {
        static final int DIALOG = 0, PROGRESS = 1, HIDE = 2, TOAST = 3, CANCEL = 4;
        final int kind, count;
        final Context context;
        final String msg;
        String title;
        String[] labels;
        TcApplication app;
        OnButtonClickListener listener;

        UiTask(int kind, Context context, String msg, int count) {
            this.kind = kind;
            this.context = context;
            this.msg = msg;
            this.count = count;
        }

        @Override
        public void run() {
            Dialog d = progressDialog;
            try {
                if (kind == DIALOG) {
                    showDialog((Activity) context, app, title, msg, count == 1 ? 0 : count == 3 ? 5 : 1, labels[0], labels[1], labels[2], listener);
                } else if (kind == TOAST) {
                    Toast.makeText(context, msg, count).show();
                } else if (kind == HIDE) {
                    progressDialog = null;
                    if (d != null)
                        d.dismiss();
                } else if (kind == PROGRESS) {
                    if (d == null && context != null)
                        showProgress(context, progressTitle);
                    d = progressDialog;
                    if (d != null) {
                        ((TextView) d.findViewById(R.id.fromtext)).setText(title);
                        ((TextView) d.findViewById(R.id.totext)).setText(msg);
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (listener != null)
                listener.onButtonClick(which == DialogInterface.BUTTON_POSITIVE ? 0 : which == DialogInterface.BUTTON_NEUTRAL ? 1 : count - 1);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            if (listener != null)
                listener.onButtonClick(count - 1);
        }

        @Override
        public void onClick(View v) {
            TcApplication app = TcApplication.getInstance();
            if (app != null)
                app.cancelRequested = true;
        }
    }
}
