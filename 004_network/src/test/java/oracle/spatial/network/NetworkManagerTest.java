/*
 * Builds two small networks from the factories afresh in each test, runs NetworkManager's analyses
 * on them and compares the results with hand-worked values. directed() puts a cost on node 3, and
 * path costs include it. square() gives points for the distance limit and an undirected graph for
 * the TSP and k-path tests. The helpers turn results into link IDs in path order, sorted node IDs,
 * costs, or start or end IDs in result order.
 */
package oracle.spatial.network;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/**
 * The analyses through NetworkManager on two small networks, against results worked out by hand.
 *
 * Directed, logical, node 3 costs 1: links 12: 1->2 (1), 23: 2->3 (2), 13: 1->3 (5), 34: 3->4 (1),
 * 24: 2->4 (4.5), 45: 4->5 (3), 35: 3->5 (6); node 6 alone. Paths 1 to 4: 1-2-3-4 costs 5,
 * 1-2-4 5.5, 1-3-4 7.
 *
 * Undirected square of points 1 (0,0), 2 (0,1), 3 (1,1), 4 (1,0): sides 12, 23, 34, 41 cost 1,
 * diagonals 13, 24 cost 1.5; nodes 5 and 6 joined by 56 (2); node 7 alone.
 */
public class NetworkManagerTest
{
  /**
   * Looks both end nodes up by ID, so nodes are added before their links.
   */
  private static void link(Network net, int id, int from, int to, double cost) throws Exception
  {
    net.addLink(NetworkFactory.createLogicalLink(id, null, net.getNode(from), net.getNode(to), cost));
  }

  static Network directed() throws Exception
  {
    Network net = NetworkFactory.createLogicalNetwork("DIRECTED", 1, true, null, null, null, null,
                                                      null, null, false);
    for (int id = 1; id <= 6; id++)
      net.addNode(NetworkFactory.createNode(id));
    net.getNode(3).setCost(1);
    link(net, 12, 1, 2, 1);
    link(net, 23, 2, 3, 2);
    link(net, 13, 1, 3, 5);
    link(net, 34, 3, 4, 1);
    link(net, 24, 2, 4, 4.5);
    link(net, 45, 4, 5, 3);
    link(net, 35, 3, 5, 6);
    return net;
  }

  static Network square() throws Exception
  {
    Network net = NetworkFactory.createSDONetwork("SQUARE", 1, false, 0, 2);
    double[][] points = {{0, 0}, {0, 1}, {1, 1}, {1, 0}, {5, 5}, {6, 5}, {9, 9}};
    // Node i + 1 gets point i; nodes 5 to 7 are not linked to the square, so no path from it
    // reaches them.
    for (int i = 0; i < points.length; i++)
      net.addNode(NetworkFactory.createSDONode(i + 1, null, points[i][0], points[i][1]));
    link(net, 12, 1, 2, 1);
    link(net, 23, 2, 3, 1);
    link(net, 34, 3, 4, 1);
    link(net, 41, 4, 1, 1);
    link(net, 13, 1, 3, 1.5);
    link(net, 24, 2, 4, 1.5);
    link(net, 56, 5, 6, 2);
    return net;
  }

  private static int[] linkIDs(Path path)
  {
    return Arrays.stream(path.getLinkArray()).mapToInt(Link::getID).toArray();
  }

  /**
   * Sorted, so sets of reachable nodes compare whatever their order.
   */
  private static int[] ids(Node[] nodes)
  {
    return Arrays.stream(nodes).mapToInt(Node::getID).sorted().toArray();
  }

  private static double[] costs(Path[] paths)
  {
    return Arrays.stream(paths).mapToDouble(Path::getCost).toArray();
  }

  private static int[] ends(Path[] paths, boolean start)
  {
    return Arrays.stream(paths).mapToInt(p -> (start ? p.getStartNode() : p.getEndNode()).getID()).toArray();
  }

  @Test
  public void shortestPathByAStarAndDijkstraNumbersCachedResults() throws Exception
  {
    Network net = directed();
    // With caching on, the results are numbered 1 and 2 in the order they are computed and are
    // kept in the network.
    net.setTemporaryCachingEnabled(true);
    Path aStar = NetworkManager.shortestPath(net, 1, 4);
    Path dijkstra = NetworkManager.shortestPathDijkstra(net, 1, 4);
    for (Path path : new Path[] {aStar, dijkstra})
    {
      // 1-2-3-4 costs links 1 + 2 + 1 plus node 3's cost 1, so 5; 1-2-4 costs 5.5 and 1-3-4 costs
      // 5 + 1 + 1 = 7.
      assertEquals(5.0, path.getCost(), 0);
      assertArrayEquals(new int[] {12, 23, 34}, linkIDs(path));
    }
    assertEquals(1, aStar.getID());
    assertEquals(2, dijkstra.getID());
    assertSame(dijkstra, net.getPath(2));
    // Node 5 has no outgoing link, so no path leaves it.
    assertNull(NetworkManager.shortestPath(net, 5, 1));
    assertNull(NetworkManager.shortestPathDijkstra(net, 5, 1));

    // Undirected: the diagonal 24 at 1.5 beats two sides at 2.
    Path undirected = NetworkManager.shortestPath(square(), 2, 4);
    assertEquals(1.5, undirected.getCost(), 0);
  }

