/*
 * Exercises the geocoder's database paths from end to end: the JDBC thin client, GeocoderImpl
 * configured with a THIN_CLIENT geocoder, the SDO_GCDR procedures called through SQL, and the
 * SQLData round trip of the result objects. load runs once before every test and fills an
 * in-memory H2 database named geocoderDatabaseTest. The connections opened on DB and the client's
 * own calls then work on those same tables. Every test shares that one database, so the test that
 * rebinds the BATCH_GEOCODE alias restores it in a finally block. That keeps the later tests from
 * seeing the failing function.
 */
package oracle.spatial.geocoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedList;

import oracle.spatial.geocoder.client.ThinClientGeocoder;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.MatchMode;
import oracle.spatial.geocoder.server.GeocoderConfigList;
import oracle.spatial.geocoder.server.GeocoderImpl;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The geocoder in the database: the JDBC client selecting SDO_GCDR.BATCH_GEOCODE from DUAL, which H2 runs as
 * SQLGeocoderStub, and the procedures with OUT arguments called through SQL as the database would call them. The
 * tables are those of user PUBLIC.
 */
public class GeocoderDatabaseTest
{
  /**
   * The host, port and SID here are the three values each ThinClientGeocoder below is given. This
   * lets the SQL the tests run and the client's own calls work on the same tables.
   */
  private static final String DB = "jdbc:oracle:thin:@127.0.0.1:1521:orcl";

  /**
   * The name keeps this class's tables apart from those that the other test classes load under
   * names of their own. DB_CLOSE_DELAY=-1 in GeocoderDatabase keeps the in-memory data alive after
   * load's connection closes.
   */
  @BeforeClass
  public static void load() throws Exception
  {
    GeocoderDatabase.load("geocoderDatabaseTest");
  }

  /**
   * Builds an input of two unformatted lines, in country US and STRICT match mode. Each test
   * checks the id of a result against this one to tie that result back to its input.
   */
  private static GeocoderAddress address(long id, String line1, String line2)
  {
    GeocoderAddress a = new GeocoderAddress();
    a.id = id;
    a.matchMode = new MatchMode("STRICT");
    a.country = "US";
    a.unformattedAddressLines = new String[] {line1, line2};
    return a;
  }

  /** Twenty addresses go as two calls (15 + 5); each input's matches come back as one list, in order. */
  @Test
  public void thinClientBatchGeocodesThroughTheDatabase() throws Exception
  {
    ThinClientGeocoder client = new ThinClientGeocoder("127.0.0.1", "1521", "orcl", "public", "public", "thin");
    // The country list comes back from the loaded data before any geocoding, so a failure here
    // points at the connection rather than at matching.
    assertEquals("[US]", client.getCountryList().toString());
    ArrayList inputs = new ArrayList();
    // Odd ids get the Elm Street lines and even ids get the 1st Street lines. The two kinds
    // therefore alternate across the 15 + 5 split, and an answer put under the wrong input shows
    // up as a wrong edge.
    for (int i = 1; i <= 20; i++)
      inputs.add(i % 2 == 0 ? address(i, "150 1st Street", "Boston, MA 02118") : address(i, "5 ELM ST", "BOSTON MA"));
    ArrayList results = client.batchGeocode(inputs);
    assertEquals(20, results.size());
    for (int i = 1; i <= 20; i++)
    {
      // Each element of results is the list of matches for one input. Its first match must carry
      // the input's own id, which proves the order is kept. Even ids must land on edge 2 and odd
      // ids on edge 0.
      GeocoderAddress first = (GeocoderAddress) ((ArrayList) results.get(i - 1)).get(0);
      assertEquals(i, first.id);
      assertEquals(i % 2 == 0 ? 2 : 0, first.edgeId);
    }
    // Index 1 holds the input with id 2, the 1st Street address. It needs an exact match (code 1)
    // on the left side, at a longitude within 1e-4 of -71.098175.
    GeocoderAddress match = (GeocoderAddress) ((ArrayList) results.get(1)).get(0);
    assertEquals(1, match.matchCode);
    assertEquals('L', match.side);
    assertEquals(-71.098175, match.coordinates[0], 1e-4);

    // A location instead of an address: reverse geocoded in the database.
    GeocoderAddress point = new GeocoderAddress(-71.0982, 42.3301, 8307);
    // A location input still needs an id and a country, as an address does.
    point.id = 3;
    point.country = "US";
    // The point comes back as house 148 on 1ST ST, on edge 2, which is the same edge that the
    // forward geocode of 150 1st Street gives.
    GeocoderAddress found = (GeocoderAddress) client.geocode(point).get(0);
    assertEquals("1ST ST", found.street);
    assertEquals("148", found.houseNumber);
    assertEquals(2, found.edgeId);
  }

