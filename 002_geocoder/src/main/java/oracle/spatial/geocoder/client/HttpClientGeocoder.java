package oracle.spatial.geocoder.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import oracle.spatial.geocoder.Geocoder;
import oracle.spatial.geocoder.common.CountryNameTable;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.elocation.common.LBSException;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.NodeList;


/**
* 
* It is an implementation of the Geocoder interface via HTTP protocol.
* <p>
* The implementation interacts with a web server that hosts the geocoder service
* that accepts XML input and returns XML output. The XML input/output are the
* ones defined by LBS for the geocoding service.
* <p>
* The geocoder server is hosted as part of a servlet, which is contained within
* servlet container, sometimes called web server.
* <p>
* The web server/servlet container could be local or remotely.
* 
* @see oracle.spatial.geocoder.Geocoder Geocoder
*/
  
public class HttpClientGeocoder implements Geocoder 
{
  String geocoderURLStr;

  /**
   * Defaults are replaced by the constructor, and while proxyUsername is null no
   * Proxy-Authorization header is sent.
   */
  String proxyHost = null;
  int proxyPort = 80;
  String proxyUsername = null;
  String proxyPassword = null;
  
  /**
  * @label This is the constructor method representing this geocoder.
  * <p>The input is which URL the geocoder servlet is hosted.  Further, 
  * if the web server is access via a proxy, the proxy information need 
  * to be input here as well.
  * 
  * @label Geocoder(String, String, int)
  * @param url 
  *        The URL the geocoder servlet is hosted.
  * @param proxyHost
  *        The host name or IP address of the proxy, or null if the web server
  *        is accssed directly.
  * @param proxyPort
  *        The port number of the proxy.
  */
  
  public HttpClientGeocoder(String url, String proxyHost, int proxyPort) {
    // Nothing is checked here; a null or malformed URL fails only later in sendRequest and
    // surfaces as LBSException.
    this.geocoderURLStr = url;
    this.proxyHost = proxyHost;
    this.proxyPort = proxyPort;
  }

  /**
   * 
   * @label This is the method to call the geocoder to perform geocoding.
   * <p>
   * <i>Note</i>: the input address MUST contain valid country name in its
   * 'country' field.
   * </p>
   * 
   * @label geocode(GeocoderAddress)
   * @param inputAddress
   *        The input address to be geocode
   * @return An ArrayList of GeocoderAddress objects, each represents one
   *         possible match.
   * @exception LBSException
   *            Thrown when an error occurs in the geocoding process.
   *            <p>
   *            When this exception occurs, the best/recommended step is to
   *            figure out the exact reason and remedy according to the
   *            exception stack.
   * @see oracle.spatial.geocoder.common.GeocoderAddress GeocoderAddress
   */
  
  public ArrayList geocode(GeocoderAddress inputAddress) throws LBSException 
  {
    // generate XML input
    
    String str_xml_request = 
        "<?xml version=\"1.0\" standalone=\"yes\"?>"
        + "  <geocode_request vendor=\"elocation\">"
        + "    <address_list>" + addressToXMLString(inputAddress) + "    </address_list>"
        + "  </geocode_request>";

    String strResult = null;

    // send request
    try {
      // Any failure, including a bad URL or a refused connection, is rethrown as LBSException with
      // the cause kept.
      strResult = sendRequest(str_xml_request);
    }
    catch (Exception e) {
      throw new LBSException("Error in sending request to elocation server.", e);
    }

    // parse response
    XMLDocument doc = null;
    try {
      doc = parseString(strResult);
    }
    catch (Exception e) {
      // A null response also lands here, because parseString calls getBytes on it.
      throw new LBSException("Cannot parse the response:" + strResult, e);
    }

    // set the output ArrayList
    
    ArrayList geocodeResponseList = null;
    
    // getResult returns one inner list per geocode element, and a single address yields at most
    // one, so only the first is returned. When the address has no match, that list holds one
    // GeocoderAddress carrying only its id rather than being empty.
    geocodeResponseList = this.getResult(doc);

    // if there is no result, return an empty ArrayList
    if (geocodeResponseList == null || geocodeResponseList.size() == 0) {
      // Reached only when the response holds no geocode element at all.
      return new ArrayList();
    }
    else {
      return (ArrayList) geocodeResponseList.get(0);
    }    
  }
  
