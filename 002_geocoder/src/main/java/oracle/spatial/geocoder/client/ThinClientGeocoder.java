package oracle.spatial.geocoder.client;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import oracle.jdbc.OracleResultSet;
import oracle.spatial.geocoder.Geocoder;
import oracle.spatial.geocoder.SQLGeocoderStub;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.elocation.common.LBSException;
import oracle.spatial.geocoder.server.ConnectionManager;
import oracle.spatial.geocoder.server.GeocoderConfig;
import oracle.spatial.geocoder.server.GeocoderException;
import oracle.spatial.util.Logger;
import oracle.sql.ArrayDescriptor;

/**
 * 
 * It is an implementation of the Geocoder interface via JDBC access to the
 * database server.
 * <p>
 * The implementation interacts with an oracle database server that hosts the
 * geocoder service. The geocoder server is hosted in the oracle RDBMS. Clients
 * could access the service via either thin or oci JDBC drivers.
 */

public class ThinClientGeocoder implements Geocoder
{
  private static Logger log = Logger.getLogger("oracle.spatial.geocoder.server.ThinCleintGeocoder");
  /**
   * The binds are 1 the packed address text, 2 the upper-cased database user and 3 the maximum
   * matches per address. The query yields one row whose column is an SDO_KEYWORDARRAY.
   */
  private static final String sql           = "select sdo_gcdr.batch_geocode(:1, :2, :3) from dual";
  /**
   * Addresses per stored-procedure call, further limited by the 4000-character input cap in
   * batchGeocode.
   */
  private static final int BATCH_SIZE       = 15;
  private static final int MAX_MATCH_NUMBER = 1000;
  
  public GeocoderConfig cfg                 = null;
  /**
   * Static, so it is shared by every instance and overwritten by each constructor with a
   * descriptor built on that constructor's connection.
   */
  static ArrayDescriptor inputAddressListDesc = null;
  ConnectionManager connManager              = new ConnectionManager();
  ArrayList countryList                      = new ArrayList();

  /**
   * @label This is the constructor method for this class.
   * <p>
   * The parameters necessary for the JDBC connection to be made to an oracle
   * database instance should be supplied.
   * </p>
   * 
   * @label ThinClientGeocoder(String, String, String, String, String, String)
   * @param dbHost
   *        The JDBC host name.
   * @param dbPort
   *        The JDBC port.
   * @param dbSid
   *        A valid database instance name.
   * @param dbUser
   *        A valid database user.
   * @param dbPassword
   *        The database user's password.
   * @param dbMode
   *        The JDBC connection mode.
   * @exception GeocoderException
   *            thrown whenever there is a problem connecting to the database.
   *            <p>
   *            When this exception occurs, the best/recommended step is to
   *            figure out the exact reason and remedy according to the
   *            exception stack.
   */

  public ThinClientGeocoder(String dbHost, String dbPort, String dbSid, 
      String dbUser, String dbPassword, String dbMode) throws GeocoderException 
  {
    cfg            = new GeocoderConfig(3, 3);

    cfg.dbHost     = dbHost;
    cfg.dbPort     = dbPort;
    cfg.dbSid      = dbSid;
    cfg.dbUser     = dbUser;
    cfg.dbPassword = dbPassword;
    cfg.dbMode     = dbMode;

    Statement stmt = null;
    ResultSet rs = null;
    Connection conn = null;
    
    try {
      // This connection serves only setup and is closed in finally, while each geocoding call
      // opens its own.
      conn = connManager.getConnection(cfg.dbHost, cfg.dbPort, cfg.dbSid,
          cfg.dbUser, cfg.dbPassword, cfg.dbMode);
    
      inputAddressListDesc = ArrayDescriptor.createDescriptor(
          "MDSYS.SDO_KEYWORDARRAY", conn);

      stmt = conn.createStatement();
      rs   = stmt.executeQuery("select country_code_2 from gc_country_profile");
      
      while (rs.next()) {
        // Loaded once here, so later changes to the table are not seen by this instance.
        countryList.add(rs.getString(1));
      }
    }
    catch (SQLException ex) {
      GeocoderException ge = new GeocoderException();
      
      ge.subComponent = "ThinClientGeocoder Constructor";
      ge.description  = ex.getMessage();
      log.fatal(ge);
      // Any SQL failure aborts construction, with the driver message as the description.
      throw ge;
    }
    finally {
      if (rs != null) {
        try { rs.close(); } catch (Exception ex) {}
      }

      if (stmt != null) {
        try { stmt.close(); } catch (Exception ex) {}
      }
      
      if (conn != null) {
        try { conn.close(); } catch (Exception ex) {}
      }
    }
  }
  
