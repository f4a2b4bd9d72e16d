/*
 * Runs the dispatcher webapp end to end in two embedded Jetty servers: one holds the back-end
 * webapps (two map server contexts, the geocoder and the route server) on a loopback port, the
 * other the dispatcher, configured by a temporary file that lists them, with a loopback SMTP
 * listener that records what it is sent. start() must keep its order: the SMTP port and back-end
 * URL exist before the configuration is written, and LBS_CONFIG is set before the dispatcher
 * starts. Tests post XML through shared helpers and check reply text; tests that change the
 * configuration, a back end or the dispatcher's validity put them back in finally blocks, because
 * every test shares the same servers.
 */
package oracle.spatial.elocation.dispatcher;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletRequest;

import oracle.spatial.elocation.admin.DispatcherConfig;
import oracle.spatial.elocation.webpage.DirectionPage;
import oracle.spatial.elocation.webpage.ElocationGeocoder;
import oracle.spatial.elocation.webpage.GeocodeResult;
import oracle.spatial.elocation.webpage.RouteResult;
import oracle.spatial.geocoder.GeocoderDatabase;
import oracle.spatial.router.RouterDatabase;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The dispatcher webapp (001_elocation/src/main/webapp, its web.xml and login realm) in Jetty, in
 * front of the map-server stand-in (twice), the geocoder and the route server as their webapps ship,
 * as the README starts them, over one database with 002's and 007's data.
 */
public class DispatcherTest
{
  /**
   * Created once for the whole class; every test reuses these servers, so a test that changes them
   * must restore them.
   */
  static Server backEnds, front;
  /**
   * Kept apart from the other contexts so deadBackEndSkipped can stop and restart this one map
   * server on its own.
   */
  static WebAppContext mapper2;
  static String backEndUrl, dispatcherUrl, adminUrl;
  static File config;
  /**
   * Appended by the SMTP thread and read by the test thread; it only grows, so tests search it for
   * text rather than compare it whole.
   */
  static StringBuffer mails = new StringBuffer();
  static ServerSocket smtp;

  @BeforeClass
  public static void start() throws Exception
  {
    // Both back ends read the same named data set before their webapps start.
    RouterDatabase.load("dispatcherTest");
    GeocoderDatabase.load("dispatcherTest");
    // Must come first: writeConfig reads smtp's port for the smtp_host attribute.
    startSmtp();
    backEnds = new Server();
    // The port is opened now, before start(), because the route server listener and the
    // configuration file both need this URL.
    backEndUrl = "http://127.0.0.1:" + open(backEnds);
    ContextHandlerCollection contexts = new ContextHandlerCollection();
    contexts.addHandler(new WebAppContext("stubs/src/main/webapp", "/mapserver"));
    mapper2 = new WebAppContext("stubs/src/main/webapp", "/mapserver2");
    contexts.addHandler(mapper2);
    contexts.addHandler(new WebAppContext("002_geocoder/src/main/webapp", "/geocoder"));
    WebAppContext router = new WebAppContext("007_router/src/main/webapp", "/routeserver");
    // the route server's geocoder is this Jetty's, not the README's port
    router.addEventListener(new ServletContextListener() {
      public void contextInitialized(ServletContextEvent e)
      {
        // Runs as the context initialises, so the RouteServer servlet is given this Jetty's
        // geocoder URL in place of its shipped init parameter.
        router.getServletHandler().getServlet("RouteServer").setInitParameter("geocoder_url", backEndUrl + "/geocoder/gcserver");
      }
      public void contextDestroyed(ServletContextEvent e)
      {
      }
    });
    contexts.addHandler(router);
    backEnds.setHandler(contexts);
    backEnds.start();

    config = File.createTempFile("dispatchercfg", ".xml");
    // An empty argument writes the configuration with no IP monitor, so every address is let in.
    writeConfig("");
    // With no lbs_config init-param the servlet takes its configuration from LBS_CONFIG
    System.setProperty("LBS_CONFIG", config.getPath());
    front = new Server();
    String base = "http://127.0.0.1:" + open(front);
    front.setHandler(new WebAppContext("001_elocation/src/main/webapp", "/elocation"));
    front.start();
    // The same webapp answers on two paths: xmlservlet for open requests, lbsadmin for those that
    // need the admin login.
    dispatcherUrl = base + "/elocation/xmlservlet";
    adminUrl = base + "/elocation/lbsadmin";
    // The dispatcher polls its components after it starts, so tests would fail early without this
    // wait.
    waitUntilReady();
  }

