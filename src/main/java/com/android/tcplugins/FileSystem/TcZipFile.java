/*
 * Reads and rewrites ZIP archives. Reading starts with locateEndRecord, which finds the
 * end-of-central-directory record, loads the central directory into centralBuffer and parses the
 * first record. readNextEntry then moves a cursor through the directory and leaves the current
 * entry's name, sizes, CRC and offsets in fields that the getters and extractEntry use. Packing
 * and deleting first turn the existing directory into a list of ZipFileItem records in the kept
 * state, then add or mark removed items. writeArchive then streams a new archive: kept entries are
 * copied raw from the old file, new ones are stored or deflated from disk or content URIs, and a
 * fresh central directory and end record follow. Results are small integer status codes, with 0
 * for success.
 */
package com.android.tcplugins.FileSystem;

import android.net.Uri;

import com.dravero.tcplugins.wifitransfer.TcApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Each instance serves one archive path. The read cursor, the item list built for packing or
 * deleting, and the progress counters are fields shared by all of its methods.
 */
public class TcZipFile extends TcArchiveFile {
	public static final int METHOD_CODE_6 = 6;
	public static final int METHOD_CODE_7 = 7;
	public static final int METHOD_DEFLATED = 8;
	public static final int METHOD_CODE_9 = 9;
	public static final int METHOD_CODE_10 = 10;
	public static final int METHOD_CODE_11 = 11;
	public static final int METHOD_CODE_12 = 12;

	/**
	 * Encoding ids of 11 and above set forceEncoding. Entry names are then decoded and encoded
	 * with the charset named by Utilities.encodingNameFor instead of Utilities.decodeWithId or
	 * encodeWithId, unless they are flagged as UTF-8.
	 */
	public TcZipFile(String path, ProgressEvent progressEvent, TcApplication appCxt, int iEncoding) {
		archivePath = path;
		progressListener = progressEvent;
		encodingId = iEncoding;
		encodingName = Utilities.encodingNameFor(iEncoding);
		forceEncoding = (encodingId >= 11) ? true : false;
		appContext = appCxt;
	}

	/**
	 * Marks as removed every kept item whose name equals path, or continues with path plus '/',
	 * ignoring case. For path "docs" this covers "docs", "docs/" and "docs/a.txt" but not
	 * "docs2/a.txt". Items that are added or already removed are left alone.
	 */
	private void removeDirEntries(String path) {
		int len = path.length();
		int i;

		for (i = 0; i < itemCount; i++) {
			ZipFileItem item = items.get(i);

			if (item.state == STATE_KEPT) {
				String name = item.entryName;
				boolean matches = false;

				if (name.length() == len) {
					matches = (name.compareToIgnoreCase(path) == 0);
				} else if (name.length() > len && name.charAt(len) == '/') {
					matches = name.substring(0, len).equalsIgnoreCase(path);
				}

				if (matches) {
					item.state = STATE_REMOVED;
				}
			}
		}
	}

	/**
	 * Creates the list on first use with room for 100 items. itemCount is kept equal to
	 * items.size() and is the bound every loop over items uses.
	 */
	private void appendItem(ZipFileItem item) {
		if (items == null) {
			itemCount = 0;
			items = new ArrayList<ZipFileItem>(100);
		}

		items.add(item);
		itemCount++;
	}

	// marks the kept entry at the given central directory position as removed
	private void removeByOffset(long target) {
		int i;

		for (i = 0; i < itemCount; i++) {
			ZipFileItem item = items.get(i);

			// target is the record's position in centralBuffer, which removeEntries parses from
			// the selection string. Only the first kept item that matches is marked.
			if (item.state == STATE_KEPT && item.centralRecordPos == target) {
				item.state = STATE_REMOVED;
				break;
			}
		}
	}

	/**
	 * Returns RESULT_OK once the first entry is parsed. Returns RESULT_NO_END_RECORD when the
	 * directory has no entries or its first record does not parse, and RESULT_INVALID when the
	 * stored offsets do not fit. Returns RESULT_IO_ERROR when the file cannot be opened or read,
	 * is empty, or has no end record signature. On success centralBuffer, centralPos, windowLength
	 * and centralDirOffset are set up for readNext.
	 */
	int locateEndRecord(String path) {
		FileInputStream file;
		long fileSize;
		byte[] block;
		long offset;
		long match = -1;

		// The buffer is cleared first, so after a failed call readNext reports
		// RESULT_NO_END_RECORD.
		centralBuffer = null;

		progressStep = 0;
		nextProgress = 0;

		try {
			file = new FileInputStream(path);
		} catch (Throwable ex) {
			return RESULT_IO_ERROR;
		}

		fileSize = new File(path).length();

		if (fileSize == 0) {
			closeQuietly(file);
			return RESULT_IO_ERROR;
		}

		// check only the last 32k
		windowLength = 32768;

		// Files of up to 32768 bytes are read whole from offset 0. Larger files start with the
		// window that ends at the end of the file; for example, a 100000-byte file is first read
		// from 67232.
		if (fileSize <= windowLength) {
			windowLength = (int) fileSize;
			offset = 0;
		} else {
			offset = fileSize - windowLength;
		}

		block = new byte[windowLength];

		do {
			long bytesRead;

			try {
				file.getChannel().position(offset);
			} catch (Throwable ex) {
				closeQuietly(file);
				return RESULT_IO_ERROR;
			}

			try {
				bytesRead = Utilities.readBlock(file, block, 0, windowLength);
			} catch (Throwable ex) {
				bytesRead = -1;
			}

			if (bytesRead != windowLength) {
				closeQuietly(file);
				return RESULT_IO_ERROR;
			}

			// Reaching offset 0 sets match to -2. If this last window has no signature, the loop
			// ends and the call fails instead of stepping further back.
			if (offset == 0) {
				match = -2;
			}

			// Scans backward from the last position where a whole 22-byte end record still fits,
			// so the signature found is the one nearest the end of the window.
			for (int pos = windowLength - END_HEADER_SIZE; pos >= 0; pos--) {
				if (block[pos] == 'P' && block[pos + 1] == 'K' && block[pos + 2] == 5 && block[pos + 3] == 6) {
					// file position of the end of central directory record
					match = offset + pos;
					break;
				}
			}

			// Each step back is 22 bytes shorter than a full window, so consecutive windows
			// overlap and a record that crosses a window edge is still seen whole. With 32768-byte
			// windows the next read starts 32746 bytes earlier.
			if (match == -1) {
				offset -= (windowLength - END_HEADER_SIZE);
				if (offset < 0) {
					offset = 0;
				}
			}
		} while (match == -1);

		if (match == -2) {
			closeQuietly(file);
			return RESULT_IO_ERROR;
		}

		// central directory offset, stored 16 bytes into the end record
		long directoryStart = Utilities.readIntLE(block, (int) (match - offset + 4 + 8 + 4)) & 0xFFFFFFFFL;
		centralPos = 0;

		// centralPos was just set to 0, so this tests whether the end record starts fewer than 46
		// bytes into the file, which leaves no room for a central header. A file of exactly 22
		// bytes is reported as RESULT_NO_END_RECORD, which readCentralDirectory accepts as an
		// archive with no entries.
		if (centralPos + CENTRAL_HEADER_SIZE > match) {
			closeQuietly(file);
			return (fileSize == END_HEADER_SIZE) ? RESULT_NO_END_RECORD : RESULT_INVALID;
		}

		// the central directory has to lie between the start of the file and the end record
		if (directoryStart < 0 || directoryStart > match || match - directoryStart + 4 >= Integer.MAX_VALUE) {
			closeQuietly(file);
			return RESULT_INVALID;
		}

		// tailLength counts from the directory start to the end of the file. When it is larger
		// than the window already read, the directory is read again in one piece.
		long tailLength = fileSize - directoryStart;

		if (tailLength > windowLength) {
			// The new buffer runs from the directory start through the end record's 4-byte
			// signature, which parseCentralEntry detects in order to stop. centralPos stays 0.
			centralDirOffset = directoryStart;
			windowLength = (int) (match - directoryStart + 4);
			boolean success = false;

			// The do-while(false) lets most failures break out to one cleanup, which drops
			// centralBuffer and closes the file.
			do {
				try {
					file.close();
				} catch (Throwable ex) {
					break;
				}

				// The stream is reopened so that skipFully can move forward from the start of the
				// file to directoryStart.
				try {
					file = new FileInputStream(path);
				} catch (Throwable ex) {
					return RESULT_IO_ERROR;
				}

				try {
					Utilities.skipFully(file, directoryStart);
				} catch (Throwable ex) {
					break;
				}

				try {
					// One byte more than windowLength is allocated. If the allocation fails, it is
					// handled like a read failure.
					centralBuffer = new byte[windowLength + 1];
				} catch (Throwable ex) {
					centralBuffer = null;
				}

				if (centralBuffer == null) {
					break;
				}

				long bytesRead;

				try {
					bytesRead = Utilities.readBlock(file, centralBuffer, 0, windowLength);
				} catch (Throwable ex) {
					bytesRead = -1;
				}

				if (bytesRead != windowLength) {
					break;
				}

				success = true;
			} while (false);

			if (!success) {
				centralBuffer = null;
				closeQuietly(file);
				return RESULT_IO_ERROR;
			}

			closeQuietly(file);
		} else {
			// Otherwise the directory is already inside block, which is reused, and its index is
			// counted back from the end of the block. For example, a 10000-byte file with the
			// directory at 9000 gives windowLength 10000, tailLength 1000 and centralPos 9000.
			centralBuffer = block;
			centralPos = (int) (windowLength - tailLength);
			centralDirOffset = offset + centralPos;
		}

		// On any result other than RESULT_OK the buffer is dropped, so later readNext calls report
		// the end.
		int entryResult = parseCentralEntry();
		if (entryResult != RESULT_OK) {
			clearBuffer();
		}
		return entryResult;
	}

	private void closeQuietly(InputStream in) {
		try {
			in.close();
		} catch (Throwable ignore) {
		}
	}

	/**
	 * Always returns 0, which closeArchive passes on as its own result.
	 */
	private int clearBuffer() {
		if (centralBuffer != null) {
			centralBuffer = null;
		}

		return 0;
	}

	/**
	 * RESULT_NO_END_RECORD means there is no further entry, either because the directory has ended
	 * or because locateEndRecord failed.
	 */
	int readNext() {
		if (centralBuffer == null) {
			return RESULT_NO_END_RECORD;
		}

		return parseCentralEntry();
	}

