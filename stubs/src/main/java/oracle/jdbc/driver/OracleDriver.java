// Stand-in for the database vendor's JDBC driver oracle.jdbc.driver.OracleDriver (not available here): takes the
// project's jdbc:oracle:... and jdbc:default:connection: URLs and hands on to the H2 database named by the system
// property stubs.db.url (stubs/README.md).
package oracle.jdbc.driver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver {
    /** The H2 database used when the system property stubs.db.url is not set. */
    private static final String DEFAULT_DB_URL = "jdbc:h2:mem:spatial;MODE=Oracle;DEFAULT_CONNECTION=TRUE;DB_CLOSE_DELAY=-1";

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** jdbc:oracle:thin:@..., jdbc:oracle:oci8:@..., jdbc:oracle:kprb:, jdbc:default:connection: */
    @Override
    public boolean acceptsURL(String url) {
        return url != null && (url.startsWith("jdbc:oracle:") || url.startsWith("jdbc:default:connection:"));
    }

    /**
     * A connection to the H2 database of stubs.db.url: host, port, SID, user and password of the URL are not used.
     * jdbc:oracle:kprb: and jdbc:default:connection: give {@link #defaultConnection()}.
     */
    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        if (url.startsWith("jdbc:oracle:kprb") || url.startsWith("jdbc:default:connection:"))
            return defaultConnection();
        return JdbcProxy.connection(openDatabase(), false);
    }

    /**
     * Inside a Java function H2 runs for SQL (CREATE ALIAS), H2's own connection of that call: the caller's session
     * and transaction; its close() does nothing. Elsewhere a new connection to the database of stubs.db.url.
     * The database keeps a stored procedure's static state per session, H2 per JVM: so that a default connection kept
     * in a static field outlives its call (or was got before any, as when H2 loads the class), it speaks for the call
     * running when it is used, and outside any call for a connection of its own to the database; close() closes only
     * that one, and does nothing for a connection got inside a call.
     */
    public OracleConnection defaultConnection() throws SQLException {
        boolean gotInCall = inCall() != null;
        Connection[] own = {gotInCall ? null : openDatabase()};
        Connection current = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
                new Class<?>[] {Connection.class}, (proxy, m, args) -> {
            Connection c = m.getName().equals("close") ? null : inCall();
            synchronized (own) {
                if (c == null && (own[0] == null || own[0].isClosed()))
                    own[0] = openDatabase();
            }
            try {
                return m.invoke(c != null ? c : own[0], args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
        return JdbcProxy.connection(current, gotInCall);
    }

    /** H2's connection of the Java function call running on this thread, or null. */
    private static Connection inCall() throws SQLException {
        return org.h2.Driver.load().connect("jdbc:default:connection", new Properties());
    }

    private static Connection openDatabase() throws SQLException {
        return org.h2.Driver.load().connect(System.getProperty("stubs.db.url", DEFAULT_DB_URL), new Properties());
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) { return new DriverPropertyInfo[0]; }

    @Override public int getMajorVersion() { return 1; }

    @Override public int getMinorVersion() { return 0; }

    @Override public boolean jdbcCompliant() { return false; }

    @Override public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }
}
