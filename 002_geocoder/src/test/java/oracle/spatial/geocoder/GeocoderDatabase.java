package oracle.spatial.geocoder;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/** Points the stand-in driver at an in-memory H2 database (new or shared by name) and loads 002's schema and data. */
public class GeocoderDatabase
{
  public static void load(String name) throws Exception
  {
    String url = "jdbc:h2:mem:" + name + ";MODE=Oracle;DEFAULT_CONNECTION=TRUE;DB_CLOSE_DELAY=-1";
    System.setProperty("stubs.db.url", url);
    try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement())
    {
      s.execute("RUNSCRIPT FROM 'classpath:/oracle/spatial/geocoder/schema.sql'");
      s.execute("RUNSCRIPT FROM 'classpath:/oracle/spatial/geocoder/data.sql'");
    }
  }
}
