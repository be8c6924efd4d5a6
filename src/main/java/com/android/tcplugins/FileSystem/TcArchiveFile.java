/*
 * Archive model with a current entry. Its open, read, pack, extract, close and delete methods
 * return fixed codes, and the entry getters return -1, 0 or null. getNameAtDepth and
 * getRelativePath turn the path from getPath into the name or subpath seen at one directory level.
 */
package com.android.tcplugins.FileSystem;

import java.util.Collections;
import java.util.List;

public class TcArchiveFile {
	public static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_FILE = 2;
	public static final int TYPE_LINK = 3;
	public static final int TYPE_DEVICE = 4;
	public static final int TYPE_PIPE = 5;
	public static final int TYPE_SOCKET = 6;
	public static final int TYPE_SYMLINK = 7;
	public static final int TYPE_HARDLINK = 8;
	public static final int TYPE_OTHER = 9;

	public static final int NO_ERROR = -1;
	public static final byte ATTR_DIRECTORY = 0x10;
	public static final int ATTR_ENCRYPTED = 0x4000;
	
	public int openMode = 0;
	/**
	 * Starts at NO_ERROR (-1), which readNextEntry returns.
	 */
	public int lastError = NO_ERROR;
	/**
	 * Returned by closeArchive.
	 */
	public int errorCode = -2;
	
	public int version = 1;
	public long progressDone = 0;
	public long nextProgress = 0;
	public long progressTotal = 0;
	public long progressStep = 0;
	public int flags = -1;

	public int deleteFiles(String basePath, List<String> entriesToRemove) {
		
		return -1;		
	}

	public int packFiles(int level, String diskRoot, String entryBase, List<String> selection, String password, int encryptionLevel) {
		return NO_ERROR;
	}
	
    public int extractEntry(String outputPath, String password) {
        return 5;
    }

	public String getPath() {
        return null;
    }

    public long getCompressedSize() {
        return -1;
    }

    public long getCrc() {
        return -1;
    }

    public int getGeneralFlags() {
        return 0;
    }

    public long getModifiedTime() {
        return -1;
    }

    public long getUncompressedSize() {
        return -1;
    }

    /**
     * Returns the entry's name component directly below basePath, or "" when the entry does not
     * sit under it; basePath is matched ignoring case. Example: path "a/b/c.txt" with basePath
     * "a/b" splits at index 3, the prefix "a/b" matches, and "c.txt" is returned.
     */
    public String getNameAtDepth(String basePath, int depth) {
        String path = getPath();
        // The first two characters are taken as a drive prefix when the second is ':', so "C:/a"
        // becomes "/a" and then "a".
        if (path.length()>2 && path.charAt(1)==':')
            path = path.substring(2);
        if (path.length()>1 && path.charAt(0)=='/')
            path = path.substring(1);
        if (path.length()==0) return "";

        // Detect dir entry
        int start = path.lastIndexOf('/');
        // A top-level name without a slash gets start 0, so its prefix is "" and it matches only
        // an empty basePath, which returns the whole name.
        if (start==-1) start = 0;
        char last = path.charAt(start);
        if (basePath.equalsIgnoreCase(path.substring(0, start))) {
            if (last=='/') start++;
            return path.substring(start);
        } else {
            // Otherwise the first depth components are skipped; for example, path "a/b/c" with depth 1
            // leaves i at 2, and basePath must equal "a".
            int i = 0;
            int count = 0;
            // skip the first depth path components
            for(; i<path.length() && count<depth; i++) {
                if (path.charAt(i)=='/')
                    count++;
            }

            // The component right after the skipped prefix is returned through
            // Utilities.cleanName, which gives "b" in the example above. With depth 0 the loop
            // does not run and basePath must be empty; a path with fewer than depth slashes gives
            // "".
            if (count==depth && basePath.equalsIgnoreCase(i==0? "" : path.substring(0, i-1))) {
                String s = path.substring(i);
                i = s.indexOf('/');
                if (i>0) s = s.substring(0,i);
                return Utilities.cleanName(s);
            } else {
            	return "";
            }
        }
    }

	/**
	 * Returns the entry path with currPath and its separator removed. The result is "" unless
	 * getNameAtDepth finds a name at that level and, when processedList is given, that name's
	 * search key is in the list. Example: "a/b/c" with currPath "a" and depth 1 finds "b" and
	 * returns "b/c".
	 */
	public String getRelativePath(String currPath, int depth, List<String> processedList) {
        String name = getPath();
        if (name==null) return "";

        // Unlike getNameAtDepth, this drops a drive prefix even from a two-character name and also
        // removes one leading backslash.
        if (name.length()>1 && name.charAt(1)==':')
            name = name.substring(2);
        if (name.length()>0 && (name.charAt(0)=='\\' || name.charAt(0)=='/'))
            name = name.substring(1);

        String s = getNameAtDepth(currPath, depth);
        // processedList must be sorted in natural order for binarySearch, and it is searched with
        // Utilities.toSearchKey of the name; a null list accepts every name.
        if (s.length()>0 && (processedList==null || Collections.binarySearch(processedList, Utilities.toSearchKey(s))>=0)) {
           int pos = currPath.length();
           // pos+1 skips the separator after currPath; with an empty currPath nothing is skipped.
           return name.substring(pos>0 ? pos+1 : pos);
        } else {
           return "";
        }
	}

	public int closeArchive() {
		return errorCode;
	}

	public int readNextEntry() {
		return lastError;
	}

    public int openArchive() {
    	return TYPE_UNKNOWN;
    }

    public int getEntryPos() {
        return -1;
    }

	public void reset() {}
	public void close() {}
	public void setReadOnly(boolean readOnly) {}
	public void setPassword(String password) {}
	public boolean isDirectory() {
		return false;
	}
}
