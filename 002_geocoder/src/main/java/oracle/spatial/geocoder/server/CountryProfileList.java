/*
 * Reads every row of the gc_country_profile table, optionally qualified with a GC schema name, and
 * turns each row into a CountryProfile kept in memory for geocoding. Each profile is filled from
 * its row, then given an SRID and a soundex flag by separate catalog queries, and may load
 * admin-area and postal-code caches. Profiles are stored by two-letter country code, and the codes
 * are also kept in a list in load order. Lookups map a country name to its two-letter code first.
 * Database errors are logged and swallowed, so a failed load can leave the profile set empty or
 * partial.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;

import oracle.spatial.geocoder.common.CountryNameTable;
import oracle.spatial.util.Logger;

public class CountryProfileList
{
  private static Logger log = Logger.getLogger("oracle.lbs.geocoder.server.CountryProfileList");

  /**
   * Maps each two-letter country code to its CountryProfile; a later row with the same code
   * replaces the earlier profile.
   */
  private Hashtable countryProfileHash = null;
  /**
   * Two-letter codes in the order their rows were read; one is appended for every loaded row.
   */
  private ArrayList countryList = null;


  /**
   * Loading runs in the constructor, so the object is filled (or left empty on error) before it is
   * returned; the initial Hashtable capacity of 30 only sizes the table.
   */
  public CountryProfileList(GeocoderConfig config, ConnectionManager conMgr)
  {
    countryProfileHash = new Hashtable(30);

    countryList = new ArrayList();

    loadCountryProfiles(conMgr, config);
  }

  public CountryProfileList(GeocoderConfig config, ConnectionManager conMgr, String gc_username)
  {
    countryProfileHash = new Hashtable(30);

    countryList = new ArrayList();

    loadCountryProfiles(conMgr, config, gc_username);
  }

  /**
   * Load country profiles from the gc_country_profile table
   * without a GC schema prefix.
   */
  public void loadCountryProfiles(ConnectionManager conMgr, GeocoderConfig config)
  {
    loadCountryProfiles(conMgr, config, null);
  }

  /**
   * Load country profiles from the gc_country_profile table,
   * prefixed with the given GC schema name when one is supplied.
   */
  public void loadCountryProfiles(ConnectionManager conMgr, GeocoderConfig config, 
                                  String gc_username)
  {
    Connection dbConnection = null;
    Statement stmt = null;
    ResultSet rs = null;
    boolean b_exists = false;

    int index = 1;
    
    String sqlQuery = "select COUNTRY_NAME, COUNTRY_CODE_2, COUNTRY_CODE_3, " +
                      "LANG_CODE_1, LANG_CODE_2, LANG_CODE_3, LANG_CODE_4, " + 
                      "NUMBER_ADMIN_LEVELS, SETTLEMENT_LEVEL, " +
                      "MUNICIPALITY_LEVEL, REGION_LEVEL, " +
                      "POSTCODE_IN_SETTLEMENT, SETTLEMENT_AS_CITY, " +
                      "CACHED_ADMIN_AREA_LEVEL, GC_TABLE_SUFFIX, " + 
                      "SETTLEMENT_IS_OPTIONAL, " +
                      "MUNICIPALITY_IS_OPTIONAL, " + 
                      "REGION_IS_OPTIONAL, " +
                      "SEPARATE_PREFIX, " +
                      "SEPARATE_SUFFIX, " +
                      "SEPARATE_STYPE ";
                      
    // The same column list plus VERSION, for tables that have that column; it is tried first and
    // the plain query serves as the fallback.
    String sqlQueryNew = sqlQuery + ", version ";

    // A null or blank gc_username gives an unqualified table name; otherwise the name is prefixed
    // with "schema.".
    sqlQuery = sqlQuery + "from " + 
               (gc_username == null || gc_username.trim().length() == 0
				? ""
                : gc_username + ".") +
               "gc_country_profile";

    sqlQueryNew = sqlQueryNew + "from " + 
               (gc_username == null || gc_username.trim().length() == 0
				? ""
                : gc_username + ".") +
               "gc_country_profile";
                      
    try
    {     
      dbConnection = conMgr.getConnection(config.dbHost, config.dbPort, 
                                          config.dbSid, config.dbUser, 
                                          config.dbPassword, config.dbMode);

      stmt = dbConnection.createStatement();
      
      // Checks only the connecting user's own tables for GC_TIMEZONE; the result decides whether
      // each profile allows time zones.
      rs = stmt.executeQuery ("select count(1) from user_tables where table_name='GC_TIMEZONE'");
      rs.next();
      boolean b_timezone = false;
      if (rs.getInt(1) > 0) b_timezone = true;
      rs.close();
      rs = null;
      stmt.close();
      stmt = null;
      
      // Execute query in try block so we can fall back to the other query.
      stmt = dbConnection.createStatement();
      try {
        rs = stmt.executeQuery (sqlQueryNew);
        b_exists = true;
      } catch (SQLException sqle) {
        // Reached when the VERSION query fails, for example because the column does not exist;
        // b_exists stays false, so no version is read.
        rs = stmt.executeQuery (sqlQuery);
      }
      while(rs.next())
      {
        // Column positions: 1-3 names and codes, 4-7 language codes, 8-11 admin levels, 12-13
        // settlement flags, 14 cached admin level, 15 table suffix, 16-18 optional flags, 19-21
        // separate fields, 22 version. Arguments are evaluated left to right, so each index++
        // reads the next column.
        index = 1;
        CountryProfile cp = new CountryProfile(rs.getString(index++), 
                                               rs.getString(index++), 
                                               rs.getString(index++));

        cp.setLanguageCode(rs.getString(index++), rs.getString(index++), 
                           rs.getString(index++),rs.getString(index++));

        cp.setAdminLevel(rs.getInt(index++), rs.getInt(index++), 
                         rs.getInt(index++), rs.getInt(index++));
                         
        // After the admin levels index is 12, so index+4, +5 and +6 read columns 16-18 without
        // moving index.
        cp.setOptionalAdminLevel(rs.getString(index+4), rs.getString(index+5), rs.getString(index+6));

        cp.setPostalCodeInSettlement(rs.getString(index++));
        cp.setSettlementAsCity(rs.getString(index++));
            
        // skip CACHED_ADMIN_AREA_LEVEL, read separately below
        index = index + 1;  
        cp.setTableSuffix(rs.getString(index++));

        // skip the optional admin level flags already read above
        index = index + 3;
        cp.setSeperateFields(rs.getString(index++), rs.getString(index++), rs.getString(index++));
                                           
        cp.setDBConnectionInfo(config.dbHost, config.dbSid, config.dbPort, 
                               config.dbMode, config.dbUser, config.dbPassword);

        cp.setGCUsername(gc_username);

        // Each of these two calls opens and releases its own connection per profile, and both need
        // the table suffix and GC username set above.
        setSrid(conMgr, config, cp);
        
        setUseSoundex(conMgr, config, cp);

        if (b_exists)
          cp.setVersion(rs.getString(index++));
        
        
        if (b_timezone) cp.setTimeZoneAllowed();

        // With cacheAdmin the level comes from column 14; otherwise the region level is cached
        // only when it is above zero.
        if (config.cacheAdmin)
          cp.loadAdminArea2Cache(dbConnection, 
                                 rs.getInt(14));
        else
        {
          if (cp.getRegionLevel() > 0)
            cp.loadAdminArea2Cache(dbConnection, cp.getRegionLevel()); 
        }

        // load postal code into memory
        if (config.cachePostalCode) {
          cp.loadPostalCode2Cache(dbConnection);
          }

        countryProfileHash.put(cp.getCountryCode2(), cp);
        countryList.add(cp.getCountryCode2());

        log.info("Country profile for " + cp.getCountryCode2() + " is loaded from database.");
      }
    }
    catch(SQLException se)
    {
      se.printStackTrace();
      log.error(se);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      log.error(e);
    }
    finally
    {
      // Each close sits in its own try, so a failure closing one resource still lets the others
      // close and the connection be released.
      try {if (rs != null) rs.close();} 
      catch (Exception e) {e.printStackTrace(); log.error(e);}
      try {if (stmt != null) stmt.close();} 
      catch (Exception e) {e.printStackTrace(); log.error(e);}
      try {if (dbConnection != null) conMgr.release(dbConnection);} 
      catch (Exception e) {e.printStackTrace(); log.error(e);}
	  
	}
  }

  /**
   * Returns null when CountryNameTable has no code for the name or no profile was loaded for that
   * code.
   */
  public CountryProfile getCountryProfile(String countryName)
  {
    String twoLetterCode = CountryNameTable.getCountryCode2(countryName);
    
    if (twoLetterCode == null)
      return null;
    else
      return (CountryProfile)countryProfileHash.get(twoLetterCode);
  }

  public ArrayList getCountryList()
  {
    // Returns the field itself, so changes made by callers show up in this object.
    return countryList;
  }
  
  /**
   * Sets useSoundex only when all three road indexes named after the table suffix exist for the
   * owner; with suffix "US", IDXUS_ROAD_SETBNSD, IDXUS_ROAD_MUNBNSD and IDXUS_ROAD_PARBNSD must
   * give a count of 3.
   */
  private void setUseSoundex(ConnectionManager conMgr, GeocoderConfig config, 
                             CountryProfile profile)
  {
    String owner = null;
    String sqlQuery = "";   
    
    Connection dbConnection = null;
    Statement stmt = null;
    ResultSet rs = null;
    
    // With no GC username the owner is the connecting DB user; a trailing dot is stripped so "GC."
    // and "GC" both match owner GC.
    if (profile.getGCUsername().length() == 0)
      owner = profile.getDBUser().toUpperCase();
    else
    {
      owner = profile.getGCUsername().toUpperCase();
      
      if (owner.endsWith("."))
        owner = owner.substring(0, owner.length()-1);
    }
      
    sqlQuery = "select count(1) from all_indexes where owner='" + 
      owner + "' and index_name in ";
    sqlQuery = sqlQuery + "('IDX" + profile.getTableSuffix().toUpperCase() + "_ROAD_SETBNSD'," +
                          "'IDX" + profile.getTableSuffix().toUpperCase() + "_ROAD_MUNBNSD'," +
                          "'IDX" + profile.getTableSuffix().toUpperCase() + "_ROAD_PARBNSD')";
           
    try
    {     
      dbConnection = conMgr.getConnection(config.dbHost, config.dbPort, 
                                          config.dbSid, config.dbUser, 
                                          config.dbPassword, config.dbMode);

      stmt = dbConnection.createStatement();
      
      rs = stmt.executeQuery(sqlQuery);
      
      // If the query fails, the error is only logged and the flag is left as it was.
      if (rs.next())
      {
        profile.setUseSoundex(rs.getInt(1) == 3);
      }
    }
    catch(Exception e)
    {
      log.error(e);
    }
    finally
    {
      try {if (rs != null) rs.close();} 
      catch (Exception e) {log.error(e);}
      try {if (stmt != null) stmt.close();} 
      catch (Exception e) {log.error(e);}
      try {if (dbConnection != null) conMgr.release(dbConnection);} 
      catch (Exception e) {log.error(e);}
      }

  }      // end of setUseSoundex method

  /**
   * Looks up the SRID registered in all_sdo_geom_metadata for the owner's GC_ROAD_SEGMENT table
   * plus the upper-cased suffix.
   */
  private void setSrid(ConnectionManager conMgr, GeocoderConfig config, 
                       CountryProfile profile)
  {
    String owner = null;
    String sqlQuery = "";   
    
    Connection dbConnection = null;
    Statement stmt = null;
    ResultSet rs = null;
    
    if (profile.getGCUsername().length() == 0)
      owner = profile.getDBUser().toUpperCase();
    else
    {
      owner = profile.getGCUsername().toUpperCase();
      
        if (owner.endsWith("."))
        owner = owner.substring(0, owner.length()-1);
    }
      
    sqlQuery = "select srid from all_sdo_geom_metadata where owner='" + 
      owner + "' and table_name='GC_ROAD_SEGMENT" + profile.getTableSuffix().toUpperCase() + "'";
           
    try
    {     
      dbConnection = conMgr.getConnection(config.dbHost, config.dbPort, 
                                          config.dbSid, config.dbUser, 
                                          config.dbPassword, config.dbMode);

      stmt = dbConnection.createStatement();
      
      rs = stmt.executeQuery(sqlQuery);
      
      // With no matching metadata row, setSrid is not called and the profile keeps its previous
      // SRID.
      if (rs.next())
        profile.setSrid(rs.getString(1));
    }
    catch(Exception e)
    {
      log.error(e);
    }
    finally
    {
      try {if (rs != null) rs.close();} 
        catch (Exception e) {log.error(e);}
      try {if (stmt != null) stmt.close();} 
        catch (Exception e) {log.error(e);}
      try {if (dbConnection != null) conMgr.release(dbConnection);} 
        catch (Exception e) {log.error(e);}
      }

  }      // end of setSrid method

}
