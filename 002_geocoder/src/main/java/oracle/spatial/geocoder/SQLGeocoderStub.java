/*
 * Runs address geocoding inside the database for SQL callers. Each geocoding entry point
 * uppercases the user name, loads that schema's country setup once through initializeDBUser, turns
 * the country into a two-letter code, and then uses the parser and forward or reverse geocoder
 * stored under the key "CODE:USER" in shared static tables. Results go back in one of two ways:
 * setResult copies fields into the caller's result[0], or putAddressIntoStringBuffer writes text
 * rows in the same semicolon format that loadAddresses reads. The tables, the set of loaded users
 * and the connection are static, so every caller in the session shares them. Instances also act as
 * SQLData holding latitude, longitude, match code and string score.
 */
package oracle.spatial.geocoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;
import java.util.ArrayList;
import java.util.Hashtable;

import oracle.jdbc.OracleDriver;
import oracle.spatial.geocoder.common.CountryNameTable;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.elocation.common.LBSException;
import oracle.spatial.geocoder.common.MatchMode;
import oracle.spatial.geocoder.parser.AddressFormatProfile;
import oracle.spatial.geocoder.parser.AddressParser;
import oracle.spatial.geocoder.parser.AddressParserPool;
import oracle.spatial.geocoder.parser.GenericAddressParser;
import oracle.spatial.geocoder.parser.ProfileValidatorException;
import oracle.spatial.geocoder.server.CountryProfile;
import oracle.spatial.geocoder.server.GenericGeocoder;
import oracle.spatial.geocoder.server.GeocoderConfig;
import oracle.spatial.geocoder.server.GeocoderException;
import oracle.spatial.geocoder.server.ReverseGeocoder;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;
import oracle.sql.STRUCT;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XSLException;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Implements SQLData so JDBC can map a SQL object type to this class; readSQL and writeSQL carry
 * its four public fields in one fixed order.
 */
public class SQLGeocoderStub implements SQLData
{
    /**
     * Upper bound on the matches kept per address in batchGeocodeAddress.
     */
    static final int MAX_RESULT_NUMBER = 4000;
    /**
     * Holds GenericGeocoder values; stays null until the first initializeDBUser call creates it.
     */
    public static Hashtable geocoders   = null;
    //key is CountryID:UserID

    public static Hashtable reverseGeocoders   = null;

    /**
     * Uppercased user names whose country data is fully loaded; only the presence of a key is
     * tested, and the value is the name itself.
     */
    static Hashtable initializedUsers = new Hashtable(20);

    static ArrayDescriptor arraydesc = null;

    /**
     * The four public fields are the SQL object's attributes in the order readSQL and writeSQL
     * use: latitude, longitude, match code, string score.
     */
    public double latitude = 0;

    public double longitude = 0;

    public int matchCode   = 0;

    public int stringScore = 0;

    /**
     * Shared by every call: set lazily to the driver's default connection or by setConnection, and
     * handed to each parser and geocoder built in initializeDBUser.
     */
    static Connection conn = null;     //DB connection

    /**
     * Type name recorded by readSQL and returned by getSQLTypeName; null until readSQL runs.
     */
    String sql_type = null;

