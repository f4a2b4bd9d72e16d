/*
 * Turns a free-form address into parsed components and moves those components between Java and an
 * SQL object type through the SQLData interface. Each parseAddress variant builds a
 * GeocoderAddress, either from an XML geocode request or from an array of address lines. It then
 * takes a GenericAddressParser from a static pool keyed by country and format and copies the
 * parsed parts into the first stub of the caller's array. readSQL and writeSQL move the same
 * fields in one fixed attribute order. The static parser pool, connection and array descriptor are
 * created lazily on first use and shared by every call.
 */
package oracle.spatial.geocoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;

import oracle.jdbc.OracleDriver;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.XMLHelper4Geocoder;
import oracle.spatial.geocoder.parser.AddressFormatProfile;
import oracle.spatial.geocoder.parser.AddressParserPool;
import oracle.spatial.geocoder.parser.GenericAddressParser;
import oracle.spatial.geocoder.parser.ProfileValidatorException;
import oracle.spatial.geocoder.server.GeocoderException;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
* <p>Description: This class is used by the parseAddress function in SpatialQuery package to transform an address
 * string into GeocoderClient data object with accuracy level embedded. It is corresponding to the ServerAddr serverside
 * object in GC data model.
*/
public class SQLParserStub implements SQLData
{
    public int id = 0;
    public String name = null;
    public String street = null;
    public String intersectStreet = null;
    public String secUnit = null;
    public String settlement = null;
    public String municipality = null;
    public String region = null;
    public String country = null;
    public String postalCode = null;
    public String postalAddonCode = null;
    public String fullPostalCode = null;
    public String poBox = null;
    public String houseNumber = null;
    public String baseName = null;
    public String streetType = null;
    public String streetTypeBeforeStr = null;
    public String streetTypeAttachedStr = null;
    public String streetPrefix = null;
    public String streetSuffix = null;
    public String sideStr = null;
    public String[] addressLines;
    public double percent = 0.0;
    public long edgeId;
    public String errorMessage;
    public int matchCode = 0;
    public String matchMode = "DEFAULT";
    public double latitude;
    public double longitude;
    /**
     * Holds the type name given to readSQL and is returned by getSQLTypeName; it stays null on a
     * stub that was never read from SQL.
     */
    String sql_type = null;
    /**
     * Shared by both parseAddress variants and starts null; the pool is created inside their
     * NullPointerException handlers on the first call.
     */
    static AddressParserPool parsers = null;
    String[] unformattedAddressLines = null;
    String unformattedAddress = null; 
    public boolean streetTypeBefore = false;
    public boolean streetTypeAttached = false;
    /**
     * Set from the parsed address; sideStr keeps the same value as a one-character string because
     * writeSQL sends only the string form.
     */
    public char side = ' ';
    
    /**
     * Created lazily by the array variant of parseAddress, readSQL and writeSQL; the string
     * variant opens its own connection in a local variable that shadows this field.
     */
    static Connection conn = null;
    /**
     * Built once from conn on the first readSQL or writeSQL and reused, because writeSQL needs it
     * to build the array attribute.
     */
    static ArrayDescriptor aDescriptor = null;
    
    public SQLParserStub()
    {
    }
    
