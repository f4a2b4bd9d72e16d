package oracle.spatial.geocoder;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * GCServer in Jetty on 127.0.0.1 (a free port) as the README starts it: the shipped web application
 * (002_geocoder/src/main/webapp) at /geocoder, over 002's data in the database of GeocoderDatabase.
 */
public class GeocoderServer
{
  /** Starts it over the named database and waits until the geocoder answers. */
  public static Server start(String database) throws Exception
  {
    GeocoderDatabase.load(database);
    Server jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
    jetty.setHandler(new WebAppContext("002_geocoder/src/main/webapp", "/geocoder"));
    jetty.start();
    waitUntilReady(url(jetty));
    return jetty;
  }

  /** The web application's URL, ending with /. */
  public static String url(Server jetty)
  {
    return "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/geocoder/";
  }

  public static void waitUntilReady(String url) throws Exception
  {
    for (int i = 0; i < 100 && post(url + "gcserver", "xml_request=%3Cgeocode_request%2F%3E", null).contains("Geocoder is not ready!"); i++)
      Thread.sleep(100);
  }

  /** POSTs a form (BASIC authentication when user is given, its password the same) and gives the reply. */
  public static String post(String url, String form, String user) throws Exception
  {
    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
    con.setDoOutput(true);
    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    if (user != null)
      con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes()));
    try (OutputStream out = con.getOutputStream())
    {
      out.write(form.getBytes(StandardCharsets.US_ASCII));
    }
    if (con.getResponseCode() != 200)
      return "HTTP " + con.getResponseCode();
    return new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
  }
}