	/**
	 * Parses the central record at centralPos into the current-entry fields and moves centralPos
	 * past it. RESULT_NO_END_RECORD signals the end: the end record signature, a record that would
	 * run past windowLength, or a wrong signature. RESULT_INVALID comes only from a record length
	 * that is not positive.
	 */
	private int parseCentralEntry() {
		if (centralPos + 4 <= windowLength) {
			if (centralBuffer[centralPos] == 'P' && centralBuffer[centralPos + 1] == 'K' && centralBuffer[centralPos + 2] == 5 && centralBuffer[centralPos + 3] == 6) {
				return RESULT_NO_END_RECORD;
			}
		}

		// entryPos is recorded before the bounds checks. It is the record's index in
		// centralBuffer, which readCentralDirectory stores as centralRecordPos and getEntryPos
		// returns.
		entryPos = centralPos;

		if (centralPos + CENTRAL_HEADER_SIZE > windowLength) {
			return RESULT_NO_END_RECORD;
		}

		byte[] centralHeader = new byte[CENTRAL_HEADER_SIZE];

		// start by reading the header
		System.arraycopy(centralBuffer, centralPos, centralHeader, 0, CENTRAL_HEADER_SIZE);

		// Any negative length is clamped to 0 so that the bounds arithmetic below cannot move
		// backward.
		int nameLength = Utilities.readShortLE(centralHeader, NAME_LENGTH_OFFSET);
		if (nameLength < 0) {
			nameLength = 0;
		}

		int extraLength = Utilities.readShortLE(centralHeader, EXTRA_LENGTH_OFFSET);
		if (extraLength < 0) {
			extraLength = 0;
		}

		int signature = Utilities.readIntLE(centralHeader, 0);

		if (centralPos + nameLength + extraLength + CENTRAL_HEADER_SIZE > windowLength) {
			return RESULT_NO_END_RECORD;
		}

		if (signature != CENTRAL_SIGNATURE) {
			return RESULT_NO_END_RECORD;
		}

		// hostOs is the high byte of the two-byte version-made-by field.
		hostOs = centralBuffer[centralPos + VERSION_MADE_BY_OFFSET + 1];

		uncompressedSize = Utilities.readUnsignedIntLE(centralHeader, UNCOMPRESSED_SIZE_OFFSET);
		compressedSize = Utilities.readUnsignedIntLE(centralHeader, COMPRESSED_SIZE_OFFSET);
		// Only the low byte of the external attributes is kept; isDirectory and extractEntry test
		// ATTR_DIRECTORY against this byte.
		externalAttributes = centralBuffer[centralPos + EXTERNAL_ATTR_OFFSET];
		dosTime = Utilities.readIntLE(centralHeader, MOD_TIME_OFFSET);
		crc32 = Utilities.readIntLE(centralHeader, CRC_OFFSET);
		// readIntLE gives a signed value. Adding 2 * Integer.MAX_VALUE + 2, which is 2^32, turns
		// it into the unsigned CRC; for example, -1 becomes 4294967295. This lets it match
		// CRC32.getValue in extractEntry.
		if (crc32 < 0) {
			crc32 = crc32 + Integer.MAX_VALUE + Integer.MAX_VALUE + 2;
		}
		generalFlags = Utilities.readShortLE(centralHeader, FLAGS_OFFSET);
		// localHeaderOffset stays a signed int; readers mask it with 0xFFFFFFFFL to get offsets up
		// to 4 GB.
		localHeaderOffset = Utilities.readIntLE(centralHeader, LOCAL_OFFSET_FIELD);
		compressionMethod = Utilities.readShortLE(centralHeader, METHOD_OFFSET);
		currentLocalOffset = localHeaderOffset;
		byte[] fileNameBuf;

		if (nameLength > 0) {
			fileNameBuf = new byte[nameLength];

			int idx = 0;
			do {
				// Backslash separators become '/', so directory detection and path matching see
				// only one kind of separator.
				if (centralBuffer[centralPos + CENTRAL_HEADER_SIZE + idx] == '\\') {
					fileNameBuf[idx] = '/';
				} else {
					fileNameBuf[idx] = centralBuffer[centralPos + CENTRAL_HEADER_SIZE + idx];
				}

			} while (++idx < nameLength);

			// A name that ends in '/' marks a directory even when the attribute bit is clear, so
			// such entries are extracted as folders.
			if ((externalAttributes & ATTR_DIRECTORY) == 0 && nameLength > 0 && fileNameBuf[nameLength - 1] == '/') {
				externalAttributes = (byte) (ATTR_DIRECTORY | externalAttributes);
			}
		} else {
			fileNameBuf = null;
		}

		if (nameLength <= 0) {
			entryName = "?";
		} else {
			// Flag bit 0x800 marks a UTF-8 name. Without it and without forceEncoding,
			// decodeWithId is used unless the host byte is 11 and no byte lies in 128..159. Those
			// names, and all names under forceEncoding, are decoded with the charset in
			// encodingName.
			if ((generalFlags & 0x800) != 0) {
				entryName = Utilities.bytesToString(fileNameBuf, "UTF-8");
			} else if (!forceEncoding && (hostOs != 11 || hasHighBytes(fileNameBuf))) {
				entryName = Utilities.decodeWithId(encodingId, fileNameBuf);
			} else {
				entryName = Utilities.bytesToString(fileNameBuf, encodingName);
			}
		}

		// The characters '?', '*', ':' and '"' become '_'; for example, "a:b?.txt" gives
		// "a_b_.txt". An empty name is first set to "?" and so ends up as "_".
		entryName = entryName.replace("?", "_");
		entryName = entryName.replace("*", "_");
		entryName = entryName.replace(":", "_");
		entryName = entryName.replace("\"", "_");

		entriesRead++;

		// Walks the extra field as id/size blocks, looking for id 0x0001, the Zip64 extended
		// information block. Its 8-byte values replace the uncompressed size and then the
		// compressed size, each only where the value read above equals -1. The second value is
		// read after the first only if the first was taken. The walk stops at a block whose size
		// is 0 or less.
		if (extraLength > 0) {
			byte[] extra64 = new byte[extraLength];
			System.arraycopy(centralBuffer, centralPos + CENTRAL_HEADER_SIZE + nameLength, extra64, 0, extraLength);
			int idx64 = 0;
			while (idx64 < extraLength - 6) {
				int header64 = Utilities.combineLE(extra64[idx64], extra64[idx64 + 1]);
				int size64 = Utilities.combineLE(extra64[idx64 + 2], extra64[idx64 + 3]);
				if (header64 == 0x0001 && size64 >= 8) {
					int pos64 = idx64 + 4;
					if (size64 >= 8 && uncompressedSize == -1) {
						uncompressedSize = Utilities.readLongLE(extra64, pos64);
						pos64 += 8;
					}
					if (size64 >= 8 && compressedSize == -1) {
						compressedSize = Utilities.readLongLE(extra64, pos64);
					}
				}
				idx64 += size64 + 4;
				if (size64 <= 0) {
					break;
				}
			}
		}

		// The record ends after the entry's file comment.
		int recordLength = nameLength + extraLength + Utilities.readShortLE(centralHeader, COMMENT_LENGTH_OFFSET) + CENTRAL_HEADER_SIZE;

		// Name and extra lengths are at least 0, so only a negative comment length can make this
		// non-positive. That case returns RESULT_INVALID instead of moving the cursor backward.
		if (recordLength <= 0) {
			return RESULT_INVALID;
		}

		this.recordLength = recordLength;
		// Moving by the whole record, comment included, leaves centralPos on the next record or on
		// the end signature.
		centralPos += recordLength;
		return RESULT_OK;
	}

	/**
	 * When set, new entry names are written in UTF-8 with bit 0x800 set. Otherwise
	 * writeLocalHeader uses the configured encoding and can still fall back to UTF-8.
	 */
	public boolean useUtf8;

	/**
	 * Items for packing or deleting: kept entries in central directory order, followed by added
	 * ones.
	 */
	int itemCount;
	List<ZipFileItem> items;

	/**
	 * Indices into items of the kept entries, ordered by name ignoring case, used for duplicate
	 * lookup in addEntry. sortedCount is the number of filled slots.
	 */
	int[] sortedIndex;
	int sortedCount;

	private int hostOs;

	private boolean forceEncoding;
	/**
	 * These fields, down to entryName, describe the entry last parsed by parseCentralEntry and
	 * supply the getters and extractEntry.
	 */
	private long uncompressedSize;
	private long compressedSize;
	private Byte externalAttributes = (byte) 0;
	private int dosTime;
	private long crc32;
	private int generalFlags;
	private int localHeaderOffset;
	int currentLocalOffset;
	private int compressionMethod;
	private String entryName;

	/**
	 * The largest file size addEntry accepts, 2^32 - 2. Larger files make it return 12, because
	 * sizes are written as four bytes.
	 */
	private long sizeLimit = 4294967294L;

	/**
	 * windowLength is the number of valid bytes in centralBuffer and bounds every parse.
	 * centralPos is the parse cursor, and entryPos is the start of the current record.
	 */
	int windowLength;
	int centralPos;
	int entryPos;
	long spareLong;
	int recordLength;
	/**
	 * File offset where the central directory starts. readCentralDirectory uses it as the end of
	 * the last entry's stored data.
	 */
	long centralDirOffset;
	byte[] centralBuffer;

	int entriesRead;
	/**
	 * Set by writeEntryData to the offset just after the entry's data, where writeArchive
	 * continues.
	 */
	private long nextLocalOffset;
	private ProgressEvent progressListener;
	private String archivePath;

	public static final int METHOD_STORED = 0;
	public static final int METHOD_SHRUNK = 1;
	public static final int METHOD_REDUCED = 2;
	public static final int METHOD_REDUCED_2 = 3;
	public static final int METHOD_REDUCED_3 = 4;
	public static final int METHOD_REDUCED_4 = 5;
	public static final int METHOD_IMPLODED = 6;
	public static final int METHOD_TOKENIZED = 7;
	public static final int NO_VALUE = -1;
	public static final int STATE_KEPT = 0;
	static final int CENTRAL_HEADER_SIZE = 46;
	private int encodingId;
	private String encodingName;
	int lastPercent;
	int spareIndex;

	/**
	 * Status values for reading. RESULT_NO_END_RECORD also means the entry list has ended
	 * normally.
	 */
	public int RESULT_OK = 0;
	public int RESULT_IO_ERROR = -1;
	public int RESULT_INVALID = -2;
	public int RESULT_NO_END_RECORD = 1;

	static final int LOCAL_HEADER_SIZE = 30;
	static final int END_HEADER_SIZE = 22;
	static final int VERSION_UNICODE = 11;
	static final int VERSION_NEEDED_12 = 12;
	static final int VERSION_EXTRACT_4 = 4;
	static final int VERSION_EXTRACT_5 = 5;
	static final int VERSION_EXTRACT_6 = 6;
	static final int VERSION_EXTRACT_8 = 8;
	static final int VERSION_EXTRACT_10 = 10;
	static final int VERSION_EXTRACT_12 = 12;

	/**
	 * Field offsets inside the 46-byte central header. From version-needed at 6 onward, the local
	 * header has the same fields two bytes earlier, which lets writeLocalHeader copy 26 bytes
	 * straight across.
	 */
	static final int CRC_OFFSET = 16;
	static final int COMPRESSED_SIZE_OFFSET = 20;
	static final int UNCOMPRESSED_SIZE_OFFSET = 24;
	static final int NAME_LENGTH_OFFSET = 28;
	static final int EXTRA_LENGTH_OFFSET = 30;
	static final int COMMENT_LENGTH_OFFSET = 32;
	static final int DISK_OFFSET = 34;
	static final int INTERNAL_ATTR_OFFSET = 36;
	static final int EXTERNAL_ATTR_OFFSET = 38;
	static final int LOCAL_OFFSET_FIELD = 42;
	static final int VERSION_0 = 0;
	static final int VERSION_2 = 2;
	static final int VERSION_MADE_BY_OFFSET = 4;
	static final int VERSION_NEEDED_OFFSET = 6;
	static final int FLAGS_OFFSET = 8;
	static final int VERSION_9 = 9;
	static final int FLAG_4 = 4;
	static final int FLAG_6 = 6;
	static final int FLAG_8 = 8;
	static final int METHOD_OFFSET = 10;
	static final int MOD_TIME_OFFSET = 12;
	static final int DATA_DESCRIPTOR_SIZE = 16;
	static final int OFFSET_20 = 20;
	static final int ZIP_VERSION_2 = 2;

