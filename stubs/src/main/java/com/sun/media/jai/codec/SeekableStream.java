/*
 * Stand-in for the JAI image codec's SeekableStream (JAI is not served by any registry): an input stream that can go back to a position; wrapped streams are held in memory.
 */
package com.sun.media.jai.codec;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public abstract class SeekableStream extends InputStream {
    public abstract void seek(long pos) throws IOException;

    public static SeekableStream wrapInputStream(InputStream is, boolean canSeekBackwards) throws IOException {
        byte[] data = is.readAllBytes();
        return new SeekableStream() {
            private final ByteArrayInputStream in = new ByteArrayInputStream(data);

            public int read() { return in.read(); }

            public int read(byte[] b, int off, int len) { return in.read(b, off, len); }

            public void seek(long pos) {
                in.reset();
                in.skip(pos);
            }
        };
    }

    /** Four bytes, big-endian. */
    public final int readInt() throws IOException {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int b = read();
            if (b < 0) throw new EOFException();
            value = value << 8 | b;
        }
        return value;
    }
}
