package com.android.tcplugins.FileSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UtilitiesTest {

    /** The zip reader and writer rely on these fields reading back what was written. */
    @Test
    public void zipFieldsRoundTrip() throws Exception {
        Calendar c = Calendar.getInstance();
        c.set(2023, 4, 17, 13, 45, 58);
        c.set(Calendar.MILLISECOND, 0);
        long dos = Utilities.toDosTime(c.getTimeInMillis());
        byte[] b = {(byte) dos, (byte) (dos >> 8), (byte) (dos >> 16), (byte) (dos >> 24), -1, -1, -1, -1, 1, 0, 0, 0};
        assertEquals(c.getTimeInMillis(), Utilities.dosTimeToMillis(Utilities.readIntLE(b, 0)));
        assertEquals(-1, Utilities.readUnsignedIntLE(b, 4));
        assertEquals(0xFFFF, Utilities.readShortLE(b, 4));
        assertEquals(0x1FFFFFFFFL, Utilities.readLongLE(b, 4));
        // before 1980 (unknown time -1) clamps to the DOS epoch
        assertEquals((1 << 21) | (1 << 16), Utilities.toDosTime(-1));

        ByteArrayInputStream in = new ByteArrayInputStream(new byte[10]);
        Utilities.skipFully(in, 4);
        byte[] buf = new byte[8];
        assertEquals(6, Utilities.readBlock(in, buf, 1, 7));
        assertEquals(-1, Utilities.readBlock(in, buf, 0, 8));
    }

    /** Shared names travel as URL paths and document ids and must come back unchanged. */
    @Test
    public void namesAndPaths() {
        String name = "dir/a b%c+ä.txt";
        assertEquals("dir/a%20b%25c%2B%C3%A4.txt", Utilities.urlEncode(name));
        assertEquals(name, Utilities.decodeUrl(Utilities.urlEncode(name)));
        assertEquals("dir%2Fa%20b%25c%2B%C3%A4.txt", Utilities.encodeUriPath(name));
        assertEquals("a+b", Utilities.decodeUrl("a+b"));
        assertEquals("", Utilities.withTrailingSlash(""));
        assertEquals("/a/b/", Utilities.sanitizePath("/a/../b/./"));
        String folder = "content://com.android.externalstorage.documents/tree/primary%3ADownload";
        assertEquals(folder + "/document/primary%3ADownload",
                Utilities.parentPath(Utilities.toDocumentPath(folder)));
        assertEquals("primary", Utilities.getVolumeId(folder));
        assertEquals("1A2B-3C4D", Utilities.getVolumeId("/storage/1A2B-3C4D/x"));
        assertNull(Utilities.getVolumeId("content://media/external/file/12"));
        assertEquals("", Utilities.decodePassword(""));
        assertEquals("pä", Utilities.decodePassword(Utilities.encodePassword("pä")));
    }
}
