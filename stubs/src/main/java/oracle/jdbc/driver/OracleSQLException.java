// Stand-in for the database vendor's oracle.jdbc.driver.OracleSQLException (not available here): a SQLException
// the project throws itself (stubs/README.md).
package oracle.jdbc.driver;

import java.sql.SQLException;

public class OracleSQLException extends SQLException {
    private static final long serialVersionUID = 1L;

    public OracleSQLException(String message) { super(message); }
}
