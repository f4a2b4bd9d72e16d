/*
 * Sends requests down the same path the servlet uses, without HTTP or geocoding. XML text is
 * parsed, converted to a request, answered by one shared RouteServerImplementation and turned back
 * into XML, which is parsed again for the checks. Every request uses pre-geocoded locations built
 * by location. The static parse and location helpers are also used by RouteServerServletTest.
 */
package oracle.spatial.router.server;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;

import oracle.spatial.router.RouterDatabase;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.NodeList;

/** Route and batch route requests through the XML converters and RouteServerImplementation, on the grid network. */
public class RouteServerTest
{
  private static RouteServerImplementation server;

  @BeforeClass
  public static void start() throws Exception
  {
    RouterDatabase.load("routeServerTest");
    // The arguments follow the servlet's init order: connections 1 to 3, maximum speed 34,
    // partition cache 20, highway cost multiplier 2.0, driving side 'R', distance function type
    // geodetic, and partition table partition.
    server = new RouteServerImplementation("jdbc:oracle:thin:@127.0.0.1:1521:orcl", "routeserver", "routeserver",
                                           1, 3, (short) 34, 20, 2.0f, 'R', "geodetic", "partition");
  }

  static XMLDocument parse(String xml) throws Exception
  {
    DOMParser parser = new DOMParser();
    parser.parse(new StringReader(xml));
    return parser.getDocument();
  }

  /**
   * Every location is put on the right side of its edge; percent is the fraction along the edge,
   * so 0.5 is its midpoint.
   */
  static String location(String kind, long id, int edge, double percent)
  {
    return "<" + kind + "><pre_geocoded_location id=\"" + id + "\"><edge_id>" + edge + "</edge_id><percent>" + percent +
           "</percent><side>R</side></pre_geocoded_location></" + kind + ">";
  }

  private static XMLElement route(String preference) throws Exception
  {
    // Meters and seconds make distances comparable with the grid's 100 m blocks, and
    // return_route_geometry asks for the route_geometry element the first test reads.
    String request = "<route_request id=\"3\" route_preference=\"" + preference + "\" return_route_geometry=\"true\"" +
                     " distance_unit=\"meter\" time_unit=\"second\" pre_geocoded_locations=\"true\">" +
                     location("start_location", 1, 25, 0.5) + location("end_location", 2, 700, 0.5) + "</route_request>";
    String reply = XMLHelper4Router.reverse(server.route(XMLHelper4Router.convert(parse(request))));
    return (XMLElement) parse(reply).selectSingleNode("/route_response/route");
  }

  private static String instructions(XMLElement route) throws Exception
  {
    StringBuffer sb = new StringBuffer();
    NodeList segments = route.selectNodes("segment");
    for (int i = 0; i < segments.getLength(); i++)
      sb.append(((XMLElement) segments.item(i)).getAttribute("instruction")).append('\n');
    // Checks that step_count matches the number of segment elements actually written.
    assertEquals(Integer.parseInt(route.getAttribute("step_count")), segments.getLength());
    return sb.toString();
  }

  /** From 2ND ST (edge 25, halfway) to Q AVE (edge 700, halfway): the shortest way stays local, the fastest takes highways. */
  @Test
  public void singleRouteShortestAndFastestWithDirectionsAndGeometry() throws Exception
  {
    XMLElement shortest = route("shortest");
    XMLElement fastest = route("fastest");
    double shortestDistance = Double.parseDouble(shortest.getAttribute("distance"));
    double fastestDistance = Double.parseDouble(fastest.getAttribute("distance"));
    assertEquals(2500, shortestDistance, 1);
    // The fastest route detours onto highways, so it must be more than 100 m longer than the
    // shortest yet take under half its time.
    assertTrue(fastestDistance > shortestDistance + 100);
    assertTrue(Double.parseDouble(fastest.getAttribute("time")) < Double.parseDouble(shortest.getAttribute("time")) / 2);

    String s = instructions(shortest);
    assertTrue(s, s.startsWith("start out on 2ND ST (going east)\n"));
    assertTrue(s, s.endsWith("Q AVE (going north)\n"));
    assertFalse(s, s.contains("I-"));
    String f = instructions(fastest);
    assertTrue(f, f.startsWith("start out on 2ND ST (going east)\n"));
    assertTrue(f, f.contains("merge onto I-"));

    // Detailed geometry from the edges' ordinates, clipped at both loci: it starts halfway along edge 25.
    String[] points = shortest.selectSingleNode("route_geometry/LineString/coordinates").getTextContent().trim().split(" ");
    assertEquals("-71.09331,42.3309", points[0]);
    assertEquals("-71.080536,42.3439385", points[points.length - 1]);
  }