    /**
     * Expects address to be an XML geocode request; only the first input_location is parsed, and
     * only addrStubs[0] is filled, so the array needs at least one element.
     */
    public static void parseAddress(String address, String country, String addrFormat, SQLParserStub[] addrStubs) throws SQLException, XSLException, GeocoderException, IOException, SAXException, ProfileValidatorException
    {
        
        // Upper-casing the format means formats that differ only in case share one pool entry and
        // one profile.
        if (addrFormat != null)
            addrFormat = addrFormat.toUpperCase();
        
        // Encoding to UTF-8 and decoding back gives the same text for well-formed input; the
        // result is both kept on the stub and fed to the XML parser.
        byte[] tmpBytes = address.getBytes("UTF-8");
        addrStubs[0].unformattedAddress = new String(tmpBytes, "UTF-8");
        XMLDocument doc = parseString(addrStubs[0].unformattedAddress);
        NodeList addrList = doc.selectNodes("/geocode_request/address_list/input_location");
        Connection conn = null;
        // Any further input_location nodes are ignored.
        GeocoderAddress curAddr = XMLHelper4Geocoder.createGCAddrFromLocationNode((XMLNode)addrList.item(0));
        addrStubs[0].unformattedAddressLines = curAddr.getUnformattedAddressLines();
        GenericAddressParser nAP = null;
        // A new default connection is taken on every call of this variant; it is used only if a
        // profile has to be built.
        conn = new OracleDriver().defaultConnection();
        // On the very first call parsers is null, so getParser throws NullPointerException and the
        // handler below creates the pool before adding the new parser.
        try 
        {
            //get parser from pool.
            nAP = (GenericAddressParser) parsers.getParser(country,addrFormat);
            //allocate one if the pool has none for this country and format.
            if(nAP == null)
            {
                // The profile is loaded through the connection for this country and format; the
                // parser is pooled so later calls with the same pair skip this step.
                AddressFormatProfile afp = new AddressFormatProfile(country,conn,addrFormat);
                nAP = new GenericAddressParser(afp);
                parsers.addParser(country,addrFormat,nAP);
            }
        } 
        catch (NullPointerException npe) 
        {
            parsers = new AddressParserPool();
            AddressFormatProfile afp = new AddressFormatProfile(country,conn, addrFormat);
            nAP = new GenericAddressParser(afp);
            parsers.addParser(country,addrFormat,nAP);
        }
        
        
        // The parser fills the component fields of curAddr in place; the copies below read them
        // back.
        nAP.parse(curAddr);
        addrStubs[0].name = curAddr.name;
        addrStubs[0].street = curAddr.street;
        addrStubs[0].intersectStreet = curAddr.intersectStreet;
        addrStubs[0].secUnit = curAddr.secUnit;
        // A blank subArea means there is no finer area, so builtUpArea becomes the settlement and
        // municipality is left unchanged; otherwise subArea is the settlement and builtUpArea the
        // municipality. For example, subArea "  " with builtUpArea "X" gives settlement "X".
        if (isNull(curAddr.subArea))
            addrStubs[0].settlement = curAddr.builtUpArea;
        else
        {
            addrStubs[0].settlement = curAddr.subArea;
            addrStubs[0].municipality = curAddr.builtUpArea;
        }
        addrStubs[0].region = curAddr.order1;
        addrStubs[0].country = curAddr.country;
        addrStubs[0].postalCode = curAddr.postalCode;
        addrStubs[0].postalAddonCode = curAddr.postalAddonCode;
        addrStubs[0].fullPostalCode = curAddr.fullPostalCode;
        addrStubs[0].poBox = curAddr.poBox;
        addrStubs[0].houseNumber = curAddr.houseNumber;
        addrStubs[0].baseName = curAddr.baseName;
        addrStubs[0].streetType = curAddr.streetType;
        addrStubs[0].streetTypeBefore = curAddr.streetTypeBefore;
        // The flag is mirrored as "T" or "F" because writeSQL writes only the string forms of
        // these flags.
        if (addrStubs[0].streetTypeBefore)
        {
            addrStubs[0].streetTypeBeforeStr = "T";
        }
        else
        {
            addrStubs[0].streetTypeBeforeStr = "F";
        }
        addrStubs[0].streetTypeAttached = curAddr.streetTypeAttached;
        if (addrStubs[0].streetTypeAttached)
        {
            addrStubs[0].streetTypeAttachedStr = "T";
        }
        else
        {
            addrStubs[0].streetTypeAttachedStr = "F";
        }
        addrStubs[0].streetPrefix = curAddr.streetPrefix;
        addrStubs[0].streetSuffix = curAddr.streetSuffix;
        addrStubs[0].side = curAddr.side;
        // A side of ' ' becomes the one-space string " ".
        addrStubs[0].sideStr = String.valueOf(curAddr.side);
        addrStubs[0].percent = curAddr.percent;
        addrStubs[0].edgeId = curAddr.edgeId;
        // When the parser leaves errorMessage null, the handler stores null instead of letting the
        // exception reach the caller.
        try
        {
            addrStubs[0].errorMessage = curAddr.errorMessage.toString();
        }
        catch (NullPointerException npe)
        {
            addrStubs[0].errorMessage = null;
        }
    }
    
