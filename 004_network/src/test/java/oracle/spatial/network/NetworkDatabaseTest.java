/*
 * Runs network reads, writes and searches against an H2 database in Oracle mode, which the schema
 * and seed scripts fill before every test. Each test builds or reads a Network through
 * NetworkManager. It then checks the result in one of two ways: against the network it wrote,
 * using the ID-and-field comparison below, or against the same analysis done in memory. In the
 * second case, the searches that take a connection (ShortestPathAStar and Bfs) must give the same
 * costs and the same link order. The console output of two main methods is captured and searched
 * for the paths they print.
 */
package oracle.spatial.network;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.spatial.geometry.JGeometry;

import org.h2.tools.RunScript;
import org.junit.Before;
import org.junit.Test;

/**
 * Networks in the database through the stand-in driver, on the shipped schema and seed (SF_NET:
 * 30 nodes in a 6 x 5 grid, partitions 1 and 2 of three columns each; NYC_NET).
 */
public class NetworkDatabaseTest
{
  /**
   * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its connections close, so its
   * contents outlast a single test; the tests that add a schema or a column guard against what an
   * earlier test left.
   */
  private static final String URL = "jdbc:h2:mem:network004;MODE=Oracle;DEFAULT_CONNECTION=TRUE;DB_CLOSE_DELAY=-1";
  /**
   * Two node IDs of SF_NET used as the ends of searches; the partition test expects the first one
   * in partition 1.
   */
  private static final int SW = 48519488, NE = 48530441;
  private Connection conn;

  @Before
  public void load() throws Exception
  {
    // The property names the H2 database, and it is set before the connection on the next line is
    // opened.
    System.setProperty("stubs.db.url", URL);
    conn = DriverManager.getConnection("jdbc:oracle:thin:@127.0.0.1:1521:net", "u", "p");
    // The schema script runs before the seed; both are loaded as resources next to this class.
    for (String script : new String[] {"schema.sql", "data.sql"})
      RunScript.execute(conn, new InputStreamReader(getClass().getResourceAsStream(script), "UTF-8"));
  }

  /**
   * Sorted IDs let two networks be compared whatever the order of their arrays; a null array
   * counts as empty, and any element that is neither Node nor Link is cast to Path.
   */
  private static int[] ids(Object[] elements)
  {
    return (elements == null) ? new int[0] : Arrays.stream(elements).mapToInt(
      e -> (e instanceof Node) ? ((Node)e).getID() : (e instanceof Link) ? ((Link)e).getID() : ((Path)e).getID())
      .sorted().toArray();
  }

  /**
   * Declared here, this method hides Assert.assertSame inside the class. The ID sets are compared
   * first, so each later lookup by ID on the actual network finds its element.
   */
  private static void assertSame(Network expected, Network actual) throws Exception
  {
    assertArrayEquals(ids(expected.getNodeArray()), ids(actual.getNodeArray()));
    assertArrayEquals(ids(expected.getLinkArray()), ids(actual.getLinkArray()));
    assertArrayEquals(ids(expected.getPathArray()), ids(actual.getPathArray()));
    assertEquals(expected.isDirected(), actual.isDirected());
    assertEquals(expected.hasNodeCost(), actual.hasNodeCost());
    for (Node n : expected.getNodeArray())
    {
      Node m = actual.getNode(n.getID());
      assertEquals(n.getName(), m.getName());
      assertEquals(n.getCost(), m.getCost(), 0);
      assertEquals(n.getState(), m.getState());
      assertEquals(n.getOrd(0), m.getOrd(0), 0);
      assertEquals(n.getOrd(1), m.getOrd(1), 0);
      // Only whether a parent is set is compared, not which node it is.
      assertEquals(n.getParentNode() == null, m.getParentNode() == null);
    }
    for (Link l : expected.getLinkArray())
    {
      Link k = actual.getLink(l.getID());
      assertEquals(l.getStartNode().getID(), k.getStartNode().getID());
      assertEquals(l.getEndNode().getID(), k.getEndNode().getID());
      assertEquals(l.getCost(), k.getCost(), 0);
      assertEquals(l.getDuration(), k.getDuration(), 0);
      assertEquals(l.getState(), k.getState());
      assertEquals(l.getType(), k.getType());
      // A geometry is compared only when the expected link has one, and its ordinates must match
      // exactly.
      if (l.getGeometry() != null)
        assertArrayEquals(l.getGeometry().getOrdinatesArray(), k.getGeometry().getOrdinatesArray(), 0);
    }
    // Paths are walked from the actual network; a path found only in the expected one has already
    // failed the path ID comparison.
    for (Path p : (actual.getPathArray() == null) ? new Path[0] : actual.getPathArray())
      assertArrayEquals(ids(expected.getPath(p.getID()).getLinkArray()), ids(p.getLinkArray()));
  }