  /** An edge whose street name is missing is named "unknown road" in the directions. */
  @Test
  public void edgeWithoutStreetNameIsAnUnknownRoad() throws Exception
  {
    try (Connection c = DriverManager.getConnection("jdbc:oracle:thin:@127.0.0.1:1521:orcl"))
    {
      // The update has to reach the data the server routes on; the finally block restores the name
      // so later tests that start on edge 25 still see 2ND ST.
      c.createStatement().execute("UPDATE edge_info SET name = NULL WHERE edge_id = 25");
      try
      {
        String s = instructions(route("shortest"));
        assertTrue(s, s.startsWith("start out on unknown road (going east)\n"));
      }
      finally
      {
        c.createStatement().execute("UPDATE edge_info SET name = '2ND ST' WHERE edge_id = 25");
      }
    }
  }

  /** Distances are printed with one decimal, rounded up into the next whole unit from .95. */
  @Test
  public void printsDistancesRoundedToOneDecimal()
  {
    // Going by the expected text, 3.96 prints as 4.0, 2.97 prints as 3.0, and a single step is
    // written in the singular.
    RouteResponse response = new RouteResponse(4, 1, 3.96, 12, new RouteSegment[] {new RouteSegment(1, "go", 2.97, null)});
    assertEquals("RouteResponse 4: 1 step, 4.0 miles in 12 minutes\nRouteSegment 1: go (3.0 miles)", response.toString());
  }

  /** Three destinations, one beyond the cutoff: the two within it come back nearest first. */
  @Test
  public void batchRouteWithCutoffAndSort() throws Exception
  {
    String request = "<batch_route_request id=\"9\" distance_unit=\"meter\" time_unit=\"second\"" +
                     " pre_geocoded_locations=\"true\" cutoff_distance=\"2000\" sort_by_distance=\"true\">" +
                     location("start_location", 1, 1, 0.5) + location("end_location", 10, 360, 0.5) +
                     location("end_location", 11, 5, 0.5) + location("end_location", 12, 400, 0.25) +
                     "</batch_route_request>";
    BatchRouteRequest req = XMLHelper4BatchRouter.convert(parse(request));
    // Allocated here as process does in the servlet; with pre-geocoded locations its entries keep
    // their default values.
    req.errorCodeArray = new int[req.endLocations.length];
    NodeList routes = parse(XMLHelper4BatchRouter.reverse(server.batchRoute(req))).selectNodes("/batch_route_response/route");
    // Destination 10 on edge 360 is about 3500 m away, the distance NetworkRouteTest finds from
    // the same start, so the 2000 m cutoff drops it.
    assertEquals(2, routes.getLength());
    XMLElement nearest = (XMLElement) routes.item(0);
    // Sorted by distance: destination 12, a quarter of the way along edge 400, comes first at 75
    // m, ahead of 11 at 400 m.
    assertEquals("12", nearest.getAttribute("id"));
    assertEquals(75, Double.parseDouble(nearest.getAttribute("distance")), 1);
    assertEquals("11", ((XMLElement) routes.item(1)).getAttribute("id"));
    assertEquals(400, Double.parseDouble(((XMLElement) routes.item(1)).getAttribute("distance")), 1);
  }
}