  public ThinClientGeocoder(GeocoderConfig cfg) throws GeocoderException {
    // A null config is rejected before any connection is attempted.
    if (cfg == null) {
      GeocoderException ge = new GeocoderException(); 
      ge.severityLevel     = 100;
      ge.subComponent      = "ThinCleintGeocoder Constructor";
      ge.description       = "Empty config object passed in";
      log.fatal(ge);
      throw ge;
    }
    
    this.cfg             = cfg;
    
    Connection conn      = null;
    Statement stmt       = null;
    ResultSet rs         = null;
    
    try {
      conn = connManager.getConnection(this.cfg.dbHost, this.cfg.dbPort, this.cfg.dbSid,
          this.cfg.dbUser, this.cfg.dbPassword, this.cfg.dbMode);
    
      inputAddressListDesc = ArrayDescriptor.createDescriptor(
          "MDSYS.SDO_KEYWORDARRAY", conn);

      stmt = conn.createStatement();
      rs = stmt.executeQuery("select country_code_2 from gc_country_profile");
      
      while (rs.next()) {
        countryList.add(rs.getString(1));
      }
    }
    catch (SQLException ex) {
      GeocoderException ge = new GeocoderException();
      
      ge.subComponent = "ThinClientGeocoder Constructor";
      ge.description  = ex.getMessage();
      log.fatal(ge);
      throw ge;
    }
    finally {

      if (rs != null) {
        try { rs.close(); } catch (Exception ex) {}
      }

      if (stmt != null) {
        try { stmt.close(); } catch (Exception ex) {}
      }
      
      if (conn != null) {
        try { conn.close(); } catch (Exception ex) {}
      }
    }
  }
  
  /**
   * 
   * @label This is the method to call the geocoder in batch mode.
   * <p>
   * This is an efficient way of geocoding large number of mailing addresses.
   * <p>
   * In this mode, upto 15 mailing addresses are formulated as a single input
   * into the underlying stored procedure, and for each address, upto 1000
   * matches will be returned.
   * </p>
   * 
   * <p>
   * The input is an ArrayList of GeocoderAddress objects. There is no
   * limitation to the length of the list which is used to list all the
   * addresses.
   * </p>
   * 
   * @label batchGeocode(ArrayList)
   * @param inputAddressList
   *        The input addresses to be geocoded.
   * @return An ArrayList of ArrayList of GeocoderAddress. The two level
   *         organization help the client program to tell which matches
   *         corresponds to which input.
   */

  public ArrayList batchGeocode(ArrayList inputAddressList) throws LBSException 
  {
    return batchGeocode(inputAddressList, MAX_MATCH_NUMBER);
  }
  
  /**
   * <p>
   * Geocode a list of input addresses in one batch.
   * </p>
   * 
   * @label batchGeocode(ArrayList, int)
   * @param inputAddressList A list of input addresses that need to be geocoded.
   * @param nMaxMatchNumber The maximum number of matches for each input
   *        address.
   * @return a list of list of GeocoderAddress objects that are matched for
   *         each input address. Each sublist contains a number of
   *         GeocoderAddress objects.
   * @exception An LBSException will be thrown if there are exceptions from
   *         the SQL callout.
   */