  @Test
  public void writtenNetworkReadsBackEqual() throws Exception
  {
    Network net = NetworkFactory.createSDONetwork("ROUND_TRIP", 1, true, 0, 2);
    for (int i = 1; i <= 4; i++)
      net.addNode(NetworkFactory.createSDONode(i, "n" + i, i, i % 2));
    // Node cost, state, parent and link type are each set on one element only, so losing any of
    // them on the round trip shows up in assertSame.
    net.getNode(2).setCost(1.5);
    net.getNode(4).setState(false);
    net.getNode(3).setParentNode(net.getNode(1));
    // Link 10 + i joins node i to node i + 1 with cost i and a three-point line whose ends lie on
    // those nodes; for example, link 11 runs (1, 1), (1.5, 5), (2, 0).
    for (int i = 1; i <= 3; i++)
      net.addLink(NetworkFactory.createSDOLink(10 + i, null, net.getNode(i), net.getNode(i + 1), i,
        JGeometry.createLinearLineString(new double[] {i, i % 2, i + 0.5, 5, i + 1, (i + 1) % 2}, 2, 0)));
    net.getLink(12).setType("bridge");
    Path path = NetworkFactory.createPath(net.getNode(1), net.getNode(3),
                                          new Link[] {net.getLink(11), net.getLink(12)});
    // The ID is set before addPath, and assertSame looks the path up by this ID.
    path.setID(1);
    net.addPath(path);
    NetworkManager.writeNetwork(conn, net);
    // The name is given in lower case here and still validates.
    assertEquals("TRUE", NetworkManager.validateNetworkSchema(conn, "round_trip"));
    // The flag on this read is what allows the network to be written back; the last write in this
    // test, on a network read without it, must fail.
    Network read = NetworkManager.readNetwork(conn, "ROUND_TRIP", true);
    assertSame(net, read);
    // Just after a read, the network reports no unsaved changes.
    assertFalse(read.isModified());

    // changes on the network read: a link deleted, a node and a link added, a cost changed
    read.deleteLink(13);
    read.addNode(NetworkFactory.createSDONode(5, "n5", 9, 9));
    read.addLink(NetworkFactory.createSDOLink(14, null, read.getNode(1), read.getNode(5), 7, null));
    read.getLink(11).setCost(0.5);
    // Deleting path 1 leaves no paths, which the second comparison must also find on the reread
    // network.
    read.deletePath(1);
    NetworkManager.writeNetwork(conn, read);
    Network again = NetworkManager.readNetwork(conn, "ROUND_TRIP");
    assertSame(read, again);
    // Link 14 is now the highest ID, because link 13, the highest before, was deleted.
    assertEquals(14, again.getMaxLinkID());
    // again was read with the two-argument read, so writing it is expected to throw
    // NetworkDataException.
    try
    {
      NetworkManager.writeNetwork(conn, again);
      fail("a network read read-only was written");
    }
    catch (NetworkDataException e)
    {
    }
  }

  @Test
  public void filteredAndPartitionReads() throws Exception
  {
    Network whole = NetworkManager.readNetwork(conn, "SF_NET");
    assertEquals(30, whole.getNoOfNodes());
    // 49 matches one link per pair of grid neighbours: 5 rows of 5 links plus 6 columns of 4.
    assertEquals(49, whole.getNoOfLinks());
    assertEquals(2, whole.getNoOfPartitions());
    assertEquals(1, whole.getPath(1).getID());

    // the southern two streets; links within them, or also the links leaving them
    Network south = NetworkManager.readNetwork(conn, "SF_NET", true, null, "NODE_NAME LIKE '%Market St' OR "
                                               + "NODE_NAME LIKE '%Mission St'", null, null, true);
    // Two streets of six nodes give 12; the 16 links split as 5 along each street plus 6 joining
    // the two, read with the last flag true.
    assertEquals(12, south.getNoOfNodes());
    assertEquals(5 + 5 + 6, south.getNoOfLinks());
    assertEquals(1, south.getNoOfPaths());
    // NE is the highest node ID among these twelve.
    assertEquals(NE, south.getMaxNodeID());
    Network leaving = NetworkManager.readNetwork(conn, "SF_NET", true, null, "NODE_NAME LIKE '%Market St'",
                                                 "LINK_NAME IN ('Market St', '1st St')", "PATH_ID > 1", false);
    assertEquals(6 + 4, leaving.getNoOfNodes());
    assertEquals(5 + 4, leaving.getNoOfLinks());
    // The PATH_ID > 1 filter leaves no path, whereas the read above kept one.
    assertEquals(0, leaving.getNoOfPaths());

    Network partition = NetworkManager.readNetworkByNodePartition(conn, "SF_NET", 2, true, null);
    assertTrue(partition.isPartition());
    assertEquals(2, partition.getPartitionID());
    // Partition 2 has three columns of 5 nodes, and the read also brings the 5 partition-1 nodes
    // linked across the boundary; the 27 links match 2 per row over 5 rows, 3 columns of 4 and one
    // crossing link per row.
    assertEquals(15, partition.getNodesByPartitionID(2).size());
    assertEquals(5, partition.getNodesByPartitionID(1).size());
    assertEquals(10 + 12 + 5, partition.getNoOfLinks());
    // By link partition, only the 22 links inside partition 2 and their 15 nodes come back,
    // without the crossing links.
    Network byLink = NetworkManager.readNetworkByLinkPartition(conn, "SF_NET", 2, false, null);
    assertEquals(10 + 12, byLink.getNoOfLinks());
    assertEquals(15, byLink.getNoOfNodes());
    assertEquals(1, NetworkPartition.getNodePartitionID(conn, "SF_NET", SW));
    // Even with 1 as the third argument, this read returns all 30 nodes.
    assertEquals(30, NetworkManager.readNetwork(conn, "SF_NET", 1, false).getNoOfNodes());
  }

