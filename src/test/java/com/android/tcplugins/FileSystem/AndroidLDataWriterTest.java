package com.android.tcplugins.FileSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import com.dravero.tcplugins.wifitransfer.TcApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The storage-access functions against a documents provider over the primary volume. */
@RunWith(RobolectricTestRunner.class)
public class AndroidLDataWriterTest {
    static final String TREE = AndroidLDataWriter.documentsTreePrefix + "primary%3A";

    /** Test helper: the storage documents provider over a folder, document ids "primary:path". */
    public static class Docs extends DocumentsProvider {
        static File base;

        static void register(File folder) {
            base = folder;
            ProviderInfo info = new ProviderInfo();
            info.authority = "com.android.externalstorage.documents";
            info.exported = info.grantUriPermissions = true;
            info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
            Front.docs = Robolectric.buildContentProvider(Docs.class).create(info).get();
            Robolectric.buildContentProvider(Front.class).create(info.authority);
        }

        static File file(String id) { return new File(base, id.substring(id.indexOf(':') + 1)); }
        static String child(String id, String name) { return id.endsWith(":") ? id + name : id + "/" + name; }

        static void row(MatrixCursor c, String id) {
            File f = file(id);
            c.addRow(new Object[] { id, f.getName(), f.isDirectory() ? Document.MIME_TYPE_DIR : "text/plain", f.isDirectory() ? null : f.length(), f.lastModified() });
        }

        static MatrixCursor cursor() { return new MatrixCursor(new String[] { "document_id", "_display_name", "mime_type", "_size", "last_modified" }); }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor queryRoots(String[] p) { return cursor(); }
        @Override public Cursor queryDocument(String id, String[] p) { MatrixCursor c = cursor(); row(c, id); return c; }
        @Override public Cursor queryChildDocuments(String id, String[] p, String sort) {
            MatrixCursor c = cursor();
            for (String name : file(id).list()) row(c, child(id, name));
            return c;
        }
        @Override public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal s) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
        }
        @Override public boolean isChildDocument(String parent, String id) { return id.startsWith(parent); }
        @Override public String createDocument(String parent, String mime, String name) throws FileNotFoundException {
            File f = new File(file(parent), name);
            try {
                if (Document.MIME_TYPE_DIR.equals(mime) ? f.mkdir() : f.createNewFile()) return child(parent, name);
            } catch (java.io.IOException e) {}
            throw new FileNotFoundException(name);
        }
        @Override public void deleteDocument(String id) { file(id).delete(); }
    }

    /** Test helper: hands the resolver's pre-O query form to the documents provider, as the platform does. */
    public static class Front extends ContentProvider {
        static Docs docs;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return docs.query(u, p, (Bundle) null, null); }
        @Override public Bundle call(String m, String a, Bundle e) { return docs.call(m, a, e); }
        @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException { return docs.openFile(u, mode); }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(text.getBytes("UTF-8")); }
    }

    private TcApplication app;
    private ContentResolver cr;
    private File root;

    @Before
    public void setUp() throws Exception {
        app = (TcApplication) RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
        root = new File(app.getExternalDirPaths()[0]);
        write(new File(root, "a.txt"), "abc");
        write(new File(root, "sub/b.txt"), "hello");
        Docs.register(root);
    }

    @Test
    public void listsATreeWithSizesAndFolders() {
        List<PluginItem> top = AndroidLDataWriter.listItems(app, cr, TREE);
        PluginItem sub = null;
        for (PluginItem item : top) {
            if (item.name.equals("a.txt")) assertTrue(item.size == 3 && !item.isDirectory);
            if (item.name.equals("sub")) sub = item;
        }
        assertTrue(sub.isDirectory);
        assertEquals(TREE + "/document/primary%3Asub", sub.path);
        List<PluginItem> inner = AndroidLDataWriter.listItems(app, cr, sub.path);
        assertEquals(1, inner.size());
        assertEquals(5, inner.get(0).size);
        PluginItem b = AndroidLDataWriter.getItem(app, cr, inner.get(0).path);
        assertEquals("b.txt", b.name);
        assertEquals(5, b.size);
        assertTrue(AndroidLDataWriter.getItem(app, cr, TREE).isDirectory);
    }

    @Test
    public void mapsPathsToTheGrantedTree() {
        String path = Utilities.withTrailingSlash(root.getPath()) + "sub/b.txt";
        assertNull(AndroidLDataWriter.getTreeUri(app, path));
        assertEquals(1, AndroidLDataWriter.registerToken(app, path, Uri.parse(TREE + "Music"), true));
        assertEquals(0, AndroidLDataWriter.registerToken(app, path, Uri.parse(TREE + "sub"), true));

        assertTrue(AndroidLDataWriter.takePermission(cr, Uri.parse(TREE), true));
        assertTrue(AndroidLDataWriter.hasPersistedPermission(cr, Uri.parse(TREE + "/document/primary%3Asub")));
        assertEquals(TREE, String.valueOf(AndroidLDataWriter.getTreeUri(app, path)));
        assertTrue(AndroidLDataWriter.createDirectory(app, Utilities.withTrailingSlash(root.getPath()) + "sub/new/"));
        assertTrue(new File(root, "sub/new").isDirectory());
        AndroidLDataWriter.deletePath(app, path);
        assertFalse(new File(root, "sub/b.txt").exists());
    }
}
