package oracle.spatial.router.engine;

import static org.junit.Assert.*;

import oracle.jdbc.pool.OracleConnectionCacheImpl;
import oracle.spatial.router.RouterDatabase;

import org.junit.Test;

/** The routing engine as the test programs use it, on the grid network. */
public class NetworkRouteTest
{
  @Test
  public void routesAcrossPartitionsOverTheHighways() throws Exception
  {
    RouterDatabase.load("networkRouteTest");
    OracleConnectionCacheImpl cache = new OracleConnectionCacheImpl();
    cache.setURL("jdbc:oracle:oci8:@");
    cache.setMinLimit(1);
    cache.setMaxLimit(3);
    Network network = new Network(cache, 20, "partition");

    // Edge 1 runs east at the south-west corner (partition 1), edge 360 east near the north-east one (partition 4).
    assertEquals(1, network.getPartitionIDOfEdge(1));
    assertEquals(4, network.getPartitionIDOfEdge(360));
    Locus source = new Locus(1, 0.5f, 1);
    Locus destination = new Locus(360, 0.5f, 4);
    Route route = new Route(source, destination);
    route.computeRoute(network, new FastestRouteCostFunction(1.0f, 1.0f),
                       new FastestRouteHeuristicFunction((short) 34, new GeodeticDistanceFunction()));

    EdgeSegment[] segments = route.getEdgeSegments(network);
    assertEquals(1, segments[0].getEdgeID());
    assertEquals(360, segments[segments.length - 1].getEdgeID());
    float distance = 0, time = 0;
    boolean highway = false;
    for (int i = 0; i < segments.length; i++)
    {
      distance += segments[i].getDistance();
      time += segments[i].getTime();
      highway |= segments[i].getLevel() == 1;
      if (i > 0)
      {
        assertEquals(segments[i - 1].getEndX(), segments[i].getStartX(), 0);
        assertEquals(segments[i - 1].getEndY(), segments[i].getStartY(), 0);
      }
    }
    // 18 + 18 blocks of 100 m less the two half edges; the highways make it faster than at 10 m/s.
    assertEquals(3500, route.getTotalDistance(), 1);
    assertEquals(route.getTotalDistance(), distance, 0.5);
    assertEquals(route.getTotalTime(), time, 0.5);
    assertTrue(highway);
    assertTrue(route.getTotalTime() < 3500 / 10 / 2);
    assertNotNull(route.getHighwayStartNodeCoordinates());
    assertTrue(route.getSourceAreaMBR().containsPoint(segments[0].getStartX(), segments[0].getStartY()));
    assertTrue(route.getTotalNumNodesExpanded() > 0);

    // Both loci on one edge: the stretch between them, as one segment.
    Route sameEdge = new Route(new Locus(3, 0.2f, 1), new Locus(3, 0.7f, 1));
    sameEdge.computeRoute(network, new ShortestRouteCostFunction(1.0f, 1.0f),
                          new ShortestRouteHeuristicFunction(new GeodeticDistanceFunction()));
    assertEquals(50, sameEdge.getTotalDistance(), 0.5);
    assertEquals(1, sameEdge.getEdgeSegments(network).length);
  }
}
