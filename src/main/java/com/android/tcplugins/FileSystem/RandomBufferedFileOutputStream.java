/*
 * OutputStream backed by a RandomAccessFile opened read-write, with seek, truncate, length and
 * position so callers can overwrite or extend a file at any offset. Writes pass straight to the
 * RandomAccessFile. With syncOnWrite, each write and flush forces the descriptor's data to
 * storage; without it, flush does nothing.
 */
package com.android.tcplugins.FileSystem;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class RandomBufferedFileOutputStream extends OutputStream {

    protected RandomAccessFile file = null;
    protected boolean syncOnWrite;

    public RandomBufferedFileOutputStream(File f) throws IOException {
        this(f, false);
    }

    public RandomBufferedFileOutputStream(File f, boolean syncOnWrite) throws IOException {
        f = f.getAbsoluteFile();
        // Mode "rw" creates a missing file and keeps existing content, so writing starts at offset
        // 0 over the old bytes unless seek or truncate is used first.
        file = new RandomAccessFile(f,"rw");
        this.syncOnWrite = syncOnWrite;
    }

    public RandomBufferedFileOutputStream(String s) throws IOException {
        this(s, false);
    }

    public RandomBufferedFileOutputStream(String s, boolean syncOnWrite) throws IOException {
        this(new File(s), syncOnWrite);
    }

    public long length() throws IOException {
        return file.length();
    }

    public void seek(long pos) throws IOException {
        file.seek(pos);
    }

    public void truncate(long len) throws IOException {
        // setLength can shrink or extend the file; if the pointer lay past the new length, it
        // moves to the new end.
        file.setLength(len);
    }

    public long position() throws IOException {
        return file.getFilePointer();
    }

    @Override
    public void close() throws IOException {
        file.close();
    }

    @Override
    public void flush() throws IOException {
        // Syncs only in sync mode, because RandomAccessFile holds no buffer of its own to flush.
        if (syncOnWrite) file.getFD().sync();
    }

    @Override
    public void write(int c) throws IOException {
        file.write(c);
        if (syncOnWrite) file.getFD().sync();
    }

    @Override
    public void write(byte[] b) throws IOException {
        file.write(b);
        if (syncOnWrite) file.getFD().sync();
    }

    @Override
    public void write(byte[] b,int off,int len) throws IOException {
        file.write(b,off,len);
        if (syncOnWrite) file.getFD().sync();
    }
}
