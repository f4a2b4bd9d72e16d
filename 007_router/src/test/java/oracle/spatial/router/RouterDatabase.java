package oracle.spatial.router;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;

import org.h2.tools.RunScript;

/** Points the stand-in driver at a new in-memory H2 database holding 007's schema and grid network. */
public class RouterDatabase
{
  public static void load(String name) throws Exception
  {
    String url = "jdbc:h2:mem:" + name + ";MODE=Oracle;DEFAULT_CONNECTION=TRUE;DB_CLOSE_DELAY=-1";
    System.setProperty("stubs.db.url", url);
    try (Connection c = DriverManager.getConnection(url))
    {
      for (String script : new String[] {"schema.sql", "data.sql"})
        RunScript.execute(c, new InputStreamReader(
          RouterDatabase.class.getResourceAsStream("/oracle/spatial/router/" + script), StandardCharsets.UTF_8));
    }
  }
}
