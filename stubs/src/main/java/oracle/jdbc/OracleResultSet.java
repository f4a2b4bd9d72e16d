// Stand-in for the database vendor's oracle.jdbc.OracleResultSet (not available here): the result sets of the
// stand-in driver implement it (stubs/README.md).
package oracle.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import oracle.sql.ARRAY;
import oracle.sql.BLOB;

public interface OracleResultSet extends ResultSet {
    ARRAY getARRAY(int column) throws SQLException;

    BLOB getBLOB(int column) throws SQLException;
}