	static final int LOCAL_SIGNATURE = 0x04034b50;
	static final int CENTRAL_SIGNATURE = 0x02014b50;

	public static final int STATE_ADDED = 1;
	public static final int STATE_REMOVED = 2;
	public static final int STATE_3 = 3;
	public static final int STATE_4 = 4;
	public static final int STATE_5 = 5;
	static final int END_SIGNATURE = 0x06054b50;

	/**
	 * Deflate level for new entries, where 0 means the entries are stored. packFiles sets it from
	 * its level argument.
	 */
	int compressionLevel = 6;
	private TcApplication appContext;

	/**
	 * Shared 32 KB buffer used by computeCrc and copyRawData.
	 */
	private byte[] copyBuffer = new byte[32768];

	/**
	 * Binary search over the first limit slots of sortedIndex. Returns the first slot whose name
	 * is not less than entryName, ignoring case. With names a, c, d and entryName b: mid 1 gives
	 * c, so high becomes 1; mid 0 gives a, so low becomes 1; the result is 1. An empty range
	 * returns 0.
	 */
	private int findSortedIndex(String entryName, int limit) {
		int low = 0;
		int high = limit;

		if (high == 0) {
			return 0;
		}

		int mid;
		do {
			mid = (low + high) / 2;
			int cmp = entryName.compareToIgnoreCase(items.get(sortedIndex[mid]).entryName);

			if (cmp > 0) {
				low = mid + 1;
			} else {
				high = mid;
			}
		} while (low < high);

		return low;
	}

	/**
	 * Builds the index by insertion: each kept item goes to the slot findSortedIndex returns, and
	 * later slots shift right. Only kept items are indexed, and addEntry appends new items without
	 * updating the index. Lookups therefore see only the names read from the existing archive.
	 */
	private void buildSortedIndex() {
		sortedIndex = new int[itemCount];
		sortedCount = 0;
		int i;

		for (i = 0; i < itemCount; i++) {
			ZipFileItem item = items.get(i);

			if (item.state == STATE_KEPT) {
				String name = item.entryName;
				int j = findSortedIndex(name, sortedCount);

				if (j < sortedCount) {
					System.arraycopy(sortedIndex, j, sortedIndex, j + 1, sortedCount - j);
				}

				sortedIndex[j] = i;
				sortedCount++;
			}
		}
	}

	/**
	 * Adds one item in the added state for a file or directory. fullPath is where writeArchive
	 * reads the data, and entryPath is the name inside the archive. Returns 12 for a file larger
	 * than sizeLimit and 0 otherwise. It also returns 0 when a kept entry with the same name
	 * already exists, and in that case adds nothing.
	 */
	private int addEntry(String root, String basePath, String relativeName, String displayName, long fileSize, long timestamp, int flags, boolean compress) {
		String fullPath = Utilities.withTrailingSlash(root) + relativeName;
		String entryPath = Utilities.withTrailingSlash(basePath) + displayName;

		if (fileSize > sizeLimit) {
			return 12;
		}

		// Directory names get a trailing '/' and a size of 0, which matches how kept directories
		// are named.
		if ((flags & ATTR_DIRECTORY) != 0) { // is a directory
			entryPath = Utilities.withTrailingSlash(entryPath);
			fileSize = 0;
		}

		if (sortedIndex == null) {
			buildSortedIndex();
		}

		int status = 0;
		int entrySlot = 0;
		boolean retry = false;
		do {
			int posIndex = findSortedIndex(entryPath, sortedCount);
			int matchIndex = -1;

			// A match needs a name equal to entryPath, ignoring case, at the insertion slot. For
			// example, adding "Docs/A.txt" finds a kept "docs/a.txt".
			if (posIndex != sortedCount && items.get(sortedIndex[posIndex]).entryName.compareToIgnoreCase(entryPath) == 0) {
				matchIndex = sortedIndex[posIndex];
			}

			if (matchIndex >= 0) {
				// an existing directory entry is kept as it is
				if ((flags & ATTR_DIRECTORY) != 0) {
					return 0;
				}

				// an existing file entry is left unchanged
				status = -1;
				entrySlot = 0;
				retry = false;
			} else {
				appendItem(new ZipFileItem());
				entrySlot = itemCount - 1;
				status = 0;
				retry = false;
			}
		} while (retry);

		if (status == 0) {
			ZipFileItem newItem = items.get(entrySlot);
			if (newItem.state == STATE_ADDED && newItem.centralRecordPos >= 0) {
				newItem.centralRecordPos = -1;
			}

			newItem.state = STATE_ADDED;
			newItem.uncompressedSize = fileSize;
			newItem.offset = -1;
			// The new entry's central header is built in the centralHeader array; writeLocalHeader
			// copies bytes 6 to 31 from it, and writeCentralHeader writes it out once the name
			// length, sizes and crc are known.
			byte[] centralHeader = new byte[CENTRAL_HEADER_SIZE];

			Utilities.fillBytes(centralHeader, (byte) 0, CENTRAL_HEADER_SIZE);

			centralHeader[0] = 'P';
			centralHeader[1] = 'K';
			centralHeader[2] = 1;
			centralHeader[3] = 2;
			// Both size fields start as the low 32 bits of fileSize, and writeEntryData later
			// overwrites them with the counts from writing. An unknown size of -1 gives 0xFFFFFFFF
			// here.
			centralHeader[COMPRESSED_SIZE_OFFSET] = centralHeader[UNCOMPRESSED_SIZE_OFFSET] = (byte) (fileSize & 0xFF);
			centralHeader[COMPRESSED_SIZE_OFFSET + 1] = centralHeader[UNCOMPRESSED_SIZE_OFFSET + 1] = (byte) ((fileSize >> 8) & 0xFF);
			centralHeader[COMPRESSED_SIZE_OFFSET + 2] = centralHeader[UNCOMPRESSED_SIZE_OFFSET + 2] = (byte) ((fileSize >> 16) & 0xFF);
			centralHeader[COMPRESSED_SIZE_OFFSET + 3] = centralHeader[UNCOMPRESSED_SIZE_OFFSET + 3] = (byte) ((fileSize >> 24) & 0xFF);

			centralHeader[VERSION_MADE_BY_OFFSET] = 20;
			centralHeader[VERSION_NEEDED_OFFSET] = 20;
			// The flag byte holds 2, plus 1 when compress is set for a file. packFiles passes
			// compress as whether a password was given.
			centralHeader[FLAGS_OFFSET] = (byte) (2 + ((compress && ((flags & ATTR_DIRECTORY) == 0)) ? 1 : 0));

			long dosDateTime = Utilities.toDosTime(timestamp);

			centralHeader[MOD_TIME_OFFSET] = (byte) (dosDateTime & 0xFF);
			centralHeader[MOD_TIME_OFFSET + 1] = (byte) ((dosDateTime >> 8) & 0xFF);
			centralHeader[MOD_TIME_OFFSET + 2] = (byte) ((dosDateTime >> 16) & 0xFF);
			centralHeader[MOD_TIME_OFFSET + 3] = (byte) ((dosDateTime >> 24) & 0xFF);

			// The attribute byte keeps the low six bits of flags and always sets 0x20.
			centralHeader[EXTERNAL_ATTR_OFFSET] = (byte) (0x20 | (flags & 0x3F));
			// This name length counts characters. writeLocalHeader replaces it with the encoded
			// byte length before anything is written.
			int nameLength = entryPath.length();
			centralHeader[NAME_LENGTH_OFFSET] = (byte) (nameLength & 0xFF);
			centralHeader[NAME_LENGTH_OFFSET + 1] = (byte) ((nameLength >> 8) & 0xFF);

			newItem.centralHeader = centralHeader;
			// sourcePath holds the source path on disk or the content URI, which writeArchive
			// opens to read the data.
			newItem.sourcePath = fullPath;
			newItem.entryName = entryPath;
		}

		return (status > 0) ? 5 : 0;
	}

	/**
	 * Recursively adds every child of root under basePath. content: URIs are listed through the
	 * content resolver, and other paths through File.listFiles. Returns the first non-zero status:
	 * 4 for a stack overflow or out-of-memory error during the walk, and 0 for a missing,
	 * unreadable or empty folder.
	 */
	private int addFolder(String root, String basePath, boolean compress) {
		int status = 0;
		File directory;

		if (root.startsWith("content:")) {
			List<PluginItem> children = AndroidLDataWriter.listItems(appContext, appContext.getContentResolver(), root);

			if (children != null) {
				for (PluginItem item : children) {
					String fileName = item.name;

					if (fileName.contentEquals(".") || fileName.contentEquals("..")) {
						continue;
					}

					try {
						// For content items the child's own path is the data source, so root is
						// empty.
						status = addEntry("", basePath, item.path, fileName, item.size, item.modifiedTime, Utilities.flagBits(item.isDirectory, true), compress);

						if (status == 0 && item.isDirectory) {
							status = addFolder(item.path, Utilities.withTrailingSlash(basePath + fileName), compress);
						}
					} catch (StackOverflowError ex) {
						status = 4;
					} catch (OutOfMemoryError ex) {
						status = 4;
					}

					if (status != 0) {
						return status;
					}
				}
			}

			return status;
		}

		directory = new File(root);

		if (!directory.isDirectory() || !directory.canRead()) {
			return status;
		}

		File[] files = directory.listFiles();

		if (files == null) {
			return 0;
		}

		for (File file : files) {
			String fileName = file.getName();

			if (fileName.contentEquals(".") || (fileName.contentEquals("..")))
				continue;

			try {
				status = addEntry(root, basePath, fileName, fileName, file.length(), file.lastModified(), Utilities.flagBits(file.isDirectory(), true), compress);

				if (status == 0) {
					if (file.isDirectory()) {
						boolean isSymlink = false;

						try {
							isSymlink = Utilities.isSymlink(file);
						} catch (Throwable ignored) {
						}

						// A symbolic link to a directory is added as an entry but not descended
						// into, which keeps a link cycle from recursing without end.
						if (!isSymlink)
							status = addFolder(Utilities.withTrailingSlash(root + fileName), Utilities.withTrailingSlash(basePath + fileName), compress);
					}
				}
			} catch (StackOverflowError ex) {
				status = 4;
			} catch (OutOfMemoryError ex) {
				status = 4;
			}

			if (status != 0) {
				return status;
			}
		}

		return status;
	}

