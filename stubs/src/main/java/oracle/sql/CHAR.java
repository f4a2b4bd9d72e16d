// Stand-in for the database vendor's oracle.sql.CHAR (not available here): a SQL character string
// (stubs/README.md). Its bytes are UTF-8 whatever the character set.
package oracle.sql;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * Holds a Java string; number conversions parse its trimmed text as a BigDecimal and throw
 * SQLException otherwise.
 */
public class CHAR extends Datum {
    private static final long serialVersionUID = 1L;
    private final String value;

    public CHAR(String s, CharacterSet charSet) {
        value = s;
    }

    @Override public String stringValue() { return value; }

    @Override public byte[] getBytes() { return value.getBytes(StandardCharsets.UTF_8); }

    @Override public int intValue() throws SQLException { return number().intValue(); }

    @Override public long longValue() throws SQLException { return number().longValue(); }

    @Override public double doubleValue() throws SQLException { return number().doubleValue(); }

    private BigDecimal number() throws SQLException {
        try {
            return new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            throw new SQLException("Not a number: " + value);
        }
    }

    @Override public Object toJdbc() { return value; }

    @Override public String toString() { return value; }
}