  public ArrayList batchGeocode(ArrayList inputAddressList, int nMaxMatchNumber) throws LBSException 
  {
    // Clamps to the range 1..1000, so 5000 becomes 1000 and 0 or -3 becomes 1.
    if (nMaxMatchNumber > MAX_MATCH_NUMBER) {
      nMaxMatchNumber = MAX_MATCH_NUMBER;
    }
    
    if (nMaxMatchNumber <= 0) {
      nMaxMatchNumber = 1;
    }

    OracleResultSet rset = null;
    PreparedStatement pstmt = null;
    Connection conn = null;
    ArrayList result = null;
    StringBuffer inputbuffer = new StringBuffer(BATCH_SIZE * 100);
    
    int i = 0;
    
    try {
      // i is the first address of the current batch, and every batch gets its own connection and
      // statement.
      for (; i < inputAddressList.size(); i += BATCH_SIZE)
      {
        conn = connManager.getConnection(cfg.dbHost, cfg.dbPort, cfg.dbSid,
            cfg.dbUser, cfg.dbPassword, cfg.dbMode);

        pstmt = conn.prepareStatement(sql);
        
        for (int k=i; (k < inputAddressList.size()) && (k < (i + BATCH_SIZE)); k++) 
        {
          // Buffer length before this address, so an address that pushes the input past the cap
          // can be cut back out.
          int bufLen = inputbuffer.length();
          
          GeocoderAddress geocoderAddress = (GeocoderAddress) inputAddressList.get(k);
          
          SQLGeocoderStub.putAddressIntoStringBuffer(inputbuffer, geocoderAddress);
          
          // keep the input under 4000 characters; the next batch starts at k
          if (inputbuffer.length() >= 4000) {
            inputbuffer.delete(bufLen, inputbuffer.length());
            // Moves i so that the loop's += BATCH_SIZE lands on k. With i=15 and k=19, i becomes 4
            // and then 19, so address 19 opens the next batch.
            i -= (BATCH_SIZE - (k - i));
            
            break;
          }
        }
        
        pstmt.setString(1, inputbuffer.toString());
        pstmt.setString(2, cfg.dbUser.toUpperCase());
        pstmt.setInt(3, nMaxMatchNumber);
        
        // execute it
        rset = (OracleResultSet) pstmt.executeQuery();
        
        if (rset.next())       // return one and only one row.
        {
          // Each array element is a text block that loadAddresses turns into GeocoderAddress
          // objects.
          String[] ary = (String[]) rset.getARRAY(1).getArray(); // SDO_KEYWORDARRAY
          
          if (ary == null) {
            ary = new String[0];
          }
          
          for (int j=0; j<ary.length; j++)
          {
            if (result == null) {
              result = SQLGeocoderStub.loadAddresses(ary[j]);
            }
            else {
              result.addAll(SQLGeocoderStub.loadAddresses(ary[j]));
            }
          }
        }
        
        // Resources are closed and nulled per batch, so on the normal path the outer finally finds
        // nothing left to close.
        if (rset != null) {
          try { rset.close(); } catch (Exception ex) {}
          rset = null;
        }

        if (pstmt != null) {
          try { pstmt.close(); } catch (Exception ex) {}
          pstmt = null;
        }
        
        if (conn != null) {
          try { conn.close(); } catch (Exception ex) {}
          conn  = null;
        }
        
        // The buffer is reused, and clearing it keeps each batch's input separate.
        inputbuffer.delete(0, inputbuffer.length());
      }
    }
    catch (Exception e) {
      
      // i still points at the failed batch, since the loop increment did not run. Its statement
      // and connection are closed before the retry opens fresh ones for each address.
      try {
        if (rset != null) {
          try { rset.close(); } catch (Exception ex) {}
          rset = null;
        }
        
        if (pstmt != null) {
          try { pstmt.close(); } catch (Exception ex) {}
          pstmt = null;
        }
        
        if (conn != null) {
          try { conn.close(); } catch (Exception ex) {}
          conn = null;
        }

        // retry the failed batch one address at a time
        for (int k=i; (k < inputAddressList.size()) && (k < (i + BATCH_SIZE)); k++) 
        {
          inputbuffer.delete(0, inputbuffer.length());
          GeocoderAddress geocoderAddress = (GeocoderAddress) inputAddressList.get(k);
          
          SQLGeocoderStub.putAddressIntoStringBuffer(inputbuffer, geocoderAddress);
          
          // Each retried address uses its own connection, and a failure on any of them ends the
          // retry.
          conn = connManager.getConnection(cfg.dbHost, cfg.dbPort, cfg.dbSid,
              cfg.dbUser, cfg.dbPassword, cfg.dbMode);

          pstmt = conn.prepareStatement(sql);
          pstmt.setString(1, inputbuffer.toString());
          pstmt.setString(2, cfg.dbUser.toUpperCase());
          pstmt.setInt(3, nMaxMatchNumber);
          
          // execute the stored procedure
          rset = (OracleResultSet) pstmt.executeQuery();
          
          if (rset.next())       // return one and only one row.
          {
            String[] ary = (String[]) rset.getARRAY(1).getArray(); // SDO_KEYWORDARRAY

            for (int j=0; j<ary.length; j++)
            {
              if (result == null) {
                result = SQLGeocoderStub.loadAddresses(ary[j]);
              }
              else {
                result.addAll(SQLGeocoderStub.loadAddresses(ary[j]));
              }
            }
          }
          
          if (rset != null) {
            try { rset.close(); } catch (Exception ex) {}
            rset = null;
          }

          if (pstmt != null) {
            try { pstmt.close(); } catch (Exception ex) {}
            pstmt = null;
          }
          
          if (conn != null) {
            try { conn.close(); } catch (Exception ex) {}
            conn  = null;
          }

          inputbuffer.delete(0, inputbuffer.length());
        }

        // geocode the batches that follow the failed one
        if (i + BATCH_SIZE < inputAddressList.size()) {
          ArrayList rest = batchGeocode(new ArrayList(inputAddressList.subList(
              i + BATCH_SIZE, inputAddressList.size())), nMaxMatchNumber);
          if (rest != null) {
            if (result == null) {
              result = new ArrayList();
            }
            for (int r=0; r<rest.size(); r++) {
              result.addAll((ArrayList) rest.get(r));
            }
          }
        }
      }
      catch (Exception ex) {
        GeocoderException ge = new GeocoderException();
        ge.subComponent = "ThinClientGeocoder.batchGeocode";
        // The description reports the batch failure e, not the retry's ex.
        ge.description = e.getMessage();
        log.error(ge);
        throw ge;
      }
      finally {
        if (rset != null) {
          try { rset.close(); } catch (Exception ex) {}
        }

        if (pstmt != null) {
          try { pstmt.close(); } catch (Exception ex) {}
        }
        
        if (conn != null) {
          try { conn.close(); } catch (Exception ex) {}
        }
      }
    }
    
    finally {
      if (rset != null) {
        try { rset.close(); } catch (Exception ex) {}
      }
      
      if (pstmt != null) {
        try { pstmt.close(); } catch (Exception ex) {}
      }
      
      if (conn != null) {
        // This path hands the connection back to connManager instead of closing it.
        try { connManager.release(conn); } catch (Exception ex) {}
      }
    }
    
    // The flat match list is regrouped into one list per input id.
    return reOrganizeArray(result);
  }

