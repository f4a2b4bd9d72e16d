package oracle.spatial.router.test;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;

import oracle.spatial.router.RouterDatabase;

import org.junit.BeforeClass;
import org.junit.Test;

/** The test programs that read the partition table, on the grid network. */
public class DatabaseTestProgramsTest
{
  @BeforeClass
  public static void load() throws Exception
  {
    RouterDatabase.load("databaseTestProgramsTest");
  }

  /** Runs a test program's main and gives what it printed. */
  static String run(Class program, String... args) throws Exception
  {
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try
    {
      program.getMethod("main", String[].class).invoke(null, (Object) args);
    }
    finally
    {
      System.setOut(old);
    }
    return buf.toString();
  }

  /** Every partition of the grid is one connected piece, followed along edge directions and regardless of them. */
  @Test
  public void connectivityAnalyzersCoverEachPartitionInOneIteration() throws Exception
  {
    String out = run(CursoryConnectivityAnalyzer.class);
    for (int p = 0; p <= 4; p++)
      assertTrue(out, out.contains("It took 1 iterations to cover partition " + p + "\n"));
    assertTrue(out, out.contains("Partition 0 has 76 total number of nodes."));
    out = run(UndirectedConnectivityAnalyzer.class, "2");
    assertTrue(out, out.contains("Partition 2 has 100 total number of nodes."));
    assertTrue(out, out.contains("It took 1 iterations to cover partition 2\n"));
  }

  /** A feature id looked up in a partition as a node and as an edge: here node 42 and the highway edge 42 (row 3). */
  @Test
  public void partitionCheckPrintsTheNodeAndTheEdge() throws Exception
  {
    String out = run(PartitionCheck.class, "1", "42");
    assertTrue(out, out.startsWith("Partition has 100 nodes.\nPartition has 400 edges.\n"));
    assertTrue(out, out.contains("Node id: 42\nNode partition_id: 1\n"));
    assertTrue(out, out.contains("Edge start_node_id: 44\nEdge end_node_id: 45\n"));
    assertTrue(out, out.contains("Edge isHighwayEdge? true\nEdge is a NonBoundaryEdge\n"));
  }

  /** Routes from two edges of partition 1 to two of partition 4, one row each, the route line kept as SDO_GEOMETRY. */
  @Test
  public void automatedEngineTesterRecordsEachRoute() throws Exception
  {
    String out = run(AutomatedEngineTester.class, "1", "2", "4", "2");
    assertEquals(out, 4, out.split("About to compute route from edge_id ").length - 1);
    try (Connection c = DriverManager.getConnection("jdbc:oracle:thin:@127.0.0.1:1521:orcl");
         ResultSet rs = c.createStatement().executeQuery(
           "SELECT route_type, miles, minutes, num_segments, route_geometry FROM route_test_instances"))
    {
      int rows = 0;
      while (rs.next())
      {
        rows++;
        assertEquals("SHORTEST", rs.getString(1));
        assertTrue(rs.getDouble(2) > 0.5 && rs.getDouble(3) > 0);
        JGeometry line = JGeometry.load((STRUCT) rs.getObject(5));
        assertEquals(2, line.getType());
        assertEquals(rs.getInt(4) + 1, line.getNumPoints());
      }
      assertEquals(4, rows);
    }
  }
}
