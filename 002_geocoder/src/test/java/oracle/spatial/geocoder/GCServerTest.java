/*
 * Starts one Jetty server for the whole class from the shipped web application, then posts forms
 * to it and checks the reply text. All tests share the static server and URL set up in start().
 * The geocode helper wraps input_location elements in a geocode_request and sends it URL-encoded
 * as xml_request to gcserver. The restart test has to wait for the server to be ready again before
 * its last geocode.
 */
package oracle.spatial.geocoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** GCServer in Jetty from the shipped web application, answering POSTed xml_request forms and restarts. */
public class GCServerTest
{
  /**
   * Shared by every test; created once before the class and stopped after it.
   */
  private static Server jetty;
  private static String url;

  @BeforeClass
  public static void start() throws Exception
  {
    jetty = GeocoderServer.start("gcServerTest");
    url = GeocoderServer.url(jetty);
  }

  @AfterClass
  public static void stop() throws Exception
  {
    jetty.stop();
  }

  private static String geocode(String locations) throws Exception
  {
    // The locations are wrapped in address_list and geocode_request and URL-encoded as UTF-8; the
    // last argument is null here and "admin" in the restart test.
    return GeocoderServer.post(url + "gcserver", "xml_request=" + URLEncoder.encode(
      "<geocode_request><address_list>" + locations + "</address_list></geocode_request>", "UTF-8"), null);
  }

  /**
   * Used by three tests; the restart test uses its edge_id to show the server is back.
   */
  private static final String FIRST_STREET = "<input_location id=\"1\"><input_address><us_form1 street=\"150 1st Street\""
    + " lastline=\"Boston, MA 02118\"/></input_address></input_location>";

  @Test
  public void answersOneAddress() throws Exception
  {
    String reply = geocode(FIRST_STREET);
    assertTrue(reply, reply.startsWith("<geocode_response><geocode id=\"1\"><match ")
      && reply.contains("longitude=\"-71.098175\" latitude=\"42.33\" match_code=\"1\"")
      && reply.contains("house_number=\"150\" street=\"1ST ST\" builtup_area=\"BOSTON\"")
      && reply.contains("side=\"L\" edge_id=\"2\""));
  }

  /** Several locations are a batch: one geocode element each, in order; a location is reverse geocoded. */
  @Test
  public void answersABatchWithALocation() throws Exception
  {
    String reply = geocode("<input_location id=\"4\"><input_address match_mode=\"STRICT\"><us_form2 street=\"5 Elm St\""
      + " city=\"Boston\" state=\"MA\"/></input_address></input_location>"
      + "<input_location id=\"5\" country=\"US\" x=\"-71.0982\" y=\"42.3301\"/>" + FIRST_STREET);
    // The STRICT Elm St address gives an empty geocode element, yet the batch keeps its input
    // order: 4, 5, then 1.
    assertTrue(reply, reply.startsWith("<geocode_response><geocode id=\"4\"></geocode><geocode id=\"5\"><match ")
      && reply.contains("house_number=\"148\" street=\"1ST ST\"") && reply.contains("<geocode id=\"1\"><match "));
  }

  @Test
  public void answersBadRequestsWithErrors() throws Exception
  {
    assertEquals("<?xml version=\"1.0\" ?> <geocoder_error> Geocoder received null/empty string for xml_request."
      + "</geocoder_error>", GeocoderServer.post(url + "gcserver", "xml_request=", null));
    // The value is the URL-encoded form of "<geocode_request", an unclosed fragment that must fail
    // to parse.
    String reply = GeocoderServer.post(url + "gcserver", "xml_request=%3Cgeocode_request", null);
    assertTrue(reply, reply.contains("<component_error>Message:cannot parse your following xml request."));
    // CD has no geocoder, so the reply carries an unknown-country error rather than a match.
    reply = geocode("<input_location id=\"0\"><input_address><unformatted country=\"CD\"><address_line value=\"test\"/>"
      + "</unformatted></input_address></input_location>");
    assertTrue(reply, reply.contains("<component_error>") && reply.contains("Unknown country name"));
  }

  /** Only the role gc_admin on /gcadmin restarts the geocoder; it answers again once started. */
  @Test
  public void restartNeedsTheAdminRole() throws Exception
  {
    // Without the third argument gcadmin answers 401; with "admin", gcserver still refuses to
    // restart.
    assertEquals("HTTP 401", GeocoderServer.post(url + "gcadmin", "restart=true", null));
    assertTrue(GeocoderServer.post(url + "gcserver", "restart=true", "admin").contains("Admin privilege is required"));
    String reply = GeocoderServer.post(url + "gcadmin", "restart=true", "admin");
    assertTrue(reply, reply.startsWith("<html>") && reply.contains("Geocoder has been restarted!")
      && reply.contains("<A href=\"admin.jsp\">"));
    // A restarted geocoder does not answer at once, so the next geocode waits until it is ready.
    GeocoderServer.waitUntilReady(url);
    assertTrue(geocode(FIRST_STREET).contains("edge_id=\"2\""));
  }
}
