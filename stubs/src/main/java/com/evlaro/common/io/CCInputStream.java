/*
 * Stand-in for the host's kit library: the host's stream over a placed file, reading the file itself.
 */
package com.evlaro.common.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * A seekable stream over a placed file. It keeps identity equality, so it can key a cache.
 */
public class CCInputStream extends InputStream {
    /**
     * The placed file.
     */
    private final File file;
    /**
     * The open file, or null once closed.
     */
    private RandomAccessFile in;

    /**
     * Opens the stream on a file.
     *
     * @param file the placed file
     * @throws IOException if the file can't be opened
     */
    public CCInputStream(File file) throws IOException {
        this.file = file;
        open();
    }

    /**
     * Returns the open file, reopening it after close().
     *
     * @return the open file
     * @throws IOException if the file can't be opened
     */
    private RandomAccessFile open() throws IOException {
        if (in == null) {
            in = new RandomAccessFile(file, "r");
        }
        return in;
    }

    /**
     * Returns the path of the placed file.
     *
     * @return the path
     */
    public String getFilename() {
        return file.getPath();
    }

    /**
     * Returns the modification time of the placed file.
     *
     * @return milliseconds since the epoch
     */
    public long getLastModified() {
        return file.lastModified();
    }

    /**
     * Moves the stream, reopening it after close(). Mode 1, the only one the engine uses, counts
     * from the start of the file; the stand-in counts every mode so.
     *
     * @param offset where to go
     * @param mode where to count from
     * @throws IOException on I/O failure
     */
    public void seek(long offset, int mode) throws IOException {
        open().seek(offset);
    }

    @Override
    public int read() throws IOException {
        return open().read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return open().read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        if (in != null) {
            in.close();
            in = null;
        }
    }
}
