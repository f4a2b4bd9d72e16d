// Stand-in for the database vendor's oracle.sql.BLOB (not available here): a binary large object, kept in memory.
// One read from a table row by the stand-in driver writes back to that row when an output stream on it closes
// (stubs/README.md).
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

public class BLOB extends Datum implements java.sql.Blob {
    private static final long serialVersionUID = 1L;
    private byte[] data;
    private transient Connection conn;
    private transient String update;
    private transient Object key;

    /** A BLOB of no row (a temporary one). */
    public BLOB(byte[] data) { this.data = data.clone(); }

    /**
     * A BLOB of a row: each write runs {@code update} on {@code conn} with the whole new content as bind 1 and
     * {@code key} as bind 2, e.g. {@code UPDATE "S"."T" SET "C" = ? WHERE _ROWID_ = ?}.
     */
    public BLOB(byte[] data, Connection conn, String update, Object key) {
        this(data);
        this.conn = conn;
        this.update = update;
        this.key = key;
    }

    @Override public long length() { return data.length; }

    @Override public byte[] getBytes() { return data.clone(); }

    @Override
    public byte[] getBytes(long pos, int length) {
        int from = (int) Math.min(pos - 1, data.length);
        byte[] b = new byte[Math.min(length, data.length - from)];
        System.arraycopy(data, from, b, 0, b.length);
        return b;
    }

    /** Copies up to {@code length} bytes from 1-based {@code pos} into {@code buffer}; returns how many. */
    public int getBytes(long pos, int length, byte[] buffer) {
        byte[] b = getBytes(pos, length);
        System.arraycopy(b, 0, buffer, 0, b.length);
        return b.length;
    }

    @Override public InputStream getBinaryStream() { return new ByteArrayInputStream(data); }

    @Override public InputStream binaryStreamValue() { return getBinaryStream(); }

    @Override
    public InputStream getBinaryStream(long pos, long length) {
        return new ByteArrayInputStream(data, (int) pos - 1, (int) length);
    }

    /** Preferred size of the chunks written to the BLOB. */
    public int getBufferSize() { return 8192; }

    /**
     * A stream writing from position 1: the bytes written replace the first bytes of the content and the rest stays.
     * The content, and the row of a row's BLOB, change when the stream closes.
     */
    public OutputStream getBinaryOutputStream() { return setBinaryStream(1); }

    @Override
    public OutputStream setBinaryStream(long pos) {
        return new ByteArrayOutputStream() {
            private boolean closed;

            @Override
            public void close() throws IOException {
                if (closed)
                    return;
                closed = true;
                try {
                    setBytes(pos, toByteArray());
                } catch (SQLException e) {
                    throw new IOException(e);
                }
            }
        };
    }

    @Override
    public int setBytes(long pos, byte[] bytes) throws SQLException {
        return setBytes(pos, bytes, 0, bytes.length);
    }

    @Override
    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        int at = (int) pos - 1;
        byte[] d = new byte[Math.max(data.length, at + len)];
        System.arraycopy(data, 0, d, 0, data.length);
        System.arraycopy(bytes, offset, d, at, len);
        data = d;
        if (update != null) {
            try (PreparedStatement ps = conn.prepareStatement(update)) {
                ps.setBytes(1, data);
                ps.setObject(2, key);
                ps.executeUpdate();
            }
        }
        return len;
    }

    /** Nothing to free: the content is garbage collected. */
    public void freeTemporary() {}

    @Override public void free() {}

    @Override public long position(byte[] pattern, long start) throws SQLException { throw new SQLFeatureNotSupportedException(); }

    @Override public long position(java.sql.Blob pattern, long start) throws SQLException { throw new SQLFeatureNotSupportedException(); }

    @Override public void truncate(long len) throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
