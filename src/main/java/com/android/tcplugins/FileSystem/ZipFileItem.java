/*
 * Mutable record of one zip entry: its central record position, raw header bytes and length, data
 * offset, sizes, names and a state code.
 */
package com.android.tcplugins.FileSystem;

public class ZipFileItem {
	public int centralRecordPos = -1;
	
	public long offset = 0;
	public byte[] centralHeader = null;
	public int centralRecordLength = 0;
	
	public long   storedLength = 0;
	public long   uncompressedSize = 0;
	public String entryName = null;
	public String sourcePath = null;
	public int state = 0;
}
