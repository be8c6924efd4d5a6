package com.android.tcplugins.FileSystem;

public class ZipFileItem {
	public int compressionMethod = -1;
	
	/**
	 * Byte position of the entry within the archive.
	 */
	public long offset = 0;
	public byte[] extra = null;
	public int flags = 0;
	
	public long   compressedSize = 0;
	public long   uncompressedSize = 0;
	public String entryName = null;
	public String entryComment = null;
	public int diskNumber = 0;
}