  @AfterClass
  public static void stop() throws Exception
  {
    // The polling daemons end first: restart leaves the old dispatcher's running (left as it is).
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (t instanceof DaemonThread)
      {
        ((DaemonThread) t).markDead();
        // The interrupt wakes a thread out of its sleep between polls so the join does not wait a
        // whole poll interval.
        t.interrupt();
        t.join(15000);
      }
    // The dispatcher stops before its back ends so its last polls still find them.
    front.stop();
    backEnds.stop();
    // Closing the socket makes the SMTP thread's accept throw, which ends its loop.
    smtp.close();
    config.delete();
    System.clearProperty("LBS_CONFIG");
  }

  /** Its port, open before the contexts start. */
  static int open(Server jetty) throws Exception
  {
    ServerConnector connector = new ServerConnector(jetty);
    connector.setHost("127.0.0.1");
    // Port 0 lets the system pick a free port, so parallel runs do not clash.
    connector.setPort(0);
    jetty.addConnector(connector);
    // Opening the connector now binds the port, so getLocalPort gives the real number before the
    // server starts.
    connector.open();
    return connector.getLocalPort();
  }

  static void writeConfig(String ipMonitor) throws Exception
  {
    // poll_interval is 1 so dead components are found within a test's wait; smtp_host uses the
    // "host:port" form that JavaMailer's constructor splits at its last colon. ipMonitor is
    // inserted as raw XML between logging and the clusters.
    Files.write(config.toPath(), ("<?xml version=\"1.0\"?>\n"
      + "<DispatcherConfig poll_interval=\"1\" admin_email=\"admin@localhost\" smtp_host=\"127.0.0.1:" + smtp.getLocalPort() + "\">"
      + "<logging log_level=\"warn\"><log_output name=\"System.err\"/></logging>" + ipMonitor
      + "<mapper_cluster><mapper url=\"" + backEndUrl + "/mapserver/maps\"/><mapper url=\"" + backEndUrl + "/mapserver2/maps\"/></mapper_cluster>"
      + "<geocoder_cluster><geocoder url=\"" + backEndUrl + "/geocoder/gcserver\"/></geocoder_cluster>"
      + "<router_cluster><router url=\"" + backEndUrl + "/routeserver/route\"/></router_cluster>"
      + "</DispatcherConfig>\n").getBytes(StandardCharsets.UTF_8));
  }

  /** A loopback SMTP server that keeps what it is sent. */
  static void startSmtp() throws Exception
  {
    // Port 0 again: the chosen port reaches the configuration through smtp.getLocalPort().
    smtp = new ServerSocket(0);
    Thread t = new Thread(() -> {
      // Serves one connection at a time; a second mail waits in the accept queue until the first
      // session ends.
      while (!smtp.isClosed())
        try (Socket s = smtp.accept())
        {
          BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
          Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
          // JavaMailer reads this greeting first and expects code 220 before it sends HELO.
          out.write("220 test\r\n");
          out.flush();
          boolean data = false;
          // The flush in the loop header sends each reply after its line is handled; a line that
          // adds no reply flushes nothing.
          for (String line; (line = in.readLine()) != null; out.flush())
          {
            // Between DATA and the lone dot every line, headers included, goes into mails; the
            // terminating dot is kept too.
            if (data)
            {
              mails.append(line).append('\n');
              if (line.equals("."))
              {
                data = false;
                // 250 after the dot is the reply JavaMailer waits for once it has sent the whole
                // message.
                out.write("250 ok\r\n");
              }
            }
            else if (line.equals("DATA"))
            {
              data = true;
              out.write("354 go on\r\n");
            }
            else
              out.write(line.equals("QUIT") ? "221 bye\r\n" : "250 ok\r\n");
          }
        }
        catch (Exception e)
        {
        }
    });
    // A daemon thread, so a blocked accept never keeps the test JVM alive.
    t.setDaemon(true);
    t.start();
  }