	/**
	 * Adds each selection string as an entry under entryBase. A string can have the form
	 * "diskName<tab>entryName"; without a tab, or with one at index 0, the disk name is used as
	 * the entry name. Directories are added and then walked by addFolder. Returns the first
	 * non-zero status, or 4 when memory runs out.
	 */
	public int addFiles(String diskRoot, String entryBase, boolean compress, List<String> selection) {
		if (progressListener != null) {
			progressListener.dismissDialog();
		}

		String normalizedDisk = Utilities.withTrailingSlash(diskRoot);
		String normalizedEntry = (entryBase.length() > 0) ? Utilities.withTrailingSlash(entryBase) : "";
		int status = 0;
		int count = selection.size();

		for (int index = 0; index < count; index++) {
			long entrySize;
			long timestamp;
			boolean isDirectory;
			String diskName = selection.get(index);
			String entryName = diskName;
			int tab = diskName.indexOf('\t');

			if (tab > 0) {
				entryName = diskName.substring(tab + 1);
				diskName = diskName.substring(0, tab);
			}

			try {
				if (diskName.startsWith("content:")) {
					// name, size and modification time are separated by tabs
					tab = entryName.indexOf('\t');

					// For a content: source such as "content:X<tab>pics/a.jpg<tab>1234<tab>5000",
					// the parts are the entry name, size 1234 and time 5000. A string missing
					// either tab is skipped, and a size or time that does not parse stays -1.
					if (tab <= 0) {
						continue;
					}

					String sizePart = entryName.substring(tab + 1);
					entryName = entryName.substring(0, tab);
					tab = sizePart.indexOf('\t');

					if (tab <= 0) {
						continue;
					}

					String timePart = sizePart.substring(tab + 1);

					sizePart = sizePart.substring(0, tab);
					// For content items a trailing '/' on the entry name marks a directory.
					isDirectory = entryName.endsWith("/");
					entrySize = -1;

					try {
						entrySize = Long.parseLong(sizePart);
					} catch (Throwable ignored) {
					}
					timestamp = -1;

					try {
						timestamp = Long.parseLong(timePart);
					} catch (Throwable ignored) {
					}
					status = addEntry("",
							normalizedEntry,
							diskName,
							entryName,
							entrySize,
							timestamp,
							Utilities.flagBits(isDirectory, true),
							compress);

					// For a content directory, the status from addFolder replaces the one from
					// addEntry, and the children are listed from Utilities.parentPath of the URI.
					if (isDirectory) {
						status = addFolder(Utilities.parentPath(diskName), Utilities.withTrailingSlash(normalizedEntry + entryName), compress);
					}
				} else {
					File file = new File(normalizedDisk + diskName);
					isDirectory = file.isDirectory();
					entrySize = diskName.startsWith("content:") ? -1 : file.length();
					timestamp = file.lastModified();
					status = addEntry(normalizedDisk,
							normalizedEntry,
							diskName,
							entryName,
							entrySize,
							timestamp,
							Utilities.flagBits(isDirectory, true),
							compress);

					if (isDirectory)
						status = addFolder(Utilities.withTrailingSlash(normalizedDisk + diskName), Utilities.withTrailingSlash(normalizedEntry + entryName), compress);
				}
			} catch (OutOfMemoryError ex) {
				status = 4;
			}

			if (status != 0) {
				return status;
			}
		}

		return status;
	}

	/**
	 * Writes the new archive from items. Kept entries are copied from the original, which needs
	 * copyOriginal; added entries are read and stored or deflated; then the central directory and
	 * end record follow. With a null outputStream, a seekable RandomBufferedFileOutputStream lets
	 * local headers be rewritten with the final sizes; a supplied stream gets data descriptors
	 * instead. Returns 0, 8 if encryption is requested, 1 if the original cannot be opened, 2 for
	 * output errors, 3 for a failed skip, or a code from copyRawData or writeEntryData.
	 */
	public int writeArchive(String archiveName, OutputStream outputStream, boolean copyOriginal, boolean isMove, String password, int encryptionLevel) {
		byte[] endRecord;
		OutputStream outStream;
		BufferedInputStream sourceStream;
		long headerOffset = 0;
		long dataOffset = 0;
		int index;

		endRecord = new byte[END_HEADER_SIZE];

		if (encryptionLevel > 0) {
			return 8;
		}

		if (copyOriginal) {
			try {
				sourceStream = new BufferedInputStream(new FileInputStream(archivePath));
			} catch (Throwable ex) {
				return 1;
			}
		} else {
			sourceStream = null;
		}

		if (outputStream == null) {
			try {
				outStream = new RandomBufferedFileOutputStream(archiveName, false);
			} catch (Throwable ex) {
				return 2;
			}
		} else {
			outStream = outputStream;
		}

		// progressTotal holds the total number of bytes to process for progress: sizes of new files
		// when adding, stored lengths of kept entries when moving. progressStep holds 1% of that
		// value.
		progressTotal = 0;
		progressDone = 0;

		if (!isMove) {
			for (index = 0; index < itemCount; index++) {
				if (items.get(index).state == STATE_ADDED) {
					progressTotal += items.get(index).uncompressedSize;
				}
			}
		} else {
			for (index = 0; index < itemCount; index++) {
				if (items.get(index).state == STATE_KEPT) {
					progressTotal += items.get(index).storedLength;
				}
			}
		}

		progressStep = progressTotal / 100;
		nextProgress = 0;
		int writtenCount = 0;

		// headerOffset tracks the write position in the new archive. dataOffset tracks the read
		// position in the original, which only moves forward.
		for (index = 0; index < itemCount; index++) {
			ZipFileItem item = items.get(index);

			if (item.state == STATE_KEPT) {
				writtenCount++;
				long sourceOffset;
				try {
					// readCentralDirectory guarantees ascending offsets, so this relative skip
					// never goes backward, and removed entries in between are skipped. For
					// example, with a kept entry at 0 of length 100, a removed one at 100 of
					// length 50 and a kept one at 150: after the first copy dataOffset is 100, the
					// skip is 50, and the second entry is written at 100.
					Utilities.skipFully(sourceStream, item.offset - dataOffset);
					sourceOffset = item.offset;
				} catch (Throwable ex) {
					return 3;
				}
				// item.offset takes the new position, and the copied central record gets the same
				// value in its local header offset field.
				item.offset = headerOffset;
				// For kept entries, centralRecordPos holds the entry's position in centralBuffer
				// and centralRecordLength holds its record length, both set in readCentralDirectory.
				int entryPos = item.centralRecordPos;
				centralBuffer[entryPos + LOCAL_OFFSET_FIELD] = (byte) (headerOffset & 0xFF);
				centralBuffer[entryPos + LOCAL_OFFSET_FIELD + 1] = (byte) ((headerOffset >> 8) & 0xFF);
				centralBuffer[entryPos + LOCAL_OFFSET_FIELD + 2] = (byte) ((headerOffset >> 16) & 0xFF);
				centralBuffer[entryPos + LOCAL_OFFSET_FIELD + 3] = (byte) ((headerOffset >> 24) & 0xFF);

				int copyResult = copyRawData(sourceStream, outStream, item.storedLength, isMove);

				if (copyResult != 0) {
					return copyResult;
				}

				// A kept entry's storedLength is the span from its local header to the next one,
				// so this copy includes the local header and any data descriptor.
				headerOffset += item.storedLength;
				dataOffset = sourceOffset + item.storedLength;
			} else if (item.state == STATE_ADDED) {
				writtenCount++;
				// The new entry's local header offset goes into its central header before the
				// local header is built from that header.
				item.centralHeader[LOCAL_OFFSET_FIELD] = (byte) (headerOffset & 0xFF);
				item.centralHeader[LOCAL_OFFSET_FIELD + 1] = (byte) ((headerOffset >> 8) & 0xFF);
				item.centralHeader[LOCAL_OFFSET_FIELD + 2] = (byte) ((headerOffset >> 16) & 0xFF);
				item.centralHeader[LOCAL_OFFSET_FIELD + 3] = (byte) ((headerOffset >> 24) & 0xFF);

				boolean isDirectory = (item.centralHeader[EXTERNAL_ATTR_OFFSET] & ATTR_DIRECTORY) != 0;

				BufferedInputStream entryStream;
				if (!isDirectory) {
					try {
						if (item.sourcePath.startsWith("content:")) {
							entryStream = new BufferedInputStream(appContext.getContentResolver().openInputStream(Uri.parse(item.sourcePath)));
						} else {
							entryStream = new BufferedInputStream(new FileInputStream(item.sourcePath));
						}

					} catch (Throwable ex) {
						// unreadable source: skip the entry
						writtenCount--;
						item.state = STATE_REMOVED;
						continue;
					}
				} else {
					entryStream = null;
				}

				int encryptionFlag = isDirectory ? 0 : encryptionLevel;
				// dataStart is the offset just after the local header and name, where the entry's
				// data begins.
				long dataStart = writeLocalHeader(outStream, index, headerOffset, true, encryptionFlag, isDirectory);

				if (dataStart < 0) {
					closeQuietly(entryStream);
					return 2;
				}

				if (progressListener != null) {
					progressListener.reportCurrentFile(item.sourcePath, item.entryName);
				}

				if (!isDirectory) {
					int writeResult = writeEntryData(entryStream, item.sourcePath, outStream, index, dataStart, password, encryptionLevel);

					// nextLocalOffset, set by writeEntryData, is dataStart plus the bytes written,
					// that is, the end of this entry's data.
					long dataEndOffset = nextLocalOffset;

					try {
						entryStream.close();
					} catch (Throwable ignored) {
					}

					if (writeResult != 0) {
						return writeResult;
					}
					if (outStream instanceof RandomBufferedFileOutputStream) {
						// rewrite the local header with the final sizes and crc
						try {
							((RandomBufferedFileOutputStream) outStream).seek(headerOffset);
						} catch (Throwable ex) {
							return 2;
						}

						// The rewrite writes only the fixed 30 bytes, which now hold the real CRC
						// and sizes, over the header written earlier. Its returned offset is
						// tested only for failure.
						long rewriteResult = writeLocalHeader(outStream, index, dataEndOffset, false, encryptionLevel, isDirectory);

						if (rewriteResult < 0) {
							return 2;
						}

						// The stream goes back to the end of the data so that the next entry
						// follows it.
						try {
							((RandomBufferedFileOutputStream) outStream).seek(dataEndOffset);
							headerOffset = dataEndOffset;
						} catch (Throwable ex) {
							return 2;
						}
					} else {
						// append a data descriptor
						try {
							// The 16-byte descriptor is the signature followed by 12 bytes taken
							// from the central header: CRC, compressed size and uncompressed size.
							outStream.write(new byte[]{'P', 'K', 7, 8});
							outStream.write(item.centralHeader, CRC_OFFSET, 12);
							headerOffset = DATA_DESCRIPTOR_SIZE + dataEndOffset;
						} catch (Throwable ex) {
							return 2;
						}
					}
				} else {
					// Directories have no data, so the next header starts right after this one.
					headerOffset = dataStart;
				}
			}
		}

		// centralEnd starts at the directory offset and grows with each record written; the
		// difference becomes the directory size.
		long centralEnd = headerOffset;

		for (index = 0; index < itemCount; index++) {
			ZipFileItem item = items.get(index);

			if (item.state == STATE_KEPT) {
				try {
					// Kept records are copied from centralBuffer with their patched local offsets,
					// so the buffer loaded by readCentralDirectory must still be present.
					outStream.write(centralBuffer, item.centralRecordPos, item.centralRecordLength);
				} catch (Throwable ex) {
					return 2;
				}

				centralEnd += item.centralRecordLength;
			} else if (item.state == STATE_ADDED) {
				centralEnd = writeCentralHeader(outStream, index, centralEnd, encryptionLevel);

				if (centralEnd < 0) {
					return 2;
				}
			}
		}

		Utilities.fillBytes(endRecord, (byte) 0, endRecord.length);

		endRecord[0] = 'P';
		endRecord[1] = 'K';
		endRecord[2] = 5;
		endRecord[3] = 6;
		// start of the end record
		endRecord[8] = (byte) (writtenCount & 0xFF); // (this) disk entries
		endRecord[9] = (byte) ((writtenCount >> 8) & 0xFF);

		endRecord[10] = (byte) (writtenCount & 0xFF); // entry count
		endRecord[11] = (byte) ((writtenCount >> 8) & 0xFF);

		// Directory size and start offset take four bytes each. Bytes 4 to 7 and the comment
		// length at 20 stay zero, and the entry counts above keep only the low 16 bits of
		// writtenCount.
		int directorySize = (int) (centralEnd - headerOffset);

		endRecord[12] = (byte) (directorySize & 0xFF);
		endRecord[12 + 1] = (byte) ((directorySize >> 8) & 0xFF);
		endRecord[12 + 2] = (byte) ((directorySize >> 16) & 0xFF);
		endRecord[12 + 3] = (byte) ((directorySize >> 24) & 0xFF);

		endRecord[16] = (byte) (headerOffset & 0xFF);
		endRecord[16 + 1] = (byte) ((headerOffset >> 8) & 0xFF);
		endRecord[16 + 2] = (byte) ((headerOffset >> 16) & 0xFF);
		endRecord[16 + 3] = (byte) ((headerOffset >> 24) & 0xFF);

		try {
			outStream.write(endRecord, 0, END_HEADER_SIZE);
		} catch (Throwable ex) {
			return 2;
		}

		if (copyOriginal) {
			try {
				sourceStream.close();
			} catch (Throwable ex) {
			}
		}

		try {
			outStream.close();
		} catch (Throwable ex) {
		}

		return 0;
	}