  /**
   * The counter is never reset, so across the whole class run only the very first call made
   * through the swapped alias fails.
   */
  private static int batchCalls;

  /** SDO_GCDR.BATCH_GEOCODE whose first call fails. */
  public static ARRAY batchGeocodeFailingOnce(String batch, String user, int max) throws Exception
  {
    // The post-increment compares the old value: the call made at count 0 throws, and every later
    // call passes its arguments unchanged to SQLGeocoderStub.batchGeocodeAddress.
    if (batchCalls++ == 0)
      throw new SQLException("batch failed");
    return SQLGeocoderStub.batchGeocodeAddress(batch, user, max);
  }

  /** A failed batch is geocoded again address by address, and the batches after it still are. */
  @Test
  public void thinClientRetriesAFailedBatch() throws Exception
  {
    ThinClientGeocoder client = new ThinClientGeocoder("127.0.0.1", "1521", "orcl", "public", "public", "thin");
    ArrayList inputs = new ArrayList();
    for (int i = 1; i <= 20; i++)
      inputs.add(address(i, "150 1st Street", "Boston, MA 02118"));
    // CREATE ALIAS binds the SQL function name to a public static Java method, so rebinding it
    // changes what the client's SELECT from DUAL runs without touching the client.
    try (Connection c = DriverManager.getConnection(DB); Statement s = c.createStatement())
    {
      s.execute("DROP ALIAS SDO_GCDR.BATCH_GEOCODE");
      s.execute("CREATE ALIAS SDO_GCDR.BATCH_GEOCODE FOR \"oracle.spatial.geocoder.GeocoderDatabaseTest.batchGeocodeFailingOnce\"");
      try
      {
        // Only the first batch call fails, yet all twenty inputs must come back on edge 2. For
        // that, the client has to retry that batch one address at a time and still send the
        // remaining batch as a batch.
        ArrayList results = client.batchGeocode(inputs);
        assertEquals(20, results.size());
        for (int i = 1; i <= 20; i++)
          assertEquals(2, ((GeocoderAddress) ((ArrayList) results.get(i - 1)).get(0)).edgeId);
      }
      finally
      {
        // The normal binding is put back whatever the assertions did, because the other tests
        // share this database and call the same function.
        s.execute("DROP ALIAS SDO_GCDR.BATCH_GEOCODE");
        s.execute("CREATE ALIAS SDO_GCDR.BATCH_GEOCODE FOR \"oracle.spatial.geocoder.SQLGeocoderStub.batchGeocodeAddress\"");
      }
    }
  }

  /** A match limit of 0 counts as 1: a matched address still gives its row. */
  @Test
  public void batchGeocodeWithMatchLimitZeroKeepsTheMatch() throws Exception
  {
    // Calls the SQL function directly, as the thin client does, to check the limit handling with
    // no client code in between.
    try (Connection c = DriverManager.getConnection(DB);
         PreparedStatement ps = c.prepareStatement("select sdo_gcdr.batch_geocode(?, ?, ?) from dual"))
    {
      // The first argument holds one address in the batch text form, with its id first, so the row
      // that comes back can be parsed into an address.
      ps.setString(1, "1;US;DEFAULT;150 1ST ST:BOSTON MA 02118:;");
      ps.setString(2, "PUBLIC");
      // A limit of 0 must still give exactly one row, so it is treated as 1 rather than as a
      // request for no matches.
      ps.setInt(3, 0);
      ResultSet r = ps.executeQuery();
      r.next();
      // The function returns an array with one string per row, and loadAddresses turns a row back
      // into addresses.
      Object[] rows = (Object[]) r.getArray(1).getArray();
      assertEquals(1, rows.length);
      assertEquals(2, ((GeocoderAddress) SQLGeocoderStub.loadAddresses((String) rows[0]).get(0)).edgeId);
    }
  }

