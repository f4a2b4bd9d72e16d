// Stand-in for the database vendor's oracle.sql.StructDescriptor (not available here): names the object type of a
// STRUCT (SDO_GEOMETRY, SDO_GEORASTER, ...). It keeps only the name; no database is asked (stubs/README.md).
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public class StructDescriptor extends TypeDescriptor {
    private static final long serialVersionUID = 1L;

    public StructDescriptor(String name, Connection conn) throws SQLException { super(name); }

    public static StructDescriptor createDescriptor(String name, Connection conn) throws SQLException {
        return new StructDescriptor(name, conn);
    }
}
