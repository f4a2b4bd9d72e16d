/*
 * Starts 002's geocoder server and a Jetty server holding RouteServerServlet, then posts route and
 * batch requests over HTTP and checks the XML replies. The servlet gets the init parameters from
 * the first servlet element of web.xml. The database, the geocoder and Jetty are shared by every
 * test in the class: start sets them up once and stop shuts them down. Requests are built with
 * RouteServerTest's location and parse helpers, so the pre-geocoded edges here belong to the same
 * grid network used there.
 */
package oracle.spatial.router.server;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import oracle.spatial.geocoder.GeocoderServer;
import oracle.spatial.router.RouterDatabase;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLElement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** The route server front in Jetty, set up as the shipped web.xml says, answering POSTed xml_request forms. */
public class RouteServerServletTest
{
  private static Server jetty;
  private static Server geocoder;
  private static String url;

  @BeforeClass
  public static void start() throws Exception
  {
    // A database under its own name, so this class's data stays apart from the in-memory databases
    // of the other test classes.
    RouterDatabase.load("routeServerServletTest");
    geocoder = GeocoderServer.start("routeServerServletTest");
    DOMParser parser = new DOMParser();
    // The relative path is resolved against the working directory, so the test must run from the
    // directory that holds 007_router.
    parser.parse(new InputSource(new File("007_router/src/main/webapp/WEB-INF/web.xml").toURI().toString()));
    XMLElement servlet = (XMLElement) parser.getDocument().getElementsByTagName("servlet").item(0);
    ServletHolder holder = new ServletHolder(RouteServerServlet.class);
    NodeList params = servlet.getElementsByTagName("init-param");
    // Each init-param is copied by name, so the servlet gets the same connection, limit and table
    // settings a deployment would.
    for (int i = 0; i < params.getLength(); i++)
    {
      XMLElement param = (XMLElement) params.item(i);
      holder.setInitParameter(param.getElementsByTagName("param-name").item(0).getTextContent(),
                              param.getElementsByTagName("param-value").item(0).getTextContent());
    }
    // Set after the loop, so it replaces any geocoder_url from web.xml with the address of the
    // geocoder just started.
    holder.setInitParameter("geocoder_url", GeocoderServer.url(geocoder) + "gcserver");
    // Confirms that the first servlet element really describes this servlet; otherwise the copied
    // parameters would belong to a different one.
    assertEquals(RouteServerServlet.class.getName(),
                 servlet.getElementsByTagName("servlet-class").item(0).getTextContent());
    jetty = new Server();
    ServerConnector connector = new ServerConnector(jetty);
    connector.setHost("127.0.0.1");
    // Port 0 lets the system pick a free port, and getLocalPort reads it once the server has
    // started.
    connector.setPort(0);
    jetty.addConnector(connector);
    ServletContextHandler context = new ServletContextHandler();
    context.setContextPath("/routeserver");
    context.addServlet(holder, "/route");
    jetty.setHandler(context);
    jetty.start();
    url = "http://127.0.0.1:" + connector.getLocalPort() + "/routeserver/route";
  }

  @AfterClass
  public static void stop() throws Exception
  {
    jetty.stop();
    geocoder.stop();
  }

  /** As 001's Agent sends it: a URL-encoded form, the reply read as plain bytes. */
  private static String post(String xml) throws Exception
  {
    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
    con.setDoOutput(true);
    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    try (OutputStream out = con.getOutputStream())
    {
      // The URL-encoded form is pure ASCII, so writing it as US-ASCII loses nothing.
      out.write(("xml_request=" + URLEncoder.encode(xml, "UTF-8")).getBytes(StandardCharsets.US_ASCII));
    }
    // The servlet writes every character above 127 as a character reference, so decoding the reply
    // as ASCII keeps all of its text.
    return new String(con.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
  }

  @Test
  public void answersPreGeocodedRouteRequest() throws Exception
  {
    String reply = post("<route_request id=\"5\" pre_geocoded_locations=\"true\">" +
                        RouteServerTest.location("start_location", 1, 1, 0.5) +
                        RouteServerTest.location("end_location", 2, 360, 0.5) + "</route_request>");
    // The request gives no distance_unit, so the reply is in miles: the 3500 m route from edge 1
    // to edge 360, divided by 1609.3 m per mile, is about 2.17.
    XMLElement route = (XMLElement) RouteServerTest.parse(reply).selectSingleNode("/route_response/route");
    assertEquals("5", route.getAttribute("id"));
    assertEquals("mile", route.getAttribute("distance_unit"));
    assertEquals(3500 / 1609.3, Double.parseDouble(route.getAttribute("distance")), 0.01);
  }

  /** Addresses are geocoded by 002's geocoder servlet onto the network's edges (2 and 381), then routed. */
  @Test
  public void routesBetweenTwoAddresses() throws Exception
  {
    String reply = post("<route_request id=\"9\"><start_location><input_location id=\"1\"><input_address>"
      + "<us_form1 street=\"150 1st Street\" lastline=\"Boston, MA 02118\"/></input_address></input_location>"
      + "</start_location><end_location><input_location id=\"2\"><input_address><us_form2 street=\"5 A Ave\""
      + " city=\"Boston\" state=\"MA\" zip_code=\"02119\"/></input_address></input_location></end_location></route_request>");
    XMLElement route = (XMLElement) RouteServerTest.parse(reply).selectSingleNode("/route_response/route");
    assertEquals("9", route.getAttribute("id"));
    assertTrue(reply, Double.parseDouble(route.getAttribute("distance")) > 0);
  }

  /** 001's health probe: addresses that are not geocoded still get a batch_route_response. */
  @Test
  public void answersTheDispatcherHealthProbe() throws Exception
  {
    // Neither lastline names a real place, so the start fails to geocode and process returns a
    // router_error for location id 1 at once, before any end location is geocoded.
    String reply = post("<?xml version=\"1.0\" standalone=\"yes\"?><batch_route_request id=\"8\"><start_location>" +
                        "<input_location id=\"1\"><input_address><us_form1 lastline=\"boston, maa\" /></input_address>" +
                        "</input_location></start_location><end_location><input_location id=\"2\"><input_address>" +
                        "<us_form1 lastline=\"boston, mma\" /></input_address></input_location></end_location>" +
                        "</batch_route_request>");
    assertTrue(reply, reply.contains("<batch_route_response id=\"8\">"));
    assertTrue(reply, reply.contains("<router_error id=\"1\" error_code=\"1\""));
  }

  /** Engine and server failures come back as the elements 001's RouterAgent and ElocationRouter look for. */
  @Test
  public void answersFailuresWithTheExceptionElements() throws Exception
  {
    // Edge 99999 is not in the grid, so the engine fails and doPost wraps its message in the
    // RoutingEngineException element.
    String reply = post("<route_request id=\"6\" pre_geocoded_locations=\"true\">" +
                        RouteServerTest.location("start_location", 1, 99999, 0.5) +
                        RouteServerTest.location("end_location", 2, 360, 0.5) + "</route_request>");
    assertTrue(reply, reply.startsWith("<RoutingEngineException>[REE-0112:"));
    reply = post("<route_request pre_geocoded_locations=\"true\"/>");
    // The whole reply equals the element, with no XML declaration, because process throws on the
    // missing id and doPost writes only the exception element.
    assertEquals("<RouteServerException>[RSE-0115: route_request element missing required id attribute]</RouteServerException>",
                 reply);
  }
}