  /** A THIN_CLIENT geocoder in the configuration file: GeocoderImpl geocodes through the JDBC client. */
  @Test
  public void thinClientConfigurationGeocodesThroughTheDatabase() throws Exception
  {
    // The configuration names one THIN_CLIENT geocoder for US. It connects in thin mode to the
    // same host, port, SID and user as DB, so GeocoderImpl reaches these tables through the JDBC
    // client.
    File cfg = File.createTempFile("geocodercfg", ".xml");
    cfg.deleteOnExit();
    Files.writeString(cfg.toPath(), "<geocoder_config><geocoder country=\"US\" type=\"THIN_CLIENT\"><database mode=\"thin\""
      + " host=\"127.0.0.1\" port=\"1521\" sid=\"orcl\" user=\"public\" password=\"public\"/><data_source name=\"thin\"/>"
      + "</geocoder></geocoder_config>");
    GeocoderImpl geocoder = new GeocoderImpl(new GeocoderConfigList(cfg, null));
    // "5 A AVE, BOSTON MA 02119" is expected on edge 381, the same edge the HTTP client tests get
    // for this street.
    GeocoderAddress found = (GeocoderAddress) geocoder.geocode(address(7, "5 A AVE", "BOSTON MA 02119")).get(0);
    assertEquals(7, found.id);
    assertEquals(381, found.edgeId);
    assertTrue(geocoder.reset());
  }

  /** Calls an SDO_GCDR procedure through SQL with the given IN arguments and its last one IN OUT, as the database would. */
  private static SQLParserStub call(Connection c, String procedure, Object... in) throws Exception
  {
    // The statement has one placeholder per IN argument plus one for the last argument. With three
    // IN arguments, for example, it reads "{ call SDO_GCDR.P(?, ?, ?, ?) }".
    CallableStatement cs = c.prepareCall("{ call SDO_GCDR." + procedure + "(" + "?, ".repeat(in.length) + "?) }");
    for (int i = 0; i < in.length; i++)
      cs.setObject(i + 1, in[i]);
    // The last argument both carries an empty SQLParserStub in and is registered as an OUT STRUCT
    // of type MDSYS.SDO_GEO_ADDR. The procedure's answer is read back from that same index.
    cs.setObject(in.length + 1, new SQLParserStub());
    cs.registerOutParameter(in.length + 1, Types.STRUCT, "MDSYS.SDO_GEO_ADDR");
    cs.execute();
    return (SQLParserStub) cs.getObject(in.length + 1);
  }

