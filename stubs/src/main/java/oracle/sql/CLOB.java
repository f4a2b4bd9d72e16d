// Stand-in for the database vendor's oracle.sql.CLOB (not available here): a character large object, kept in
// memory as a String (stubs/README.md).
package oracle.sql;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * Keeps the text in memory with 1-based positions; setString pads with spaces when writing past
 * the end.
 */
public class CLOB extends Datum implements java.sql.Clob {
    private static final long serialVersionUID = 1L;
    private String text;

    public CLOB(String text) { this.text = text; }

    @Override public long length() { return text.length(); }

    @Override
    public String getSubString(long pos, int length) {
        int from = (int) Math.min(pos - 1, text.length());
        return text.substring(from, Math.min(text.length(), from + length));
    }

    @Override public Reader getCharacterStream() { return new StringReader(text); }

    @Override public Reader getCharacterStream(long pos, long length) { return new StringReader(getSubString(pos, (int) length)); }

    @Override public String stringValue() { return text; }

    /** Writes {@code s} from 1-based {@code pos}, over what is there; returns the characters written. */
    public int putString(long pos, String s) { return setString(pos, s); }

    @Override
    public int setString(long pos, String s) {
        StringBuilder b = new StringBuilder(text);
        while (b.length() < pos - 1)
            b.append(' ');
        b.replace((int) pos - 1, (int) Math.min(b.length(), pos - 1 + s.length()), s);
        text = b.toString();
        return s.length();
    }

    @Override public int setString(long pos, String s, int offset, int len) { return setString(pos, s.substring(offset, offset + len)); }

    /**
     * Does nothing in this stub, so the text stays usable, whereas java.sql.Clob says calls after
     * free() throw SQLException.
     */
    @Override public void free() {}

    @Override public InputStream getAsciiStream() throws SQLException { throw new SQLFeatureNotSupportedException(); }

    @Override public long position(String pattern, long start) throws SQLException { throw new SQLFeatureNotSupportedException(); }

    @Override public long position(java.sql.Clob pattern, long start) throws SQLException { throw new SQLFeatureNotSupportedException(); }

    @Override public OutputStream setAsciiStream(long pos) throws SQLException { throw new SQLFeatureNotSupportedException(); }

    @Override public Writer setCharacterStream(long pos) throws SQLException { throw new SQLFeatureNotSupportedException(); }

    @Override public void truncate(long len) throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
