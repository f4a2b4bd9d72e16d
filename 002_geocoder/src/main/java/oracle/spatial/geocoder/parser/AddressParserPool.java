package oracle.spatial.geocoder.parser;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import oracle.spatial.geocoder.common.CountryNameTable;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.server.ConnectionManager;
import oracle.spatial.geocoder.server.GeocoderConfig;
import oracle.spatial.util.Logger;

/**
 * Address parsers by country (name or code, any case) and, beside it, a format or user name.
 */
public class AddressParserPool
{
  private static Logger log = Logger.getLogger("oracle.spatial.geocoder.parser.AddressParserPool");

  private final Hashtable parsers = new Hashtable();

  public AddressParserPool()
  {
  }

  /**
   * A parser for each country's default profile in the databases of the given geocoder
   * configurations (GeocoderConfig); a profile that cannot be read is logged and left out.
   */
  public AddressParserPool(ArrayList geocoderConfigs)
  {
    for (int i = 0; i < geocoderConfigs.size(); i++)
    {
      GeocoderConfig config = (GeocoderConfig) geocoderConfigs.get(i);
      ConnectionManager connections = new ConnectionManager();
      try
      {
        Connection conn = connections.getConnection(config.dbHost, config.dbPort, config.dbSid, config.dbUser,
                                                    config.dbPassword, config.dbMode);
        Statement stmt = conn.createStatement();
        ResultSet rs = stmt.executeQuery("select distinct COUNTRY_CODE_2 from GC_PARSER_PROFILES");
        while (rs.next())
        {
          try
          {
            addParser(rs.getString(1), null, new GenericAddressParser(new AddressFormatProfile(rs.getString(1), conn, null)));
          }
          catch (Exception ex)
          {
            log.error(ex);
          }
        }
        stmt.close();
      }
      catch (Exception e)
      {
        log.error(e);
      }
      finally
      {
        connections.closeAll();
      }
    }
  }

  private static String key(String country, String name)
  {
    String code = CountryNameTable.getCountryCode2(country);
    return (code == null ? String.valueOf(country).toUpperCase() : code) + ":" + (name == null ? "" : name.toUpperCase());
  }

  public AddressParser getParser(String country)
  {
    return getParser(country, null);
  }

  public AddressParser getParser(String country, String name)
  {
    return (AddressParser) parsers.get(key(country, name));
  }

  public void addParser(String country, String name, AddressParser parser)
  {
    parsers.put(key(country, name), parser);
  }

  /** Parses a sample address with each parser, so a broken profile shows in the log at start. */
  public void seedTest()
  {
    for (Enumeration e = parsers.keys(); e.hasMoreElements(); )
    {
      Object key = e.nextElement();
      GeocoderAddress sample = new GeocoderAddress();
      sample.unformattedAddressLines = new String[] {"1 MAIN ST"};
      try
      {
        ((AddressParser) parsers.get(key)).parse(sample);
        log.info("Address parser " + key + " ready: base name " + sample.baseName + ", street type " + sample.streetType);
      }
      catch (Exception ex)
      {
        log.error("Address parser " + key + " failed: " + ex);
      }
    }
  }
}
