// Stand-in for the database vendor's oracle.sql.OPAQUE (not available here): a value of an opaque SQL type;
// oracle.xdb.XMLType is the one the project uses (stubs/README.md).
package oracle.sql;

public abstract class OPAQUE extends Datum {
    private static final long serialVersionUID = 1L;
}