	/**
	 * Writes an added item's central record after its data: the prepared header, now with CRC,
	 * sizes and offset, followed by the encoded name. The name is UTF-8 when writeLocalHeader set
	 * 0x08 in the second flag byte, so both headers carry the same name bytes. Returns offset plus
	 * the bytes written, or -1 on a write error.
	 */
	private long writeCentralHeader(OutputStream outputStream, int index, long offset, int encryptionLevel) {
		ZipFileItem item = items.get(index);
		String entryName = item.entryName;
		byte[] encoded;

		if ((item.centralHeader[FLAGS_OFFSET + 1] & 0x08) != 0) {
			encoded = Utilities.encodeString(entryName, "UTF-8");
		} else if (!forceEncoding) {
			encoded = Utilities.encodeWithId(encodingId, entryName);
		} else {
			encoded = Utilities.encodeString(entryName, encodingName);
		}

		int nameLength = encoded.length;
		item.centralHeader[NAME_LENGTH_OFFSET] = Utilities.lowByte(nameLength);
		item.centralHeader[NAME_LENGTH_OFFSET + 1] = (byte) ((nameLength >> 8) & 0xFF);

		int totalLength = CENTRAL_HEADER_SIZE + nameLength;
		int recordSize = (encryptionLevel > 0 ? 11 : 0) + totalLength;

		byte[] buffer = new byte[recordSize + 1];
		System.arraycopy(item.centralHeader, 0, buffer, 0, CENTRAL_HEADER_SIZE);
		System.arraycopy(encoded, 0, buffer, CENTRAL_HEADER_SIZE, nameLength);
		int extraPos = totalLength;

		// With encryption, an 11-byte extra block with id 0x9901 is appended, recording the level
		// and the real method, and the method field is set to 99.
		if (encryptionLevel > 0) {
			buffer[extraPos] = 0x01;
			buffer[extraPos + 1] = (byte) 0x99;

			buffer[extraPos + 2] = 0x07;
			buffer[extraPos + 3] = 0x00;

			buffer[extraPos + 4] = 0x02;
			buffer[extraPos + 5] = 0x00;
			buffer[extraPos + 6] = 'A';
			buffer[extraPos + 7] = 'E';
			buffer[extraPos + 8] = (byte) encryptionLevel;
			buffer[extraPos + 9] = (byte) ((item.centralHeader[METHOD_OFFSET] > 0) ? METHOD_DEFLATED : METHOD_STORED);

			buffer[extraPos + 10] = 0;

			buffer[METHOD_OFFSET] = 0x63;
			buffer[METHOD_OFFSET + 1] = 0;

			buffer[EXTRA_LENGTH_OFFSET] = 11;
			buffer[EXTRA_LENGTH_OFFSET + 1] = 0;
		}

		try {
			outputStream.write(buffer, 0, recordSize);
		} catch (Throwable ex) {
			return -1;
		}

		return offset + recordSize;
	}

	/**
	 * Closes the extraction stream and drops the central directory buffer; returns 0.
	 */
	@Override
	public int closeArchive() {
		close();
		return clearBuffer();
	}

	/**
	 * Predicts the size of what writeArchive would produce, or returns -1 when entries will be
	 * deflated, since compressed sizes are not known in advance. Kept entries count their stored
	 * and central lengths. Each added entry counts a 30-byte local header, a 46-byte central
	 * header, its name twice, its data and, for files, a 16-byte descriptor. One 22-byte end
	 * record is added at the end. For example, one 100-byte file named a.txt gives
	 * 30+5+100+46+5+16+22 = 224.
	 */
	public long estimateSize() {
		int index;
		int encSize;
		boolean isDirectory;
		long estimatedSize = 0;
		byte[] nameBuf;

		if (compressionLevel > 0) {
			return -1;
		}

		for (index = 0; index < itemCount; index++) {
			ZipFileItem item = items.get(index);

			if (item.state == STATE_KEPT) {
				estimatedSize += item.storedLength + item.centralRecordLength;
			} else if (item.state == STATE_ADDED) {
				String entryName = item.entryName;

				if (useUtf8) {
					nameBuf = Utilities.encodeString(entryName, "UTF-8");
				} else {
					if (forceEncoding) {
						nameBuf = Utilities.encodeString(entryName, encodingName);
					} else {
						nameBuf = Utilities.encodeWithId(encodingId, entryName);
					}
				}

				encSize = nameBuf.length;
				int pos = 0;
				while (pos < encSize) {
					// Uses the same fallback test as writeLocalHeader, where byte 26 or 63 ('?')
					// switches to the UTF-8 length, so the name length matches what would be
					// written.
					if (nameBuf[pos] == 26 || nameBuf[pos] == 63) {
						encSize = Utilities.encodeString(entryName, "UTF-8").length;
						break;
					}
					pos++;
				}

				isDirectory = (item.centralHeader[EXTERNAL_ATTR_OFFSET] & ATTR_DIRECTORY) != 0;
				estimatedSize += LOCAL_HEADER_SIZE + encSize + item.uncompressedSize + CENTRAL_HEADER_SIZE + encSize + (isDirectory ? 0 : DATA_DESCRIPTOR_SIZE);
			}
		}

		estimatedSize += END_HEADER_SIZE;
		return estimatedSize;
	}

	/**
	 * When withName is true, this writes the first header with the name; when false it rewrites
	 * only the fixed 30 bytes over the earlier header. Returns the offset after the header, or -1
	 * on a write error.
	 */
	private long writeLocalHeader(OutputStream outputStream, int entryIndex, long offset, boolean withName, int encryptionLevel, boolean isDirectory) {
		byte[] nameBuf;
		int extraLen = 0;
		int nameLen;
		ZipFileItem item;
		byte[] headerBuf;
		int totalLength;

		// The 11-byte encryption extra block goes only into the first write; the rewrite writes
		// only the fixed part.
		if (withName && encryptionLevel > 0) {
			extraLen += 11;
		}

		item = items.get(entryIndex);

		// Directories keep method 0 from the zero-filled header. Files get 8 when deflating and 0
		// otherwise.
		if (!isDirectory) {
			item.centralHeader[METHOD_OFFSET] = (byte) (compressionLevel > 0 ? METHOD_DEFLATED : METHOD_STORED);
		}

		if (withName) {
			String entryName = item.entryName;

			if (useUtf8) {
				nameBuf = Utilities.encodeString(entryName, "UTF-8");
				// 0x08 in the second flag byte is general purpose bit 0x800, the UTF-8 flag that
				// parseCentralEntry reads.
				item.centralHeader[FLAGS_OFFSET + 1] = (byte) (item.centralHeader[FLAGS_OFFSET + 1] | 0x08);
			} else {
				if (forceEncoding) {
					nameBuf = Utilities.encodeString(entryName, encodingName);
				} else {
					nameBuf = Utilities.encodeWithId(encodingId, entryName);
				}
			}

			nameLen = nameBuf.length;

			int pos = 0;
			if (!useUtf8) {
				// fall back to UTF-8 when the name cannot be represented
				while (pos < nameLen) {
					if (nameBuf[pos] == 26 || nameBuf[pos] == 63) {
						nameBuf = Utilities.encodeString(entryName, "UTF-8");
						item.centralHeader[FLAGS_OFFSET + 1] = (byte) (item.centralHeader[FLAGS_OFFSET + 1] | 0x08);
						nameLen = nameBuf.length;
						break;
					}
					pos++;
				}
			}

			item.centralHeader[NAME_LENGTH_OFFSET] = Utilities.lowByte(nameLen);
			item.centralHeader[NAME_LENGTH_OFFSET + 1] = (byte) ((nameLen >> 8) & 0xFF);
		} else {
			nameBuf = null;
			nameLen = 0;
		}

		int extraPos = LOCAL_HEADER_SIZE + nameLen;
		totalLength = extraPos + extraLen;
		headerBuf = new byte[totalLength + 1];

		// Central bytes 6..31 (version needed, flags, method, time, CRC, sizes, and name and extra
		// lengths) land at local bytes 4..29, which hold the same fields in local header order.
		System.arraycopy(item.centralHeader, VERSION_NEEDED_OFFSET, headerBuf, 4, 26);

		headerBuf[0] = 'P';
		headerBuf[1] = 'K';
		headerBuf[2] = 3;
		headerBuf[3] = 4;

		// A non-seekable stream cannot be revisited, so bit 3 is set in both headers. The local
		// CRC, and the compressed size when deflating, are filled with 0xFF, and any size not
		// overwritten keeps its value from addEntry.
		if (!isDirectory && !(outputStream instanceof RandomBufferedFileOutputStream)) {
			// sizes and crc follow in a data descriptor
			headerBuf[6] = (byte) (headerBuf[6] | 8);

			item.centralHeader[FLAGS_OFFSET] = (byte) (item.centralHeader[FLAGS_OFFSET] | 8);

			headerBuf[14] = (byte) 0xFF;
			headerBuf[15] = (byte) 0xFF;
			headerBuf[16] = (byte) 0xFF;
			headerBuf[17] = (byte) 0xFF;

			if (compressionLevel > 0) {
				headerBuf[18] = (byte) 0xFF;
				headerBuf[19] = (byte) 0xFF;
				headerBuf[20] = (byte) 0xFF;
				headerBuf[21] = (byte) 0xFF;
			}
		}

		if (withName) {
			System.arraycopy(nameBuf, 0, headerBuf, LOCAL_HEADER_SIZE, nameLen);

			if (encryptionLevel > 0) {
				headerBuf[extraPos] = 0x01;
				headerBuf[extraPos + 1] = (byte) 0x99;

				headerBuf[extraPos + 2] = 0x07;
				headerBuf[extraPos + 3] = 0x00;

				headerBuf[extraPos + 4] = 0x02;
				headerBuf[extraPos + 5] = 0x00;
				headerBuf[extraPos + 6] = 'A';
				headerBuf[extraPos + 7] = 'E';

				headerBuf[extraPos + 8] = (byte) encryptionLevel;
				headerBuf[extraPos + 9] = (byte) ((compressionLevel > 0) ? METHOD_DEFLATED : METHOD_STORED);

				headerBuf[extraPos + 10] = 0;
			}
		}

		// Any encryption sets the local method to 99 and the extra length to 11, in both writes.
		if (encryptionLevel > 0) {
			headerBuf[8] = 0x63;
			headerBuf[8 + 1] = 0;

			headerBuf[28] = 11;
			headerBuf[28 + 1] = 0;
		}

		try {
			outputStream.write(headerBuf, 0, totalLength);
		} catch (Throwable ex) {
			return -1;
		}

		// Returns the offset just after what was written; for example, 0 + 30 + 5 for a 5-byte
		// name without encryption.
		return offset + LOCAL_HEADER_SIZE + nameLen + extraLen;
	}

