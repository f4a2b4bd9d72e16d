/*
 * Holds one country's settings, filled in by the setters, and uses them to read that country's
 * admin areas and postal codes. Table names are built from the schema name, a base name and the
 * country's table suffix, and connections come from the ConnectionManager passed in. getAdminAreas
 * reads from memory when the asked level is no deeper than the cached level, otherwise it queries
 * GC_AREA. Either way the rows become Settlement, Municipality or Region objects. Region and
 * municipality names are looked up only among cached rows, so loadAdminArea2Cache must run first
 * for them to be filled.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * A country as its row of GC_COUNTRY_PROFILE describes it: names and codes, languages, the admin
 * levels of settlement, municipality and region, the suffix of its tables (GC_AREA, GC_ROAD,
 * GC_ROAD_SEGMENT, GC_POI, GC_POSTAL_CODE), and the database that holds them. Areas up to the
 * cached level are kept in memory, and so are the postal codes when asked.
 */
public class CountryProfile
{
  /**
   * The column order fixes the row indexes used below: 0 id, 1 search name, 2 real name, 3
   * language, 4 admin level, 5 to 11 the level 1 to 7 parent ids, 12 and 13 centre longitude and
   * latitude, 14 road segment, 15 postal code, 16 country, 17 partition.
   */
  private static final String AREA_COLUMNS = "AREA_ID, AREA_NAME, REAL_NAME, LANG_CODE, ADMIN_LEVEL, LEVEL1_AREA_ID, "
    + "LEVEL2_AREA_ID, LEVEL3_AREA_ID, LEVEL4_AREA_ID, LEVEL5_AREA_ID, LEVEL6_AREA_ID, LEVEL7_AREA_ID, "
    + "CENTER_LONG, CENTER_LAT, ROAD_SEGMENT_ID, POSTAL_CODE, COUNTRY_CODE_2, PARTITION_ID";

  private String name, code2, code3;
  /**
   * Index 0 is the primary language used for name and postal code lookups.
   */
  private String[] languageCodes = new String[4];
  private int adminLevels, settlementLevel, municipalityLevel, regionLevel;
  private boolean settlementOptional, municipalityOptional, regionOptional;
  private boolean postalCodeInSettlement, settlementAsCity;
  private boolean separatePrefix, separateSuffix, separateStreetType;
  /**
   * Appended to every table name; empty gives the base names.
   */
  private String tableSuffix = "";
  private String host, sid, port, mode, user, password;
  /**
   * Used as the schema prefix by table().
   */
  private String gcUsername = "";
  private String version = "0.1";
  private boolean timeZoneAllowed = false;
  private boolean useSoundex = false;
  private String srid = "8307";
  /**
   * Zero means no level is cached, so every getAdminAreas call for level 1 or deeper queries the
   * database.
   */
  private int cachedAreaLevel = 0;
  /**
   * Object[18] rows in AREA_COLUMNS order, for all levels up to cachedAreaLevel.
   */
  private ArrayList cachedAreas = new ArrayList();
  /**
   * Null means postal codes are not held in memory; postalCodeIsCached tests exactly this.
   */
  private PostalCodeCache postalCodeCache = null;

  public CountryProfile(String name, String code2, String code3)
  {
    this.name = name;
    this.code2 = code2;
    this.code3 = code3;
  }

  public void setLanguageCode(String lang1, String lang2, String lang3, String lang4)
  {
    // lang1 becomes the primary language returned by getPrimaryLangCode.
    languageCodes = new String[] {lang1, lang2, lang3, lang4};
  }

  /**
   * Level numbers are compared with the ADMIN_LEVEL column; a municipality or region level of 0
   * turns that level off.
   */
  public void setAdminLevel(int levels, int settlement, int municipality, int region)
  {
    adminLevels = levels;
    settlementLevel = settlement;
    municipalityLevel = municipality;
    regionLevel = region;
  }

  /** Flags "Y"/"N": whether an address may leave out its settlement, municipality, region. */
  public void setOptionalAdminLevel(String settlement, String municipality, String region)
  {
    settlementOptional = yes(settlement);
    municipalityOptional = yes(municipality);
    regionOptional = yes(region);
  }

  public void setPostalCodeInSettlement(String flag) { postalCodeInSettlement = yes(flag); }
  public void setSettlementAsCity(String flag) { settlementAsCity = yes(flag); }
  /**
   * Null is stored as empty so that table() never appends the text "null".
   */
  public void setTableSuffix(String suffix) { tableSuffix = suffix == null ? "" : suffix; }

  /** Flags "Y"/"N": whether prefix, suffix and street type are kept apart from the base name. */
  public void setSeperateFields(String prefix, String suffix, String streetType)
  {
    separatePrefix = yes(prefix);
    separateSuffix = yes(suffix);
    separateStreetType = yes(streetType);
  }