  /**
   * 
   * @label This is the method to call the geocoder to perform geocoding in
   *        batch mode.
   * <p>
   * See the <a href=Geocoder.html#interfaceDesc>interface description </a> for
   * details.
   * </p>
   * 
   * @label batchGeocode(ArrayList)
   * @param listGeocoderAddress
   *        A ArrayList of GeocoderAddress objects.
   * @return An ArrayList of ArrayList. Each ArrayList inside the array
   *         corresponds to each entry in the input array. Each inner ArrayList
   *         is a list of GeocoderAddress objects representing all the possible
   *         matches of that input address.
   *         <p>
   *         If no match is found, the corresponding inner ArrayList holds a
   *         single GeocoderAddress carrying only the input id.
   * @exception LBSException
   *            Thrown when an error occurs in the geocoding process.
   *            <p>
   *            When this exception occurs, the best/recommended step is to
   *            figure out the exact reason and remedy according to the
   *            exception stack.
   * @see oracle.spatial.geocoder.common.GeocoderAddress GeocoderAddress
   */

  public ArrayList batchGeocode(ArrayList listGeocoderAddress) throws LBSException 
  {
    // Null or empty input returns without a network call.
    if (listGeocoderAddress == null || listGeocoderAddress.size() == 0) {
      return new ArrayList();// empty result will be returned for null input.
    }
    // generate XML input
    
    String str_xml_request   = "<?xml version=\"1.0\" standalone=\"yes\"?>"
        + "  <geocode_request vendor=\"elocation\">" + "    <address_list>";

    GeocoderAddress address  = null;
    
    // All addresses go into one request in input order, with no batching or size limit.
    for (int i = 0; i < listGeocoderAddress.size(); i++) {
      address = (GeocoderAddress) listGeocoderAddress.get(i);
      str_xml_request += addressToXMLString(address);
      address          = null;
    }

    str_xml_request += "    </address_list></geocode_request>";

    String strResult = null;

    // send request
    try {
      strResult = sendRequest(str_xml_request);
    }
    catch (Exception e) {
      throw new LBSException("Error in sending request to elocation server.", e);
    }

    // parse response
    XMLDocument doc = null;
    try {
      doc = parseString(strResult);
    }
    catch (Exception e) {
      throw new LBSException("Cannot parse the response:" + strResult, e);
    }

    // set the output ArrayList
    ArrayList geocodeResponseList = null;
    // The outer list follows the order of geocode elements in the response, and each inner list
    // holds at least one entry.
    geocodeResponseList           = this.getResult(doc);

    // if there is no result, return an empty list.
    if (geocodeResponseList == null || geocodeResponseList.size() == 0) {
      return new ArrayList();
    }
    else {
      return geocodeResponseList;
    }
  }

  /**
   * Send the request to the servlet URL and get back the response.
   * 
   * @param xml_query
   *        The XML query to be sent to the servlet
   * @return the resoponse from the servlet
   * @throws Exception
   *         if any error occurs
   */
  
  private String sendRequest(String xml_query) throws Exception {
    String encoded_xml_query = null;

    try {
      // Form-encodes the XML to match the Content-Type below; for example a space becomes + and <
      // becomes %3C.
      encoded_xml_query = URLEncoder.encode(xml_query, "UTF-8");
    }
    catch (Exception e) {
      encoded_xml_query = null;
    }

    // The whole request travels as the single form parameter xml_request.
    encoded_xml_query = "xml_request=" + encoded_xml_query;
    DataOutputStream printout = null;
    DataInputStream input = null;
    URLConnection connection = null;
    
    // Send data
    try {
      URL url = null;
      
      if (proxyHost == null) {
        url = new URL(this.geocoderURLStr);
      }
      else {
        // Through a proxy, the connection goes to proxyHost:proxyPort and the full geocoder URL
        // becomes the file part, giving the absolute-URI request form a proxy expects.
        url = new URL("http", proxyHost, proxyPort, this.geocoderURLStr);
      }

      connection = url.openConnection();
      connection.setDoInput(true);
      connection.setDoOutput(true);
      connection.setUseCaches(false);

      // Specify the content type
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

      // Add proxy authorization info
      if (proxyUsername != null) {
        // Basic scheme: base64 of "user:password" in the platform default charset.
        String proxyAuthorization = proxyUsername + ":" + proxyPassword;
        
        connection.setRequestProperty("Proxy-Authorization", 
            "Basic " + java.util.Base64.getEncoder().encodeToString(proxyAuthorization.getBytes()));
      }

      // Send actual POST parameters to the servlet
      printout = new DataOutputStream(connection.getOutputStream());
      // writeBytes keeps only the low 8 bits of each char, and the encoded text is ASCII, so
      // nothing is lost.
      printout.writeBytes(encoded_xml_query);
      printout.flush();
      // The body is closed before getInputStream, so the request is complete before the response
      // is read.
      printout.close();
    }
    catch (IOException ex) {
      ex.printStackTrace();
      throw ex;
    }
    String tmp = null;
    int c = 0;

    // Get back response
    ByteArrayOutputStream buffer = new ByteArrayOutputStream(4096);

    try {
      input = new DataInputStream(connection.getInputStream());
      // read until the end of the stream is signalled by EOFException
      while (true) {
        // Bytes are collected and decoded as UTF-8 at the end, and the loop exits only through an
        // exception.
        buffer.write(input.readByte());
      }
    }
    catch (EOFException e1) {
      // End of stream is the normal exit and returns everything read so far, which may be empty.
      return new String(buffer.toByteArray(), "UTF-8");
    }
    catch (IOException e) {
      e.printStackTrace();
      throw e;
    }
    finally {
      if (input != null) {
        try {
          input.close();
        }
        catch (IOException e2) { }
      }
    }
  }

