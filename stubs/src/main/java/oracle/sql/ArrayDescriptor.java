// Stand-in for the database vendor's oracle.sql.ArrayDescriptor (not available here): names a collection type
// (SDO_LIST_TYPE, MDSYS.STRING_ARRAY, ...). It keeps only the name, from which the element kind is taken; no
// database is asked (stubs/README.md).
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

public class ArrayDescriptor extends TypeDescriptor {
    private static final long serialVersionUID = 1L;

    public ArrayDescriptor(String name, Connection conn) throws SQLException { super(name); }

    public static ArrayDescriptor createDescriptor(String name, Connection conn) throws SQLException {
        return new ArrayDescriptor(name, conn);
    }

    /**
     * The element kind the name tells: Types.VARCHAR for string collections (..._VARCHARARRAY, STRING_ARRAY,
     * SDO_KEYWORDARRAY, CHARACTER VARYING), Types.NUMERIC for number collections (SDO_LIST_TYPE, SDO_NUMBER_ARRAY,
     * ODCINUMBERLIST, INTEGER, ...), Types.OTHER when the name tells neither.
     */
    public int getBaseType() {
        if (getName().matches(".*(CHAR|STRING|KEYWORD).*"))
            return Types.VARCHAR;
        if (getName().matches(".*(NUMBER|NUMERIC|LIST_TYPE|INT|DEC|DOUBLE|REAL|FLOAT).*"))
            return Types.NUMERIC;
        return Types.OTHER;
    }
}