  public void setDBConnectionInfo(String host, String sid, String port, String mode, String user, String password)
  {
    this.host = host;
    this.sid = sid;
    this.port = port;
    this.mode = mode;
    this.user = user;
    this.password = password;
  }

  public void setGCUsername(String username) { gcUsername = username == null ? "" : username; }
  /**
   * A null argument keeps the current value, "0.1" unless set earlier.
   */
  public void setVersion(String version) { if (version != null) this.version = version; }
  public String getVersion() { return version; }
  public void setTimeZoneAllowed() { timeZoneAllowed = true; }
  public void setUseSoundex(boolean soundex) { useSoundex = soundex; }
  public boolean useSoundex() { return useSoundex; }
  public void setSrid(String srid) { this.srid = srid; }
  public String getSrid() { return srid; }

  public String getCountryCode2() { return code2; }
  public String getGCUsername() { return gcUsername; }
  public String getDBUser() { return user == null ? "" : user; }
  public String getTableSuffix() { return tableSuffix; }
  public String getPrimaryLangCode() { return languageCodes[0]; }
  public int getSettlementLevel() { return settlementLevel; }
  public int getMunicipalityLevel() { return municipalityLevel; }
  public int getRegionLevel() { return regionLevel; }
  public boolean treatSettlementAsCity() { return settlementAsCity; }
  /**
   * Level 0 means the country has no municipality level, and getAdminAreas should not be asked for
   * one.
   */
  public boolean municipalityIsAllowed() { return municipalityLevel > 0; }
  public boolean regionIsAllowed() { return regionLevel > 0; }
  /**
   * Required only when the level exists and its flag was not "Y" or "T".
   */
  public boolean municipalityIsRequired() { return municipalityIsAllowed() && !municipalityOptional; }
  public boolean seperatePrefix() { return separatePrefix; }
  public boolean postalCodeIsCached() { return postalCodeCache != null; }
  public PostalCodeCache getPostalCodeCache() { return postalCodeCache; }

  /**
   * For example, a user of "GEO" and a suffix of "_US" give "GEO.GC_AREA_US"; "GEO." is kept as it
   * is, and a blank user gives "GC_AREA_US".
   */
  private String table(String name)
  {
    String schema = gcUsername.trim();
    if (schema.length() > 0 && !schema.endsWith("."))
      schema = schema + ".";
    return schema + name + tableSuffix;
  }

  public String getAreaTableName() { return table("GC_AREA"); }
  public String getRoadTableName() { return table("GC_ROAD"); }
  public String getRoadSegmentTableName() { return table("GC_ROAD_SEGMENT"); }
  public String getPOITableName() { return table("GC_POI"); }
  public String getPostalCodeTableName() { return table("GC_POSTAL_CODE"); }
  public String getPartitionKeyColumnName() { return "PARTITION_ID"; }

  public Connection getConnection(ConnectionManager connectionManager) throws SQLException
  {
    // If the manager was built around a supplied connection, that connection is returned and these
    // settings are ignored.
    return connectionManager.getConnection(host, port, sid, user, password, mode);
  }

  /** Keeps the areas of levels 1 to level in memory. */
  public void loadAdminArea2Cache(Connection conn, int level) throws SQLException
  {
    PreparedStatement stmt = conn.prepareStatement("select " + AREA_COLUMNS + " from " + getAreaTableName()
                                                   + " where COUNTRY_CODE_2 = ? and ADMIN_LEVEL <= ?");
    try
    {
      stmt.setString(1, code2);
      stmt.setInt(2, level);
      // cachedAreaLevel changes only after every row has been read, so a failed query leaves the
      // previous cache in place.
      cachedAreas = readAreaRows(stmt.executeQuery());
      cachedAreaLevel = level;
    }
    finally
    {
      stmt.close();
    }
  }

