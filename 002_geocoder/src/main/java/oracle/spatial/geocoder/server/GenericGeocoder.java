package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import oracle.spatial.elocation.common.LBSException;
import oracle.spatial.geocoder.Geocoder;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.MatchMode;
import oracle.spatial.geocoder.parser.AddressFormat;
import oracle.spatial.geocoder.parser.AddressParser;
import oracle.spatial.geocoder.parser.AddressParserPool;
import oracle.spatial.geocoder.parser.GenericAddressParser;

/**
 * Geocodes parsed addresses against the data of the countries in one database. The areas to
 * search are the settlements named by the address (its sub-area, else its city; else the city as
 * a municipality), within its region when that is known, else those of its postal code. A name is
 * looked for among the POIs of those areas, a street among their roads; a street without house
 * number that no road matches is looked for as a POI too. When nothing matched and the match mode
 * does not insist on the street, the centre of the postal code, else of each area, is the answer.
 * Region names in the answers are written as the country's address format abbreviates them.
 */
public class GenericGeocoder implements Geocoder
{
  private final GeocoderConfig config;
  private final AddressParserPool parsers;
  private final ConnectionManager connections;
  private final CountryProfileList profiles;
  private final String gcUser;

  public GenericGeocoder(GeocoderConfig config, AddressParserPool parsers) throws GeocoderException
  {
    this.config = config;
    this.parsers = parsers;
    this.connections = new ConnectionManager();
    this.profiles = new CountryProfileList(config, connections);
    this.gcUser = null;
  }

  /** Over a connection the database hands a stored procedure, with the data of a geocoder user. */
  public GenericGeocoder(GeocoderConfig config, AddressParserPool parsers, Connection conn, String gcUser)
  {
    this.config = config;
    this.parsers = parsers;
    this.connections = new ConnectionManager(conn);
    this.profiles = new CountryProfileList(config, connections, gcUser);
    this.gcUser = gcUser;
  }

  /** The two-letter codes of the countries with a profile in the database. */
  public ArrayList getCountryList()
  {
    return profiles.getCountryList();
  }

  /** The matches of a parsed address, best first; none for a country without a profile. */
  public ArrayList geocode(GeocoderAddress address) throws LBSException
  {
    ArrayList results = new ArrayList();
    CountryProfile cp = profiles.getCountryProfile(address.country);
    if (cp == null)
      return results;
    MatchMode mode = address.matchMode != null ? address.matchMode : new MatchMode("DEFAULT");
    AddressParser parser = parsers.getParser(cp.getCountryCode2(), gcUser);
    AddressFormat format = parser instanceof GenericAddressParser ? ((GenericAddressParser) parser).getAddressFormat() : null;
    int max = Math.max(address.nMultiMatch, 1);
    try
    {
      ArrayList postalCodes = blank(address.postalCode) ? null
        : new PostalCode(cp, address.postalCode, address.postalAddonCode, null).resolve(connections, format);
      ArrayList areas = findAreas(cp, address);
      boolean noAreas = areas.isEmpty();
      for (int i = 0; noAreas && postalCodes != null && i < postalCodes.size(); i++)
        areas.add(((PostalCode) postalCodes.get(i)).toArea());
      if (!blank(address.name))
        findPOIs(cp, address, address.name, areas, mode, max, results);
      if (results.isEmpty() && !blank(address.baseName))
      {
        String type = format == null ? null : format.getStreetType(address.baseName);
        Road road = new Road(cp, address.baseName, null, address.streetTypeBefore ? address.streetType : null,
                             address.streetTypeBefore ? null : address.streetType, address.streetTypeAttached,
                             address.streetPrefix, address.fullStreetPrefix, address.streetSuffix,
                             address.fullStreetSuffix, address.postalCode, type != null, type);
        ArrayList roads = road.resolve(config, connections, areas, leadingNumber(address.houseNumber),
                                       address.houseNumber, mode, max);
        for (int i = 0; roads != null && i < roads.size(); i++)
          results.add(((Road) roads.get(i)).toAddress(cp, address));
      }
      if (results.isEmpty() && blank(address.name) && blank(address.houseNumber) && !blank(address.street))
        findPOIs(cp, address, address.street, areas, mode, max, results);
      if (results.isEmpty() && (blank(address.baseName) || !mode.matchBaseName))
      {
        for (int i = 0; postalCodes != null && i < postalCodes.size() && i < max; i++)
          results.add(((PostalCode) postalCodes.get(i)).toAddress(config, address));
        for (int i = 0; postalCodes == null && i < areas.size() && i < max; i++)
          results.add(centre((AdminArea) areas.get(i), address));
      }
    }
    catch (SQLException e)
    {
      GeocoderException ge = new GeocoderException();
      ge.subComponent = "GenericGeocoder.geocode";
      ge.severityLevel = 60;
      ge.description = e.getMessage();
      throw ge;
    }
    for (int i = 0; format != null && i < results.size(); i++)
    {
      GeocoderAddress result = (GeocoderAddress) results.get(i);
      if (format.getRegionAbbr(result.order1) != null)
        result.order1 = format.getRegionAbbr(result.order1);
    }
    return results;
  }