  /**
   * 
   * @label This is the method to return country list supported by the geocoder.
   * <p>
   * The country information should be represented as a list of GeocoderCountry
   * objects.
   * </p>
   * <p>
   * It has empty procedure for now.
   * </p>
   * 
   * @label getCountryList
   * @return An list of GeoceoderCountry object.
   * @see oracle.spatial.geocoder.common.GeocoderCountry GeocoderCountry
   */
  
  public ArrayList getCountryList() {

    // Always returns a new empty list.
    return new ArrayList(0);

  }

  /**
   * Transfer an XML formated string to the corresponding XMLDocument
   * 
   * @param str
   *        An XML formated string
   * @return the parsed result represented as an XMLDocument object
   * @throws Exception
   *         if the string is not valid or null.
   */
  
  private XMLDocument parseString(String str) throws Exception {
    DOMParser parser = new DOMParser();
    // Bytes use UTF-8, and a null str throws NullPointerException here,
    // which the callers wrap in LBSException.
    ByteArrayInputStream buffer = new ByteArrayInputStream(str.getBytes("UTF-8"));
    parser.setValidationMode(0); // no validation
    parser.parse(buffer);

    return parser.getDocument();
  }

  /**
   * 
   * Convert the parsed XMLDocument to an ArrayList which represents the output
   * of the geocoding procedure.
   * 
   * @param doc
   *        The parsed response from the servlet.
   * @return an ArrayList holding, for each geocoded input, an ArrayList of
   *         GeocoderAddresses representing its possible matches, or null if
   *         the doc itself is null.
   * @throws LBSException
   *         if any exception is encountered while selecting the nodes.
   */
  
  private ArrayList getResult(XMLDocument doc) throws LBSException {
    ArrayList geocodeResponseList = null;

    // A null doc gives null, which both callers turn into an empty list.
    if (doc == null) {
      return null;
    }

    NodeList error = null;

    try {
      error = doc.selectNodes("/component_error");
    }
    catch (Exception e) {
      throw new LBSException("Geocoder error", e);
    }

    if (error.getLength() > 0) {
      XMLElement x = (XMLElement) error.item(0);
      throw new LBSException(x.getNodeValue());
    }
    XMLElement elem = null;
    NodeList nodes = null;
    
    try {
      // Only geocode elements directly under a geocode_response root are read; with any other root
      // the returned list is empty.
      nodes = doc.selectNodes("/geocode_response/geocode");
    }
    catch (Exception e) {
      throw new LBSException("Geocoder error", e);
    }

    int resultNum = nodes.getLength();

    geocodeResponseList = new ArrayList(resultNum);

    for (int i = 0; i < resultNum; ++i)
    {
      elem = (XMLElement) nodes.item(i);
      long inputID = 0;
      
      try {
        // A missing or non-numeric id leaves inputID at 0, so such results all carry id 0.
        inputID = Long.parseLong(elem.getAttribute("id"));
      }
      catch (Exception e) { }
      
      NodeList matches       = elem.getChildrenByTagName("match");
      NodeList elm2          = matches;
      int numMatch           = elm2.getLength();

      ArrayList addresslist  = null;
      GeocoderAddress addr   = null;
      
      if (numMatch > 0)
      {
        addresslist = new ArrayList(numMatch);
        
        for (int j = 0; j < numMatch; j++) 
        {
          // elem is reused for each match and reassigned from nodes on the next outer pass.
          elem = (XMLElement) elm2.item(j);
          addr = getResponseAddress(elem, inputID);
          addresslist.add(addr);
          addr = null;
        }    
      }
      else {
        // no match: keep a placeholder carrying only the input id
        addresslist = new ArrayList();
        addr = new GeocoderAddress();
        addr.setId(inputID);
        addresslist.add(addr);
        addr = null;
      }
      
      elm2 = null;
      geocodeResponseList.add(addresslist);
      addresslist = null;
    }
    return geocodeResponseList;
  }

