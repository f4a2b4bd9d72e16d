// Stand-in for the database vendor's oracle.sql.STRUCT (not available here): a value of a SQL object type
// (SDO_GEOMETRY, SDO_GEORASTER, ...), kept as its attributes. The stand-in database keeps such values serialized
// in JAVA_OBJECT columns (stubs/README.md).
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public class STRUCT extends Datum {
    private static final long serialVersionUID = 1L;
    private final Datum[] attributes;

    /** @param attributes Datums, numbers or strings, in the type's attribute order; elements may be null */
    public STRUCT(StructDescriptor descriptor, Connection conn, Object[] attributes) throws SQLException {
        this.attributes = new Datum[attributes.length];
        for (int i = 0; i < attributes.length; i++)
            this.attributes[i] = Datum.of(attributes[i]);
    }

    public Datum[] getOracleAttributes() { return attributes.clone(); }

    /** The attributes as JDBC values: BigDecimal for NUMBER, String for CHAR, other Datums as they are. */
    public Object[] getAttributes() throws SQLException {
        Object[] a = new Object[attributes.length];
        for (int i = 0; i < a.length; i++)
            a[i] = attributes[i] == null ? null : attributes[i].toJdbc();
        return a;
    }
}
