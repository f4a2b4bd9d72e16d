package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Hands out database connections and takes them back for reuse. Made with a connection (one the
 * database gave a stored procedure), it hands out that one and never closes it.
 */
public class ConnectionManager
{
  private Connection supplied = null;
  private final ArrayList free = new ArrayList();
  private final ArrayList opened = new ArrayList();

  public ConnectionManager()
  {
  }

  public ConnectionManager(Connection connection)
  {
    supplied = connection;
  }

  /**
   * A free connection to the database the arguments name (URL as GeocoderConfig.getConnStr builds
   * it), or a new one.
   */
  public synchronized Connection getConnection(String host, String port, String sid, String user,
                                               String password, String mode) throws SQLException
  {
    if (supplied != null)
      return supplied;
    while (free.size() > 0)
    {
      Connection c = (Connection) free.remove(free.size() - 1);
      if (!c.isClosed())
        return c;
      opened.remove(c);
    }
    String url = GeocoderConfig.getConnStr(mode, host, port, sid);
    if (url == null)
      throw new SQLException("No connection string for database mode " + mode);
    Connection c = DriverManager.getConnection(url, user, password);
    opened.add(c);
    return c;
  }

  /** Takes a connection back for reuse; one the caller closed is dropped. */
  public synchronized void release(Connection connection) throws SQLException
  {
    if (connection == supplied || !opened.contains(connection))
      return;
    if (connection.isClosed())
      opened.remove(connection);
    else if (!free.contains(connection))
      free.add(connection);
  }

  /** Closes every connection this manager opened. */
  public synchronized void closeAll()
  {
    for (int i = 0; i < opened.size(); i++)
    {
      try
      {
        ((Connection) opened.get(i)).close();
      }
      catch (SQLException e)
      {
      }
    }
    opened.clear();
    free.clear();
  }
}
