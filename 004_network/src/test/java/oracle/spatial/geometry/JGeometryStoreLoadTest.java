package oracle.spatial.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import oracle.sql.STRUCT;

import org.junit.Test;

public class JGeometryStoreLoadTest
{
  /** Geometries stored in an SDO_GEOMETRY column of the stand-in database load back unchanged; NULL loads as null. */
  @Test
  public void storedGeometriesLoadBack() throws Exception
  {
    System.setProperty("stubs.db.url", "jdbc:h2:mem:jgeometry;MODE=Oracle;DEFAULT_CONNECTION=TRUE;DB_CLOSE_DELAY=-1");
    JGeometry[] geoms = {
      new JGeometry(0, 256, 255, 511, 0),
      JGeometry.createPoint(new double[] {-122.41, 37.77, 12.5}, 3, 8307),
      new JGeometry(2006, 8307, new int[] {1, 2, 1, 5, 2, 1}, new double[] {0, 0, 1, 1, 2, 2, 3, 3, 4.5, 4})};
    try (Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@127.0.0.1:1521:orcl", "u", "p"))
    {
      conn.createStatement().execute("create table shapes (id number primary key, shape JAVA_OBJECT)");
      PreparedStatement insert = conn.prepareStatement("insert into shapes values (?, ?)");
      for (int i = 0; i <= geoms.length; i++)
      {
        insert.setInt(1, i);
        insert.setObject(2, i < geoms.length ? JGeometry.store(geoms[i], conn) : null);
        insert.executeUpdate();
      }
      ResultSet rs = conn.createStatement().executeQuery("select shape from shapes order by id");
      for (JGeometry geom : geoms)
      {
        rs.next();
        assertEquals(geom.toString(), JGeometry.load((STRUCT) rs.getObject(1)).toString());
      }
      rs.next();
      assertNull(JGeometry.load((STRUCT) rs.getObject(1)));
    }
  }
}