    /**
     * Takes the address lines directly with no XML step and sets the country on the address before
     * parsing; it uses the static connection, creating it only once.
     */
    public static void parseAddress(ARRAY addrLines, String country, String addrFormat, SQLParserStub[] addrStubs) throws SQLException, XSLException, GeocoderException, IOException, SAXException, ProfileValidatorException
    {
        
        if (addrFormat != null)
            addrFormat = addrFormat.toUpperCase();
        
        // getArray returns an Object, so this cast only holds when the SQL collection holds
        // strings.
        String[] unformattedAddressLines = (String[]) addrLines.getArray();
        GeocoderAddress curAddr = new GeocoderAddress();
        curAddr.unformattedAddressLines = unformattedAddressLines;
        curAddr.country = country;
        GenericAddressParser nAP = null;
        // Unlike the string variant, this connection is stored in the static field and reused by
        // later calls, readSQL and writeSQL.
        if (SQLParserStub.conn == null)
            SQLParserStub.conn = new OracleDriver().defaultConnection();
        try 
        {
            //get parser from pool.
            nAP = (GenericAddressParser) parsers.getParser(country,addrFormat);
            //allocate one if the pool has none for this country and format.
            if(nAP == null)
            {
                AddressFormatProfile afp = new AddressFormatProfile(country,SQLParserStub.conn,addrFormat);
                nAP = new GenericAddressParser(afp);
                parsers.addParser(country,addrFormat,nAP);
            }
        } 
        catch (NullPointerException npe) 
        {
            // Same first-call path as the string variant: the pool is created here and the new
            // parser is added to it.
            parsers = new AddressParserPool();
            AddressFormatProfile afp = new AddressFormatProfile(country,SQLParserStub.conn, addrFormat);
            nAP = new GenericAddressParser(afp);
            parsers.addParser(country,addrFormat,nAP);
        }
        
        nAP.parse(curAddr);
        addrStubs[0].name = curAddr.name;
        addrStubs[0].street = curAddr.street;
        addrStubs[0].intersectStreet = curAddr.intersectStreet;
        addrStubs[0].secUnit = curAddr.secUnit;
        // Same subArea and builtUpArea mapping as the string variant, so both entry points give
        // the same settlement and municipality split.
        if (isNull(curAddr.subArea))
            addrStubs[0].settlement = curAddr.builtUpArea;
        else
        {
            addrStubs[0].settlement = curAddr.subArea;
            addrStubs[0].municipality = curAddr.builtUpArea;
        }
        addrStubs[0].region = curAddr.order1;
        addrStubs[0].country = curAddr.country;
        addrStubs[0].postalCode = curAddr.postalCode;
        addrStubs[0].postalAddonCode = curAddr.postalAddonCode;
        addrStubs[0].fullPostalCode = curAddr.fullPostalCode;
        addrStubs[0].poBox = curAddr.poBox;
        addrStubs[0].houseNumber = curAddr.houseNumber;
        addrStubs[0].baseName = curAddr.baseName;
        addrStubs[0].streetType = curAddr.streetType;
        addrStubs[0].streetTypeBefore = curAddr.streetTypeBefore;
        if (addrStubs[0].streetTypeBefore)
        {
            addrStubs[0].streetTypeBeforeStr = "T";
        }
        else
        {
            addrStubs[0].streetTypeBeforeStr = "F";
        }
        addrStubs[0].streetTypeAttached = curAddr.streetTypeAttached;
        if (addrStubs[0].streetTypeAttached)
        {
            addrStubs[0].streetTypeAttachedStr = "T";
        }
        else
        {
            addrStubs[0].streetTypeAttachedStr = "F";
        }
        addrStubs[0].streetPrefix = curAddr.streetPrefix;
        addrStubs[0].streetSuffix = curAddr.streetSuffix;
        addrStubs[0].side = curAddr.side;
        addrStubs[0].sideStr = String.valueOf(curAddr.side);
        addrStubs[0].percent = curAddr.percent;
        addrStubs[0].edgeId = curAddr.edgeId;
        try
        {
            addrStubs[0].errorMessage = curAddr.errorMessage.toString();
        }
        catch (NullPointerException npe)
        {
            addrStubs[0].errorMessage = null;
        }
    }
    
    
    /**This method parses a input xml to an internal DOM structure.  
     * @return XMLDocument the parsed dom object.  
     * @throws IOException, SAXException  
     */  
    public static XMLDocument parseString(String xmlRequest) throws IOException, SAXException
    {   
        // Used by the string variant of parseAddress; the document is returned for XPath selection
        // of input_location nodes.
        XMLDocument doc = null;
        DOMParser      parser      = new DOMParser();  
        // The parser reads the request text as characters, so no byte encoding step is involved.
        InputSource r = new InputSource(new StringReader(xmlRequest));  
        // Validation mode 0 is passed before parsing, so the settings apply to this parse.
        parser.setValidationMode( 0 );
        //external entities are resolved to empty content.
        parser.setEntityResolver(new EntityResolver()
        {
            public InputSource resolveEntity(String publicId, String systemId)
            {
                // An empty byte stream lets a DOCTYPE reference an external entity without any
                // outside content being read.
                return new InputSource(new ByteArrayInputStream(new byte[0]));
            }
        });
        try  
        {  
            parser.parse(r);  
            doc = parser.getDocument();  
        }  
        catch (SAXParseException spe)  
        {  
            System.out.println(xmlError(spe));  
            throw(spe);  
        }  
        return doc;  
    }
    