  static HttpURLConnection post(String url, String xml, String user) throws Exception
  {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    // Output on an HttpURLConnection makes the request a POST.
    c.setDoOutput(true);
    if (user != null)
      c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
    try (OutputStream out = c.getOutputStream())
    {
      // URLEncoder output is plain ASCII, so the body can be written as US-ASCII whatever
      // characters the XML holds, such as the country name in geocodeRequest.
      out.write(("xml_request=" + URLEncoder.encode(xml, "UTF-8")).getBytes(StandardCharsets.US_ASCII));
    }
    // Returned unread so callers can check the response code or content type before, or instead
    // of, reading the body.
    return c;
  }

  /**
   * getInputStream throws on an error status such as 401, so a refused request fails the test
   * here; callers that expect one read getResponseCode instead.
   */
  static byte[] bytes(HttpURLConnection c) throws Exception
  {
    try (InputStream in = c.getInputStream())
    {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      in.transferTo(b);
      return b.toByteArray();
    }
  }

  static String ask(String url, String xml, String user) throws Exception
  {
    return new String(bytes(post(url, xml, user)), StandardCharsets.UTF_8);
  }

  static String ask(String xml) throws Exception
  {
    return ask(dispatcherUrl, xml, null);
  }

  static final String STATUS = "<admin_request request_type=\"get_status\"/>";

  static void waitUntilReady() throws Exception
  {
    // Waits up to 300 × 100 ms, 30 s, until the geocoder shows alive; the geocoder is the
    // condition since the route server depends on it too.
    for (int i = 0; i < 300 && !ask(STATUS).contains("<status component_type=\"Geocoder\" url=\"" + backEndUrl + "/geocoder/gcserver\" alive=\"true\""); i++)
      Thread.sleep(100);
    assertTrue(ask(STATUS).contains("alive=\"true\""));
  }

  static String locations(String root)
  {
    // The root element is left open so callers can append map requests before closing it. Both
    // ends are pre-geocoded at half along their edge (edge 1 and edge 360), on the right side.
    return "<" + root + " id=\"8\" route_preference=\"fastest\" pre_geocoded_locations=\"true\">"
      + "<start_location><pre_geocoded_location id=\"1\"><edge_id>1</edge_id><percent>0.5</percent><side>R</side></pre_geocoded_location></start_location>"
      + "<end_location><pre_geocoded_location id=\"2\"><edge_id>360</edge_id><percent>0.5</percent><side>R</side></pre_geocoded_location></end_location>";
  }

  /**
   * %s takes the image format. The center size 0.02 is MapPage.level2Size(7), 2.56 / 2^7.
   */
  static final String MAP = "<map_request width=\"300\" height=\"200\" format=\"%s\"><center size=\"0.02\"><geoFeature>"
    + "<geometricProperty><Point><coordinates>-71.1,42.33</coordinates></Point></geometricProperty></geoFeature></center></map_request>";