  @Test
  public void kPathsAreTheCheapestWithoutRepeats() throws Exception
  {
    assertArrayEquals(new double[] {5, 5.5}, costs(NetworkManager.allPaths(directed(), 1, 4, null, 2)), 0);
    // Only three simple paths join 1 and 4, so asking for ten returns three.
    assertArrayEquals(new double[] {5, 5.5, 7}, costs(NetworkManager.allPaths(directed(), 1, 4, null, 10)), 0);

    Path[] all = NetworkManager.allPaths(square(), 1, 3, null, 10);
    // 1-3 is 1.5; 1-2-3 and 1-4-3 are 2; 1-2-4-3 and 1-4-2-3 are 1 + 1.5 + 1 = 3.5; these are all
    // five simple paths.
    assertArrayEquals(new double[] {1.5, 2, 2, 3.5, 3.5}, costs(all), 0);
    HashSet<String> distinct = new HashSet<String>();
    for (Path path : all)
      distinct.add(Arrays.toString(linkIDs(path)));
    assertEquals(5, distinct.size());
  }

  @Test
  public void withinCostKeepsPathsUpToTheLimit() throws Exception
  {
    Network net = directed();
    // Node 3 costs 1 + 2 plus its own 1, giving 4; node 4 at 5 is kept because the limit is met at
    // its value, while node 5 at 8 is not.
    Path[] within = NetworkManager.withinCost(net, 1, 5);
    assertArrayEquals(new int[] {2, 3, 4}, ends(within, false));
    assertArrayEquals(new double[] {1, 4, 5}, costs(within), 0);

    // Into 4: from 3, link 1 plus node 3's cost 1 gives 2; from 2 via 3, 2 + 1 + 1 = 4 beats the
    // direct 4.5; node 1 at 5 lies beyond the limit of 4.
    Path[] reaching = NetworkManager.withinReachingCost(net, 4, 4);
    assertArrayEquals(new int[] {3, 2}, ends(reaching, true));
    assertArrayEquals(new double[] {2, 4}, costs(reaching), 0);

    Path[] all = NetworkManager.shortestPaths(net, 1);
    assertArrayEquals(new int[] {2, 3, 4, 5}, ends(all, false));
    // Node 5 costs 5 + 3 = 8 via 4, against 4 + 6 = 10 via link 35; node 6 is unreachable and
    // absent.
    assertArrayEquals(new double[] {1, 4, 5, 8}, costs(all), 0);
  }

  @Test
  public void nearestNeighborsComeNearestFirst() throws Exception
  {
    Network net = directed();
    Path[] nearest = NetworkManager.nearestNeighbors(net, 1, 2);
    assertArrayEquals(new int[] {2, 3}, ends(nearest, false));
    assertArrayEquals(new double[] {1, 4}, costs(nearest), 0);

    Path[] reaching = NetworkManager.nearestReachingNeighbors(net, 4, 2);
    assertArrayEquals(new int[] {3, 2}, ends(reaching, true));
    assertArrayEquals(new int[] {4, 4}, ends(reaching, false));
  }

  @Test
  public void closedEndGivesNoDijkstraPath() throws Exception
  {
    Network net = directed();
    net.getNode(4).setState(false);
    assertNull(NetworkManager.shortestPathDijkstra(net, 1, 4));
  }

  @Test
  public void tspFindsTheShortestTour() throws Exception
  {
    Network net = square();
    Path closed = NetworkManager.tspPath(net, new int[] {1, 3, 2, 4}, true, true, null);
    // The closed tour goes round the four sides at 1 each, since each diagonal costs 1.5.
    assertEquals(4.0, closed.getCost(), 0);
    assertEquals(4, closed.getNoOfLinks());
    assertEquals(1, closed.getStartNode().getID());
    assertTrue(closed.isClosed());

    Path open = NetworkManager.tspPath(net, new int[] {1, 3, 2, 4}, false, false, null);
    // The open tour uses three sides for a cost of 3 and ends at node 4.
    assertEquals(3.0, open.getCost(), 0);
    assertEquals(4, open.getEndNode().getID());
  }

  @Test
  public void systemConstraintLimitsDepthCostAndDistance() throws Exception
  {
    Network net = directed();
    SystemConstraint depth = new SystemConstraint(net);
    depth.setMaxDepth(2);
    // With two links at most, 1-2-4 at 5.5 is chosen over 1-2-3-4, which has three links.
    assertArrayEquals(new int[] {12, 24}, linkIDs(NetworkManager.shortestPath(net, 1, 4, depth)));
    assertArrayEquals(new int[] {12, 24}, linkIDs(NetworkManager.shortestPathDijkstra(net, 1, 4, depth)));
    // The three-link path at 5 drops out, leaving 1-2-4 and 1-3-4.
    assertArrayEquals(new double[] {5.5, 7}, costs(NetworkManager.allPaths(net, 1, 4, 2, 100, 10)), 0);
    assertEquals(2, AStar.searchAll(new NetNode(net.getNode(1)), new NetNode(net.getNode(4)), 2, 100, 10).length);

    SystemConstraint cost = new SystemConstraint(net);
    cost.setMaxCost(4.5);
    // Every path to 4 costs at least 5, which is above the limit of 4.5.
    assertNull(NetworkManager.shortestPathDijkstra(net, 1, 4, cost));
    assertNull(AStar.searchAll(new NetNode(net.getNode(1)), new NetNode(net.getNode(4)), cost, 10, null, 1));
    // Nodes 2 and 3, at 1 and 4, fit under 4.5; node 4, at 5, does not.
    assertArrayEquals(new int[] {2, 3}, ends(NetworkManager.nearestNeighbors(net, 1, 10, cost), false));
    assertArrayEquals(new int[] {2, 3}, ids(NetworkManager.findReachableNodes(net, 1, cost)));

    SystemConstraint distance = new SystemConstraint(null);
    distance.setMaxDistance(1.0);
    // From node 1 at (0, 0), nodes 2 and 4 lie exactly 1 away and pass; node 3 at (1, 1) is about
    // 1.41 away and is pruned.
    assertArrayEquals(new int[] {2, 4}, ids(NetworkManager.findReachableNodes(square(), 1, distance)));
  }
}