  /**
   * Builds one GeocoderAddress from a match element and its first output_address child, tagged
   * with the input id. Longitude and latitude are parsed without a catch, so a missing or
   * non-numeric value throws NumberFormatException to the caller, while the other numeric
   * attributes fall back instead.
   */
  private GeocoderAddress getResponseAddress(XMLElement match_elem, long inputID) {
    XMLElement elm2 = null;
    GeocoderAddress addr = null;
    addr = new GeocoderAddress();
    addr.setId(inputID);
    int match_code = 0;

    elm2 = match_elem;

    double longitude = Double.parseDouble(elm2.getAttribute("longitude"));
    double latitude  = Double.parseDouble(elm2.getAttribute("latitude"));
    addr.setCoordinates(longitude, latitude);

    try {
      // A missing or non-numeric match_code is stored as 0.
      match_code = Integer.parseInt(elm2.getAttribute("match_code"));
    }
    catch (Exception e) { 
      match_code = 0; 
    }
    
    addr.setMatchCode(match_code);
    // The error_message attribute is stored as the match vector.
    addr.setMatchVector(elm2.getAttribute("error_message"));

    elm2 = (XMLElement) elm2.getChildrenByTagName("output_address").item(0);

    addr.setName(elm2.getAttribute("name"));
    addr.setHouseNumber(elm2.getAttribute("house_number"));
    addr.setStreet(elm2.getAttribute("street"));
    addr.setBuiltUpArea(elm2.getAttribute("builtup_area"));
    addr.setOrder1(elm2.getAttribute("order1_area"));
    addr.setSubArea(elm2.getAttribute("sub_area"));
    addr.setPostalCode(elm2.getAttribute("postal_code"));
    addr.setSide(elm2.getAttribute("side"));
    
    try {
      // edgeId and percent keep the GeocoderAddress defaults when the attribute is absent or
      // non-numeric.
      addr.edgeId = Integer.parseInt(elm2.getAttribute("edge_id"));
    }
    catch (Exception e) { }
    
    try {
      addr.percent = Double.parseDouble(elm2.getAttribute("percent"));
    }
    catch (Exception e) {  }
    
    elm2 = null;
    return addr;
  }

  /**
   * 
   * Convert a GeocoderAddress object to its XML representation which can be
   * geocoded by the geocoder.
   * 
   * @param addr
   *        The GeocoderAddress object to be converted.
   * @return An XML string that represents the input GeocoderAddress
   */
  
