// Stand-in for the database vendor's oracle.sql.TypeDescriptor (not available here): the shared part of
// StructDescriptor and ArrayDescriptor, a SQL type's name (stubs/README.md).
package oracle.sql;

import java.io.Serializable;
import java.sql.SQLException;

public abstract class TypeDescriptor implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;

    TypeDescriptor(String name) throws SQLException {
        if (name == null)
            throw new SQLException("Invalid type name: null");
        this.name = name.toUpperCase();
    }

    public String getName() { return name; }
}