  @Test
  public void partitionedShortestPathEqualsInMemory() throws Exception
  {
    Network whole = NetworkManager.readNetwork(conn, "SF_NET");
    // Three start and end pairs, taken two at a time by the loop below.
    int[] ends = {SW, NE, 48520102, 48520323, 48520068, 48520425};
    for (int i = 0; i + 1 < ends.length; i += 2)
    {
      Path inMemory = NetworkManager.shortestPath(whole, ends[i], ends[i + 1]);
      Path partitioned = ShortestPathAStar.shortestPath(conn, "SF_NET", ends[i], ends[i + 1]);
      // Costs may differ by rounding, but the links must come in the same order.
      assertEquals(inMemory.getCost(), partitioned.getCost(), 1e-9);
      assertArrayEquals(Arrays.stream(inMemory.getLinkArray()).mapToInt(Link::getID).toArray(),
                        Arrays.stream(partitioned.getLinkArray()).mapToInt(Link::getID).toArray());
    }
    // Both sides are maps from end node ID to cost, so the results match whatever their order.
    assertEquals(costs(NetworkManager.withinCost(whole, SW, 700)), Bfs.withinCost(conn, "SF_NET", SW, 700));
    assertEquals(costs(NetworkManager.nearestNeighbors(whole, NE, 4)), Bfs.nearestNeighbors(conn, "SF_NET", NE, 4));
    // 29 is every node of the grid except the start.
    assertEquals(29, Bfs.findReachableNodes(conn, "SF_NET", SW, null, Integer.MAX_VALUE, Integer.MAX_VALUE).length);
    assertEquals(29, Bfs.findReachingNodes(conn, "SF_NET", NE, null, Integer.MAX_VALUE, Integer.MAX_VALUE).length);
  }

  /**
   * The timeout fails the test if a search does not end once link 1001 costs nothing.
   */
  @Test(timeout = 20000)
  public void connectionSearchTakesZeroCostsAndDepthLimits() throws Exception
  {
    conn.createStatement().executeUpdate("UPDATE SF_NET_LINK SET COST = 0 WHERE LINK_ID = 1001");
    Network whole = NetworkManager.readNetwork(conn, "SF_NET");
    assertEquals(costs(NetworkManager.withinCost(whole, SW, 700)), Bfs.withinCost(conn, "SF_NET", SW, 700));
    // The constraint uses nothing from the network, so null is passed.
    SystemConstraint depth = new SystemConstraint((Network)null);
    depth.setMaxDepth(2);
    // With at most two links from NE, 5 nodes are found, as for a grid corner: 2 one link away and
    // 3 two links away.
    assertEquals(5, Bfs.withinCost(conn, "SF_NET", NE, 1e9, depth).size());
  }