  private String addressToXMLString(GeocoderAddress addr) {
    String inputLocationStr = "";
    
    // Two or more coordinates make a request by location, and the address fields are then ignored.
    // A third value is sent as srid cast to int: {10.5, 20.25, 42.0} gives x="10.5" y="20.25"
    // srid="42".
    if ((addr.coordinates != null) && (addr.coordinates.length >= 2)) {
      // recenter case
      inputLocationStr = "<input_location id=\"" + addr.getId() + "\" " + "country=\"" + escapeXml(addr.getCountry()) + "\" "
          + "x=\"" + addr.coordinates[0] + "\" " + "y=\"" + addr.coordinates[1] + "\""
          + ((addr.coordinates.length > 2) ? (" srid=\"" + (int) addr.coordinates[2] + "\"") : "") + "/>";
    }
    else {
      // normal case
      inputLocationStr = "<input_location id=\"" + addr.getId() + "\">" + "  <input_address match_mode=\""
          + addr.getMatchMode() + "\">";
      
      // Unformatted lines take priority over every structured field, and each line becomes one
      // address_line in order.
      String[] formatedAddressLines = addr.getUnformattedAddressLines();
      
      if (formatedAddressLines != null) { // unformatted address case
        inputLocationStr += "<unformatted country=\"" + escapeXml(addr.getCountry()) + "\" >";

        for (int i = 0; i < formatedAddressLines.length; i++) {
          inputLocationStr += "<address_line value=\"" + escapeXml(formatedAddressLines[i]) + "\" />";
        }
        inputLocationStr += "</unformatted>";
      }
      else {
        // Structured addresses in the US are sent as two unformatted lines.
        String src_country_code = CountryNameTable.getCountryCode2(addr.getCountry());
        
        if (src_country_code.equals("US")) 
        {
          // A non-empty lastline is sent as the second line exactly as given.
          if ((addr.lastline != null) && (addr.lastline.length() > 0)) {
            inputLocationStr += "<unformatted country=\"us\">" + (addr.getStreet() != null ? 
                ("<address_line value=\"" + escapeXml(addr.getStreet()) + "\" />") : "") + "<address_line value=\""
                + escapeXml(addr.lastline) + "\" />" + "</unformatted>";
          }
          else {
            // Otherwise the second line is built as "builtUp ,order1 postal", so Springfield, IL
            // and 62701 give "Springfield ,IL 62701". Absent parts leave their spaces in place.
            inputLocationStr += "<unformatted country=\"us\">" 
                + (addr.getStreet() != null ? ("<address_line value=\"" + escapeXml(addr.getStreet()) + "\" />") : "") 
                + "<address_line value=\""
                + ((addr.getBuiltUpArea() != null) ? escapeXml(addr.getBuiltUpArea()) : "") + " "
                + ((addr.getOrder1() != null) ? ("," + escapeXml(addr.getOrder1())) : "") + " "
                + ((addr.getPostalCode() != null) ? escapeXml(addr.getPostalCode()) : "") + "\" />" 
                + "</unformatted>";
          }
        }
        else { // structured address case
          // Other countries use gdf_form with one attribute per non-null field, so absent fields
          // are omitted rather than sent empty.
          inputLocationStr += "<gdf_form "
              + ((addr.getStreet() != null) ? ("street=\"" + escapeXml(addr.getStreet()) + "\"") : "")
              + " "
              + ((addr.getBuiltUpArea() != null) ? ("builtup_area=\"" + escapeXml(addr.getBuiltUpArea()) + "\"") : "")
              + " "
              + ((addr.getSubArea() != null) ? ("sub_area=\"" + escapeXml(addr.getSubArea()) + "\"") : "")
              + " "
              + ((addr.getOrder1() != null) ? ("order1_area=\"" + escapeXml(addr.getOrder1()) + "\"") : "")
              + " "
              + ((addr.getCountry() != null) ? ("country=\"" + escapeXml(addr.getCountry()) + "\"") : "")
              + " "
              + ((addr.getPostalCode() != null) ? ("postal_code=\"" + escapeXml(addr.getPostalCode()) + "\"") : "")
              + " />";
        }
      }
      inputLocationStr += "</input_address></input_location>";
    }
    return inputLocationStr;
  }

  /**
   * Escape the characters that are special inside an XML attribute value.
   * A null value is returned unchanged.
   */
  
  public static String escapeXml(String value) {
    if (value == null) {
      return null;
    }
    StringBuffer escaped = new StringBuffer(value.length());
    // Every value placed in a double-quoted attribute passes through here, so a < b & "c" becomes
    // a &lt; b &amp; &quot;c&quot;. A null result is written by string concatenation as the text
    // "null", which is why callers test for null where a field must be left out.
    for (int i = 0; i < value.length(); i++) {
      char ch = value.charAt(i);
      switch (ch) {
        case '&':  escaped.append("&amp;");  break;
        case '<':  escaped.append("&lt;");   break;
        case '>':  escaped.append("&gt;");   break;
        case '"':  escaped.append("&quot;"); break;
        case '\'': escaped.append("&apos;"); break;
        default:   escaped.append(ch);
      }
    }
    return escaped.toString();
  }

  private ArrayList xmlResponseToAddresses(String xmlResponseStr) {
    return null;
  }

}
