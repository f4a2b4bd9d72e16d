/*
 * Starts the shipped web application in Jetty once for the class, over its own database, and
 * drives it with HttpClientGeocoder posting to gcserver. stop shuts Jetty down after every test
 * has run. The tests cover one address, a batch that mixes matched, unmatched and location inputs,
 * and an error reply from the server.
 */
package oracle.spatial.geocoder.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;

import oracle.spatial.geocoder.GeocoderServer;
import oracle.spatial.elocation.common.LBSException;
import oracle.spatial.geocoder.common.GeocoderAddress;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The HTTP client against GCServer in Jetty. */
public class HttpClientGeocoderTest
{
  private static Server jetty;
  private static HttpClientGeocoder client;

  @BeforeClass
  public static void start() throws Exception
  {
    jetty = GeocoderServer.start("httpClientGeocoderTest");
    // The client posts to the gcserver servlet under the application's URL, which carries the free
    // port Jetty picked.
    client = new HttpClientGeocoder(GeocoderServer.url(jetty) + "gcserver", null, 80);
  }

  @AfterClass
  public static void stop() throws Exception
  {
    jetty.stop();
  }

  /**
   * Builds a structured US address in MA rather than unformatted lines. The postal code may be
   * null, as it is for the Springfield input.
   */
  private static GeocoderAddress address(long id, String street, String city, String postalCode)
  {
    GeocoderAddress a = new GeocoderAddress();
    a.setId(id);
    a.setCountry("US");
    a.setStreet(street);
    a.setBuiltUpArea(city);
    a.setOrder1("MA");
    a.setPostalCode(postalCode);
    return a;
  }

  @Test
  public void geocodesAnAddress() throws Exception
  {
    // A structured address goes in and exactly one match must come out, with the input's id copied
    // onto it.
    ArrayList matches = client.geocode(address(7, "150 1st Street", "Boston", "02118"));
    assertEquals(1, matches.size());
    GeocoderAddress match = (GeocoderAddress) matches.get(0);
    assertEquals(7, match.getId());
    assertEquals(1, match.matchCode);
    assertEquals(2, match.edgeId);
    assertEquals('L', match.side);
    assertEquals(0.5, match.percent, 0.02);
    assertEquals(-71.098175, match.coordinates[0], 1e-6);
    assertEquals("1ST ST", match.getStreet());
  }

  /** One list per input, in order; an input without a match gets a placeholder with its id only. */
  @Test
  public void batchGeocodesAddressesAndALocation() throws Exception
  {
    ArrayList inputs = new ArrayList();
    inputs.add(address(1, "5 A Ave", "Boston", "02119"));
    // Springfield has no postal code and no match in the data. Its list still holds one entry with
    // id 2, which keeps the results aligned with the inputs.
    inputs.add(address(2, "5 Elm Street", "Springfield", null));
    // A point input in the same batch is reverse geocoded. It comes back as house 148 on edge 2,
    // left side.
    GeocoderAddress location = new GeocoderAddress(-71.0982, 42.3301, 8307);
    location.setId(3);
    location.setCountry("US");
    inputs.add(location);
    ArrayList results = client.batchGeocode(inputs);
    assertEquals(3, results.size());
    assertEquals(381, ((GeocoderAddress) ((ArrayList) results.get(0)).get(0)).edgeId);
    GeocoderAddress none = (GeocoderAddress) ((ArrayList) results.get(1)).get(0);
    assertEquals(2, none.getId());
    assertFalse(none.isMatched());
    GeocoderAddress found = (GeocoderAddress) ((ArrayList) results.get(2)).get(0);
    assertEquals("148", found.houseNumber);
    assertEquals(2, found.edgeId);
    assertEquals('L', found.side);
  }

  /** The server's error answer (here: a country it does not know) is thrown, not taken for "no match". */
  @Test(expected = LBSException.class)
  public void throwsTheServersError() throws Exception
  {
    // The configuration has no geocoder for CD, so the server replies with an error. The client
    // must raise that error as an LBSException rather than return an empty list.
    GeocoderAddress a = new GeocoderAddress();
    a.setCountry("CD");
    a.setUnformattedAddressLines(new String[] {"5 Main Street"});
    client.geocode(a);
  }
}
