/*
 * Stand-in for the JAI image codec's FileSeekableStream (JAI is not served by any registry): a SeekableStream over a file.
 */
package com.sun.media.jai.codec;

import java.io.IOException;
import java.io.RandomAccessFile;

public class FileSeekableStream extends SeekableStream {
    private final RandomAccessFile file;

    public FileSeekableStream(String name) throws IOException {
        file = new RandomAccessFile(name, "r");
    }

    public int read() throws IOException { return file.read(); }

    public int read(byte[] b, int off, int len) throws IOException { return file.read(b, off, len); }

    public void seek(long pos) throws IOException { file.seek(pos); }

    public void close() throws IOException { file.close(); }
}
