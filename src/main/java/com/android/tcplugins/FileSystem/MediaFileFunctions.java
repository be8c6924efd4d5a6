/*
 * Bridges plain file paths and the MediaStore external files table. getMediaUri finds the row
 * whose _data equals a path and, when asked, inserts one; the other helpers build on it to probe,
 * register, delete or drop rows. Content-uri strings are opened through the ContentResolver as
 * descriptors or streams, and size and modification time are read from a uri's first row.
 * getFileType and existsInMedia check the disk first and fall back to the media provider. Provider
 * and I/O failures are caught inside the methods and reported as false, null, 0 or TYPE_NOT_FOUND
 * instead of being thrown.
 */
package com.android.tcplugins.FileSystem;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.mtp.MtpConstants;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class MediaFileFunctions
{
	/**
	 * Result codes of getFileType: a regular file gives TYPE_FILE, a directory gives 0, and a path
	 * that is neither on disk nor found by the probe gives TYPE_NOT_FOUND.
	 */
	public static int TYPE_FILE = 1;
    public static int TYPE_NOT_FOUND = 2;
    public static int ERROR_CODE_3 = 3;
    public static int ERROR_CODE_4 = 4;
    public static int ERROR_CODE_5 = 5;
    public static int ERROR_CODE_6 = 6;
    public static int ERROR_CODE_7 = 7;
    public static int ERROR_CODE_8 = 8;
    public static int ERROR_CODE_9 = 9;
    public static int ERROR_CODE_10 = 10;
    public static int ERROR_CODE_11 = 11;
    public static int ERROR_CODE_12 = 12;
    public static int ERROR_CODE_13 = 13;

    /**
     * True only when the path exists on disk and getMediaUri yields a uri for it. Because create
     * is passed as true, a missing media row is inserted as a side effect, so this call both
     * checks and registers the path.
     */
    public static boolean existsInMedia(Context context, String path)
    {
        boolean bDirectory = false;
        File f;
        Uri uri = null;
        String pathFixed = path;
        try {
            // A trailing slash forces directory handling even when the disk check below would not
            // report a directory; cleanPath strips the slash before the File is built.
            if (pathFixed.endsWith("/"))
            {
                bDirectory = true;
                pathFixed = Utilities.cleanPath(pathFixed);
            }
            f = new File(pathFixed);
            if (f.exists())
            {
                if ( (bDirectory) || (f.isDirectory()) ) uri = getMediaUri(context, pathFixed, true, true);
                else uri = getMediaUri(context, pathFixed, true, false);
                if (uri == null) return false;
                return true;
            }
        } catch (Throwable e) {}
        return false;
    }

    /**
     * Removes the media row for path and reports success only when the provider deleted at least
     * one row and the file is gone from disk afterwards. The lookup creates a row only when the
     * file still exists, so a missing file with no row yields false without touching the provider.
     */
    public static boolean deleteFile(Context context, String path)
    {
        File file = new File(path);
        Uri uri = getMediaUri(context, path, file.exists(), false);
        // The prefix is 30 characters long, so the length test passes only a uri that carries text
        // after it, such as a row id; the generic files uri never passes this test.
        if ((uri != null) && (uri.toString().startsWith("content://media/external/file/")) &&
                (uri.toString().length() > 30)) {
            try {
                ContentResolver resolver = context.getContentResolver();
                ContentValues values = new ContentValues();
                // The row's media_type is set to the image type before the delete; the result of
                // this update is not checked.
                values.put("media_type", Integer.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
                resolver.update(uri, values, null, null);
                if (resolver.delete(uri, null, null) > 0) {
                    // Success also requires the file to be absent from disk after the delete.
                    return file.exists() == false;
                }
                return false;
            }
            catch (Throwable e) {}
        }
        return false;
    }

    /**
     * Treats path as a uri string and opens it through the ContentResolver in the given mode; an
     * open failure yields null.
     */
    public static ParcelFileDescriptor openFileDescriptorForUri(Context context, String path,
                                                           String mode)
    {
        Uri uri = Uri.parse(path);
        if (uri == null) return null;
        try {
            return context.getContentResolver().openFileDescriptor(uri, mode);
        } catch (Throwable e) {}
        return null;
    }

    /**
     * Looks up the media row for path; with create set it may insert a missing row and, below API 29,
     * mark audio as music.
     */
    @SuppressLint("NewApi")
    public static Uri getMediaUri(Context context, String path, boolean create,
                                  boolean bDirectory)
    {
        ContentResolver resolver;
        Cursor cursor = null;
        Uri filesUri, uri = null;
        int sdkVersion = Utilities.getSdkVersion();
        try {
            resolver = context.getContentResolver();
            if (resolver == null) return null;
            filesUri = MediaStore.Files.getContentUri("external");
            // The is_music column is requested only where it is later inspected, below API 29 with
            // create set; otherwise two columns suffice.
            String[] projection = new String[((sdkVersion < 29) && create) ? 3 : 2];
            projection[0] = "_id";
            projection[1] = "_data";
            if ((sdkVersion < 29) && create)
                projection[2] = "is_music";
            // Rows are matched on exact _data and ordered by _id, so when duplicates exist the
            // lowest id is the one used.
            cursor = resolver.query(filesUri, projection, "_data = ? ", new String[]{path}, "_id");
            // without a cursor the generic external files uri is returned
            if (cursor == null) return filesUri;
            Uri entryUri = null;
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // A returned row whose _data is not equal to path closes the cursor and yields
                    // null instead of a uri.
                    if (cursor.getString(cursor.getColumnIndex("_data")).equals(path)) {
                        entryUri = MediaStore.Files.getContentUri("external", cursor.getLong(cursor.getColumnIndex("_id")));
                        if ((sdkVersion < 29) && create) {
                            // verify that audio file is registered properly
                            String mimeType = Utilities.getMimeType(path);
                            if (mimeType.startsWith("audio/")) {
                                if (entryUri != null) {
                                    int index = cursor.getColumnIndex("is_music");
                                    int isMusic = 0;
                                    if (index >= 0)
                                        isMusic = cursor.getInt(index);
                                    // A missing is_music column counts as 0, so in that case the
                                    // row is updated as music together with its mime type.
                                    if (isMusic == 0) {
                                        ContentValues values = new ContentValues();
                                        values.put("is_music", Boolean.TRUE);
                                        values.put("mime_type", mimeType);
                                        resolver.update(entryUri, values, null, null);
                                    }
                                }
                            }
                        }
                    } else {
                        cursor.close();
                        return null;
                    }
                } else if (create)
                {
                    // No row exists and create is set: a new row is inserted with _data plus, for
                    // audio files, is_music and mime type, or, for directories, the association
                    // format.
                    ContentValues cv = new ContentValues();
                    cv.put("_data", path);
                    if (bDirectory)
                    {
                        File file = new File(path);
                        // date_modified is filled only when the path really is a directory on
                        // disk; a trailing-slash path that does not exist still gets the
                        // association format.
                        if (file.isDirectory())
                            cv.put("date_modified", Long.valueOf(file.lastModified()));
                        cv.put("format", Integer.valueOf(MtpConstants.FORMAT_ASSOCIATION));
                    }
                    else
                    {
                        String mimeType = Utilities.getMimeType(path);
                        if (mimeType.startsWith("audio/")) {
                            cv.put("is_music", Boolean.TRUE);
                            cv.put("mime_type", mimeType);
                        }
                    }
                    // An insert failure is caught below and turns the result into null.
                    entryUri = resolver.insert(MediaStore.Files.getContentUri("external"), cv);
                }
            }
            catch (Throwable e) {
                entryUri = null;
            }
            // uri is assigned only after the close succeeds, so a close failure returns null even
            // when a row was found. The cursor is nulled so the final block does not close it a
            // second time.
            try {
                cursor.close();
                cursor = null;
                uri = entryUri;
            } catch (Throwable e) {}
        } catch (Throwable e) {}
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Throwable e2) {
            }
        }
        return uri;
    }

    /**
     * Opens a content uri string for reading through the ContentResolver; null on failure.
     */
    public static InputStream openInputStreamForUri(Context context, String path)
    {
        Uri uri = Uri.parse(path);
        if (uri == null) return null;
        try {
            return context.getContentResolver().openInputStream(uri);
        } catch (Throwable e) {}
        return null;
    }

    /**
     * mode is handed to openOutputStream unchanged; null on failure.
     */
    public static OutputStream openOutputStreamForUri(Context context, String path,
                                                 String mode)
    {
        Uri uri = Uri.parse(path);
        if (uri == null) return null;
        try {
            return context.getContentResolver().openOutputStream(uri, mode);
        } catch (Throwable e) {}
        return null;
    }

    /**
     * Writes to a plain path through the media provider: getMediaUri finds or inserts its row as a
     * non-directory, and the stream is opened on that row's uri. If the query gave no cursor, the
     * generic files uri is the one opened.
     */
    public static OutputStream openOutputStreamForPath(Context context,
                                                       String path)
    {
        Uri uri = null;
        uri = getMediaUri(context, path, true, false);
        if (uri == null) return null;
        try {
            return context.getContentResolver().openOutputStream(uri);
        } catch (Throwable e) {}
        return null;
    }

    /**
     * Pair filled by getSizeTime; -1 in either field means the column was absent or NULL.
     */
    public static class SizeTime
    {
        long size;
        long lastModified;
    }

    /**
     * Size comes from the descriptor's stat, opened read-only and closed at once. Any failure
     * leaves 0, so a result of 0 does not tell an empty file from an error.
     */
    public static long getFileSize(Context context,
                                   String path)
    {
        long size = 0L;
        Uri uri = Uri.parse(path);
        if (uri == null) return 0L;
        try {
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
            long statSize = pfd.getStatSize();
            pfd.close();
            size = statSize;
        } catch (Throwable e) {}
        return size;
    }

    /**
     * Reads _size and last_modified from the first row of a query on the uri itself. Returns null
     * when there is no resolver, no cursor or no rows, or when the query throws.
     */
    public static SizeTime getSizeTime(Context context,
                                       String path)
    {
        ContentResolver resolver;
        SizeTime st = null;

        try {
            Uri uri = Uri.parse(path);
            resolver = context.getContentResolver();
            if (resolver == null) return null;
            Cursor cursor = resolver.query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        SizeTime entry = new SizeTime();
                        entry.size = -1L;
                        entry.lastModified = -1L;
                        int i = cursor.getColumnIndex("_size");
						if (i >= 0) {
							// getString is used only to test for NULL, so a NULL column keeps -1
							// instead of being read as a number; a non-null value is then read as
							// a long.
							String s = cursor.getString(i);
							if (s != null)
								entry.size = cursor.getLong(i);
						}
						i = cursor.getColumnIndex("last_modified");
						if (i >= 0) {
							String s = cursor.getString(i);
							if (s != null)
								entry.lastModified = cursor.getLong(i);
						}
                        st = entry;
                    }
                } catch (Throwable e) { }
                // The cursor is closed even if reading the row threw.
                cursor.close();
            }
        } catch (Throwable e) { }
        return st;
    }

    /**
     * Returns 0 for a directory, TYPE_FILE for a file and TYPE_NOT_FOUND otherwise. When the first
     * disk check fails, a temporary image row is inserted under path. If that insert succeeds and
     * the path then exists, the disk result is taken. The row is deleted again whether or not the
     * probe succeeds.
     */
    public static int getFileType(Context context, String path)
    {
        File file = new File(path);
        // most performed check, check before anything else
        if (file.exists())
        {
            if (file.isDirectory()) return(0);
            return TYPE_FILE;
        }

        int result;

        result = TYPE_NOT_FOUND;

        ContentResolver resolver = null;
        String tmpFile = null;
        Uri tmpUri = null;
        try {
            resolver = context.getContentResolver();
            if (resolver == null) return(result); // TYPE_NOT_FOUND

            // insert a temporary media entry inside the path for probing
            tmpFile = Utilities.withTrailingSlash(path) + "mediaprobe_temp.jpg";
            ContentValues values = new ContentValues();
            values.put("_data", tmpFile);
            tmpUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // The insert result gates the second disk check; a null uri or an exception leaves
            // TYPE_NOT_FOUND.
            if ((tmpUri != null) && file.exists())
            {
                if (file.isDirectory())
                    result = 0;
                else
                    result = TYPE_FILE;
            }
        } catch (Throwable e) {}
        if (tmpUri != null)
        {
            // delete the temporary media entry
            // even if tmpUri !=null resolver should also be != null
            try {
                resolver.delete(tmpUri, null, null);
            } catch (Throwable e) {}
        }
        // delete temp file
        if (tmpFile != null && new File(tmpFile).exists()) MediaFileFunctions.deleteFile(context, tmpFile);

        if (file.exists())
        {
            // most performed check, check once more in case temp file creation took much time
            if (file.isDirectory()) return(0);
            return TYPE_FILE;
        }
        return result;
    }

    /**
     * Drops the media row for path only when the file is missing on disk, and the lookup never
     * creates a row. Returns true only when a row was actually deleted.
     */
    public static boolean removeStaleMediaEntry(Context context, String path)
    {
        String pathFixed = path;
        pathFixed = Utilities.cleanPath(pathFixed);
        Uri uri = getMediaUri(context, pathFixed, false, false);
        // Same row-id prefix test as in deleteFile.
        if ((uri != null) && (uri.toString().startsWith("content://media/external/file/")) &&
                (uri.toString().length() > 30)) {
            try {
                ContentResolver resolver = context.getContentResolver();
                File file = new File(Utilities.cleanPath(pathFixed));
                if (file.exists() == false)
                {
                    if (resolver.delete(uri, null, null) > 0)
                        return true;
                }
                return false;
            } catch (Throwable e) {}
        }
        return false;
    }
}