	/**
	 * Closes the cached extraction stream, so the next extractEntry reopens the archive from its
	 * start.
	 */
	@Override
	public void close() {

		if (cachedInput != null) {
			try {
				cachedInput.close();
			} catch (Throwable ex) {
			}
		}

		cachedInput = null;
		cachedInputPos = 0;
	}

	// reads all central directory entries into the item list
	private int readCentralDirectory() {
		int result;

		// Everything from an earlier read is dropped before the directory is parsed again.
		items = null;
		sortedIndex = null;
		sortedCount = 0;
		itemCount = 0;

		result = openArchive();
		// RESULT_NO_END_RECORD here means an archive without entries and is accepted. Any other
		// failure returns 1.
		if (result != RESULT_OK && result != RESULT_NO_END_RECORD) {
			return 1;
		}

		while (result == RESULT_OK) {
			ZipFileItem item = new ZipFileItem();
			item.sourcePath = null;
			// For read entries, centralRecordPos stores the entry's position in centralBuffer and
			// centralRecordLength stores its record length; writeArchive and removeByOffset depend on this.
			item.centralRecordPos = entryPos;
			// The signed local header offset is masked to an unsigned value.
			item.offset = currentLocalOffset & 0xFFFFFFFFL;
			item.state = STATE_KEPT;
			item.centralRecordLength = recordLength;
			// Directories are named with a trailing '/', so addEntry finds them when the same
			// folder is added again.
			item.entryName = (externalAttributes & ATTR_DIRECTORY) != 0 ? Utilities.withTrailingSlash(getPath()) : getPath();

			appendItem(item);
			result = readNextEntry();
		}

		// Each entry's stored length runs from its local header to the next entry's, and for the
		// last entry to the central directory, so it includes the header, the data and any
		// descriptor. Offsets 0, 120 and 300 with the directory at 500 give 120, 180 and 200. Any
		// decrease returns 11, because copying relies on ascending offsets.
		if (result == RESULT_NO_END_RECORD) {
			if (itemCount > 0) {
				long diff;

				for (int i = 0; i < itemCount - 1; i++) {
					diff = items.get(i + 1).offset - items.get(i).offset;

					if (diff < 0) {
						clearItems();
						return 11;
					}

					items.get(i).storedLength = diff;
				}

				diff = centralDirOffset - items.get(itemCount - 1).offset;

				if (diff < 0) {
					clearItems();
					return 11;
				}

				items.get(itemCount - 1).storedLength = diff;
			}
		} else {
			clearItems();
			closeArchive();
			return 1;
		}

		return 0;
	}

	private void clearItems() {
		if (items != null) {
			items.clear();
		}
		items = null;
		itemCount = 0;
	}

	/**
	 * Reads the stream to its end through copyBuffer and returns the CRC-32 of what was read. A
	 * read error ends it early with the CRC computed so far.
	 */
	private long computeCrc(BufferedInputStream sourceFile) {
		CRC32 dataCrc = new CRC32();
		dataCrc.reset();
		int bytesRead = 0;

		do {
			try {
				bytesRead = Utilities.readBlock(sourceFile, copyBuffer, 0, copyBuffer.length);
			} catch (Throwable ex) {
				break;
			}

			if (bytesRead <= 0) {
				break;
			}

			dataCrc.update(copyBuffer, 0, bytesRead);
		} while (bytesRead > 0);

		return dataCrc.getValue();
	}

	/**
	 * Copies exactly length bytes in chunks of at most 32 KB. A short read returns 1, a write
	 * error 2, and a cancel from the progress listener 5.
	 */
	private int copyRawData(BufferedInputStream sourceFile, OutputStream targetFile, long length, boolean isMove) {
		int chunk;
		long remaining = length;
		while (remaining > 0) {
			chunk = (remaining > copyBuffer.length) ? copyBuffer.length : (int) remaining;
			int bytesRead;
			try {
				bytesRead = Utilities.readBlock(sourceFile, copyBuffer, 0, chunk);
			} catch (Throwable ex) {
				return 1;
			}

			if (bytesRead != chunk) {
				return 1;
			}

			try {
				targetFile.write(copyBuffer, 0, chunk);
			} catch (Throwable ex) {
				return 2;
			}

			remaining -= chunk;

			// Progress is reported here only while moving; the percentage is of progressTotal, across
			// all entries.
			if (!isMove || progressTotal <= 0) {
				continue;
			}

			// The percentage covers all entries. With progressTotal 1000, progressDone 400 and 100
			// bytes of this entry copied, it is 50. An unchanged percentage only checks for a
			// cancel; a changed one is reported, and a true result cancels.
			long totalDone = length - remaining + progressDone;
			double ratio = totalDone;
			ratio *= 100;
			ratio /= progressTotal;
			int progress = (int) (ratio);

			if (progress == lastPercent) {
				if (progressListener != null && progressListener.isCancelled()) {
					return 5;
				}

				continue;
			}

			if (progressListener != null && progressListener.reportPercent(progress > 100 ? 100 : progress)) {
				return 5;
			}

			lastPercent = progress;
		}

		// progressDone grows only when moving, which matches the totals counted in writeArchive.
		if (isMove) {
			progressDone += length;
		}

		return 0;
	}

	/**
	 * Writes one added entry's data right after its local header, stored when compressionLevel is
	 * 0 and raw-deflated otherwise, and records the CRC, sizes and method in its central header.
	 * Returns 0, or 8 for a password, for encryption or for a deflate error. Returns 4 if the
	 * buffers cannot be allocated, 6 when a stored file reads short, 1 for a read error while
	 * deflating, 2 for a write error, and 5 on cancel.
	 */
	private int writeEntryData(BufferedInputStream sourceFile, String sourcePath, OutputStream targetFile, int entryIndex, long offset, String password, int encryptionLevel) {
		CRC32 dataCrc;
		long crc = 0;
		long totalWritten;
		long totalRead;
		long remaining;
		long onePercent;
		long nextPercent;
		int status = 0;
		int bytesRead;
		int loop;
		byte[] compressedBuffer;
		byte[] pendingBuffer;

		lastPercent = -1;
		spareIndex = -1;

		ZipFileItem item = items.get(entryIndex);

		if (password != null && password.length() > 0) {
			return 8;
		}

		try {
			compressedBuffer = new byte[32768];
			pendingBuffer = new byte[32768];
			dataCrc = new CRC32();
		} catch (OutOfMemoryError ex) {
			return 4;
		}

		dataCrc.reset();

		// Storing copies exactly the size noted by addEntry, so a file that has shrunk since then
		// fails with 6.
		if (compressionLevel == 0) {
			remaining = item.uncompressedSize;

			// Files larger than 32 KB get an initial 0% report and a total-progress update before
			// copying starts.
			if (remaining > 32768) {
				if (progressListener != null) {
					progressListener.reportPercent(0);
				}

				if (progressStep > 0 && progressDone >= nextProgress) {
					loop = (int) (progressDone / progressStep);

					if (progressListener != null) {
						progressListener.reportTotalPercent(loop > 100 ? 100 : loop);
					}
					nextProgress = (loop + 1) * progressStep;
				}

				if (progressListener != null && progressListener.isCancelled()) {
					return 5;
				}
			}

			onePercent = remaining / 100;
			nextPercent = 0;
			totalWritten = 0;

			while (true) {
				if (remaining <= 0) {
					status = 0;
					break;
				}

				int chunk = (int) Math.min(remaining, 32768);
				try {
					bytesRead = Utilities.readBlock(sourceFile, compressedBuffer, 0, chunk);

					if (bytesRead != chunk) {
						status = 6;
						break;
					}

				} catch (Throwable ex) {
					status = 6;
					break;
				}

				dataCrc.update(compressedBuffer, 0, bytesRead);

				// status is set to 2 before the write, so a failed write leaves the loop with that
				// code.
				status = 2;
				try {
					targetFile.write(compressedBuffer, 0, chunk);
				} catch (Throwable ex) {
					break;
				}

				totalWritten += chunk;
				remaining -= chunk;

				if (onePercent > 0 && totalWritten >= nextPercent) {
					loop = (int) (totalWritten / onePercent);

					if (progressListener != null) {
						progressListener.reportPercent(loop > 100 ? 100 : loop);
					}

					loop++;
					nextPercent *= loop;
				}

				// Total progress moves in units of progressStep, 1% of progressTotal, and
				// nextProgress is the next threshold. For example, a step of 50 with 175 bytes
				// done reports 3 and then waits for 200.
				if (progressStep > 0 && totalWritten + progressDone >= nextProgress) {
					loop = (int) ((progressDone + totalWritten) / progressStep);

					if (progressListener != null) {
						progressListener.reportTotalPercent(loop > 100 ? 100 : loop);
					}
					nextProgress = (loop + 1) * progressStep;
				}

				if (progressListener != null && progressListener.isCancelled()) {
					return 5;
				}
			}

			item.centralHeader[UNCOMPRESSED_SIZE_OFFSET] = (byte) (totalWritten & 0xFF);
			item.centralHeader[UNCOMPRESSED_SIZE_OFFSET + 1] = (byte) ((totalWritten >> 8) & 0xFF);
			item.centralHeader[UNCOMPRESSED_SIZE_OFFSET + 2] = (byte) ((totalWritten >> 16) & 0xFF);
			item.centralHeader[UNCOMPRESSED_SIZE_OFFSET + 3] = (byte) ((totalWritten >> 24) & 0xFF);

			item.centralHeader[METHOD_OFFSET] = METHOD_STORED;

			progressDone += totalWritten;
		} else {
			remaining = item.uncompressedSize;
			// nowrap gives a raw deflate stream without the zlib header or checksum, which is what
			// ZIP entries contain.
			Deflater deflater = new Deflater(compressionLevel, true);
			onePercent = remaining / 100;

			totalWritten = 0;
			totalRead = 0;
			nextPercent = 0;

			while (true) {
				// An unknown size of -1 reads full 32 KB blocks until the source ends. A known
				// size never reads more than what remains.
				int limit = (remaining < 0) ? 32768 : (int) Math.min(remaining, 32768);

				if (deflater.needsInput()) {
					if (limit > 0) {
						status = 1;
						try {
							bytesRead = Utilities.readBlock(sourceFile, pendingBuffer, 0, limit);

							// At the end of the input, remaining is set to 0, so the next pass
							// calls finish instead of reading.
							if (bytesRead <= 0) {
								remaining = 0;
								bytesRead = 0;
							}
						} catch (Throwable ex) {
							break;
						}

						deflater.setInput(pendingBuffer, 0, bytesRead);
						remaining -= bytesRead;

						dataCrc.update(pendingBuffer, 0, bytesRead);
						totalRead += bytesRead;

						if (onePercent > 0 && totalRead >= nextPercent) {
							loop = (int) (totalRead / onePercent);

							if (progressListener != null) {
								progressListener.reportPercent(loop > 100 ? 100 : loop);
							}
							loop++;
							nextPercent = loop * nextPercent;
						}

						if (progressStep > 0 && totalRead + progressDone >= nextProgress) {
							loop = (int) ((totalRead + progressDone) / progressStep);

							if (progressListener != null) {
								progressListener.reportTotalPercent(loop > 100 ? 100 : loop);
							}
							nextProgress = (loop + 1) * progressStep;
						}

						if (progressListener != null && progressListener.isCancelled()) {
							return 5;
						}
					} else {
						deflater.finish();
					}
				}

				// status is 8 during deflate and 2 during the write, so an exception leaves the
				// loop with the matching code. Any output loops back before the finished test, so
				// pending output is drained before more input is read.
				status = 8;
				try {
					loop = deflater.deflate(compressedBuffer, 0, 32768);

					if (loop > 0) {
						status = 2;
						targetFile.write(compressedBuffer, 0, loop);
						totalWritten += loop;
						continue;
					}
				} catch (Throwable ex) {
					break;
				}

				if (deflater.finished()) {
					status = 0;
					break;
				}
			}

			// Only bytes actually read count as the uncompressed size, so a size of -1 from
			// addEntry becomes the real one.
			progressDone += totalRead;

			item.centralHeader[UNCOMPRESSED_SIZE_OFFSET] = (byte) (totalRead & 0xFF);
			item.centralHeader[UNCOMPRESSED_SIZE_OFFSET + 1] = (byte) (totalRead >> 8 & 0xFF);
			item.centralHeader[UNCOMPRESSED_SIZE_OFFSET + 2] = (byte) (totalRead >> 16 & 0xFF);
			item.centralHeader[UNCOMPRESSED_SIZE_OFFSET + 3] = (byte) (totalRead >> 24 & 0xFF);

			item.centralHeader[METHOD_OFFSET] = METHOD_DEFLATED;
		}

		if (encryptionLevel > 0) {
			status = 8;
		}

		item.centralHeader[COMPRESSED_SIZE_OFFSET] = (byte) (totalWritten & 0xFF);
		item.centralHeader[COMPRESSED_SIZE_OFFSET + 1] = (byte) ((totalWritten >> 8) & 0xFF);
		item.centralHeader[COMPRESSED_SIZE_OFFSET + 2] = (byte) ((totalWritten >> 16) & 0xFF);
		item.centralHeader[COMPRESSED_SIZE_OFFSET + 3] = (byte) ((totalWritten >> 24) & 0xFF);

		// The CRC stays 0 when encrypting.
		if (encryptionLevel == 0) {
			crc = dataCrc.getValue();
		}

		item.centralHeader[CRC_OFFSET] = (byte) (crc & 0xFF);
		item.centralHeader[CRC_OFFSET + 1] = (byte) ((crc >> 8) & 0xFF);
		item.centralHeader[CRC_OFFSET + 2] = (byte) ((crc >> 16) & 0xFF);
		item.centralHeader[CRC_OFFSET + 3] = (byte) ((crc >> 24) & 0xFF);
		nextLocalOffset = offset + totalWritten;

		return status;
	}

