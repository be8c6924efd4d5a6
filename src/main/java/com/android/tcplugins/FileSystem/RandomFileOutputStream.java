/*
 * OutputStream over a RandomAccessFile opened read-write that can also read back, seek, truncate
 * and report length and position, so callers can update a file in place. Writes go straight to the
 * file. With syncOnWrite, each write and flush forces the descriptor's data to storage; otherwise
 * flush does nothing.
 */
package com.android.tcplugins.FileSystem;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class RandomFileOutputStream extends OutputStream {

    protected RandomAccessFile file = null;
    protected boolean syncOnWrite;

    public RandomFileOutputStream(File f) throws IOException {
        this(f, false);
    }

    public RandomFileOutputStream(File f, boolean syncOnWrite) throws IOException {
        f = f.getAbsoluteFile();
        // Mode "rw" creates a missing file and keeps its content, so writes overwrite from offset
        // 0 until seek or truncate moves the pointer.
        file = new RandomAccessFile(f,"rw");
        this.syncOnWrite = syncOnWrite;
    }

    public RandomFileOutputStream(String s) throws IOException {
        this(s, false);
    }

    public RandomFileOutputStream(String s, boolean syncOnWrite) throws IOException {
        this(new File(s), syncOnWrite);
    }

    public long length() throws IOException {
        return file.length();
    }

    public void seek(long pos) throws IOException {
        file.seek(pos);
    }

    public void truncate(long len) throws IOException {
        // Shrinks or extends the file; a pointer beyond the new length is pulled back to the end.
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
        // Only meaningful in sync mode, as RandomAccessFile keeps no buffer to flush.
        if (syncOnWrite) file.getFD().sync();
    }

    /**
     * An I/O error is thrown; end of file returns -1.
     */
    public int read(byte[] b,int off,int len) throws IOException {
        // Reads and writes share one file pointer, so a read right after a write continues where
        // the write stopped and returns the number of bytes placed into b from off.
        return file.read(b,off,len);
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
