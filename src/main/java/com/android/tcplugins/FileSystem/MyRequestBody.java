/*
 * Streams an okhttp upload body from one of three sources, starting at startOffset: a local file,
 * a content uri, or, when there is no path, a ProgressInputStream tied to a callback. writeTo
 * skips the offset and copies in 32 KiB chunks. It pushes a percentage to
 * pluginFunctions.progressCallback and stops early when pluginFunctions.cancelled is set.
 */
package com.android.tcplugins.FileSystem;

import android.content.ContextWrapper;
import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

public class MyRequestBody extends RequestBody
{
    private IRemoteCopyCallback callback;
    private String filePath;
    private ContextWrapper context;
    PluginFunctions pluginFunctions;
    private String mediaType;
    long totalSize;
	long startOffset;

    /**
     * size is the full length used with a callback or a content uri; offset is the number of
     * leading bytes already sent.
     */
    public MyRequestBody(ContextWrapper context, String filePath, IRemoteCopyCallback callback, String mediaType, PluginFunctions pluginFunctions, long offset,
			long size)
    {
        this.filePath = filePath;
        this.context = context;
		this.pluginFunctions = pluginFunctions;
        this.callback = callback;
        this.totalSize = size;
        this.mediaType = mediaType;
		this.startOffset = offset;
    }

    @Override
    public long contentLength()
    {
        // The reported length excludes the resumed prefix: for a 1000-byte file with offset 300
        // this reports 700. A plain path uses the file's current length on disk.
        long totalSize = 0;
        if (callback != null)
        {
            totalSize = this.totalSize;
        }
        else
        {
            if (this.filePath == null)
                return 0;
            if (filePath.startsWith("content:"))
            	totalSize = this.totalSize;
            else totalSize = new File(filePath).length();
        }
        return totalSize - startOffset;
    }

    /**
     * Keeps the interval test working even when the time difference comes out negative.
     */
    private long abs(long v)
    { if (v < 0) return(-v); return(v); }

    @Override
    public MediaType contentType() {
		return MediaType.parse(mediaType);
    }

    @Override
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public void writeTo(BufferedSink bufferedSink)
            throws IOException {
        OutputStream os = bufferedSink.outputStream();
        if (os == null) return;

        InputStream is = openInputStream();
        try {
            byte[] buffer = new byte[0x8000];
            int n;
            long totalSize, soFar;
            totalSize = contentLength();
            soFar = 0;
			if (callback != null)
                totalSize = this.totalSize;
            long lastReported;
            lastReported = SystemClock.uptimeMillis();

			// skip resumed bytes
			if (startOffset > 0)
			{
				long skipped;
				// skip may return fewer bytes than asked, so it is repeated until the offset is
				// reached or it returns 0.
				while (soFar < startOffset && (skipped = is.skip(startOffset - soFar)) > 0)
					soFar += skipped;
				if (soFar != startOffset) throw new IOException("Skip failed!");
				// After skipping, soFar and totalSize both include the offset so the percentage
				// covers the whole file; the callback's total already holds the whole size.
				if (callback == null) totalSize += startOffset;
			}
			while ( (n = is.read(buffer)) > 0) {
                os.write(buffer, 0, n);
                long now;
                soFar += n;
                now = SystemClock.uptimeMillis();

                // Progress is pushed when the total is reached or when more than 200 ms have
                // passed since the last report. Example without callback: 700 plus offset 300
                // gives a total of 1000; after the skip and 350 read bytes, soFar is 650, reported
                // as 65 %.
                if ( (soFar >= totalSize) || (abs(now - lastReported) > 200) ) {
                	lastReported = now;
					if (totalSize > 0) {
						try {
                            int nProgress;
                            nProgress = (int) ((soFar * 100.0) / totalSize);
                            pluginFunctions.progressCallback.setProgress(Utilities.min(100, nProgress));
                        } catch (Exception e) {
                        }
                    }
                }
				// Cancellation stops the copy after the current chunk; the bytes already written
				// are flushed and the method returns normally.
				if (pluginFunctions.cancelled) break;
            }
            os.flush();
        } finally {
            is.close();
        }
    }

    /**
     * Content uris go through the ContentResolver and other paths through FileInputStream; when
     * filePath is null, the callback-backed stream receives the offset.
     */
    public InputStream openInputStream()
            throws IOException, IllegalStateException
    {
        if (this.filePath != null) {
            if (filePath.startsWith("content:"))
                return new BufferedInputStream(MediaFileFunctions.openInputStreamForUri(context, filePath));
            else
                return new BufferedInputStream(new FileInputStream(filePath));
        } else
            return new ProgressInputStream(this, callback, startOffset);
    }
}