  /**
   * Splits a flat list into runs of consecutive equal ids, on the assumption that the matches of
   * one input arrive together. Ids 1,1,2,1 give [[1,1],[2],[1]]. Null or empty input is returned
   * as is.
   */
  static ArrayList reOrganizeArray (ArrayList input) {
    if (input == null || input.size() == 0) {
      return input;
    }
    
    ArrayList result = new ArrayList(input.size());
    ArrayList sub_array = null;
    long id = -1;
    
    // group consecutive addresses that share the same id
    for (int i=0; i<input.size(); i++) {
      // i == 0 forces a new group even when the first id equals the initial -1.
      if (((GeocoderAddress) input.get(i)).id != id || 
          (i == 0)) 
      {
        id = ((GeocoderAddress) input.get(i)).id;
        sub_array = new ArrayList(1);
        sub_array.add(input.get(i));
        result.add(sub_array);
      }
      else 
      {
        sub_array.add(input.get(i));
      }
    }
    
    return result;
  }
  
  /**
   * True for null, empty or whitespace-only text.
   */
  static boolean isNull(String value) {
    if (value == null || value.trim().length() == 0) {
      return true;
    }
    
    return false;
  }
  
  /**
   * 
   * @label This is the method to call the geocoder for an individual mailing
   *        address.
   * <p>
   * To call this method, it should not need to involve any SDO_KEYWORDARRAY
   * parameters to be constructed, thus avoid the overhead.
   * </p>
   * 
   * <p>
   * The output is an ArrayList of GeocoderAddress objects, representing all
   * possible matches.
   * </p>
   * 
   * @label geocode(GeocoderAddress)
   * @param address
   *        The input address to be geocode, as represented by a GeocoderAddress
   *        object.
   * @return An ArrayList of GeocoderAddress object.
   */