    private static String xmlError(SAXParseException spe)  
    {  
        // The request is read from a reader with no system id, so getSystemId is normally null and
        // prints as "null" in the message.
        int linenum = spe.getLineNumber();  
        int colnum = spe.getColumnNumber();  
        String systemId = spe.getSystemId();  
        String message = spe.getMessage();  
        return("XML parse error in file " + systemId +         
                "\nat line " + linenum +  
                ", character " + colnum +  
                "\n" + message);  
    }         

    public String getSQLTypeName() throws SQLException
    {
        return sql_type;
    }
    
    /**
     * Attributes must be read in exactly the order of the SQL type and in the same order writeSQL
     * writes them; a mismatch shifts every later value into the wrong field.
     */
    public void readSQL(SQLInput stream, String typeName) throws SQLException
    {
        if (conn == null)
            conn = new OracleDriver().defaultConnection();
        if (aDescriptor == null)
            aDescriptor = new ArrayDescriptor("MDSYS.SDO_KEYWORDARRAY",conn);
        sql_type = typeName;
        id = stream.readInt();
        // The second attribute is the address-line array; it is read only to advance the stream
        // and its value is discarded.
        stream.readArray();
        name = stream.readString();
        street = stream.readString();
        intersectStreet = stream.readString();
        secUnit = stream.readString();
        settlement= stream.readString();
        municipality = stream.readString();
        region = stream.readString();
        country = stream.readString();
        postalCode = stream.readString();
        postalAddonCode = stream.readString();
        fullPostalCode = stream.readString();
        poBox = stream.readString();
        houseNumber = stream.readString();
        baseName = stream.readString();
        streetType = stream.readString();
        streetTypeBeforeStr = stream.readString();
        streetTypeAttachedStr = stream.readString();
        streetPrefix = stream.readString();
        streetSuffix = stream.readString();
        sideStr = stream.readString();
        // The boolean flags are read only as their "T"/"F" strings; streetTypeBefore,
        // streetTypeAttached and side are not restored here.
        percent = stream.readDouble();
        edgeId = stream.readLong();
        errorMessage = stream.readString();
        matchCode = stream.readInt();
        matchMode = stream.readString();
        // Longitude comes before latitude in the stream, and writeSQL keeps that order.
        longitude = stream.readDouble();
        latitude = stream.readDouble();
    }
    
    public void writeSQL(SQLOutput stream) throws SQLException
    {
        if (conn == null)
            conn = new OracleDriver().defaultConnection();
        if (aDescriptor == null)
            aDescriptor = new ArrayDescriptor("MDSYS.SDO_KEYWORDARRAY",conn);
        // The array is built with null elements, so the address-line attribute is written as null
        // rather than carrying the stub's unformatted lines.
        oracle.sql.ARRAY theAddrLines = new oracle.sql.ARRAY(aDescriptor, SQLParserStub.conn, null);
        stream.writeInt(id);
        // Written second to match the attribute position that readSQL skips.
        stream.writeArray(theAddrLines);
        stream.writeString(name);
        stream.writeString(street);
        stream.writeString(intersectStreet);
        stream.writeString(secUnit);
        stream.writeString(settlement);
        stream.writeString(municipality);
        stream.writeString(region);
        stream.writeString(country);
        stream.writeString(postalCode);
        stream.writeString(postalAddonCode);
        stream.writeString(fullPostalCode);
        stream.writeString(poBox);
        stream.writeString(houseNumber);
        stream.writeString(baseName);
        stream.writeString(streetType);
        stream.writeString(streetTypeBeforeStr);
        stream.writeString(streetTypeAttachedStr);
        stream.writeString(streetPrefix);
        stream.writeString(streetSuffix);
        stream.writeString(sideStr);
        stream.writeDouble(percent);
        stream.writeLong(edgeId);
        stream.writeString(errorMessage);
        stream.writeInt(matchCode);
        stream.writeString(matchMode);
        stream.writeDouble(longitude);
        stream.writeDouble(latitude);
    }
    
    /**
     * Treats null and whitespace-only text alike; for example "  " trims to length 0 and returns
     * true, while " a " returns false.
     */
    public static boolean isNull(String val)
    {
        if ((val == null) || (val.trim().length() == 0))
            return true;
        else
            return false;
    }
    
}
