/*
 * Holds the settings for one geocoder, read from a geocoder XML element whose "type" attribute and
 * "database", "data_source" and "parameters" children fill public fields. The XML constructor
 * requires the element and its database child, throwing a GeocoderException of severity 50 when
 * either is missing. Any other missing value keeps its field default. getConnStr turns the
 * database mode, host, port and sid into the JDBC URL kept in dbConnString, and isThinClient
 * reports the type chosen from the "type" attribute.
 */
package oracle.spatial.geocoder.server;

import java.io.IOException;
import java.io.Serializable;

import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XSLException;

public class GeocoderConfig implements Serializable
{
  /**
   * Type codes: only a "THIN_CLIENT" attribute value (in any case) selects 1, and everything else
   * leaves 0.
   */
  public static final int THICK_CLIENT = 0 ;
  public static final int THIN_CLIENT = 1 ;

  public int       debug = 0         ;
  public boolean   seedTest = true   ;
  public String    country = null ;
  public int       type = THICK_CLIENT ;
  public String    dbConnString = null ;
  public String    dbHost = null ;
  public String    dbSid = null ;
  public String    dbMode = null ;
  public String    dbPort = null ;
  public String    dbUser = null ;
  public String    dbPassword = null ;
  public String    dataSource = null ;
  public boolean   cacheAdmin = false ;
  public boolean   cachePostalCode = false ;
  public int       fuzzyStrDist = 100 ;          // (30..100) when read from the configuration
  public int       fuzzyLeadingCharMatch = 3 ;   // (>=1) when read from the configuration
  public XMLNode   configXML = null ;

  /**
   * Sets the two fuzzy-match values as given, without the clamping the XML constructor applies;
   * all other fields keep their defaults, including a null country and configXML.
   */
  public GeocoderConfig(int pd, int leadingCharMatch)
  {
    this.fuzzyStrDist = pd ;
    this.fuzzyLeadingCharMatch = leadingCharMatch ;
  }

  public GeocoderConfig(XMLNode g)
    throws GeocoderException, XSLException, IOException
  {
    configXML = g ;

    XMLElement geocoderE = (XMLElement) g;

    if (geocoderE == null)
    {
      GeocoderException gex = new GeocoderException();
      gex.subComponent = "Geocoder Configuration XML";
      gex.severityLevel = 50;
      gex.description = new String("null element, skip this geocoder");
      throw gex;
    }
    else
    {
      String typeString = geocoderE.getAttribute("type");
      // A missing or different attribute leaves type at its THICK_CLIENT default.
      if (typeString != null && typeString.equalsIgnoreCase("THIN_CLIENT"))
        this.type = THIN_CLIENT ;
    }

    XMLElement je = (XMLElement) g.selectSingleNode("database");

    // retrieving the JDBC connection-string
    if (je == null)
    {
      GeocoderException gex = new GeocoderException();
      gex.subComponent = "Geocoder Configuration XML";
      gex.severityLevel = 50;
      gex.description = new String("null JDBC Connection, skip this geocoder");
      throw gex;
    }
    else
    {
      this.dbMode = je.getAttribute("mode");
      this.dbPort = je.getAttribute("port");
      this.dbHost = je.getAttribute("host");
      this.dbSid = je.getAttribute("sid");
      // The connection string is built from the same four attributes stored just above, so it
      // matches dbMode, dbHost, dbPort and dbSid.
      this.dbConnString = getConnStr(je.getAttribute("mode"), je.getAttribute("host"), je.getAttribute("port"), je.getAttribute("sid"));
      this.dbUser = je.getAttribute("user");
      this.dbPassword = je.getAttribute("password");
    }

    // retrieving the data-source name
    je = (XMLElement) g.selectSingleNode("data_source");

    // With no data_source element, the name becomes the literal "???" rather than null.
    if (je == null)
      this.dataSource = "???" ;
    else
    {
      this.dataSource = je.getAttribute("name");
      if (this.dataSource != null)
        this.dataSource = this.dataSource.substring(0, Math.min(3, this.dataSource.length())).toUpperCase();
    }

    XMLElement paramE = (XMLElement) g.selectSingleNode("parameters");
    if (paramE != null)
    {
      String cacheAdmin = null, cacheZip = null ;
      cacheAdmin = paramE.getAttribute("cache_admin");
      if (cacheAdmin != null && cacheAdmin.equalsIgnoreCase("true"))
        this.cacheAdmin = true ;

      cacheZip = paramE.getAttribute("cache_postcode");
      if (cacheZip != null && cacheZip.equalsIgnoreCase("true"))
        this.cachePostalCode = true ;

      String pct = paramE.getAttribute("fuzzy_string_distance") ; // default=100
      if (pct != null)
        try
        {
          // Out-of-range values are clamped: "150" becomes 100 and "10" becomes 30. Non-numeric
          // text throws NumberFormatException, which is swallowed, so the default 100 stays.
          fuzzyStrDist = Integer.parseInt(pct) ;
          if (fuzzyStrDist > 100 ) fuzzyStrDist = 100 ;
          if (fuzzyStrDist < 30 ) fuzzyStrDist = 30 ;
        }
        catch (Exception e)
        {}

      pct = paramE.getAttribute("fuzzy_leading_char_match") ; // default=3
      if (pct != null)
        try
        {
          // "0" or a negative value becomes 1, and there is no upper bound; unparsable text keeps
          // the default 3.
          fuzzyLeadingCharMatch = Integer.parseInt(pct) ;
          if (fuzzyLeadingCharMatch < 1 ) fuzzyLeadingCharMatch = 1 ;
        }
        catch (Exception e)
        {}

      String debugLevel = paramE.getAttribute("debug_level") ; // default=0
      if (debugLevel != null)
       try
       {
         // Any integer is accepted as is; unparsable text leaves debug at 0.
         debug  = Integer.parseInt(debugLevel) ;
       }
       catch (Exception e)
       {}

      String seedFlag = paramE.getAttribute("seed_test") ; // default=true, only "false" turns the seed test off
      if (seedFlag != null)
      try
      {
        if(seedFlag.toLowerCase().equals("false"))
          seedTest = false ;
        else
          seedTest = true ;
      }
      catch (Exception e)
      {}

    }
  } // end constructor

  public boolean isThinClient()
  {
    return (this.type == THIN_CLIENT) ;
  }

  protected static String getConnStr(java.lang.String dbMode,
                                     java.lang.String dbHost,
                                     java.lang.String dbPort,
                                     java.lang.String dbSid)
  {
    String connStr = null ;
    if (dbMode == null || dbMode.equals("default"))
    {
        connStr = "jdbc:oracle:oci8:@" ;
    }
    else if (dbMode.equals("thin"))
       connStr =  "jdbc:oracle:thin:@"
                   + dbHost
                   + ":"
                   + dbPort
                   + ":"
                   + dbSid ;
    else if (dbMode.equals("oci8") || dbMode.equals("oci"))
    {
        connStr = ("jdbc:oracle:oci8:@(DESCRIPTION = "
                  + "(ADDRESS_LIST = "
                  + "(ADDRESS = (PROTOCOL = TCP)(HOST = " + dbHost + ")(PORT = " + dbPort + ")))"
                  + "(CONNECT_DATA = "
                  + "(SID = " + dbSid + ")))") ;
    }
    else if (dbMode.equals("kprb"))
      connStr =  null ;
    else
      connStr = null ;

    return connStr ;

  }

}
