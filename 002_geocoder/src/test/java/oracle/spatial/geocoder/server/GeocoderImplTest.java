/*
 * Tests GeocoderImpl as built from the shipped geocodercfg.xml over the in-memory database
 * geocoder002. request wraps input_location fragments in a geocode_request, parses them with
 * DOMParser and turns each node into a GeocoderAddress through XMLHelper4Geocoder. geocodeOne then
 * geocodes the first of them and requires exactly one match. Tests that need extra rows go through
 * geocodeWithRow, which deletes the row in a finally block so the shared tables stay as loaded.
 * administrationCalls works on a temporary copy of the configuration, so setConfig never rewrites
 * the shipped file.
 */
package oracle.spatial.geocoder.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;

import oracle.spatial.geocoder.GeocoderDatabase;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.XMLHelper4Geocoder;
import oracle.spatial.geocoder.parser.AddressFormatProfile;
import oracle.spatial.geocoder.parser.GenericAddressParser;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLNode;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The geocoding engine as GCServer runs it: GeocoderImpl from the shipped geocodercfg.xml over the
 * shipped schema and made-up data, requests read by XMLHelper4Geocoder.
 */
public class GeocoderImplTest
{
  /**
   * Built once in load and shared by every test except administrationCalls, which makes its own
   * engine.
   */
  private static GeocoderImpl geocoder;

  @BeforeClass
  public static void load() throws Exception
  {
    GeocoderDatabase.load("geocoder002");
    // The path is relative, so the tests must run with the repository root as the working
    // directory.
    geocoder = new GeocoderImpl(new GeocoderConfigList(new File("002_geocoder/src/main/webapp/WEB-INF/config/geocodercfg.xml"), null));
  }

  /** The input_location elements of a geocode_request, read as GCServer reads them. */
  private static ArrayList request(String locations) throws Exception
  {
    DOMParser parser = new DOMParser();
    parser.parse(new StringReader("<geocode_request><address_list>" + locations + "</address_list></geocode_request>"));
    // The XPath returns the input_location nodes in document order, so list index i is the i-th
    // fragment passed in.
    org.w3c.dom.NodeList nodes = parser.getDocument().selectNodes("/geocode_request/address_list/input_location");
    ArrayList addresses = new ArrayList();
    for (int i = 0; i < nodes.getLength(); i++)
      addresses.add(XMLHelper4Geocoder.createGCAddrFromLocationNode((XMLNode) nodes.item(i)));
    return addresses;
  }

  private static String unformatted(int id, String mode, String line1, String line2)
  {
    // The lines are pasted into attribute values unescaped, so the callers' lines must hold no
    // quote, ampersand or angle bracket.
    return "<input_location id=\"" + id + "\"><input_address match_mode=\"" + mode + "\"><us_unformatted>"
      + "<address_line value=\"" + line1 + "\"/><address_line value=\"" + line2 + "\"/></us_unformatted>"
      + "</input_address></input_location>";
  }

  private static GeocoderAddress geocodeOne(String location) throws Exception
  {
    ArrayList matches = geocoder.geocode((GeocoderAddress) request(location).get(0));
    // Even a failed search gives one entry: the "150 1ST AVE" case below comes back as one address
    // with match code 100.
    assertEquals(1, matches.size());
    return (GeocoderAddress) matches.get(0);
  }

  @Test
  public void geocodesAnAddressExactlyAndRelaxed() throws Exception
  {
    GeocoderAddress exact = geocodeOne(unformatted(7, "STRICT", "150 1st Street", "Boston, MA 02118"));
    assertEquals(1, exact.matchCode);
    assertEquals(7, exact.id);
    assertEquals(2, exact.edgeId);
    assertEquals('L', exact.side);
    assertEquals(0.5, exact.percent, 0.02);
    assertEquals(-71.098175, exact.coordinates[0], 1e-4);
    assertEquals(42.33, exact.coordinates[1], 1e-6);
    assertEquals("1ST ST", exact.street);
    assertEquals("BOSTON", exact.builtUpArea);
    assertEquals("MA", exact.order1);

    // The street type is wrong: strict finds nothing, relax_street_type the street without its type.
    assertEquals(100, geocodeOne(unformatted(8, "STRICT", "150 1ST AVE", "BOSTON MA 02118")).matchCode);
    // relax_street_type finds the same edge 2 with match code 2 instead of 1.
    GeocoderAddress relaxed = geocodeOne(unformatted(8, "relax_street_type", "150 1ST AVE", "BOSTON MA 02118"));
    assertEquals(2, relaxed.matchCode);
    assertEquals(2, relaxed.edgeId);

    // A POI by its name and a street with its type before the name, in the other city.
    assertEquals(1002, geocodeOne(unformatted(9, "DEFAULT", "CENTRAL LIBRARY", "CAMBRIDGE MA")).edgeId);
    // "Route 9" puts the street type before the name. It is expected on edge 1003, right side.
    GeocoderAddress route = geocodeOne(unformatted(10, "DEFAULT", "51 Route 9", "Cambridge MA 02139"));
    assertEquals(1003, route.edgeId);
    assertEquals('R', route.side);
  }

