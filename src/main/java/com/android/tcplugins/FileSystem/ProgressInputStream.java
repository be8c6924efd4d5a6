/*
 * Adapts the host's copy callback to an InputStream, turning each failure of a Binder call into an
 * IOException.
 */
package com.android.tcplugins.FileSystem;

import java.io.IOException;
import java.io.InputStream;

/**
 * Upload source read from the host's IRemoteCopyCallback; opened at the given offset when built.
 */
class ProgressInputStream extends InputStream {
	final MyRequestBody body;
	final IRemoteCopyCallback callback;

	ProgressInputStream(MyRequestBody body, IRemoteCopyCallback callback, long offset) throws IOException {
		this.body = body;
		this.callback = callback;
		boolean opened;
		try {
			opened = callback.open(offset);
		} catch (Exception e) {
			throw new IOException(e);
		}
		// A false answer from open is also an error, so a stream that was built is always opened.
		if (!opened) throw new IOException("open failed");
	}

	@Override
	public int read() throws IOException {
		byte[] one = new byte[1];
		// Masking with 0xff keeps a 0xFF byte at 255 instead of the end-of-stream marker -1.
		return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		// A zero length returns 0 without calling the host, as InputStream requires.
		if (len == 0) return 0;
		byte[] chunk = new byte[len];
		int count;
		try {
			count = callback.read(chunk, len);
		} catch (Exception e) {
			throw new IOException(e);
		}
		// A count of 0 or less ends the stream. A 4096-byte request answered with 100 copies just
		// those 100 bytes into b at off.
		if (count <= 0) return -1;
		System.arraycopy(chunk, 0, b, off, count);
		return count;
	}

	@Override
	public void close() throws IOException {
		try {
			callback.close();
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
