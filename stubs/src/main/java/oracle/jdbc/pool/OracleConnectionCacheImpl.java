// Stand-in for the database vendor's connection cache oracle.jdbc.pool.OracleConnectionCacheImpl (not available
// here): hands out connections of the stand-in driver (stubs/README.md) and takes them back on close().
package oracle.jdbc.pool;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import oracle.jdbc.driver.OracleConnection;

/** Keeps up to the max limit of returned connections for reuse; one returned beyond that is closed. */
public class OracleConnectionCacheImpl {
    private String url;
    private String user;
    private String password;
    private int minLimit;
    private int maxLimit = 1;
    private int cacheScheme;
    private String networkProtocol;
    private final Deque<Connection> idle = new ArrayDeque<>();

    public void setURL(String url) { this.url = url; }

    public void setUser(String user) { this.user = user; }

    public void setPassword(String password) { this.password = password; }

    public void setMinLimit(int minLimit) { this.minLimit = minLimit; }

    public void setMaxLimit(int maxLimit) { this.maxLimit = maxLimit; }

    public void setCacheScheme(int cacheScheme) { this.cacheScheme = cacheScheme; }

    public void setNetworkProtocol(String networkProtocol) { this.networkProtocol = networkProtocol; }

    /** A cached connection, else a new one; its close() hands it back to the cache. */
    public synchronized Connection getConnection() throws SQLException {
        Connection c = idle.poll();
        Connection real = c != null ? c : DriverManager.getConnection(url, user, password);
        boolean[] closed = {false};
        return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {OracleConnection.class},
            (self, m, args) -> {
                switch (m.getName()) {
                case "close":
                    if (!closed[0])
                        giveBack(real);
                    closed[0] = true;
                    return null;
                case "isClosed":
                    return closed[0];
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                default:
                    try {
                        return m.invoke(real, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }
            });
    }

    private synchronized void giveBack(Connection c) throws SQLException {
        if (idle.size() < maxLimit && !c.isClosed())
            idle.push(c);
        else
            c.close();
    }
}