  public ArrayList geocode(GeocoderAddress address) throws LBSException
  {
    OracleResultSet rset = null;
    PreparedStatement pstmt = null;
    Connection conn = null;
    ArrayList result = new ArrayList(200);
    int i = 0;
    
    try {
      conn = connManager.getConnection(cfg.dbHost, cfg.dbPort, cfg.dbSid,
          cfg.dbUser, cfg.dbPassword, cfg.dbMode);
                                                                                                                                                                           
      pstmt = conn.prepareStatement(sql);
      StringBuffer inputbuffer = new StringBuffer(100);

      SQLGeocoderStub.putAddressIntoStringBuffer(inputbuffer, address);
      
      pstmt.setString(1, inputbuffer.toString());
      pstmt.setString(2, cfg.dbUser.toUpperCase());
      // nMultiMatch is passed without the 1..1000 clamp that batchGeocode applies.
      pstmt.setInt(3, address.nMultiMatch);
      
      // execute the stored procedure
      rset = (OracleResultSet) pstmt.executeQuery();
      
      if (rset.next()) {
        // A null array or any SQL error is reported as GeocoderException through the catch below.
        String[] ary = (String[]) rset.getARRAY(1).getArray();
        
        for (i=0; i<ary.length; i++) {
          result.addAll(SQLGeocoderStub.loadAddresses(ary[i]));
        }
      }
      else {   // return an empty array
        // When no row comes back, an empty list is returned.
        result = new ArrayList();
      }
    }
    catch (Exception e) {
      GeocoderException ge = new GeocoderException();
      ge.subComponent = "ThinClientGeocoder.parse";
      ge.description = e.getMessage();
      log.error(ge);
      throw ge;
    }
    finally {
      // Each close is tried on its own. A null reference left by an earlier failure throws inside
      // its own try and is ignored, so the original exception is the one that propagates.
      try {
        rset.close();
      }
      catch (Exception ex) {
        ;
      }

      try {
        pstmt.close();
      }
      catch (Exception ex) {
      }

      try {
        conn.close();
      }
      catch (Exception ex) {
        ;
      }
    }
    
    return result;
  }

  /**
   * Returns the very list it was given, unchanged.
   */
  public ArrayList batchParse(ArrayList listGeocoderAddress) throws LBSException {    
    return listGeocoderAddress;
  }
  
  /**
   * 
   * @label This is the method to return country list supported by the geocoder.
   * <p>
   * The countries are the two-letter country codes read from the
   * gc_country_profile table when this geocoder is constructed.
   * </p>
   * 
   * @label getCountryList
   * @return A list of country codes.
   */

  public ArrayList getCountryList()
  {
    // The live list is returned, so changes made by a caller show up in later calls.
    return countryList;
  }
  
}
