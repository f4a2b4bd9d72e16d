// Stand-in for the database vendor's oracle.jdbc.driver.OracleCallableStatement (not available here): the
// statements of the stand-in driver's prepareCall implement it (stubs/README.md).
package oracle.jdbc.driver;

import java.sql.CallableStatement;
import java.sql.SQLException;
import oracle.sql.ARRAY;

public interface OracleCallableStatement extends CallableStatement {
    void setARRAY(int index, ARRAY array) throws SQLException;

    ARRAY getARRAY(int index) throws SQLException;
}
