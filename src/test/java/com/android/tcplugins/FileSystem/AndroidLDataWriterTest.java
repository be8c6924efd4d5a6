/*
 * Robolectric tests that create files under the first external directory, install DeviceDocuments,
 * and then call AndroidLDataWriter's storage-access functions with tree and document Uri strings
 * built from documentsTreePrefix. The first test lists a tree and a subfolder and reads single
 * items. The second checks which trees cover a file path, takes a persisted permission on the
 * volume tree, and then creates a folder and deletes a file through it.
 */
package com.android.tcplugins.FileSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.net.Uri;

import com.dravero.tcplugins.wifitransfer.DeviceDocuments;
import com.dravero.tcplugins.wifitransfer.TcApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The storage-access functions against a documents provider over the primary volume. */
@RunWith(RobolectricTestRunner.class)
public class AndroidLDataWriterTest {
    /**
     * The document id of the volume root is primary: with its colon percent-encoded as %3A.
     */
    static final String TREE = AndroidLDataWriter.documentsTreePrefix + "primary%3A";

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
        // The listing test finds a.txt directly under TREE, so this directory serves as the tree's
        // root.
        root = new File(app.getExternalDirPaths()[0]);
        write(new File(root, "a.txt"), "abc");
        write(new File(root, "sub/b.txt"), "hello");
        DeviceDocuments.install();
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
        // A child's Uri is the tree Uri plus /document/ and the child's encoded id, here primary:
        // followed by sub.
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
        // No permission has been taken yet, so no granted tree covers the path and null comes
        // back.
        assertNull(AndroidLDataWriter.getTreeUri(app, path));
        // The Music tree does not contain sub/b.txt and gives 1; the sub tree does contain it and
        // gives 0.
        assertEquals(1, AndroidLDataWriter.checkTreeCoversPath(app, path, Uri.parse(TREE + "Music"), true));
        assertEquals(0, AndroidLDataWriter.checkTreeCoversPath(app, path, Uri.parse(TREE + "sub"), true));

        assertTrue(AndroidLDataWriter.takePermission(cr, Uri.parse(TREE), true));
        // A permission taken on the volume root also counts for a document Uri below it.
        assertTrue(AndroidLDataWriter.hasPersistedPermission(cr, Uri.parse(TREE + "/document/primary%3Asub")));
        assertEquals(TREE, String.valueOf(AndroidLDataWriter.getTreeUri(app, path)));
        assertTrue(AndroidLDataWriter.createDirectory(app, Utilities.withTrailingSlash(root.getPath()) + "sub/new/"));
        assertTrue(new File(root, "sub/new").isDirectory());
        AndroidLDataWriter.deletePath(app, path);
        assertFalse(new File(root, "sub/b.txt").exists());
    }
}