	/**
	 * Returns true when any byte lies in 128..159; parseCentralEntry uses this to choose
	 * decodeWithId. Under forceEncoding it returns false.
	 */
	private boolean hasHighBytes(byte[] nameBytes) {
		if (forceEncoding) {
			return false;
		}

		int index = 0;

		while (index < nameBytes.length) {
			int currentByte = nameBytes[index] & 0xFF;
			if (currentByte >= 128 && currentByte <= 159) {
				return true;
			}
			index++;
		}

		return false;
	}

	/**
	 * Returns true when the folder already exists or was created.
	 */
	private boolean createDirs(String outputPath) {
		File directory = new File(outputPath);
		return !directory.isDirectory() ? directory.mkdirs() : true;
	}

	/**
	 * A forward-only stream over the archive, kept open between extractEntry calls, and its file
	 * offset. Entries extracted in ascending offset order avoid reopening the file.
	 */
	private BufferedInputStream cachedInput;
	private long cachedInputPos = 0;

	/**
	 * Extracts the current entry to outputPath; with a null outputPath, it reads and checks the
	 * entry without writing. Returns 0, 1 on a CRC mismatch, 2 for output errors, and 3 if the
	 * archive cannot be opened or read. Returns 4 for a bad local header, skip or inflate error, 5
	 * on cancel, 6 for an unsupported method or a password given for an encrypted entry, 7 for an
	 * encrypted entry without one, and 9 if the buffers cannot be allocated.
	 */
	@Override
	public int extractEntry(String outputPath, String password) {
		int status;
		int count;
		int percent;
		long onePercent;
		long remaining;
		long totalInflated;
		long nextPercent;
		OutputStream outputStream;
		byte[] compressedBuffer, pendingBuffer;
		boolean hasPassword = password.length() > 0;

		if (hasPassword) {
			Utilities.encodeString(password, encodingName);
		}

		try {
			compressedBuffer = new byte[32768];
			pendingBuffer = new byte[32768];
		} catch (OutOfMemoryError ex) {
			return 9;
		}

		long startOfData = localHeaderOffset & 0xFFFFFFFFL;

		CRC32 dataCrc = new CRC32();

		// A stream that has already passed this entry's header cannot go back, so it is closed and
		// the archive is reopened from the start.
		if (cachedInput != null && startOfData < cachedInputPos) {
			try {
				cachedInput.close();
			} catch (Throwable ex) {
			}
			cachedInput = null;
		}

		if (cachedInput == null) {
			try {
				cachedInput = new BufferedInputStream(new FileInputStream(archivePath));
			} catch (Throwable ex) {
				cachedInput = null;
				return 3;
			}

			cachedInputPos = 0;
		}

		try {
			Utilities.skipFully(cachedInput, startOfData - cachedInputPos);
		} catch (Throwable ex) {
			cachedInput = null;
			return 4;
		}

		cachedInputPos = startOfData;

		byte[] headerBytes = new byte[LOCAL_HEADER_SIZE];

		// read the local header
		try {
			Utilities.readBlock(cachedInput, headerBytes, 0, LOCAL_HEADER_SIZE);
			cachedInputPos += LOCAL_HEADER_SIZE;
		} catch (Throwable ex) {
			try {
				cachedInput.close();
			} catch (Throwable ex1) {
			}

			cachedInput = null;
			cachedInputPos = 0;
			return 4;
		}

		if (LOCAL_SIGNATURE != Utilities.readIntLE(headerBytes, 0)) {
			try {
				cachedInput.close();
			} catch (Throwable ex) {
			}

			cachedInput = null;
			cachedInputPos = 0;
			return 4;
		}

		// The data starts after the local header's own name and extra fields, whose lengths can
		// differ from those in the central record.
		int nameLength = Utilities.readShortLE(headerBytes, 26);
		startOfData += Utilities.readShortLE(headerBytes, 28) + nameLength + LOCAL_HEADER_SIZE;

		int method = compressionMethod;
		int entryFlags = generalFlags;

		// Methods 0, 8 and 99 are accepted, and 99 is inflated like 8.
		if (method != METHOD_STORED && method != METHOD_DEFLATED && method != 99) {
			try {
				cachedInput.close();
			} catch (Throwable ign) {
			}
			cachedInput = null;
			cachedInputPos = 0;
			return 6;
		}

		// Bit 0 of the flags marks an encrypted entry, which is not extracted.
		if ((entryFlags & 1) != 0) {
			if (hasPassword) {
				return 6;
			}
			try {
				cachedInput.close();
			} catch (Throwable ign) {
			}
			cachedInput = null;
			cachedInputPos = 0;
			return 7;
		}

		try {
			Utilities.skipFully(cachedInput, startOfData - cachedInputPos);
		} catch (Throwable ex) {
			try {
				cachedInput.close();
			} catch (Throwable ign) {
			}
			cachedInput = null;
			cachedInputPos = 0;
			return 4;
		}
		cachedInputPos = startOfData;

		boolean isFolder;
		String outputName;

		// A null outputPath selects check-only mode. Otherwise directories are created and return
		// 0 before any data is read.
		if (outputPath != null) {
			// handle empty dirs here
			if ((externalAttributes & ATTR_DIRECTORY) != 0) {
				Utilities.withTrailingSlash(outputPath);
				isFolder = true;
			} else {
				isFolder = outputPath.endsWith("/");
			}
			outputName = outputPath;
		} else {
			outputName = null;
			isFolder = isDirectory();
		}

		if (outputPath != null) {
			if (isFolder) {
				if (!createDirs(outputPath)) {
					return 2;
				}
				return 0;
			}

			int slashPos = outputPath.lastIndexOf('/');

			// Parent folders are created first; a path with no '/' after index 0 skips this step.
			if (slashPos > 0 && !createDirs(outputPath.substring(0, slashPos + 1))) {
				return 2;
			}

			try {
				outputStream = new BufferedOutputStream(new FileOutputStream(outputName), 32768);
			} catch (Throwable ouch) {
				return 2;
			}
		} else {
			if (isDirectory()) {
				return RESULT_OK;
			}
			outputStream = null;
		}

		dataCrc.reset();
		remaining = compressedSize;

		// Stored data is copied unchanged, compressedSize bytes in all.
		if (method == METHOD_STORED) {
			onePercent = remaining / 100;
			nextPercent = 0;

			while (true) {
				if (remaining <= 0) {
					status = 0;
					break;
				}

				int chunk = (int) Math.min(remaining, 32768);

				try {
					count = Utilities.readBlock(cachedInput, compressedBuffer, 0, chunk);
					cachedInputPos += chunk;
				} catch (Throwable ex) {
					try {
						cachedInput.close();
					} catch (Throwable ignored) {
					}
					cachedInput = null;
					cachedInputPos = 0;

					status = 3;
					break;
				}

				if (outputPath != null) {
					try {
						outputStream.write(compressedBuffer, 0, count);
					} catch (Throwable ouch) {
						status = 2;
						break;
					}
				}

				dataCrc.update(compressedBuffer, 0, count);
				remaining -= chunk;

				if (onePercent > 0 && compressedSize - remaining >= nextPercent) {
					percent = (int) ((compressedSize - remaining) / onePercent);
					if (progressListener != null && progressListener.reportPercent(percent > 100 ? 100 : percent)) {
						status = 5;
						break;
					}
					nextPercent = (percent + 1) * onePercent;
				}

				if (progressStep > 0 && compressedSize - remaining + progressDone >= nextProgress) {
					percent = (int) ((compressedSize - remaining + progressDone) / progressStep);
					if (progressListener != null) {
						progressListener.reportTotalPercent(percent > 100 ? 100 : percent);
					}
					nextProgress = (percent + 1) * progressStep;
				}
			}
		} else {
			// The per-file percentage for deflated data counts inflated bytes against the
			// uncompressed size.
			onePercent = uncompressedSize / 100;
			Inflater inflater = new Inflater(true);
			int inputDone = 0;
			totalInflated = 0;
			nextPercent = 0;
			status = 0;

			while (true) {
				int readLength = (int) Math.min(remaining, 32768);

				// java.util.zip.Inflater in nowrap mode can need one byte beyond the compressed
				// data to finish. So once the data is used up, one extra byte is read, and
				// cachedInputPos still advances by what was read.
				if (inflater.needsInput()) {
					if (readLength == 0) {
						// feed one extra byte after the compressed data, once
						if (inputDone == 0) {
							readLength = 1;
						}
						inputDone = 1;
					}

					if (readLength > 0) {
						try {
							count = Utilities.readBlock(cachedInput, compressedBuffer, 0, readLength);
							cachedInputPos += count;
						} catch (Throwable ex) {
							try {
								cachedInput.close();
							} catch (Throwable ign) {
							}
							cachedInput = null;
							cachedInputPos = 0;

							status = 3;
							break;
						}

						remaining -= count;

						if (count > 0) {
							inflater.setInput(compressedBuffer, 0, count);
						}
					} else {
						inputDone = 1;
					}
				}

				try {
					count = inflater.inflate(pendingBuffer, 0, 32768);
				} catch (Throwable ouch) {
					status = 4;
					break;
				}

				if (count > 0) {
					totalInflated += count;
					if (outputPath != null) {
						try {
							outputStream.write(pendingBuffer, 0, count);
						} catch (Throwable ouch) {
							status = 2;
							break;
						}
					}

					dataCrc.update(pendingBuffer, 0, count);

					if (onePercent > 0 && totalInflated >= nextPercent) {
						percent = (int) (totalInflated / onePercent);
						if (progressListener != null && progressListener.reportPercent(percent > 100 ? 100 : percent)) {
							status = 5;
							break;
						}
						nextPercent = (percent + 1) * onePercent;
					}

					if (progressStep > 0 && totalInflated + progressDone >= nextProgress) {
						percent = (int) ((progressDone + totalInflated) / progressStep);
						if (progressListener != null) {
							progressListener.reportTotalPercent(percent > 100 ? 100 : percent);
						}
						nextProgress = (percent + 1) * progressStep;
					}
				} else if (inputDone != 0) {
					break;
				}

				if (inflater.finished()) {
					break;
				}
			}

			// One last inflate call collects any output still held after the loop.
			if (status == 0 && !inflater.finished()) {

				try {
					count = inflater.inflate(pendingBuffer, 0, 32768);
				} catch (Throwable ouch) {
					count = 0;
					status = 4;
				}

				if (count > 0) {
					if (outputPath != null) {
						try {
							outputStream.write(pendingBuffer, 0, count);
						} catch (Throwable ouch) {
							status = 2;
						}
					}

					dataCrc.update(pendingBuffer, 0, count);
					totalInflated += count;

					if (onePercent > 0 && totalInflated >= nextPercent) {
						percent = (int) (totalInflated / onePercent);
						if (progressListener != null && progressListener.reportPercent(percent > 100 ? 100 : percent)) {
							status = 5;
						}
					}

					if (progressStep > 0 && totalInflated + progressDone >= nextProgress) {
						percent = (int) ((totalInflated + progressDone) / progressStep);
						if (progressListener != null) {
							progressListener.reportTotalPercent(percent <= 100 ? percent : 100);
						}

						nextProgress = (percent + 1) * progressStep;
					}
				}
			}

			try {
				inflater.end();
			} catch (Throwable ex) {
				status = 4;
			}
		}

		long crcValue = dataCrc.getValue();

		// The CRC check runs only when everything else succeeded, and a mismatch gives 1.
		if (status == 0) {
			if (crc32 != crcValue) {
				status = 1;
			}
		}

		if (outputPath != null) {
			int result;
			try {
				outputStream.flush();
				outputStream.close();
				result = status;
			} catch (Throwable outer) {
				result = 2;
			}

			try {
				// A failed extraction deletes the partial file. A successful one takes the entry's
				// time when that time is non-zero.
				if (result != 0) {
					new File(outputPath).delete();
				} else {
					File extractedFile = new File(outputPath);
					// getModifiedTime returns the entry's DOS time converted to milliseconds; it is
					// applied as the file's modification time.
					long modifiedTime = getModifiedTime();

					if (modifiedTime != 0) {
						extractedFile.setLastModified(modifiedTime);
					}
				}

			} catch (Throwable outer) {
			}

			return result;
		}

		return status;
	}