  /** Geocodes the location with the row that insert adds, which delete takes out again. */
  private static GeocoderAddress geocodeWithRow(String insert, String delete, String location) throws Exception
  {
    try (Connection c = DriverManager.getConnection("jdbc:oracle:thin:@127.0.0.1:1521:orcl"))
    {
      c.createStatement().execute(insert);
      try
      {
        // The row is visible to the engine while the geocode runs, and the return value is taken
        // before the finally block deletes it.
        return geocodeOne(location);
      }
      finally
      {
        // The delete runs whether the geocode succeeds or fails, so the row never leaks into other
        // tests that share geocoder002.
        c.createStatement().execute(delete);
      }
    }
  }

  /** A POI whose postal code is not known is still found by its name. */
  @Test
  public void findsAPoiWithoutPostalCode() throws Exception
  {
    // The inserted POI has NULL in place of a postal code. The input asks for 02118, yet the
    // result must be the row's edge 20, so the search by name keeps the POI.
    assertEquals(20, geocodeWithRow("INSERT INTO GC_POIUS VALUES (3, 'TOWN POOL', 'ENG', 50, '2ND ST', 'BOSTON', 'SUFFOLK',"
        + " 'MASSACHUSETTS', NULL, 20, 'R', -71.0994, 42.3309, 1, 0.5, 100, 10, 1, 'US')",
      "DELETE FROM GC_POIUS WHERE POI_ID = 3", unformatted(11, "DEFAULT", "TOWN POOL", "BOSTON MA 02118")).edgeId);
  }

  /** A postal code of two cities, given without a city: the streets of both are searched. */
  @Test
  public void searchesEveryCityOfThePostalCode() throws Exception
  {
    // The insert makes 02118 a postal code of Cambridge (settlement 101) as well as of Boston.
    // With no city given, 150 MAIN ST is expected on edge 1002, so Cambridge's streets are
    // searched too.
    assertEquals(1002, geocodeWithRow("INSERT INTO GC_POSTAL_CODEUS VALUES ('02118', 'CAMBRIDGE', 'MIDDLESEX', 'MASSACHUSETTS',"
        + " 'ENG', 101, 11, 1, -71.088, 42.362, 1001, 'US', 1)",
      "DELETE FROM GC_POSTAL_CODEUS WHERE POSTAL_CODE = '02118' AND SETTLEMENT_ID = 101",
      unformatted(12, "DEFAULT", "150 MAIN ST", "MA 02118")).edgeId);
  }