  @Test
  public void writtenPartitionsServeTheConnectionSearch() throws Exception
  {
    Statement st = conn.createStatement();
    // IF NOT EXISTS keeps this from failing when the column is already there.
    st.executeUpdate("ALTER TABLE SF_NET_NODE ADD COLUMN IF NOT EXISTS COST NUMBER");
    st.executeUpdate("UPDATE SF_NET_NODE SET COST = MOD(NODE_ID, 7) / 2");
    // Naming the column in the metadata makes the reads below load node costs, so node costs enter
    // both searches compared at the end.
    st.executeUpdate("UPDATE NETWORK_METADATA SET NODE_COST_COLUMN = 'COST' WHERE NETWORK = 'SF_NET'");
    Network net = NetworkManager.readNetwork(conn, "SF_NET", true);
    int added = 48520090, deleted = 48520136;
    net.addNode(NetworkFactory.createSDONode(added, "7th St & Market St", -122.408, 37.77));
    // The partition is set on the node so that the write records it; getNodePartitionID checks
    // this below.
    net.getNode(added).setPartitionID(2);
    net.getNode(added).setCost(4.25);
    // Link 1090 joins an existing node to the new one, which makes the new node reachable from SW.
    net.addLink(NetworkFactory.createSDOLink(1090, "Market St", net.getNode(48520085), net.getNode(added), 170, null));
    // The deleted node must lose its row in SF_NET_PART, which the count below checks.
    net.deleteNode(deleted);
    NetworkManager.writeNetwork(conn, net);

    assertEquals(2, NetworkPartition.getNodePartitionID(conn, "SF_NET", added));
    PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM SF_NET_PART WHERE NODE_ID = ?");
    ps.setInt(1, deleted);
    ResultSet rs = ps.executeQuery();
    rs.next();
    assertEquals(0, rs.getInt(1));
    // The in-memory path comes from a fresh read of what was written, not from net, so both
    // searches work on the stored data.
    Path inMemory = NetworkManager.shortestPath(NetworkManager.readNetwork(conn, "SF_NET"), SW, added);
    Path partitioned = ShortestPathAStar.shortestPath(conn, "SF_NET", SW, added);
    assertArrayEquals(Arrays.stream(inMemory.getNodeArray()).mapToInt(Node::getID).toArray(),
                      Arrays.stream(partitioned.getNodeArray()).mapToInt(Node::getID).toArray());
    assertEquals(inMemory.getCost(), partitioned.getCost(), 1e-9);
  }

  @Test
  public void networkMadeForAnOwnerReadsBackByThatOwner() throws Exception
  {
    Statement st = conn.createStatement();
    // Dropping first lets the test run again on a database that may still hold OWN.
    st.executeUpdate("DROP SCHEMA IF EXISTS OWN CASCADE");
    st.executeUpdate("CREATE SCHEMA OWN");
    // WHERE 1 = 0 copies the columns of NETWORK_METADATA into OWN without any rows.
    st.executeUpdate("CREATE TABLE OWN.NETWORK_METADATA AS SELECT * FROM NETWORK_METADATA WHERE 1 = 0");
    // OWN is passed as the owner, and the read below names the same owner.
    Network net = NetworkFactory.createLogicalNetwork("OWNED", 1, true, null, null, null, null, null, "OWN", false);
    net.addNode(NetworkFactory.createNode(1));
    net.addNode(NetworkFactory.createNode(2));
    net.addLink(NetworkFactory.createLogicalLink(3, null, net.getNode(1), net.getNode(2), 2.5));
    NetworkManager.writeNetwork(conn, net);
    Network read = NetworkManager.readNetwork(conn, "OWNED", false, "OWN", null, null, null, false);
    assertEquals(2, read.getNoOfNodes());
    assertEquals(2.5, read.getLink(3).getCost(), 0);
  }

  /**
   * The end node ID of each path and its cost.
   */
  private static Map<Integer,Double> costs(Path[] paths)
  {
    // Collectors.toMap throws IllegalStateException if two paths end at the same node.
    return Arrays.stream(paths).collect(Collectors.toMap(p -> p.getEndNode().getID(), Path::getCost));
  }

  /**
   * Runs a main method with System.out sent to a buffer and returns what it printed.
   */
  private static String run(Runnable main)
  {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // Autoflush set to true pushes each println into the buffer.
    System.setOut(new PrintStream(buffer, true));
    try
    {
      main.run();
    }
    finally
    {
      // Restored in finally, so a failing main does not leave System.out redirected for later
      // tests.
      System.setOut(out);
    }
    // Decoded with the platform default charset.
    return buffer.toString();
  }

  @Test
  public void mainsPrintTheirPaths() throws Exception
  {
    String printed = run(() -> ShortestPathAStar.main(new String[0]));
    assertTrue(printed, printed.contains("All Paths: 10"));
    // Splitting on the escaped pattern gives one piece more than it has matches, so length minus 1
    // counts the printed (SW->NE) ( occurrences.
    assertEquals(printed, 10, printed.split("\\(" + SW + "->" + NE + "\\) \\(").length - 1);
    printed = run(() -> TspPath.main(new String[0]));
    // The TSP tour prints as starting and ending at the same node.
    assertTrue(printed, printed.contains("TSP Path: Path[1]: 39974859->39974859 cost "));
  }
}