  /** Keeps the postal codes in memory. */
  public void loadPostalCode2Cache(Connection conn) throws SQLException
  {
    // Columns are read by position, so the order of this table's columns must match the PostalCode
    // constructor arguments.
    PreparedStatement stmt = conn.prepareStatement("select * from " + getPostalCodeTableName() + " where COUNTRY_CODE_2 = ?");
    try
    {
      stmt.setString(1, code2);
      ResultSet rs = stmt.executeQuery();
      // A fresh cache is filled and installed only at the end, so a failed load keeps any earlier
      // cache.
      PostalCodeCache cache = new PostalCodeCache(this);
      while (rs.next())
        cache.add(new PostalCode(rs.getString(1), null, rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5),
                                 rs.getInt(6), rs.getInt(7), rs.getInt(8), rs.getDouble(9), rs.getDouble(10),
                                 rs.getLong(11), rs.getString(12), rs.getInt(13)));
      postalCodeCache = cache;
    }
    finally
    {
      stmt.close();
    }
  }

  /**
   * Reads 18 values per row by position; numeric columns are later cast to Number. Also closes the
   * result set.
   */
  private static ArrayList readAreaRows(ResultSet rs) throws SQLException
  {
    ArrayList rows = new ArrayList();
    while (rs.next())
    {
      Object[] row = new Object[18];
      for (int i = 0; i < row.length; i++)
        row[i] = rs.getObject(i + 1);
      rows.add(row);
    }
    rs.close();
    return rows;
  }

  /**
   * The areas of a level whose search name (AREA_NAME) is the given name, from memory when that
   * level is cached, else from the area table. Settlements and municipalities carry the real name
   * of their region.
   */
  public ArrayList getAdminAreas(ConnectionManager connectionManager, String areaName, int level) throws SQLException
  {
    ArrayList rows = new ArrayList();
    // For example, with level 3 cached, a request for level 2 is served from memory and a request
    // for level 4 queries the table. Both paths match the name exactly, so callers trim it first.
    if (level <= cachedAreaLevel)
    {
      for (int i = 0; i < cachedAreas.size(); i++)
      {
        Object[] row = (Object[]) cachedAreas.get(i);
        if (number(row[4]) == level && areaName.equals(row[1]))
          rows.add(row);
      }
    }
    else
    {
      // The connection is released in finally even when the query fails; release ignores a
      // supplied connection.
      Connection conn = getConnection(connectionManager);
      try
      {
        PreparedStatement stmt = conn.prepareStatement("select " + AREA_COLUMNS + " from " + getAreaTableName()
                                                       + " where COUNTRY_CODE_2 = ? and ADMIN_LEVEL = ? and AREA_NAME = ?");
        try
        {
          stmt.setString(1, code2);
          stmt.setInt(2, level);
          stmt.setString(3, areaName);
          rows = readAreaRows(stmt.executeQuery());
        }
        finally
        {
          stmt.close();
        }
      }
      finally
      {
        connectionManager.release(conn);
      }
    }
    // Rows from either path are turned into area objects the same way.
    ArrayList areas = new ArrayList(rows.size());
    for (int i = 0; i < rows.size(); i++)
      areas.add(toArea((Object[]) rows.get(i)));
    return areas;
  }

  private AdminArea toArea(Object[] row)
  {
    int level = number(row[4]);
    // The parent id for the region level sits at index 4 + regionLevel (LEVEL1_AREA_ID is index
    // 5). The name is found only if regions are cached, and a region itself gets null.
    String region = regionLevel > 0 && level != regionLevel ? cachedRealName(number(row[4 + regionLevel])) : null;
    // The level picks the class: settlement level gives a Settlement, municipality level a
    // Municipality, and any other level a Region. Settlement wins if both levels are equal.
    AdminArea area = level == settlementLevel ? new Settlement(this, (String) row[2], null, region)
      : level == municipalityLevel ? (AdminArea) new Municipality(this, (String) row[2], region)
      : new Region(this, (String) row[2]);
    area.areaId = number(row[0]);
    area.areaName = (String) row[1];
    area.languageCode = (String) row[3];
    area.adminLevel = level;
    // Parent ids for levels 1 to 7 come from indexes 5 to 11; a null id becomes 0.
    for (int i = 1; i <= 7; i++)
      area.setParentAreaId(i, number(row[4 + i]));
    // Stays 0 when the country has no region level.
    area.regionId = regionLevel > 0 ? area.getParentAreaId(regionLevel) : 0;
    // A null centre becomes 1000, outside the range of any real longitude or latitude.
    area.centerLongitude = row[12] == null ? 1000 : ((Number) row[12]).doubleValue();
    area.centerLatitude = row[13] == null ? 1000 : ((Number) row[13]).doubleValue();
    // A missing road segment becomes -1.
    area.roadSegmentId = row[14] == null ? -1 : ((Number) row[14]).longValue();
    area.postalCode = (String) row[15];
    area.countryCode2 = (String) row[16];
    area.dca = number(row[17]);
    // Filled from the cache, so it is null when the municipality level is not cached.
    if (area.isSettlement() && municipalityIsAllowed())
      ((Settlement) area).municipalityName = cachedRealName(area.getParentAreaId(municipalityLevel));
    return area;
  }

  /** The real name of a cached area, or null. */
  private String cachedRealName(int areaId)
  {
    for (int i = 0; i < cachedAreas.size(); i++)
    {
      Object[] row = (Object[]) cachedAreas.get(i);
      // The cache can hold one row per language for an id; the first row in the primary language,
      // or with no language, wins.
      if (number(row[0]) == areaId && (row[3] == null || row[3].equals(getPrimaryLangCode())))
        return (String) row[2];
    }
    return null;
  }

  private static int number(Object value)
  {
    // Null becomes 0, which is how a missing parent or level reads everywhere above.
    return value == null ? 0 : ((Number) value).intValue();
  }

  private static boolean yes(String flag)
  {
    // "Y" or "T", in any case and with surrounding spaces, means true; null or anything else means
    // false.
    return flag != null && (flag.trim().equalsIgnoreCase("Y") || flag.trim().equalsIgnoreCase("T"));
  }
}
