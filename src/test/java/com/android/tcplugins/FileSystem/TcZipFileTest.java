/*
 * Checks TcZipFile both ways: writing and reading archives. zip() feeds addFiles a list of
 * tab-separated lines for three kinds of source: a plain folder, a folder in a document tree and a
 * single document with a given size and time. It writes the archive to memory, and
 * deflatesItemsAndFolders reads it back with ZipInputStream. The other tests add a folder by name
 * under a base directory, and walk with openArchive and readNextEntry an archive whose entries
 * carry comments.
 */
package com.android.tcplugins.FileSystem;

import static org.junit.Assert.assertEquals;

import com.dravero.tcplugins.wifitransfer.DeviceDocuments;
import com.dravero.tcplugins.wifitransfer.TcApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** All shared items streamed as one zip, with the list and calls of the server's zip download. */
@RunWith(RobolectricTestRunner.class)
public class TcZipFileTest {
    /**
     * The TreeMap form of name to content: names sorted, folders ending in "/" with empty content.
     */
    static final String EXPECTED = "{docs/=, docs/inner/=, docs/inner/c.txt=in content, docs/top.txt=top, note.txt=note!, "
            + "share/=, share/a.txt=hello, share/sub/=, share/sub/deep/=, share/sub/deep/d.txt=deep}";

    private byte[] zip() throws Exception {
        TcApplication app = (TcApplication) RuntimeEnvironment.getApplication();
        // docs and note.txt go under the first external directory, and DeviceDocuments.install
        // lets them be reached through document tree URIs.
        File root = new File(app.getExternalDirPaths()[0]);
        File share = new File(Files.createTempDirectory("zip").toFile(), "share");
        AndroidLDataWriterTest.write(new File(share, "a.txt"), "hello");
        AndroidLDataWriterTest.write(new File(share, "sub/deep/d.txt"), "deep");
        AndroidLDataWriterTest.write(new File(root, "docs/top.txt"), "top");
        AndroidLDataWriterTest.write(new File(root, "docs/inner/c.txt"), "in content");
        AndroidLDataWriterTest.write(new File(root, "note.txt"), "note!");
        DeviceDocuments.install();

        List<String> list = new ArrayList<String>();
        // Each line is source, tab, name in the zip; the tree folder adds size 0 and time 0, and
        // note.txt adds 5 (the length of "note!") and 1500000000000.
        list.add(share.getPath() + "\tshare/");
        list.add(Utilities.toDocumentPath(AndroidLDataWriterTest.TREE + "docs") + "\tdocs/\t0\t0");
        list.add(AndroidLDataWriterTest.TREE + "/document/primary%3Anote.txt\tnote.txt\t5\t1500000000000");
        TcZipFile zf = new TcZipFile("/dravero_noarchive.zip", null, app, app.getRegionCode());
        zf.compressionLevel = 6;
        // addFiles and writeArchive each return 0 on success.
        assertEquals(0, zf.addFiles("", "", false, list));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(0, zf.writeArchive("", out, false, false, "", 0));
        zf.closeArchive();
        return out.toByteArray();
    }

    private static String text(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads until in.read returns -1 at the end of the current entry.
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toString("UTF-8");
    }

    @Test
    public void deflatesItemsAndFolders() throws Exception {
        TreeMap<String, String> entries = new TreeMap<String, String>();
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip()));
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            entries.put(e.getName(), text(in));
            if (e.getName().equals("note.txt"))
                assertEquals(1500000000000L, e.getTime());
        }
        assertEquals(EXPECTED, entries.toString());
    }

    @Test
    public void addsFolderContentsUnderADiskRootWithoutSlash() throws Exception {
        TcApplication app = (TcApplication) RuntimeEnvironment.getApplication();
        File dir = Files.createTempDirectory("zip").toFile();
        AndroidLDataWriterTest.write(new File(dir, "share/a.txt"), "hello");
        TcZipFile zf = new TcZipFile("/dravero_noarchive.zip", null, app, app.getRegionCode());
        // The directory is the base and "share" the relative name, so entries are share/ and
        // share/a.txt with no leading slash.
        assertEquals(0, zf.addFiles(dir.getPath(), "", false, Collections.singletonList("share")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(0, zf.writeArchive("", out, false, false, "", 0));
        List<String> names = new ArrayList<String>();
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()));
        for (ZipEntry e; (e = in.getNextEntry()) != null; )
            names.add(e.getName());
        assertEquals("[share/, share/a.txt]", names.toString());
    }

    @Test
    public void listsEveryEntryAfterOneWithAFileComment() throws Exception {
        File zip = File.createTempFile("comment", ".zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        for (String name : new String[] {"a.txt", "b.txt"}) {
            ZipEntry e = new ZipEntry(name);
            // Each entry carries a comment in the zip's central directory, and listing must not
            // stop after the first one.
            e.setComment("a comment");
            out.putNextEntry(e);
            out.write(name.getBytes("UTF-8"));
        }
        out.close();
        TcApplication app = (TcApplication) RuntimeEnvironment.getApplication();
        TcZipFile zf = new TcZipFile(zip.getPath(), null, app, app.getRegionCode());
        List<String> names = new ArrayList<String>();
        // openArchive positions on the first entry and readNextEntry on each next one; any nonzero
        // result ends the loop.
        for (int r = zf.openArchive(); r == 0; r = zf.readNextEntry())
            names.add(zf.getPath());
        assertEquals("[a.txt, b.txt]", names.toString());
    }
}