	@Override
	public boolean isDirectory() {
		return (externalAttributes & ATTR_DIRECTORY) != 0 ? true : false;
	}

	@Override
	public long getCompressedSize() {
		return compressedSize;
	}

	@Override
	public long getCrc() {
		return crc32;
	}

	@Override
	public long getModifiedTime() {
		return Utilities.dosTimeToMillis(dosTime);
	}

	@Override
	public long getUncompressedSize() {
		return uncompressedSize;
	}

	@Override
	public String getPath() {
		return entryName;
	}

	@Override
	public int getGeneralFlags() {
		return generalFlags;
	}

	@Override
	public int readNextEntry() {
		return readNext();
	}

	/**
	 * The current record's index in centralBuffer. removeEntries expects this number, as a decimal
	 * string, for each entry to delete.
	 */
	@Override
	public int getEntryPos() {
		return entryPos;
	}

	@Override
	public int openArchive() {
		return locateEndRecord(archivePath);
	}

	/**
	 * Adds files to the archive. When the archive exists, its directory is read so its entries are
	 * copied into a temporary file, the new files are appended, and on success the temporary file
	 * replaces the original. Any failure deletes the output. Returns 10 when no free temporary
	 * name is found, otherwise the status of reading, adding or writing.
	 */
	@Override
	public int packFiles(int level, String diskRoot, String entryBase, List selection, String password, int encryptionLevel) {
		int returnValue;
		int existingCount;
		boolean useTempFile;
		String archiveToProcess;
		compressionLevel = level;
		// When countExisting reports the archive as present, the new archive is written to a temporary
		// name and renamed over the original only on success.
		existingCount = Utilities.countExisting(archivePath);

		if (existingCount > 0) {
			archiveToProcess = tempName(archivePath);

			if (archiveToProcess == null) {
				return 10;
			}

			useTempFile = true;
		} else {
			archiveToProcess = archivePath;
			useTempFile = false;
		}

		if (useTempFile) {
			returnValue = readCentralDirectory();

			if (returnValue != 0) {
				if (useTempFile) {
					new File(archiveToProcess).delete();
				}

				return returnValue;
			}
		}

		// A non-empty password sets the compress flag, which addEntry turns into flag bit 0;
		// writeEntryData returns 8 for a non-empty password.
		returnValue = addFiles(diskRoot, entryBase, password.length() > 0 ? true : false, selection);

		if (returnValue == 0) {
			returnValue = writeArchive(archiveToProcess, null, useTempFile, false, password, encryptionLevel);
		}

		// Items and buffers are released, and the extraction stream is closed, before the files
		// are swapped.
		clearItems();
		closeArchive();

		if (returnValue == 0) {
			if (useTempFile) {
				File archive = new File(archivePath);
				archive.delete();
				File newArchive = new File(archiveToProcess);
				newArchive.renameTo(archive);
			}
		} else {
			new File(archiveToProcess).delete();
		}

		return returnValue;
	}

	/**
	 * Removes entries by rewriting the archive. The directory is read, the selected items are
	 * marked removed, and the rest is copied raw into a temporary file that replaces the original
	 * on success. Progress is reported by bytes copied. Returns 10 when no temporary name is free,
	 * otherwise the status of reading or writing.
	 */
	@Override
	public int deleteFiles(String basePath, List entriesToRemove) {
		int returnValue;
		String tempPath;
		tempPath = tempName(archivePath);
		if (tempPath == null) {
			return 10;
		}

		returnValue = readCentralDirectory();

		if (returnValue == 0) {
			// pass 1: mark the selected entries as removed
			removeEntries(basePath, entriesToRemove);
			// pass 2: write the remaining entries to the temporary archive
			returnValue = writeArchive(tempPath, null, true, true, "", 0);
			clearItems();
			closeArchive();

			if (returnValue == 0) {
				File archive = new File(archivePath);
				archive.delete();
				File newArchive = new File(tempPath);
				newArchive.renameTo(archive);
			} else {
				// delete the temporary archive
				new File(tempPath).delete();
			}
			return returnValue;
		} else {
			new File(tempPath).delete();
			return returnValue;
		}
	}

	/**
	 * A name ending in '/' selects a folder, prefixed with basePath. For example, basePath "docs"
	 * and "img/" remove "docs/img" and everything under it. Any other string is the decimal
	 * central record position from getEntryPos.
	 */
	private void removeEntries(String basePath, List<String> entriesToRemove) {
		int n;
		String prefix;
		String selectedName;
		if (basePath.length() > 0) {
			prefix = Utilities.withTrailingSlash(basePath);
		} else {
			prefix = "";
		}
		n = entriesToRemove.size();
		int i = 0;
		while (i < n) {
			selectedName = entriesToRemove.get(i);
			if (selectedName.endsWith("/")) {
				int offset = selectedName.length() - 1;
				StringBuilder newPath = StringBuilders.builderOf(prefix) //
						.append(selectedName.substring(0, offset));
				removeDirEntries(newPath.toString());
			} else {
				removeByOffset(Integer.parseInt(selectedName)); // position of the central directory record
			}

			++i;
		}
	}

	/**
	 * Starts with sourceName plus ".new". While countExisting reports that name, the last
	 * character is replaced by '0' to '9' in turn. After '9', the character before it is raised to
	 * '1', then '2' and so on, with the last digit restarting at '0'. For a.zip the candidates
	 * begin a.zip.new, a.zip.ne0, a.zip.ne1.
	 */
	private String tempName(String sourceName) {
		// vary the last two characters until countExisting reports 0 for the name
		String candidate = sourceName + ".new";

		int start = candidate.length() - 2, i = '0', j = '0';

		while (i < ':' && Utilities.countExisting(candidate) != 0) {
			candidate = candidate.substring(0, start + 1) + (char) i;
			i++;

			if (i == ':') {
				j++;
				candidate = candidate.substring(0, start) + (char) j + (char) i;
				i = '0';
			}
		}

		if (i >= ':')
			return null;
		return candidate;
	}
}