  /** Map requests: the map server's XML for *_URL, the image for *_STREAM, formats it cannot pass on refused; a non_map_request goes to the map server. */
  @Test
  public void mapRequests() throws Exception
  {
    String reply = ask(String.format(MAP, "PNG_URL"));
    // The box follows from the center and size: height 0.02 gives latitudes 42.33 ± 0.01; width
    // 0.02 × 300/200 = 0.03 gives longitudes -71.1 ± 0.015, so -71.115 to -71.085. The top edge
    // prints as 42.339999999999996 from double rounding.
    assertTrue(reply, reply.contains("/maps/image/300x200/-71.115,42.32,-71.085,42.339999999999996.png\" />"));
    assertTrue(reply, reply.contains("<box><coordinates>-71.115,42.32,-71.085,42.339999999999996</coordinates></box>"));

    HttpURLConnection c = post(dispatcherUrl, String.format(MAP, "PNG_STREAM"), null);
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes(c)));
    // With a *_STREAM format the dispatcher returns the image bytes themselves, not XML.
    assertEquals("image/png", c.getContentType());
    assertEquals(300, image.getWidth());

    assertTrue(ask(String.format(MAP, "GIF")).contains("image format not supported!"));
    assertTrue(ask("<non_map_request><list_data_sources/></non_map_request>").contains("map_data_source_list"));
  }

  /** A route request: the route with its three maps drawn by the map server; the geometry asked for only to draw them is cut out. */
  @Test
  public void routeRequestWithMaps() throws Exception
  {
    String maps = "<overview_map><map_request width=\"400\" height=\"300\" format=\"PNG_URL\"/></overview_map>"
      + "<start_map><map_request width=\"250\" height=\"200\" format=\"PNG_URL\"/></start_map>"
      + "<end_map><map_request width=\"250\" height=\"200\" format=\"PNG_URL\"/></end_map>";
    String reply = ask(locations("route_request") + maps + "</route_request>");
    // mapserver2? matches either map server, since the cluster holds both and the test does not
    // fix which one draws.
    assertTrue(reply, reply.matches("(?s).*<route [^>]*overview_map=\"" + backEndUrl + "/mapserver2?/maps/image/400x300/[-0-9.,]+\\.png\" .*"));
    assertTrue(reply, reply.matches("(?s).*start_map=\"[^\"]*/image/250x200/-71\\.10[^\"]*\" .*end_map=\"[^\"]*/image/250x200/[^\"]*\" .*step_count=\"5\".*"));
    assertTrue(reply, reply.contains("instruction=\"merge onto I-93 (going north)\""));
    // The route XML must not carry the geometry fetched only to draw the maps.
    assertFalse(reply, reply.contains("route_geometry"));
  }

  /** A batch route request goes to the router as it is. */
  @Test
  public void batchRouteRequest() throws Exception
  {
    String reply = ask(locations("batch_route_request") + "</batch_route_request>");
    assertTrue(reply, reply.contains("<batch_route_response id=\"8\">"));
    assertTrue(reply, reply.contains("<route id=\"2\" step_count=\"0\" distance=\"2.17"));
  }

  /** Admin requests: get_status for anyone; get_config and restart only on lbsadmin for the role lbs_admin. */
  @Test
  public void adminRequests() throws Exception
  {
    String status = ask(STATUS);
    assertTrue(status, status.contains("<status component_type=\"Router\" url=\"" + backEndUrl + "/routeserver/route\" alive=\"true\" />"));
    assertTrue(status, status.contains("poll_interval=\"1s\""));

    String getConfig = "<admin_request request_type=\"get_config\"/>";
    // On xmlservlet get_config is refused even with valid credentials; the refusal arrives as a
    // page body, not an HTTP error.
    assertEquals("You are not authorized to access this page!", ask(dispatcherUrl, getConfig, "admin:admin").trim());
    assertEquals(401, post(adminUrl, getConfig, null).getResponseCode());
    assertEquals(401, post(adminUrl, getConfig, "admin:wrong").getResponseCode());
    String cfg = ask(adminUrl, getConfig, "admin:admin");
    // The reply wraps the configuration file as read, so its own XML declaration is not repeated.
    assertTrue(cfg, cfg.startsWith("<?xml version=\"1.0\" ?>\n<admin_response>\n\n<DispatcherConfig poll_interval=\"1\""));

    String restart = ask(adminUrl, "<admin_request request_type=\"restart\"/>", "admin:admin");
    assertTrue(restart, restart.startsWith("<html><head><title>Dispatcher administration</title></head><body>"));
    assertTrue(restart, restart.contains("eLocation Dispatcher is restarted!"));
    // Restart brings up a new dispatcher that must poll again before its components show alive.
    waitUntilReady();
    assertTrue(ask(String.format(MAP, "PNG_URL")).contains("<map_response>"));
  }

  /** The IP filter: a reloaded configuration that lets in other addresses only, or an indented one that excludes this one, refuses it. */
  @Test
  public void ipFilter() throws Exception
  {
    try
    {
      writeConfig("<ip_monitor><ips>10.0.0.*</ips><ip_range>127.0.0.2 - 127.0.0.9</ip_range></ip_monitor>");
      // Reloaded directly, so the test does not wait for the next poll to see the file change.
      server.dispatcher.updateFromConfigFile();
      assertTrue(ask(STATUS).contains("You are not authorized to access this page."));
      // The newline and indentation check that whitespace around the element's text does not stop
      // the exclusion applying.
      writeConfig("<ip_monitor>\n  <ips_exclude>127.0.0.1</ips_exclude>\n</ip_monitor>");
      server.dispatcher.updateFromConfigFile();
      assertTrue(ask(STATUS).contains("You are not authorized to access this page."));
    }
    finally
    {
      // Restored and reloaded even on failure, or every later test would be refused.
      writeConfig("");
      server.dispatcher.updateFromConfigFile();
    }
    assertTrue(ask(STATUS).contains("<admin_response>"));
  }

  /** A configuration file saved broken is not loaded, and the dispatcher goes on serving. */
  @Test
  public void janitorKeepsServingAfterABrokenReload() throws Exception
  {
    JanitorThread janitor = new JanitorThread(config.getPath());
    // Zero so the thread checks the file again straight away instead of sleeping between checks.
    janitor.pollInterval = 0;
    try
    {
      Files.write(config.toPath(), "<DispatcherConfig".getBytes(StandardCharsets.UTF_8));
      // Two seconds past the time the janitor holds, so it sees the file as changed.
      long saved = janitor.lastModified + 2000;
      config.setLastModified(saved);
      janitor.start();
      // Waits up to 200 × 50 ms, 10 s, for the janitor to record the new time, the sign it has
      // tried the reload.
      for (int i = 0; i < 200 && janitor.lastModified != saved; i++)
        Thread.sleep(50);
      assertEquals(saved, janitor.lastModified);
      // The broken file must not have marked the running dispatcher invalid.
      assertTrue(server.dispatcher.isInValidStatus());
    }
    finally
    {
      janitor.markDead();
      // Joined before the file is rewritten, so this janitor cannot load it again.
      janitor.join();
      writeConfig("");
      server.dispatcher.setValidStatus(true);
    }
  }

  /** The admin console class probes the dispatcher and its components, and edits a configuration file. */
  @Test
  public void dispatcherConfig() throws Exception
  {
    File copy = File.createTempFile("dispatchercfg", ".xml");
    try
    {
      // Edits go to a copy so the file the running dispatcher reads stays as it was.
      Files.copy(config.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
      String mapper = backEndUrl + "/mapserver/maps", dead = backEndUrl + "/nowhere/maps";
      DispatcherConfig cfg = new DispatcherConfig(dispatcherUrl, copy.getPath());
      assertEquals("Ready", cfg.getDispatcherStatus());
      assertEquals("Ready", cfg.getComponentStatus(mapper));
      // "Unknown" is the status the new component is given before any probe.
      cfg.addComponent(DispatcherConfig.MAPPER, dead, "Unknown");
      cfg.deleteComponent(DispatcherConfig.MAPPER, backEndUrl + "/mapserver2/maps");
      cfg.replaceComponent(DispatcherConfig.ROUTER, backEndUrl + "/routeserver/route", dead, "Unknown");
      cfg.writeConfig();

      // Read again from the written copy, to check the edits reached the file and were not only
      // held in the object.
      cfg = new DispatcherConfig(dispatcherUrl, copy.getPath());
      // The deleted mapserver2 is gone and the added component follows the kept one: mapper, then
      // dead.
      assertEquals(Arrays.asList(mapper, dead), cfg.getMapperList());
      assertEquals(Arrays.asList(dead), cfg.getRouterList());
      // The dead URL has no context behind it, so the probe finds nothing answering.
      assertEquals("Not responding", cfg.getComponentStatus(dead));
      assertEquals(1, cfg.getPollInterval());
    }
    finally
    {
      copy.delete();
    }
  }

  /** A map server that stops is found dead by the next poll, mailed about, and skipped. */
  @Test
  public void deadBackEndSkipped() throws Exception
  {
    // Stops only this context; the other back ends on the same server go on answering.
    mapper2.stop();
    try
    {
      // With a one-second poll the mail should come within this 10 s wait.
      for (int i = 0; i < 100 && !mails.toString().contains("detected a dead component"); i++)
        Thread.sleep(100);
      assertTrue(mails.toString(), mails.toString().contains("Subject: [LBS ERROR] component(s) down"));
      assertTrue(mails.toString(), mails.toString().contains("detected a dead component [" + backEndUrl + "/mapserver2/maps]"));
      assertTrue(ask(STATUS).contains("url=\"" + backEndUrl + "/mapserver2/maps\" alive=\"false\""));
      // Each of three requests must land on the server still alive.
      for (int i = 0; i < 3; i++)
        assertTrue(ask(String.format(MAP, "PNG_URL")).contains(backEndUrl + "/mapserver/maps/image/"));
    }
    finally
    {
      // Restarted so other tests again see both map servers.
      mapper2.start();
    }
  }

  static final String ADDRESS = "<input_address><us_form1 street=\"150 1st Street\" lastline=\"Boston, MA 02118\"/></input_address>";

  /** A geocode request goes to the geocoder as it is. */
  @Test
  public void geocodeRequest() throws Exception
  {
    String reply = ask("<geocode_request><address_list><input_location id=\"1\">" + ADDRESS + "</input_location></address_list></geocode_request>");
    assertTrue(reply, reply.contains("<geocode_response>"));
    // Only the longitude and latitude are checked; the match's other attributes may vary.
    assertTrue(reply, reply.matches("(?s).*<match [^>]*longitude=\"-71.098175\" latitude=\"42.33\".*"));
    reply = ask("<geocode_request><address_list><input_location id=\"1\"><input_address><unformatted country=\"\u00d6sterreich\">"
                + "<address_line value=\"Hauptplatz 1\"/></unformatted></input_address></input_location></address_list></geocode_request>");
    // The non-ASCII country name must come back intact through the URL encoding and the geocoder's
    // UTF-8 reply.
    assertTrue(reply, reply.contains("Unknown country name:\u00d6sterreich"));
  }

  /** An address in a map request's feature is geocoded first; the map is centred on its point. */
  @Test
  public void mapRequestWithAddress() throws Exception
  {
    String reply = ask("<map_request width=\"300\" height=\"200\" format=\"PNG_URL\"><center size=\"0.02\"><geoFeature>" + ADDRESS
                       + "</geoFeature></center></map_request>");
    // Same arithmetic as in mapRequests, but about the geocoded point: longitude -71.098175 ±
    // 0.015 gives -71.113175 to -71.083175.
    assertTrue(reply, reply.contains("<box><coordinates>-71.113175,42.32,-71.083175,42.339999999999996</coordinates></box>"));
  }

  /** The geocoder page bean resolves an address whose place name holds an ampersand. */
  @Test
  public void geocoderBean() throws Exception
  {
    GeocodeResult result = new ElocationGeocoder(dispatcherUrl, null, null, null, null)
      .resolveAddress("", "Smith & Sons", "150 1st Street", "Boston, MA 02118");
    assertNotNull(result);
    assertEquals(-71.098175, result.getCenterX(), 1e-6);
  }

  /** The directions page bean verifies both addresses (geocode and map) and gets the route with its maps. */
  @Test
  public void directionsPage() throws Exception
  {
    Map<String, String> form = new HashMap<>();
    form.put("operation", "GET_DIRECTIONS");
    form.put("route_pref", "fastest");
    form.put("ad1_street", "150 1st Street");
    form.put("ad1_lastline", "Boston, MA 02118");
    form.put("ad2_street", "5 A Ave");
    form.put("ad2_lastline", "Boston, MA 02119");
    ServletRequest request = (ServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {ServletRequest.class},
      (proxy, method, args) -> method.getName().equals("getParameter") ? form.get(args[0]) : null);
    DirectionPage page = new DirectionPage(request, dispatcherUrl, "elocation", "us_base");
    page.setImageFormat("PNG_URL");
    page.getDirection();
    RouteResult route = page.getRouteResult();
    // The error message doubles as the assertion text, so a failure shows why the route was not
    // found.
    assertNull(route.getErrorMessage(), route.getErrorMessage());
    assertTrue(page.getMapURL(0), page.getMapURL(0).startsWith(backEndUrl + "/mapserver"));
    assertTrue(route.getOverviewMapURL(), route.getOverviewMapURL().matches(".*/image/400x300/[-0-9.,]+\\.png"));
    assertTrue(route.getNumberOfSegments() > 0);
  }
}
