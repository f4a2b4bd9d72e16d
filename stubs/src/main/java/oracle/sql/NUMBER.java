// Stand-in for the database vendor's oracle.sql.NUMBER (not available here): a SQL number (stubs/README.md).
package oracle.sql;

import java.math.BigDecimal;

/** A SQL NUMBER, kept as a BigDecimal. */
public class NUMBER extends Datum {
    private static final long serialVersionUID = 1L;
    private final BigDecimal value;

    public NUMBER(int i) { value = BigDecimal.valueOf(i); }

    public NUMBER(double d) { value = BigDecimal.valueOf(d); }

    public NUMBER(BigDecimal b) { value = b; }

    public int sign() { return value.signum(); }

    @Override public int intValue() { return value.intValue(); }

    @Override public long longValue() { return value.longValue(); }

    @Override public double doubleValue() { return value.doubleValue(); }

    @Override public String stringValue() { return value.toPlainString(); }

    @Override public Object toJdbc() { return value; }

    @Override public String toString() { return stringValue(); }
}