    /**
     * Batch geocode addresses
     * @param batchCode String batch geocoding data in text format,
     * each entry represents one GeocoderAddress Object,
     * each field is separated by ;  (see GeocoderAddress for the meaning
     * of each field).
     * <PRE>
     *         Id;Country;matchMode;UnformattedAddresses(each followed by ":");
     *         e.g.
     *         123;US;STRICT;12 Example St:Sample City:;
     *   or
     *         Id;Country;matchMode;;Name;Street;intersect;Sec;SubArea;
     *                  builtUpArea;Order1;postal5;Postal4;FullPostal;
     *                  POBox;Housenumber;BaseName;StreetType;StreetTypeBefore;
     *                  StreetTypeAttached;StreetPrefix;StreetSuffix;Side;
     *                  percent;edgeId;errorMessage;matchCode;Lastline;
     *                  longitude;latitude;
     * </PRE>
     * @param userid the schema holding the geocoder data
     * @param nMultiMatch the maximum number of matches returned per address
     * @return MDSYS.SDO_KEYWORDARRAY of the batch geocoding results, in the same text format.
     */
public static ARRAY batchGeocodeAddress( String batchCode, String userid, int nMultiMatch)
	throws SQLException, XSLException, GeocoderException, LBSException, IOException,
            SAXException, ProfileValidatorException
{
    // A null userid skips all work and ends in the exception at the bottom; no default schema is
    // used.
    if (userid != null) {
        // Uppercasing makes "abc" and "ABC" share one cache entry and one set of geocoder keys.
        String username = userid.toUpperCase();
        if (initializedUsers.get(username) == null)
            initializeDBUser(username);

        int i, j ;
        // An empty batch gives an empty list, so the method returns an empty array.
        ArrayList addressList = loadAddresses(batchCode);

        GeocoderAddress emptyAddress = new GeocoderAddress();
        GeocoderAddress address;
        ArrayList coders = null;
        String country = null;
        if(conn == null)
            conn = (new OracleDriver()).defaultConnection();
        GenericGeocoder coder = null;
        AddressParser parser = null;
        ArrayList result = new ArrayList(addressList.size());
        for (i = 0; i < addressList.size() ; ++i)
        {
            address = (GeocoderAddress)addressList.get(i);

            // A blank country becomes "US" without a lookup; any other name must map to a
            // two-letter code, or the whole batch fails and no partial result is returned.
            if (address.country == null || address.country.trim().length() == 0)
                address.country = "US";
            else
            {
        		country = address.country;
        		address.country = CountryNameTable.getCountryCode2(address.country.toUpperCase());
        		if (address.country == null) {
        			GeocoderException ge = new GeocoderException();
        			ge.description = "Country name not recoganized:" + country;
        			throw ge;
        		}
            }
            // The parser is looked up before the branch, so a country with no parser also fails
            // rows that only need reverse geocoding.
            parser = SQLParserStub.parsers.getParser(address.country, username);
            if(parser == null) {
    				GeocoderException ge = new GeocoderException();
    				ge.description = "Cannot find Address Parser for country:" + address.country + " in user " + username;
    				throw ge;
            }

            // loadAddresses creates coordinates only when the longitude column is non-empty, so
            // that column picks between forward and reverse geocoding.
            if(address.coordinates == null) //geocode
            {
              // Parsing fills the structured fields from the raw lines and must run before geocode
              // reads them.
              parser.parse(address);
              coder = (GenericGeocoder)(geocoders.get(address.country + ":" + username));
              if (coder  == null) {
                GeocoderException ge = new GeocoderException();
                ge.description = "Cannot find Geocoder for country:" + address.country + " in user " + username;
                throw ge;
              }

              // Clamps the per-address match limit: -5 and 0 become 1 and 10000 becomes 4000.
              if (nMultiMatch < 1)
                address.nMultiMatch = 1;
              else if (nMultiMatch > MAX_RESULT_NUMBER)
                address.nMultiMatch = MAX_RESULT_NUMBER;
              else
                address.nMultiMatch = nMultiMatch;
              coders = coder.geocode(address);
            }
            else  //reverse geocode
            {
              // The reverse geocoder returns a single address; wrapping it in a list lets the
              // shared copy step below handle both paths.
              ReverseGeocoder reverseGeocoder = (ReverseGeocoder)reverseGeocoders.get(address.country + ":" + username);
              if (reverseGeocoder  == null) {
                GeocoderException ge = new GeocoderException();
                ge.description = "Cannot find Reverse Geocoder for country:" + address.country + " in user " + username;
                throw ge;
              }
              coders = new ArrayList(1);
              coders.add(reverseGeocoder.reverseGeocode(address));
            }

            // Keeps the first candidates up to the limit: 7 candidates with a limit of 3 add 3
            // rows. With no candidates, one empty address carrying only the input id is added, so
            // every input still yields at least one row that can be matched by id.
            if (coders != null && coders.size() > 0)
            		for (j = 0; j < coders.size() && j<address.nMultiMatch; j++)
            			result.add(coders.get(j));
            else
            {
                emptyAddress = new GeocoderAddress();
                emptyAddress.id = address.id;
                result.add(emptyAddress);
            }
        }
        // Each result becomes one string in the format loadAddresses reads, in the order the
        // results were collected.
        String []batchResult = new String[result.size()];
        for (i = 0; i < result.size(); i++)
        {
        	address = (GeocoderAddress)(result.get(i));
        	StringBuffer buf = new StringBuffer(200);
            SQLGeocoderStub.putAddressIntoStringBuffer(buf, address);
        	batchResult[i]= buf.toString();
        }

        // The SDO_KEYWORDARRAY type is resolved on the default connection, and its elements are
        // the result strings.
        Connection con = (new OracleDriver()).defaultConnection();
        ArrayDescriptor arraydesc = ArrayDescriptor.
            createDescriptor("MDSYS.SDO_KEYWORDARRAY", con);
        return  new ARRAY( arraydesc, con, batchResult);
    }
    else {
        GeocoderException ge = new GeocoderException();
        ge.description = "Null geocoder data username!";
        throw ge;
    }
}


public static void geocodeAddress( ARRAY addressLines, String country, String userid, String matchModeStr, SQLParserStub[] result )
	throws SQLException, XSLException, GeocoderException, LBSException, IOException,
            SAXException, ProfileValidatorException
{
    if (userid != null) {
        String username = userid.toUpperCase();
        if (initializedUsers.get(username) == null)
            initializeDBUser(username);

    		// getArray returns the elements of the SQL array; the cast needs a string collection
    		// type.
    		String [] addressLines_str =  (String []) addressLines.getArray();
    		GeocoderAddress address = new GeocoderAddress();
    		address.unformattedAddressLines = addressLines_str;
    		address.country = country;
    		// The name is uppercased before lookup; a null country is passed to getCountryCode2 as
    		// is.
    		if(address.country != null)
    			address.country = address.country.toUpperCase();
    		address.country = CountryNameTable.getCountryCode2(address.country);
    		if (address.country == null) {
    			GeocoderException ge = new GeocoderException();
    			ge.description = "Country name not recoganized:" + country;
    			throw ge;
    		}
    		address.matchMode = new MatchMode(matchModeStr);
            if(conn == null)
                conn = (new OracleDriver()).defaultConnection();

            // The geocoder is checked before the parser, so when both are missing the geocoder
            // error is the one reported.
            GenericGeocoder coder = (GenericGeocoder)(geocoders.get(address.country + ":" + username));
            if(coder == null) {
				GeocoderException ge = new GeocoderException();
				ge.description = "Cannot find Geocoder for country:" + address.country + " in user " + username;
				throw ge;
            }
            AddressParser parser = SQLParserStub.parsers.getParser(address.country, username);
            if(parser == null) {
				GeocoderException ge = new GeocoderException();
				ge.description = "Cannot find Address Parser for country:" + address.country + " in user " + username;
				throw ge;
            }
    		parser.parse(address);
    		ArrayList coders = coder.geocode(address);

    		// Only the first candidate is returned; with none, an empty address is copied into the
    		// result instead.
    		if (coders == null || coders.size() <= 0)
    			address = new GeocoderAddress();
    		else
    		      address = (GeocoderAddress)coders.get(0);

      // result[0] must already hold an object, because setResult overwrites its fields in place
      // rather than creating one.
      SQLGeocoderStub.setResult(result[0], address);
  }
    else {
        GeocoderException ge = new GeocoderException();
        ge.description = "Null geocoder data username!";
        throw ge;
    }
}

/**Geocode the first address of a string in the text format read by
 * loadAddresses, and store the geocoding result in result[0].
 */
public static void geocodeAddress( String addressStr, String userid, SQLParserStub[] result)
	throws IOException, SAXException, SQLException, XSLException, LBSException,
            ProfileValidatorException
{
    if (userid != null) {
        String username = userid.toUpperCase();
        if (initializedUsers.get(username) == null)
            initializeDBUser(username);

        GeocoderAddress address = null;

        // Only the first entry of the text is geocoded; any further entries are ignored.
        ArrayList addressList = loadAddresses(addressStr);

        if(addressList != null && addressList.size() != 0)
        {
            GeocoderAddress addressObj = (GeocoderAddress)addressList.get(0);

            String country = addressObj.country;
            // Converts the value loadAddresses stored in column 1; a null result aborts, with the
            // text as it was before conversion in the message.
            addressObj.country = CountryNameTable.getCountryCode2(addressObj.country);
            if (addressObj.country == null) {
                GeocoderException ge = new GeocoderException();
                ge.description = "Country name not recoganized:" + country;
                throw ge;
            }
            AddressParser parser = null;

             if(conn == null)
                 conn = (new OracleDriver()).defaultConnection();
            GenericGeocoder coder = (GenericGeocoder)(geocoders.get(addressObj.country + ":" + username));
            if (coder  == null) {
                GeocoderException ge = new GeocoderException();
                ge.description = "Cannot find Geocoder for country:" + addressObj.country + " in user " + username;
                throw ge;
            }

            parser = SQLParserStub.parsers.getParser(addressObj.country, username);
            if(parser == null) {
                GeocoderException ge = new GeocoderException();
                ge.description = "Cannot find Address Parser for country:" + addressObj.country + " in user " + username;
                throw ge;
            }
            parser.parse(addressObj);
            ArrayList coders = coder.geocode(addressObj);

            if(coders != null && coders.size() > 0)
            {
                address = (GeocoderAddress)coders.get(0);
            }
            else
                address = new GeocoderAddress();
        }
        else
        {
            // Text with no complete entry yields an empty address instead of an exception.
            address = new GeocoderAddress();
        }
        SQLGeocoderStub.setResult(result[0], address);
    }
    else {
        GeocoderException ge = new GeocoderException();
        ge.description = "Null geocoder data username!";
        throw ge;
    }
}

public static void reverseGeocodeAddress(String userid, double longitude, double latitude, int srid, String country, SQLParserStub[] result)
	throws IOException, SAXException, SQLException, XSLException, LBSException,
            ProfileValidatorException
{
    if (userid != null) {
        String username = userid.toUpperCase();
        if (initializedUsers.get(username) == null)
            initializeDBUser(username);
        // Unlike the other entry points, the country is not uppercased before the lookup.
        String ctry = CountryNameTable.getCountryCode2(country);
		if (ctry == null) {
			GeocoderException ge = new GeocoderException();
			ge.description = "Country name not recoganized:" + country;
			throw ge;
		}
           ReverseGeocoder coder = (ReverseGeocoder)(reverseGeocoders.get(ctry + ":" + username));

           if (coder  == null) {
               GeocoderException ge = new GeocoderException();
               ge.description = "Cannot find Reverse Geocoder for country:" + ctry + " in user " + username;
               throw ge;
           }

           // A negative srid means use the country profile's SRID: -1 with a profile SRID of
           // "4326" becomes 4326. If that lookup or the parse throws, the exception is dropped and
           // the negative value goes on unchanged.
           if (srid < 0) {
               CountryProfile profile = coder.getCountryProfile(ctry);
               try {
                   srid = Integer.parseInt(profile.getSrid());
               } catch (Exception e) {}
           }

           GeocoderAddress address = new GeocoderAddress(longitude, latitude, srid);
           // The country is set on the point so reverseGeocode knows which country's data applies.
           address.country = ctry;

           // The returned address replaces the input point object, and its fields are what the
           // caller receives.
           address = coder.reverseGeocode(address);

           SQLGeocoderStub.setResult(result[0], address);
    }
    else {
        GeocoderException ge = new GeocoderException();
        ge.description = "Null geocoder data username!";
        throw ge;
    }
}

/**
 * Copies a GeocoderAddress into the caller's SQLParserStub. With an empty subArea, builtUpArea
 * becomes the settlement and municipality keeps its old value; with subArea "X" and builtUpArea
 * "Y", settlement is "X" and municipality is "Y".
 */
private static void setResult(SQLParserStub result, GeocoderAddress address) {
    if (SQLParserStub.isNull(address.subArea)) {
        result.settlement = address.builtUpArea;

    } else {
        result.settlement = address.subArea;
        result.municipality = address.builtUpArea;
    }

    result.name = address.name;
    result.region = address.order1;
    result.country = address.country;
    result.edgeId = address.edgeId;
    // A null error message is reported as "Not found", which is what an address with no match
    // shows.
    result.errorMessage = address.errorMessage == null ?
        "Not found" : address.errorMessage.toString();
    result.houseNumber = address.houseNumber;
    result.percent = address.percent;
    result.postalCode = address.postalCode;
    result.fullPostalCode = address.fullPostalCode;
    result.side = address.side;
    result.street = address.street;
    result.baseName = address.baseName;
    result.streetPrefix = address.streetPrefix;
    result.streetSuffix = address.streetSuffix;

    result.streetType = address.streetType;
    // The side char and both booleans are also given as strings, the booleans as "T"/"F" as in the
    // batch text format.
    result.sideStr = address.side + "";
    result.streetTypeAttachedStr = address.streetTypeAttached ? "T" : "F";
    result.streetTypeBeforeStr = address.streetTypeBefore ? "T" : "F";
    result.matchMode = address.matchMode == null ?
        "DEFAULT" : address.matchMode.matchModeStr;
    // Without coordinates both longitude and latitude report 0.
    result.longitude = address.coordinates == null ? 0 : address.coordinates[0];
    result.latitude = address.coordinates == null ? 0 : address.coordinates[1];

    result.matchCode = address.matchCode;
}

/**
 *  Initialize all the Geocoders of this user and put them into the "geocoders" table
 */
private static void initializeDBUser(String userId)
	throws IOException, SAXException, SQLException, XSLException, LBSException,
            ProfileValidatorException
{
    // Needed before readCountryList and the constructors below, which all use the shared
    // connection.
    if(conn == null)
            conn = (new OracleDriver()).defaultConnection();
    String upperCaseUser = userId.toUpperCase();
    // Callers check too. The user is marked only after every country is loaded, so a failure in
    // this method leaves the user unmarked, and a later call loads it again.
    if (initializedUsers.get(upperCaseUser) != null) return;

    // The tables are created by the first call for any user and then shared by all users, because
    // keys carry the user name.
    if(geocoders == null)
        geocoders = new Hashtable();
    if(reverseGeocoders == null)
        reverseGeocoders = new Hashtable();
    if (SQLParserStub.parsers == null)
        SQLParserStub.parsers = new AddressParserPool();
    AddressParser addressParser = null;
    ReverseGeocoder reverseGeocoder = null;
    // Raw codes from the user's gc_country_profile table; each is normalized below before use.
    ArrayList countries = readCountryList(upperCaseUser);
    for (int i = 0; i < countries.size(); i ++) {
        String countryID = (String)countries.get(i);
        countryID = countryID.toUpperCase();
        // Codes that CountryNameTable does not recognize are skipped silently, so that country has
        // no entries and later lookups report "Cannot find".
        countryID = CountryNameTable.getCountryCode2(countryID);
        if (countryID == null) continue;

        // The parser pool is shared with SQLParserStub, so a parser already registered for this
        // country and user is reused rather than rebuilt.
        if(SQLParserStub.parsers.getParser(countryID, upperCaseUser) == null) //not set yet
        {
            try {
                addressParser =   new GenericAddressParser( new AddressFormatProfile(countryID, conn, upperCaseUser));
            }
            catch (ProfileValidatorException e) {
                // A profile that fails validation skips the whole country: no parser, geocoder or
                // reverse geocoder is registered for it.
                continue;
            }
            SQLParserStub.parsers.addParser(countryID, upperCaseUser, addressParser);
        }

        SQLParserStub.parsers.getParser(countryID, upperCaseUser);

        // Each country gets its own ReverseGeocoder and GenericGeocoder, although their
        // constructor arguments do not include the country.
        reverseGeocoder = new ReverseGeocoder(conn, upperCaseUser);
        reverseGeocoders.put(countryID + ":" + upperCaseUser, reverseGeocoder);

        // The forward geocoder receives the whole parser pool, not only this country's parser.
        GenericGeocoder forwardGeocoder = new GenericGeocoder(new GeocoderConfig(75, 4), SQLParserStub.parsers, conn, upperCaseUser);
        geocoders.put(countryID + ":" +upperCaseUser, forwardGeocoder);
    }
    initializedUsers.put(upperCaseUser, upperCaseUser);
}

/**
 * Parses an XML string into an Oracle DOM document. The bytes come from getBytes with the platform
 * default charset, so non-ASCII text parses correctly only when that charset matches the
 * document's encoding. Parse errors reach the caller as SAXParseException.
 */
public static XMLDocument parseString(String xmlString)
	throws IOException, SAXException
{
    DOMParser parser = null;
    parser = new DOMParser();
    ByteArrayInputStream stream = new ByteArrayInputStream(xmlString.getBytes());
    parser.setValidationMode(0);
    try{
        parser.parse(stream);
    } catch(SAXParseException e) {
        throw e;
    }
    return parser.getDocument();
}

/**
 * Builds a GeocoderAddress from a STRUCT by attribute position, so the SQL type's attribute order
 * must match these indexes. A null attribute leaves the GeocoderAddress default for that field.
 */
public final static GeocoderAddress load( STRUCT s )
        throws SQLException
{
    Datum []  structdata = s.getOracleAttributes();
    GeocoderAddress address = new GeocoderAddress();
    if (structdata[0] != null)
        address.id = structdata[0].longValue();
    if (structdata[0] != null)
        address.name = structdata[0].stringValue();
    if (structdata[1] != null)
        address.street = structdata[1].stringValue();
    if (structdata[2] != null)
        address.intersectStreet = structdata[2].stringValue();
    if (structdata[3] != null)
        address.secUnit = structdata[3].stringValue();
    if (structdata[4] != null)
        address.builtUpArea = structdata[4].stringValue();

    if (structdata[5] != null)
        address.subArea = structdata[5].stringValue();

    if (structdata[6] != null)
        address.order8 = structdata[6].stringValue();

    if (structdata[7] != null)
        address.order2 = structdata[7].stringValue();

    if (structdata[8] != null)
        address.order1 = structdata[8].stringValue();

    if (structdata[9] != null)
        address.country = structdata[9].stringValue();

    if (structdata[10] != null)
        address.postalCode = structdata[10].stringValue();

    if (structdata[11] != null)
        address.postalAddonCode = structdata[11].stringValue();

    if (structdata[12] != null)
        address.fullPostalCode = structdata[12].stringValue();

    if (structdata[13] != null)
        address.lastline = structdata[13].stringValue();

    if (structdata[14] != null)
        address.poBox = structdata[14].stringValue();

    if (structdata[15] != null)
        address.houseNumber = structdata[15].stringValue();

    if (structdata[16] != null)
        address.baseName = structdata[16].stringValue();

    if (structdata[17] != null)
        address.streetType = structdata[17].stringValue();

    // True only when the text starts with "T" in any case, e.g. "true" or "t"; null or any other
    // text gives false.
    address.streetTypeBefore = false;
    if (structdata[18] != null)
        if(structdata[18].stringValue().toUpperCase().startsWith("T"))
            address.streetTypeBefore = true;

    address.streetTypeAttached = false;
    if (structdata[19] != null)
       if(structdata[19].stringValue().toUpperCase().startsWith("T"))
            address.streetTypeAttached = true;

    if (structdata[20] != null)
        address.streetPrefix = structdata[20].stringValue();

    if (structdata[21] != null)
        address.fullStreetPrefix = structdata[21].stringValue();

    if (structdata[22] != null)
        address.streetSuffix = structdata[22].stringValue();

    if (structdata[23] != null)
        address.fullStreetSuffix = structdata[23].stringValue();

    if (structdata[24] != null)
        address.rangeFrom = structdata[24].intValue();

    if (structdata[25] != null)
        address.rangeTo = structdata[25].intValue();

    // Only the first character of the side attribute is kept.
    if (structdata[26] != null)
    	address.side = structdata[26].stringValue().charAt(0);

    if (structdata[27] != null)
        address.percent = structdata[27].doubleValue();

    if (structdata[28] != null)
        address.edgeId = structdata[28].intValue();

    // The message is wrapped in a StringBuffer because that is the field's type.
    if (structdata[29] != null)
        address.errorMessage = new StringBuffer(structdata[29].stringValue());

    return address;
}

/**
 * Returns the name recorded by readSQL; null for instances not read from SQL.
 */
public String getSQLTypeName() throws SQLException {
    return sql_type;
}

/**
 * Reads in the same order writeSQL writes, which must match the attribute order of the SQL object
 * type.
 */
public void readSQL(SQLInput stream, String typeName) throws SQLException {
    sql_type = typeName;
    latitude = stream.readDouble();
    longitude = stream.readDouble();
    matchCode = stream.readInt();
    stringScore = stream.readInt();
}

public void writeSQL(SQLOutput stream) throws SQLException {
    stream.writeDouble(latitude);
    stream.writeDouble(longitude);
    stream.writeInt(matchCode);
    stream.writeInt(stringScore);
}
/**
 * Load a string in SimpleBatch format, and return a ArrayList of GeocoderAddress
 * @param addresses
 * @return ArrayList GeocoderAddress
 *
 *  < Text per Line format:
 *      Id ; Country ; MatchMode ; Unformatted Address(items separated by colon)
 *   >
 *  or
 *  < Text per Line format:
 *      Id ; Country ; MatchMode ; ; formatted address(items separated by semicolon)
 *   >
 */


public static ArrayList loadAddresses( String addresses)
    throws GeocoderException
{
    // A null or empty input, as judged by SQLParserStub.isNull, gives an empty list.
    ArrayList addressEntries = new ArrayList(20);
    if(SQLParserStub.isNull(addresses))
        return addressEntries;

    // columnNumber counts the ';'-ended fields of the current entry, buf holds the current field's
    // text, and address collects the entry being built.
    int columnNumber = 0;
    int i = 0;
    GeocoderAddress address = new GeocoderAddress();
    StringBuffer buf = new StringBuffer(100);
    String value = null;
    for(i = 0; i < addresses.length() ; i++)
    {
    	// A backslash makes the next character literal, so "A\;B" stays one field "A;B". In column
    	// 3, a backslash before ':' is kept in buf so the line split below still sees it; a
    	// backslash at the very end is kept as a plain character.
    	if(addresses.charAt(i) == '\\' && i+1 < addresses.length() && (!(columnNumber==3) || addresses.charAt(i+1) != ':'))
    	{
            buf.append(addresses.charAt(++i));
    	}
        else if(addresses.charAt(i) == ';') //a column
        {
    		// Every field is uppercased, so names and messages come back uppercase.
    		value = buf.toString().toUpperCase();

    		switch (columnNumber)
            	{
            		case 0: //id
            			try
                    		{
            				// An id that does not parse as an int leaves the default id.
            				address.id = Integer.parseInt(value);
            			}
                    		catch(Exception e)
                    		{
            			}
            			break;
            		case 1: //country
                		// An unknown country name becomes "US" here rather than raising an error.
                		address.country = CountryNameTable.getCountryCode2(value);
                		if (address.country == null)
                		    address.country = "US";
                		break;
            		case 2: //match ModeStr
                		address.matchMode = new MatchMode(value);
                		break;
            		case 3: //unformatted addresses
            		    // A non-empty column 3 means the unformatted form, and the entry ends
            		    // here. Lines are split on ':' and each must end with one: "12 EXAMPLE
            		    // ST:SAMPLE CITY:" gives two lines, while text after the last ':', as in
            		    // "A:B", is dropped.
            		    if(value.length() > 0)
            		    {
            		    	StringBuffer onePart = new StringBuffer(100);
            		    	ArrayList unfomatteddLinesList = new ArrayList(5);
                            for(int j = 0; j < value.length(); j++)
            				{
                    			// "\:" left in place by the outer loop becomes a literal colon
                    			// inside a line.
                    			if(value.charAt(j) == '\\' && j+1 < value.length() && value.charAt(j+1) == ':' )
                    			{
                        			onePart.append(':');
                        			j++;
                    			}
                    			else if(value.charAt(j) == ':')
                    			{
                            		unfomatteddLinesList.add(onePart.toString());
                            		onePart.delete(0, onePart.length());
                    			}
            				else
                        			onePart.append(value.charAt(j));
                    		}
	            			// With no colon at all the lines stay unset, but the entry is still
	            			// added.
	            			if(unfomatteddLinesList.size() > 0)
    	            		{
        	            		address.unformattedAddressLines = new String[unfomatteddLinesList.size()];
            	        		for(int j =0; j < unfomatteddLinesList.size(); j++)
                	    			address.unformattedAddressLines[j] = (String)unfomatteddLinesList.get(j);
                			}
                			addressEntries.add(address); //add this GeocoderAddress object
                			columnNumber = 0;
	                    	buf.delete(0, buf.length());
        	            	address = new GeocoderAddress();
        	            	// continue skips the shared increment and reset after the switch,
        	            	// because the state has already been reset for the next entry.
        	            	continue;
        	            }
        	            else
        	            	break;
        			case 4: //name
            			address.name = value;
            			break;
            		case 5: //street
            			address.street = value;
            			break;
            		case 6: //intersect street
            			address.intersectStreet = value;
            			break;
            		case 7: //second unit
            			address.secUnit = value;
            			break;
            		case 8: //sub area
                		address.subArea = value;
                		break;
            		case 9: //built up area
                		if (value.length() == 0) // this case means user doesn't set up the sub area and the built up area,
                		{                        //so we use the secool one as builup area
                    		// For example, sub area "SAMPLE CITY" with an empty built-up area
                    		// gives builtUpArea "SAMPLE CITY" and subArea "".
                    		address.builtUpArea = address.subArea;
                    		address.subArea ="";
                		}
                		else
                    		address.builtUpArea = value;
                		break;
            		case 10: //order1
                		address.order1= value;
                		break;
            		case 11: //postal code
                		address.postalCode = value;
                		break;
            		case 12: //postal addition code
                		address.postalAddonCode = value;
                		break;
            		case 13:
                		address.fullPostalCode = value;
                		break;
            		case 14: //PO BOX
                		address.poBox = value;
                		break;
            		case 15: //house number
                		address.houseNumber = value;
                		break;
            		case 16: //Basename
                		address.baseName = value;
                		break;
            		case 17: //street Type
                		address.streetType = value;
                		break;
            		case 18: //streetTypeBefore
                		// Because of the uppercasing, "t" also counts as true; any other text
                		// gives false.
                		address.streetTypeBefore = value.equals("T");
                		break;
            		case 19: //streetTypeAttached
                		address.streetTypeAttached = value.equals("T");
                		break;
            		case 20: //street Prefix
                		address.streetPrefix = value;
                		break;
            		case 21: //street Suffix
                		address.streetSuffix = value;
                		break;
            		case 22: //side
                		// An empty side becomes char 0.
                		address.side = value.length() > 0?value.charAt(0):(char)0;
                		break;
            		case 23: //percent
                		try{
                    		address.percent = Double.parseDouble(value);
                		}
                		catch(Exception e)
                		{}
                		break;
            		case 24: //edgeId
                		try{
                    		address.edgeId = Integer.parseInt(value);
                		}
                		catch (Exception e){}
                		break;
        		    case 25:    //error message
         		       address.errorMessage = new StringBuffer(value);
         		       break;
         		   case 26: //match code
          	          try{
            	       address.matchCode = Integer.parseInt(value);
                	   }
                	   catch (Exception e){}
                	   break;
                	case 27: //lastLine
             	   	   address.lastline = value;
             	   	   break;
            		case 28: //longitude
                		// A non-empty longitude creates the coordinates, which makes
                		// batchGeocodeAddress reverse geocode the entry; a longitude that does not
                		// parse leaves 0 but still creates them.
                		if (!SQLParserStub.isNull(value))
                		{
                    		address.coordinates = new double[2];
                    		try{
                        		address.coordinates[0] = Double.parseDouble(value);
                    		}
                    		catch (Exception e){}
                		}
                		break;

            		case 29: //latitude
                		// Latitude is stored only when the longitude already created the array.
                		if (!SQLParserStub.isNull(value) && address.coordinates != null)
                		{
                 		   	try{
                      	  		address.coordinates[1] = Double.parseDouble(value);
                    	}
                    	catch (Exception e){}
                		}
                		// Column 29 ends a formatted entry; an entry cut off before this column is
                		// never added to the list.
                		addressEntries.add(address); //add this GeocoderAddress object
                		columnNumber = 0;
	                    buf.delete(0, buf.length());
        	            address = new GeocoderAddress();
        	            continue;
            	}
            	columnNumber ++;
                buf.delete(0, buf.length());

        }
        else
	    {
                buf.append(addresses.charAt(i));
	    }
    }
    return addressEntries;
}

/**
 * Prefixes each backslash, ';' and ':' with a backslash, e.g. "A;B" becomes "A\;B", which
 * loadAddresses turns back into "A;B". Null becomes "" and text with none of the three is returned
 * unchanged.
 */
static String escape(String value)
{
	if(value == null)
		return "";
	if((value.indexOf("\\") < 0) && (value.indexOf(";") < 0) && (value.indexOf(":") < 0))
	    return value;

	StringBuffer buf = new StringBuffer(value.length() + 2);
	for(int i = 0; i < value.length(); i++)
	{
		if(value.charAt(i) == '\\' || value.charAt(i) == ';' || value.charAt(i) == ':')
			buf.append("\\" + value.charAt(i));
		else
			buf.append(value.charAt(i));
    }
    return buf.toString();
}

/**
 * Writes one entry in the format loadAddresses reads, ending with ';'. When unformatted lines
 * exist, only the first four columns are written and the structured fields are left out.
 */
public static void putAddressIntoStringBuffer(StringBuffer buf, GeocoderAddress address)
{
	buf.append(address.id);
	buf.append(';');
	buf.append(escape(address.country));
	buf.append(';');
	buf.append(escape(address.matchMode != null? address.matchMode.matchModeStr:"DEFAULT"));
	buf.append(';');
	//unformatted address blocks
	if(address.unformattedAddressLines != null && address.unformattedAddressLines.length > 0)
	{
		for(int i =0; i < address.unformattedAddressLines.length; i++)
			buf.append(escape(address.unformattedAddressLines[i])  + ":");
		buf.append(';');
		return;

	}
	else
	{ //formatted address blocks
		// This empty column 3 tells loadAddresses that the formatted fields follow.
		buf.append(';');
		buf.append(escape(address.name));
		buf.append(';');
		buf.append(escape(address.street));
		buf.append(';');
		buf.append(escape(address.intersectStreet));
		buf.append(';');
		buf.append(escape(address.secUnit));
		buf.append(';');
		buf.append(escape(address.subArea));
		buf.append(';');
		buf.append(escape(address.builtUpArea));
		buf.append(';');
		buf.append(escape(address.order1));
		buf.append(';');
		buf.append(escape(address.postalCode));
		buf.append(';');
		buf.append(escape(address.postalAddonCode));
		buf.append(';');
		buf.append(escape(address.fullPostalCode));
		buf.append(';');
		buf.append(escape(address.poBox));
		buf.append(';');
		buf.append(escape(address.houseNumber));
		buf.append(';');
		buf.append(escape(address.baseName));
		buf.append(';');
		buf.append(escape(address.streetType));
		buf.append(';');
		buf.append(address.streetTypeBefore? "T":"F");
		buf.append(';');
		buf.append(address.streetTypeAttached? "T":"F");
		buf.append(';');
		buf.append(escape(address.streetPrefix));
		buf.append(';');
		buf.append(escape(address.streetSuffix));
		buf.append(';');
		// Side, percent, edgeId and matchCode are written without escape since they are a char or
		// numbers.
		buf.append(address.side);
		buf.append(';');
		buf.append(address.percent);
		buf.append(';');
		buf.append(address.edgeId);
		buf.append(';');
		buf.append(address.errorMessage != null? escape(address.errorMessage.toString()) : "");
	    buf.append(';');
    	buf.append(address.matchCode);
    	buf.append(';');
        buf.append(escape(address.lastline));
    	buf.append(';');

		// No coordinates gives two empty columns, which loadAddresses reads as no coordinates, so
		// the row would be geocoded forward if submitted again.
		buf.append(address.coordinates == null? ";;" : address.coordinates[0] + ";" +address.coordinates[1] + ";");
	}
}

/**
 * Replaces the shared connection for later calls; geocoders and parsers built earlier were
 * constructed with the previous one.
 */
public static void setConnection(Connection connection) {
    conn = connection;
}

/**
 * Reads the country_code_2 values from the user's gc_country_profile table using the shared conn,
 * which must already be set; rows come back in query order.
 */
private static ArrayList readCountryList(String username)
    throws java.sql.SQLException
{
    ArrayList countryList = new ArrayList(20);
    // the schema name is quoted so it cannot alter the statement
    String statement = "select country_code_2 from \"" + username.replace("\"", "\"\"") +
        "\"." + "gc_country_profile";

    PreparedStatement ps = conn.prepareStatement(statement);
    try {
        ResultSet rs = ps.executeQuery();
        while (rs.next())
            countryList.add(rs.getString(1));
        rs.close();
    } finally {
        // The statement is closed even when the query throws.
        ps.close();
    }
    return countryList;
}
}
