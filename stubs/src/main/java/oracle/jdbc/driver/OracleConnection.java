// Stand-in for the database vendor's oracle.jdbc.driver.OracleConnection (not available here): the connections of
// the stand-in driver implement it (stubs/README.md).
package oracle.jdbc.driver;

import java.sql.Connection;

public interface OracleConnection extends Connection {
}
