/*
 * Serves geocoding requests by routing each address to a per-country Geocoder or ReverseGeocoder,
 * held in static tables built from a GeocoderConfigList. doGeocoderImplConstructor fills those
 * tables and the shared address-parser pool. reset, reload and setConfig rebuild them from the
 * current configuration, from the reread file, or from supplied XML. geocode normalises the
 * country and hands addresses with coordinates to reverse geocoding. Otherwise it parses
 * unformatted text for generic geocoders, trims results to nMultiMatch and updates static timing
 * counters that getStatus reports. Because the tables and counters are static, every instance
 * shares whatever the latest build produced.
 */
package oracle.spatial.geocoder.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import oracle.spatial.geocoder.Geocoder;
import oracle.spatial.geocoder.client.ThinClientGeocoder;
import oracle.spatial.geocoder.common.CountryNameTable;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.elocation.common.LBSException;
import oracle.spatial.geocoder.common.LBServer;
import oracle.spatial.geocoder.common.ServerStatus;
import oracle.spatial.geocoder.parser.AddressParser;
import oracle.spatial.geocoder.parser.AddressParserPool;
import oracle.spatial.util.Logger;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class GeocoderImpl implements LBServer
{
  private static Logger log = Logger.getLogger("oracle.spatial.geocoder.server.GeocoderImpl");
  private static GeocoderConfigList  configs = null;
  private static Hashtable geocoderList = null ;
  private static Hashtable reverseGeocoderList = null ;
  private static AddressParserPool addressParserPool = null ;
  /**
   * totalCnt starts at 1 and is only incremented or reset to 1, so the division in getStatus never
   * has a zero divisor.
   */
  private static long totalTime = 0 , totalCnt = 1, startTime = 0 ;
  private long thisTime = 0 ;
  /**
   * Per-instance; closeConnections sets it to null, after which resetDB skips closing.
   */
  private ConnectionManager connManager = new ConnectionManager() ;

  // resolves every external entity to empty content, so configuration XML cannot pull in outside resources
  private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver()
  {
    public InputSource resolveEntity(String publicId, String systemId)
    {
      return new InputSource(new StringReader(""));
    }
  };

  /**
   * Replaces configs and both country tables with fresh Hashtables. For each config it then builds
   * a thin-client or generic geocoder plus a ReverseGeocoder, keyed by every name in the
   * geocoder's country list. A country listed by two configs ends up with the later config's
   * entries, because put overwrites. The parser pool's seed test runs only after all countries are
   * registered.
   */
  private void doGeocoderImplConstructor(GeocoderConfigList configList)
    throws RemoteException, GeocoderException
  {
    configs = configList;
    geocoderList = new Hashtable(configs.geocoderConfigList.size()) ;
    reverseGeocoderList = new Hashtable(configs.geocoderConfigList.size()) ;

    Geocoder thisGeocoder = null ;
    // The pool is built before the loop because each GenericGeocoder is constructed with it.
    addressParserPool = new AddressParserPool(configs.addressParserConfigList);

    for (int i=0; i < configs.geocoderConfigList.size() ; i++)
    {
      GeocoderConfig tempConfig = (GeocoderConfig)configs.geocoderConfigList.get(i) ;
      log.info("Instantiating a generic geocoder for " + tempConfig.country + ".");
      thisGeocoder = null ;

      if (tempConfig.isThinClient())
       thisGeocoder = new ThinClientGeocoder(tempConfig) ;
      else
        thisGeocoder = new GenericGeocoder(tempConfig, addressParserPool) ;

      ReverseGeocoder thisReverseGeocoder = new ReverseGeocoder(tempConfig);
      ArrayList tempList = thisGeocoder.getCountryList() ;

      for (int j= 0; j < tempList.size() ; j++)
      {
        String cName = (String)tempList.get(j) ;
        // The reverse geocoder is registered for every country, even when the forward geocoder is
        // skipped below.
        reverseGeocoderList.put(cName, thisReverseGeocoder);
        // Thin clients are registered without a local parser, because geocode only calls the
        // parser for GenericGeocoder instances.
        if (addressParserPool.getParser(cName) == null &&
             !tempConfig.isThinClient() )
        {
           log.fatal("Could not find address parser for " + cName + ", skip the geocoder");
        }
        else
          // only put the geocoder on the wire if there is address-parser
          geocoderList.put(cName, thisGeocoder);
      }
    }
    addressParserPool.seedTest();
    log.info("Geocoder System Ready");
  }

  public GeocoderImpl(GeocoderConfigList configList) throws RemoteException, GeocoderException
  {
      this.doGeocoderImplConstructor(configList);
      // startTime is static, so constructing another instance (as reload does) restarts the uptime
      // reported by getStatus.
      startTime = System.currentTimeMillis() ;
  }

  /*
    smoke test, always reports the server as alive
  */
  public String ping() throws RemoteException
  {
    boolean alive = true;

    return (alive == true ? "OK" : "JDBC Error");
  }

  /**
   * Rebuilds from the configuration already in memory; the file is not reread.
   */
  public boolean reset() throws RemoteException, LBSException
  {
     log.warn("\nSystem Reset!");
     return this.resetDB();
  }

  /**
   * Reparses the stored config file and replaces the static configs. It then constructs a new
   * GeocoderImpl, whose build rewrites the shared static tables, and finally calls resetDB. Parse,
   * IO and other failures become GeocoderException with severity 100. Because the
   * GeocoderException branch comes before the generic Exception branch, constructor errors pass
   * through unchanged.
   */
  public boolean reload() throws RemoteException, LBSException
  {
     log.warn("\nSystem Reload! " + configs.configFile);
     String configFile = configs.configFile;
     try
     {
       XMLDocument xmlConfig = parseFile(configs.configFile);
       if (xmlConfig == null)
       {
         GeocoderException gex = new GeocoderException();
         gex.severityLevel = 100;
         gex.subComponent = "RMI Server";
         gex.description = new String("Configuration file \"" + configs.configFile + "\" not found");
         throw gex;
       }

       configs = new GeocoderConfigList( xmlConfig);
       // The list is built from the document alone, so the file path is carried over to keep later
       // reloads and setConfig pointed at the same file.
       configs.configFile = configFile;
       GeocoderImpl newGI = new GeocoderImpl(configs);
       log.debug(newGI.getConfig());
     }
     catch (SAXException e2)
     {
        GeocoderException gex = new GeocoderException();
        gex.severityLevel = 100 ;
        gex.subComponent = "reload";
        gex.description =  new String("SAX:" + e2.toString());
        throw gex;
     }
     catch (IOException e3)
     {
        GeocoderException gex = new GeocoderException();
        gex.severityLevel = 100 ;
        gex.subComponent = "reload";
        gex.description =  new String("IO:" + e3.toString());
        throw gex;
     }
     catch (GeocoderException gex2)
     {
       throw gex2;    // exception thrown from GeocoderImpl's constructor
     }
     catch (Exception e1)
     {
       GeocoderException gex = new GeocoderException();
       gex.severityLevel = 100 ;
       gex.subComponent = "reload";
       gex.description =  new String("General Exception:" + e1.getMessage());
       throw gex;
     }

     // no exceptions in reading config file, it's okay to reset
     return this.resetDB();
  }

  /**
   * Synchronized, so concurrent resets and batch calls on this instance run one at a time. The
   * connection manager is closed only when the geocoder table has entries. The table is then
   * cleared and rebuilt from the current configs, and the method returns true unless the rebuild
   * throws.
   */
  public synchronized boolean resetDB() throws RemoteException, LBSException
  {
    boolean returnCode = true ;

    Enumeration e = geocoderList.elements();
    Geocoder gGeocoder = null ;

    while(e.hasMoreElements())
    {
      gGeocoder = (Geocoder)e.nextElement();
      if (connManager != null)
      {
        connManager.closeAll();
      }
    }
    geocoderList.clear();

    System.gc();
    this.doGeocoderImplConstructor(configs);
    return returnCode;
  }

  public ServerStatus getStatus() throws RemoteException
  {
    ServerStatus stat = new ServerStatus();
    Runtime r = Runtime.getRuntime();
    stat.totalMemory = (int)(r.totalMemory()/1024);
    stat.freeMemory = (int)(r.freeMemory()/1024);
    // Integer milliseconds: after three requests taking 90 ms in total, totalCnt is 4 (it starts
    // at 1), so the average shown is 22.
    stat.averageResponseTime = (int) totalTime/ (int)totalCnt;
    stat.uptime = (int)((System.currentTimeMillis() - startTime)/1000) ;
    // Includes the initial 1 and restarts whenever geocode folds the counters after 5000 requests.
    stat.totalRequests = (int) totalCnt ;
    return stat ;
  }

  public XMLDocument getConfigXML() throws RemoteException
  {
    return configs.configXML ;
  }

  /**
   * Prints the root element of the current config document; an IOException is only printed, and
   * whatever was written so far is returned.
   */
  public String getConfig() throws RemoteException
  {
    XMLElement root = (XMLElement) configs.configXML.getDocumentElement();
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    try
    {
      root.print(baos);
    }
    catch (IOException e){e.printStackTrace();}

    return baos.toString();
  }

  /**
   * Validates first by parsing the string and building a GeocoderConfigList, so malformed XML
   * throws a severity-100 exception before the file is touched. Only after the file is written is
   * the configuration rebuilt from the new list.
   */
  public void setConfig(String xmlString) throws RemoteException, LBSException
  {

    FileWriter out = null ;
    XMLDocument xmlConfig = null;

    // Trying to build a new GeocoderConfigList object
    GeocoderConfigList newConfigList = null ;

    try
    {
      xmlConfig = parseString(xmlString);
      newConfigList = new GeocoderConfigList(xmlConfig);
    }
    catch (SAXParseException e)
   {
        GeocoderException gex = new GeocoderException();
        gex.severityLevel = 100;
        gex.subComponent = "GeocoderImpl.setConfig";
        gex.description = xmlError(e);
        throw gex;
   }
   catch (SAXException e)
   {
        GeocoderException gex = new GeocoderException();
        gex.severityLevel = 100;
        gex.subComponent = "GeocoderImpl.setConfig";
        gex.description = "SAX Parser Failed";
        throw gex;
   }
   catch (Exception e)
   {
        GeocoderException gex = new GeocoderException();
        gex.severityLevel = 100;
        gex.subComponent = "GeocoderImpl.setConfig";
        gex.description = e.getMessage();
        throw gex;
   }

   if (xmlConfig == null)
   {
     GeocoderException gex = new GeocoderException();
     gex.severityLevel = 100 ;
     gex.subComponent = "GeocoderImpl.setConfig";
     gex.description = new String("Empty XML Config");
     throw gex;
   }

    try
    {
      try
      {
        // Overwrites the current config file with the raw string as received, not with a
        // reserialised document.
        out = new FileWriter(configs.configFile);
        out.write(xmlString);
      }
      catch (IOException e)
      {
        GeocoderException gex = new GeocoderException();
        gex.severityLevel = 100 ;
        gex.subComponent = "setConfig";
        gex.description =  e.toString();
        throw gex;
      }
    }
    finally
    {
      // Runs whether or not the write failed; an IOException from close is thrown in place of any
      // earlier exception.
      try
      {
        if (out != null)
          out.close();
        out = null ;
        xmlConfig = null ;
      }
      catch (IOException e)
      {
        GeocoderException gex = new GeocoderException();
        gex.severityLevel = 100 ;
        gex.subComponent = "setConfig";
        gex.description =  e.toString();
        throw gex;
      }

    }

   // Carries the file path over, as the freshly built list has none.
   newConfigList.configFile = configs.configFile;
   this.doGeocoderImplConstructor(newConfigList) ;

  }

  /*
    returning an ArrayList with a single object for reverse geocoding
  */
  private ArrayList reverseGeocode(GeocoderAddress reverseAddr)
    throws LBSException
  {

    // Looks up the reverse geocoder by the two-letter code derived from the already normalised
    // country name, and wraps its single result in a one-element list.
    if (reverseGeocoderList == null)
    {
      GeocoderException gex = new GeocoderException();
      gex.subComponent = "Geocoder.reverseGeocode(GeocoderAddress)";
      gex.severityLevel = 90;
      gex.description = new String("Cannot find reverse geocoder due to null config or geocoder list");
      throw gex;
    }

    ReverseGeocoder geocoder = (ReverseGeocoder) reverseGeocoderList.get(CountryNameTable.getCountryCode2(reverseAddr.country));

    if (geocoder == null)
    {
      GeocoderException gex = new GeocoderException();
      gex.subComponent = "Geocoder.reverseGeocode(GeocoderAddress)";
      gex.severityLevel = 90;
      gex.description = new String("Cannot find appropriate reverse geocoder for " + reverseAddr.country);
      throw gex;
    }

    ArrayList geocodeList = new ArrayList(1);
    // a single returned result in the given array list
    geocodeList.add (geocoder.reverseGeocode(reverseAddr));
    return geocodeList;
  }

  public ArrayList geocode(GeocoderAddress address) throws LBSException
  {
    long timeTaken = System.currentTimeMillis() ; // performance instrumentation

    //Set country code
    this.setCountry(address) ;

    // Reverse requests skip parsing, timing, the empty-result placeholder and nMultiMatch
    // trimming.
    if (address.coordinates != null)
      return this.reverseGeocode(address);

    AddressParser parser = addressParserPool.getParser( address.country );

    //Return the parsed address if parse only
    if(address.matchMode != null && address.matchMode.parseOnly == true )
    {
      if (parser != null)
        parser.parse(address);
      ArrayList parseResultList= new ArrayList();
      parseResultList.add(address);
      return parseResultList;
    }

    if (geocoderList == null || configs == null )
    {
      GeocoderException gex = new GeocoderException();
      gex.subComponent = "Geocoder.geocode(GeocoderAddress)";
      gex.severityLevel = 90;
      gex.description = new String("Cannot find geocoder due to null config or geocoder list");
      throw gex;
    }

    Geocoder geocoder = (Geocoder) geocoderList.get(CountryNameTable.getCountryCode2(address.country));

    if (geocoder == null)
    {
      GeocoderException gex = new GeocoderException();
      gex.subComponent = "Geocoder.geocode(GeocoderAddress)";
      gex.severityLevel = 90;
      gex.description = new String("Cannot find appropriate geocoder for " + address.country);
      throw gex;
    }

    ArrayList tempList = null;
    // An empty address skips the parser and geocoder and falls through to the placeholder below.
    if(address.isEmpty())
    {
      // return empty arraylist for empty address
      tempList = new ArrayList();
    }
    else
    {
      //The address is parsed in place before geocoding with a generic geocoder

      if (parser == null && geocoder instanceof GenericGeocoder)
      {
        GeocoderException gex = new GeocoderException();
        gex.subComponent = "Geocoder.geocode(GeocoderAddress)";
        gex.severityLevel = 90;
        gex.description = new String("Cannot find appropriate address parser to parse unformatted address");
        throw gex;
      }
      else
      {
        if(geocoder instanceof GenericGeocoder)
        {
          parser.parse(address);
        }
        try
        {
          // A failing geocoder is logged and rethrown before the timing counters are updated, so
          // failed requests do not count.
          tempList =   geocoder.geocode(address);
        } catch(LBSException e)
        {
          log.error(e);
          throw e;
        }
      }
    }

    thisTime = System.currentTimeMillis() - timeTaken ;

    totalTime += thisTime ;
    totalCnt ++ ;
    // Once the count passes 5000, the total collapses to the running average with a count of 1.
    // For example, 50010 ms over 5001 requests becomes totalTime 10 and totalCnt 1.
    if (totalCnt > 5000)
    {
      totalTime = totalTime / totalCnt ;
      totalCnt = 1 ;
    }

    if(tempList == null) tempList = new ArrayList(1);
    // A request with no matches still returns one entry: a placeholder carrying the caller's id
    // and matchCode 100.
    if ( tempList.size() == 0 )
    {
      GeocoderAddress outAddress = new GeocoderAddress();
      outAddress.id = address.id;
      outAddress.matchCode = 100;
      tempList.add(outAddress);
    }

    //Keep only the first nMultiMatch results
    if(tempList.size() > address.nMultiMatch)
    {

      // Removes from the end so the remaining indexes stay valid: with 5 results and nMultiMatch
      // 2, it removes indexes 4, 3 and 2. An nMultiMatch of 0 removes even the placeholder.
      for(int j = tempList.size()-1; j >= address.nMultiMatch; j--)
        tempList.remove(j);
    }

    return tempList;
  } // end geocode

  /**
   * Returns one inner list per input address, at the same index. Failures below severity 100 are
   * swallowed and replaced by the id-carrying placeholder, while severity 100 or above aborts the
   * whole batch. Synchronized, so batches on this instance do not overlap each other or resetDB.
   */
  public synchronized ArrayList batchGeocode(ArrayList addressList)
    throws LBSException
  {
    ArrayList returnList = new ArrayList() ;
    ArrayList inputReturnList = null ;

    GeocoderAddress address = null ;

    for(int i=0; i< addressList.size(); i++)
    {
      address = (GeocoderAddress)addressList.get(i);
      try
      {
        // Cleared before each call so an exception cannot leave the previous address's results in
        // place.
        inputReturnList = null ;// inputReturnList is not added to the returnlist yet
        inputReturnList = this.geocode(address);

      } catch (LBSException e)
      {
        if(e.severityLevel>= 100)
          throw e;
      }

      if(inputReturnList == null)
        inputReturnList = new ArrayList(1) ;
      if( inputReturnList.size() == 0)
      {
        GeocoderAddress outAddress = new GeocoderAddress();
        outAddress.id = address.id;
        outAddress.matchCode = 100;
        inputReturnList.add(outAddress);
      }
      returnList.add(inputReturnList);
    }

    return returnList;
  }

  /**
   * A missing file makes the FileInputStream constructor throw FileNotFoundException, an
   * IOException, which reload reports with the "IO:" prefix. The stream is closed in finally even
   * when parsing fails.
   */
  private static XMLDocument parseFile(String fileName) throws IOException, SAXException
  {
    DOMParser xmlParser = new DOMParser();

    FileInputStream fistr = new FileInputStream(fileName);

    if ( fistr == null)
    {
      log.error(fileName + " not found.");
      return null;
    }
    xmlParser.setValidationMode(0); // non-validating
    xmlParser.setEntityResolver(NO_EXTERNAL_ENTITIES);
    try
    {
      xmlParser.parse(fistr);
    }
    finally
    {
      fistr.close();
    }
    return xmlParser.getDocument();
  }

  private static XMLDocument parseString(String xmlString) throws IOException, SAXException
  {
    DOMParser xmlParser = new DOMParser();

    // getBytes uses the platform default charset, so the parser sees the string in that encoding.
    ByteArrayInputStream fistr =  new ByteArrayInputStream(xmlString.getBytes());

    xmlParser.setValidationMode(0); // non-validating
    xmlParser.setEntityResolver(NO_EXTERNAL_ENTITIES);

    try
    {
      xmlParser.parse(fistr);
    }
    catch (SAXParseException e)
    {
      // Logged and printed here, then rethrown so setConfig can turn it into a located message
      // with xmlError.
      log.error(e);
      System.out.println(xmlError(e));
      throw e;
    }
    return xmlParser.getDocument();
  }

  /**
   * An explicit country must be known to CountryNameTable and is replaced by its canonical name;
   * otherwise a severity-90 exception is thrown. Formatted addresses without a country default to
   * "UNITED STATES". Unformatted ones try the last non-blank line, then the first, for example ["1
   * Main St", "Town", "", null] tries "Town" and then "1 Main St". The matching line is blanked so
   * the parser does not see it again.
   */
  private void setCountry(GeocoderAddress address) throws GeocoderException
  {
      if (address.country == null || address.country.trim().length() == 0)
      {
        if (!address.isUnformatted())
          // when non-unformatted address does not have country, then default to US
          address.country = "UNITED STATES";
        else
        {
          String []  uaLines = address.unformattedAddressLines ;
          int i = uaLines.length - 1 ;
          int j = 0 ;
          // walk line by line from the end, assuming country name is the last line
          for(; i >=0 && ( uaLines[i] == null || uaLines[i].trim().length() == 0);
                 i--) ; // empty-statement

          if (i >= 0 )
          {
            // The lookup result overwrites country even when empty; a later attempt or the default
            // then replaces it.
            address.country = CountryNameTable.getCountryName(uaLines[i]);
            if( address.country != null && address.country.trim().length() > 0)
            {
              uaLines[i] = "" ;
              return ;
            }
          }

          // walk line by line from the beginning, assuming country name is the 1st line
          for(j = 0 ;
                  (j < uaLines.length) && (uaLines[j] == null || uaLines[j].trim().length() == 0);
                   j++) ; // empty-statement

          if (j < uaLines.length)
          {
            address.country = CountryNameTable.getCountryName(uaLines[j]);
            if( address.country != null && address.country.trim().length() > 0)
            {
              uaLines[j] = "" ;
              return ;
            }
          }

           // default to US, if country name cannot be found
           address.country = "UNITED STATES";
        }
      }
      else
      {
        // if country is not null, then it must be a known country name
        String tmpCountry = address.country ; // remember the original country name
        address.country = CountryNameTable.getCountryName(address.country.trim());

        if( address.country == null || address.country.trim().length() == 0)
        {
          // parsed address country name is not well-known
          GeocoderException gex = new GeocoderException();
          gex.severityLevel = 90;
          // Reports the caller's original text, since country has already been overwritten by the
          // failed lookup.
          gex.description = new String("Unknown country name:" + tmpCountry);
          throw gex;
        }
    }
  }

  private static String xmlError(SAXParseException pe)
  {

      int lineNum = pe.getLineNumber();
      int colNum = pe.getColumnNumber();
      String sysId = pe.getSystemId();
      String errorMsg = pe.getMessage();
      StringBuffer errorMsg1 = new StringBuffer("XML parse error in file ");

      errorMsg1.append(sysId);
      errorMsg1.append("\n");
      errorMsg1.append("at line ");
      errorMsg1.append(lineNum);
      errorMsg1.append(", character ");
      errorMsg1.append(colNum);
      errorMsg1.append("\n" + errorMsg);

      return errorMsg1.toString();
  }

  /**
   * After this call, resetDB no longer closes connections, and a second call to this method would
   * hit the null manager.
   */
  public void closeConnections() {
    connManager.closeAll();
    connManager = null;
  }

} // end class