  /** The procedures with an OUT argument, through SQL: geocode (lines or batch text), reverse geocode and parse. */
  @Test
  public void proceduresAnswerInTheirOutArgument() throws Exception
  {
    try (Connection c = DriverManager.getConnection(DB))
    {
      // The address lines go in as an SDO_KEYWORDARRAY. The country is given in lower case ("us")
      // here, while the batch-text call below gives it in upper case.
      ARRAY lines = new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_KEYWORDARRAY", c), c,
                              new String[] {"51 Route 9", "Cambridge MA 02139"});
      SQLParserStub result = call(c, "GEOCODE_ADDRESS", lines, "us", "public", "DEFAULT");
      assertEquals(1003, result.edgeId);
      assertEquals("R", result.sideStr);
      assertEquals("CAMBRIDGE", result.settlement);

      // The two-argument form takes the batch text and the user. Its answer comes through the same
      // OUT argument as the lines form.
      result = call(c, "GEOCODE_ADDRESS", "9;US;STRICT;150 1ST ST:BOSTON MA 02118:;", "PUBLIC");
      assertEquals(1, result.matchCode);
      assertEquals(2, result.edgeId);

      result = call(c, "REVERSE_GEOCODE_ADDRESS", "PUBLIC", -71.0982, 42.3301, -1, "UNITED STATES");
      assertEquals("1ST ST", result.street);
      assertEquals("148", result.houseNumber);
      assertEquals(42.33, result.latitude, 1e-9);

      // PARSE_ADDRESS reads an XML geocode_request. The joined fields show the split: "North"
      // becomes prefix N, "Apt 4" becomes the secondary unit, and 02139-1234 becomes postal code
      // 02139 with addon 1234.
      result = call(c, "PARSE_ADDRESS", "<geocode_request><address_list><input_location id=\"1\"><input_address>"
        + "<us_unformatted><address_line value=\"12A North Main St. Apt 4\"/><address_line value=\"Cambridge, MA 02139-1234\"/>"
        + "</us_unformatted></input_address></input_location></address_list></geocode_request>", "US", null);
      assertEquals("12A|N|MAIN|ST|APT 4|CAMBRIDGE|MA|02139|1234", result.houseNumber + "|" + result.streetPrefix + "|"
        + result.baseName + "|" + result.streetType + "|" + result.secUnit + "|" + result.settlement + "|"
        + result.region + "|" + result.postalCode + "|" + result.postalAddonCode);
    }
  }

  /** The SQL object forms (SQLData) of the results: readSQL reads back what writeSQL writes, in the same order. */
  @Test
  public void sqlObjectFormsKeepTheirAttributeOrder() throws Exception
  {
    // Both proxies share one list. Every SQLOutput write appends its first argument, and every
    // SQLInput read removes the head, so values come back first in, first out. A field read out of
    // order would get another field's value.
    LinkedList attributes = new LinkedList();
    SQLOutput out = (SQLOutput) Proxy.newProxyInstance(SQLOutput.class.getClassLoader(), new Class[] {SQLOutput.class},
      (proxy, method, args) -> attributes.add(args[0]));
    SQLInput in = (SQLInput) Proxy.newProxyInstance(SQLInput.class.getClassLoader(), new Class[] {SQLInput.class},
      (proxy, method, args) -> attributes.removeFirst());
    SQLParserStub address = new SQLParserStub();
    address.houseNumber = "148";
    address.street = "1ST ST";
    address.sideStr = "L";
    address.edgeId = 2;
    address.percent = 0.48;
    address.matchCode = 1;
    address.longitude = -71.0982;
    address.latitude = 42.33;
    address.writeSQL(out);
    // The address object writes 29 attributes, and readSQL must take them back in the same order.
    assertEquals(29, attributes.size());
    SQLParserStub copy = new SQLParserStub();
    copy.readSQL(in, "MDSYS.SDO_GEO_ADDR");
    assertEquals("148 1ST ST L 2 0.48 1 -71.0982 42.33", copy.houseNumber + " " + copy.street + " " + copy.sideStr + " "
      + copy.edgeId + " " + copy.percent + " " + copy.matchCode + " " + copy.longitude + " " + copy.latitude);

    // The second round trip reuses the same list. It only lines up if readSQL took exactly the 29
    // attributes that writeSQL wrote, with nothing left over from the address.
    SQLGeocoderStub point = new SQLGeocoderStub();
    point.latitude = 42.33;
    point.longitude = -71.1;
    point.matchCode = 1;
    point.stringScore = 90;
    point.writeSQL(out);
    SQLGeocoderStub pointCopy = new SQLGeocoderStub();
    pointCopy.readSQL(in, "MDSYS.SDO_GEOCODER_RESULT");
    assertEquals("42.33 -71.1 1 90", pointCopy.latitude + " " + pointCopy.longitude + " " + pointCopy.matchCode + " "
      + pointCopy.stringScore);
  }
}
