package com.android.tcplugins.FileSystem;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.OpenableColumns;

import com.dravero.tcplugins.wifitransfer.R;
import com.dravero.tcplugins.wifitransfer.TcApplication;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Functions for Android 5.0 (21) and later */
@TargetApi(21)
public class AndroidLDataWriter {
    /** Set when a content lookup was refused with a SecurityException. */
    public static boolean securityDenied = false;
    public static String documentsTreePrefix = "content://com.android.externalstorage.documents/tree/";
    /** Replaces the grant instructions when set. */
    public static String grantHint = null;

    private static final String[] CHILD_COLUMNS = { Document.COLUMN_DOCUMENT_ID, OpenableColumns.DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, OpenableColumns.SIZE, Document.COLUMN_LAST_MODIFIED };

    public static void resetError() {
        securityDenied = false;
    }

    // A persisted grant covers every URI that starts with the granted one (tree grants).
    private static boolean hasGrant(ContentResolver resolver, Uri uri, boolean write) {
        try {
            String s = uri.toString();
            for (UriPermission p : resolver.getPersistedUriPermissions())
                if ((write ? p.isWritePermission() : p.isReadPermission()) && s.startsWith(p.getUri().toString()))
                    return true;
        } catch (Throwable t) {}
        return false;
    }

    public static boolean hasPersistedPermission(ContentResolver resolver, Uri uri) {
        return hasGrant(resolver, uri, false);
    }

    /** Write access to uri (or to alternative, if given) through a persisted grant; readOnly asks for reading only. */
    public static boolean hasWriteAccess(Context context, ContentResolver resolver, Uri uri, Uri alternative, boolean readOnly) {
        return hasGrant(resolver, uri, !readOnly) || (alternative != null && hasGrant(resolver, alternative, !readOnly));
    }

