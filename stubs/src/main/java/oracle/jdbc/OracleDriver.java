// Stand-in for the database vendor's oracle.jdbc.OracleDriver (not available here): the same driver as
// oracle.jdbc.driver.OracleDriver, under the name some callers import (stubs/README.md).
package oracle.jdbc;

public class OracleDriver extends oracle.jdbc.driver.OracleDriver {
}