  private ArrayList findAreas(CountryProfile cp, GeocoderAddress address) throws SQLException
  {
    String settlement = blank(address.subArea) ? address.builtUpArea : address.subArea;
    ArrayList areas = blank(settlement) ? new ArrayList()
      : cp.getAdminAreas(connections, settlement.trim(), cp.getSettlementLevel());
    if (areas.isEmpty() && !blank(address.builtUpArea) && cp.municipalityIsAllowed())
      areas = cp.getAdminAreas(connections, address.builtUpArea.trim(), cp.getMunicipalityLevel());
    if (blank(address.order1) || !cp.regionIsAllowed())
      return areas;
    ArrayList regions = cp.getAdminAreas(connections, address.order1.trim(), cp.getRegionLevel());
    ArrayList inRegion = new ArrayList();
    for (int i = 0; i < areas.size(); i++)
      for (int j = 0; j < regions.size(); j++)
        if (((AdminArea) areas.get(i)).getParentAreaId(cp.getRegionLevel()) == ((AdminArea) regions.get(j)).getAreaId())
          inRegion.add(areas.get(i));
    return regions.isEmpty() ? areas : inRegion;
  }

  private void findPOIs(CountryProfile cp, GeocoderAddress address, String name, ArrayList areas, MatchMode mode,
                        int max, ArrayList results) throws GeocoderException
  {
    POI poi = new POI(cp, name.trim());
    poi.postalCode = address.postalCode;
    ArrayList pois = poi.resolve(config, connections, areas, mode, max);
    for (int i = 0; i < pois.size(); i++)
      results.add(((POI) pois.get(i)).toAddress(address));
  }

  /** The centre of an area as a match: settlement (or municipality) and postal code as known. */
  private static GeocoderAddress centre(AdminArea area, GeocoderAddress address)
  {
    GeocoderAddress result = new GeocoderAddress();
    result.id = address.id;
    result.country = area.getCountryCode2();
    result.builtUpArea = area.realName;
    result.order1 = area.regionName;
    result.postalCode = area.postalCode;
    result.edgeId = area.roadSegmentId;
    result.side = 'L';
    result.coordinates = new double[] {area.centerLongitude, area.centerLatitude};
    result.errorMessage = new StringBuffer("???????????281C??");
    result.errorMessage.setCharAt(10, 'B');
    if (blank(address.postalCode) || address.postalCode.equals(area.postalCode))
      result.errorMessage.setCharAt(15, 'P');
    result.matchCode = Road.getMatchCode(result.errorMessage);
    result.matchMode = address.matchMode;
    return result;
  }

  private static int leadingNumber(String houseNumber)
  {
    int end = 0;
    while (houseNumber != null && end < houseNumber.length() && Character.isDigit(houseNumber.charAt(end)))
      end++;
    return end == 0 ? 0 : Integer.parseInt(houseNumber.substring(0, end));
  }

  private static boolean blank(String s)
  {
    return s == null || s.trim().length() == 0;
  }
}