    public static boolean takePermission(ContentResolver resolver, Uri uri, boolean write) {
        try {
            resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | (write ? Intent.FLAG_GRANT_WRITE_URI_PERMISSION : 0));
            return true;
        } catch (Throwable t) {}
        return false;
    }

    public static boolean takePermissionFromIntent(ContentResolver resolver, Intent intent) {
        try {
            resolver.takePersistableUriPermission(intent.getData(),
                    intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            return true;
        } catch (Throwable t) {}
        return false;
    }

    /**
     * First access method (API 24-28): asks for the volume of a file path, or for the folder of a tree id
     * such as "primary%3ADownload". The result arrives in onActivityResult(requestCode).
     */
    public static boolean startAccessIntent(TcApplication app, Activity activity, String dir, int requestCode) {
        if (Build.VERSION.SDK_INT < 24 || Build.VERSION.SDK_INT >= 29)
            return false;
        try {
            String docId = dir.startsWith("/") ? documentId(app, dir) : Uri.decode(dir);
            int colon = docId.indexOf(':');
            String volId = docId.substring(0, colon);
            String folder = dir.startsWith("/") ? "" : docId.substring(colon + 1);
            StorageManager sm = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
            for (StorageVolume v : sm.getStorageVolumes()) {
                if (v.isPrimary() ? volId.equals("primary") : volId.equalsIgnoreCase(v.getUuid())) {
                    Intent intent = v.createAccessIntent(folder.length() == 0 ? null : folder);
                    if (intent == null)
                        return false;
                    // the waiting caller ends on the next result only
                    app.usbConnected = false;
                    app.pendingUri = null;
                    activity.startActivityForResult(intent, requestCode);
                    return true;
                }
            }
        } catch (Throwable t) {}
        return false;
    }

    /** With explain, the tree picker opens after the first button of an explanation box. */
    public static void requestAccess(TcApplication app, Activity activity, String treeUrl, int requestCode, boolean explain) {
        if (!explain) {
            launchTreePicker(app, activity, treeUrl, requestCode);
            return;
        }
        String msg = app.getResourceString(R.string.android5_protected1) + "\n" + app.getResourceString(R.string.android5_protected2)
                + "\n\n" + (grantHint != null ? grantHint : app.getResourceString(R.string.android5_grant_rights));
        Utilities.showMessageBox(activity, app, app.getResourceString(R.string.title_write_protected), msg, 1,
                new ButtonClickListener(app, activity, treeUrl, requestCode));
    }

    public static void launchTreePicker(TcApplication app, Activity activity, String url, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(url));
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (Throwable t) {}
    }

    // "volumeId:relative/path" of a path on one of the app's storage volumes (index 0 is primary), else null
    private static String documentId(TcApplication app, String path) {
        String[] roots = app.getExternalDirPaths();
        path = Utilities.withTrailingSlash(path);
        for (int i = 0; roots != null && i < roots.length; i++) {
            if (roots[i] != null && path.startsWith(roots[i])) {
                String root = Utilities.cleanPath(roots[i]);
                return (i == 0 ? "primary" : root.substring(root.lastIndexOf('/') + 1)) + ":"
                        + Utilities.cleanPath(path.substring(roots[i].length()));
            }
        }
        return null;
    }

    // true when the external storage tree is the document or one of its folders
    private static boolean covers(Uri tree, String docId) {
        try {
            String id = DocumentsContract.getTreeDocumentId(tree);
            return tree.toString().startsWith(documentsTreePrefix)
                    && (docId.equals(id) || docId.startsWith(id.endsWith(":") ? id : id + "/"));
        } catch (Throwable t) {}
        return false;
    }

    /** The persisted writable tree that covers the path, or null. */
    public static Uri getTreeUri(TcApplication app, String path) {
        try {
            String docId = documentId(app, path);
            for (UriPermission p : app.getContentResolver().getPersistedUriPermissions())
                if (p.isWritePermission() && covers(p.getUri(), docId))
                    return p.getUri();
        } catch (Throwable t) {}
        return null;
    }

    /**
     * 0 when the granted tree covers the path, 1 for a wrong folder. The grant itself is taken in
     * onActivityResult, for the picker (fromPicker) as for the access intent.
     */
    public static int checkTreeCoversPath(TcApplication app, String path, Uri tree, boolean fromPicker) {
        String docId = documentId(app, path);
        return (docId != null && covers(tree, docId)) ? 0 : 1;
    }

    private static Uri documentUri(TcApplication app, String path) {
        Uri tree = getTreeUri(app, path);
        return tree == null ? null : DocumentsContract.buildDocumentUriUsingTree(tree, documentId(app, path));
    }

    /** The root of the secondary volume that holds the path, or null. */
    public static String findTreeRoot(TcApplication app, String path) {
        try {
            String[] roots = app.getExternalDirPaths();
            for (int i = 1; i < roots.length; i++)
                if (roots[i] != null && Utilities.withTrailingSlash(path).startsWith(roots[i]))
                    return roots[i];
        } catch (Throwable t) {}
        return null;
    }

    // the document of a bare tree URI is its root; a tree document URI names its own
    private static String documentIdOf(Uri uri) {
        List<String> seg = uri.getPathSegments();
        return (seg.size() >= 4 && "document".equals(seg.get(2))) ? DocumentsContract.getDocumentId(uri) : DocumentsContract.getTreeDocumentId(uri);
    }

    // name, folder flag, size and time from the columns the cursor has
    private static PluginItem readItem(Cursor c) {
        PluginItem item = new PluginItem();
        int i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        if (i >= 0)
            item.name = c.getString(i);
        i = c.getColumnIndex(Document.COLUMN_MIME_TYPE);
        item.isDirectory = i >= 0 && Document.MIME_TYPE_DIR.equals(c.getString(i));
        i = c.getColumnIndex(OpenableColumns.SIZE);
        if (i >= 0 && !c.isNull(i))
            item.size = c.getLong(i);
        i = c.getColumnIndex(Document.COLUMN_LAST_MODIFIED);
        if (i >= 0 && !c.isNull(i))
            item.modifiedTime = c.getLong(i);
        return item;
    }

    public static boolean canList(ContentResolver resolver, String uri) {
        return listItems(null, resolver, uri) != null;
    }

    /** The children of a content folder, with document URIs as paths; null when it can't be listed. */
    public static List<PluginItem> listItems(TcApplication app, ContentResolver resolver, String uri) {
        try {
            Uri tree = Uri.parse(uri);
            Cursor c = resolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(tree, documentIdOf(tree)), CHILD_COLUMNS, null, null, null);
            if (c == null)
                return null;
            List<PluginItem> list = new ArrayList<PluginItem>();
            try {
                while (c.moveToNext()) {
                    PluginItem item = readItem(c);
                    item.path = DocumentsContract.buildDocumentUriUsingTree(tree, c.getString(0)).toString();
                    // stored zips copy exactly size bytes
                    if (item.size < 0 && !item.isDirectory && app != null)
                        item.size = MediaFileFunctions.getFileSize(app, item.path);
                    list.add(item);
                }
            } finally {
                c.close();
            }
            return list;
        } catch (SecurityException e) {
            securityDenied = true;
        } catch (Throwable t) {}
        return null;
    }

    public static PluginItem getItem(TcApplication app, ContentResolver resolver, String uri) {
        try {
            Uri doc = Uri.parse(uri);
            List<String> seg = doc.getPathSegments();
            if (seg.size() == 2 && "tree".equals(seg.get(0)))
                doc = DocumentsContract.buildDocumentUriUsingTree(doc, seg.get(1));
            Cursor c = resolver.query(doc, null, null, null, null);
            if (c == null)
                return null;
            try {
                if (!c.moveToFirst())
                    return null;
                PluginItem item = readItem(c);
                item.path = uri;
                if (item.name == null)
                    item.name = Utilities.lastPathPart(doc.getLastPathSegment(), '/');
                return item;
            } finally {
                c.close();
            }
        } catch (SecurityException e) {
            securityDenied = true;
        } catch (Throwable t) {}
        return null;
    }

    public static OutputStream createOutputStream(ContentResolver resolver, Uri parent, String name, String mimeType) {
        try {
            Uri doc = DocumentsContract.createDocument(resolver, parent, mimeType != null ? mimeType : Utilities.getMimeType(name), name);
            return doc == null ? null : resolver.openOutputStream(doc);
        } catch (Throwable t) {}
        return null;
    }

    public static boolean createFolder(ContentResolver resolver, Uri parent, String name) {
        try {
            return DocumentsContract.createDocument(resolver, parent, Document.MIME_TYPE_DIR, name) != null;
        } catch (Throwable t) {}
        return false;
    }

    public static boolean deleteDocument(TcApplication app, String docUri) {
        try {
            return DocumentsContract.deleteDocument(app.getContentResolver(), Uri.parse(docUri));
        } catch (Throwable t) {}
        return false;
    }

    public static boolean renameDocument(TcApplication app, Uri doc, String newName) {
        try {
            return DocumentsContract.renameDocument(app.getContentResolver(), doc, newName) != null;
        } catch (Throwable t) {}
        return false;
    }

    /** For a content URI or a path under a granted tree: the time is set through the open descriptor's /proc/self/fd entry. */
    public static boolean setLastModified(TcApplication app, String uriOrPath, long time) {
        try {
            Uri uri = uriOrPath.startsWith("content:") ? Uri.parse(uriOrPath) : documentUri(app, uriOrPath);
            ParcelFileDescriptor pfd = app.getContentResolver().openFileDescriptor(uri, "rw");
            try {
                return new File("/proc/self/fd/" + pfd.getFd()).setLastModified(time);
            } finally {
                pfd.close();
            }
        } catch (Throwable t) {}
        return false;
    }

    public static boolean deletePath(TcApplication app, String path) {
        Uri doc = documentUri(app, path);
        return doc != null && deleteDocument(app, doc.toString());
    }

    // the document of the folder that holds the path
    private static Uri parentUri(TcApplication app, String path) {
        path = Utilities.cleanPath(path);
        return documentUri(app, path.substring(0, path.lastIndexOf('/') + 1));
    }

    /** A new file for writing (the old one was deleted before). */
    public static ParcelFileDescriptor openWriteDescriptor(TcApplication app, String path, String mimeType) {
        try {
            String name = Utilities.lastPathPart(path, '/');
            Uri doc = DocumentsContract.createDocument(app.getContentResolver(), parentUri(app, path),
                    mimeType != null ? mimeType : Utilities.getMimeType(name), name);
            return app.getContentResolver().openFileDescriptor(doc, "w");
        } catch (Throwable t) {}
        return null;
    }

    public static boolean createDirectory(TcApplication app, String path) {
        return createFolder(app.getContentResolver(), parentUri(app, path), Utilities.lastPathPart(Utilities.cleanPath(path), '/'));
    }

    /** A rename inside the same folder. */
    public static boolean renameFile(TcApplication app, String oldPath, String newPath) {
        return renameDocument(app, documentUri(app, oldPath), Utilities.lastPathPart(Utilities.cleanPath(newPath), '/'));
    }
}
