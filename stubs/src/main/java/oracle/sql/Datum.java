// Stand-in for the database vendor's oracle.sql.Datum (not available here): the base of the SQL value classes the
// project passes to and from its stand-in database driver (stubs/README.md).
package oracle.sql;

import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.SQLException;

/** A SQL value. Conversions a value does not support throw SQLException. */
public abstract class Datum implements Serializable {
    private static final long serialVersionUID = 1L;

    public int intValue() throws SQLException { throw unsupported("int"); }

    public long longValue() throws SQLException { throw unsupported("long"); }

    public double doubleValue() throws SQLException { throw unsupported("double"); }

    public String stringValue() throws SQLException { throw unsupported("String"); }

    public byte[] getBytes() throws SQLException { throw unsupported("byte[]"); }

    public InputStream binaryStreamValue() throws SQLException { throw unsupported("InputStream"); }

    /** The value as plain JDBC hands it out (BigDecimal, String, the STRUCT itself, ...). */
    public Object toJdbc() throws SQLException { return this; }

    private SQLException unsupported(String type) {
        return new SQLException("Conversion of " + getClass().getSimpleName() + " to " + type + " not supported");
    }

    /** A Java value as a Datum: Datums stay, numbers become NUMBER, strings CHAR. */
    static Datum of(Object o) throws SQLException {
        if (o == null || o instanceof Datum)
            return (Datum) o;
        if (o instanceof BigDecimal)
            return new NUMBER((BigDecimal) o);
        if (o instanceof Number)
            return new NUMBER(new BigDecimal(o.toString()));
        if (o instanceof String)
            return new CHAR((String) o, null);
        if (o instanceof java.sql.Array)
            return new ARRAY(null, null, o);
        throw new SQLException("No SQL value for " + o.getClass().getName());
    }
}