  /** The administration calls (LBServer), on a copy of the configuration file, which setConfig rewrites. */
  @Test
  public void administrationCalls() throws Exception
  {
    File cfg = File.createTempFile("geocodercfg", ".xml");
    cfg.deleteOnExit();
    Files.copy(new File("002_geocoder/src/main/webapp/WEB-INF/config/geocodercfg.xml").toPath(), cfg.toPath(),
               StandardCopyOption.REPLACE_EXISTING);
    GeocoderImpl admin = new GeocoderImpl(new GeocoderConfigList(cfg, null));
    assertEquals("OK", admin.ping());
    assertTrue(admin.getStatus().totalRequests > 0);
    assertTrue(admin.reload());
    String config = admin.getConfig();
    // The assertion message is the configuration text, so a failure shows what getConfig returned.
    assertTrue(config, config.startsWith("<geocoder_config>") && config.contains("<data_source name=\"made-up US data\"/>"));
    // After the data source is renamed, both the file on disk and getConfig must show the new
    // name, and the engine must still geocode afterwards.
    admin.setConfig(config.replace("made-up US data", "US data"));
    assertTrue(Files.readString(cfg.toPath()).contains("\"US data\"") && admin.getConfig().contains("\"US data\""));
    ArrayList found = admin.geocode((GeocoderAddress) request(unformatted(1, "DEFAULT", "150 1ST ST", "BOSTON MA 02118")).get(0));
    assertEquals(2, ((GeocoderAddress) found.get(0)).edgeId);
    try
    {
      // An unclosed root element must be refused with a GeocoderException from
      // GeocoderImpl.setConfig. The check after it shows that the file keeps the last good
      // configuration.
      admin.setConfig("<geocoder_config>");
      fail("took a configuration that does not parse");
    }
    catch (GeocoderException e)
    {
      assertEquals("GeocoderImpl.setConfig", e.subComponent);
    }
    assertTrue(Files.readString(cfg.toPath()).contains("\"US data\""));
  }

  /** Accented capitals match their plain letters whichever string holds them. */
  @Test
  public void accentedLettersMatchBothWays()
  {
    // Both argument orders must give the same value, 100, so the accent handling does not depend
    // on which string holds the Ñ.
    assertEquals(100, Road.editDistance("PEÑA", "PENA"));
    assertEquals(100, Road.editDistance("PENA", "PEÑA"));
  }

  /** The address forms of a request and the parser's rules on them. */
  @Test
  public void parsesTheAddressForms() throws Exception
  {
    GenericAddressParser parser;
    try (Connection c = DriverManager.getConnection("jdbc:oracle:thin:@127.0.0.1:1521:orcl"))
    {
      // The connection closes before parsing starts, so the profile must read everything it needs
      // while it is being built.
      parser = new GenericAddressParser(new AddressFormatProfile("US", c, null));
    }
    // The request holds four forms: us_unformatted with two lines, unformatted with a country and
    // one line, us_form2 with separate fields, and us_form1 with a name and a last line.
    ArrayList forms = request(
      unformatted(1, "DEFAULT", "12A North Main St. Apt 4", "Cambridge, MA 02139-1234")
      + "<input_location id=\"2\"><input_address><unformatted country=\"US\">"
      + "<address_line value=\"50 RTE 9 W CAMBRIDGE NEW YORK 12816\"/></unformatted></input_address></input_location>"
      + "<input_location id=\"3\"><input_address><us_form2 street=\"1st Street\" city=\"Boston\" state=\"MA\""
      + " zip_code=\"02118\"/></input_address></input_location>"
      + "<input_location id=\"4\"><input_address><us_form1 name=\"City Hall\" lastline=\"Boston, MA\"/>"
      + "</input_address></input_location>");
    // Only the second form keeps the country exactly as given ("US"). In it, "RTE 9 W" becomes
    // type RTE placed before the name 9, with suffix W.
    String[] expected = {
      // house number, prefix (full), base name, type (before), suffix, unit, city, region, postal code (addon), name, country
      "12A|N (NORTH)|MAIN|ST|null|APT 4|CAMBRIDGE|MA|02139 (1234)|null|UNITED STATES",
      "50|null (null)|9|RTE before|W|null|CAMBRIDGE|NEW YORK|12816 (null)|null|US",
      "null|null (null)|1ST|ST|null|null|BOSTON|MA|02118 (null)|null|UNITED STATES",
      "null|null (null)|null|null|null|null|BOSTON|MA|null (null)|CITY HALL|UNITED STATES"};
    for (int i = 0; i < forms.size(); i++)
    {
      GeocoderAddress a = (GeocoderAddress) forms.get(i);
      parser.parse(a);
      assertEquals(expected[i], a.houseNumber + "|" + a.streetPrefix + " (" + a.fullStreetPrefix + ")|" + a.baseName + "|"
        + a.streetType + (a.streetTypeBefore ? " before|" : "|") + a.streetSuffix + "|" + a.secUnit + "|" + a.builtUpArea
        + "|" + a.order1 + "|" + a.postalCode + " (" + a.postalAddonCode + ")|" + a.name + "|" + a.country);
    }
  }
}
