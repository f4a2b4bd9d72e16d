/*
 * Geocodes one address by posting an XML geocode request as a URL-encoded form body to the
 * configured server, reading the whole reply, parsing it with a DOM parser and turning each match
 * element into a GeocodeResult. getXMLRequest builds the body, resolveAddress(LBSAddress, boolean)
 * sends it and parses the reply, and getResult maps the match and output_address elements into
 * parallel arrays. Proxy host and port are written as process-wide system properties that no code
 * here removes. Connection, parse and conversion failures all yield null, as does a reply with no
 * match.
 */
package oracle.spatial.elocation.webpage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import oracle.spatial.geocoder.client.HttpClientGeocoder;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;

import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;


public class ElocationGeocoder
{
  /**
   * Fixed per instance; proxyPassword is only read when proxyUsername is non-null.
   */
  String geocoderURLStr, proxyHost = null, proxyPort = null, proxyUsername = null, proxyPassword = null;

  /**
   * Only stores the settings; nothing is contacted until resolveAddress is called.
   */
  public ElocationGeocoder (String geocoderURLStr, String proxyHost, String proxyPort,
                            String proxyUsername, String proxyPassword)
  {
    this.geocoderURLStr = geocoderURLStr;
    this.proxyHost = proxyHost;
    this.proxyPort = proxyPort;
    this.proxyUsername = proxyUsername;
    this.proxyPassword = proxyPassword;
  }

  /**
   * Generates the geocode request as a form parameter holding an XML string
   * @param address The address you are trying to resolve
   * @param singleMatch Whether only a single match is requested
   * @return The request in form of XML string
   */
  private String getXMLRequest(LBSAddress address, boolean singleMatch)
  {
    // The "xml_request=" prefix makes the whole XML document the value of one form field, and the
    // single input_location always carries id 1 and multimatch_number 10.
    String xml_request = "xml_request=<?xml version=\"1.0\" standalone=\"yes\"?>"
        + "<geocode_request>"
        + "<address_list>"
        + "<input_location id=\"1\" multimatch_number=\"10\">"
        + "<input_address";
    // The input_address start tag is left open here so this optional attribute can be appended;
    // the closing ">" comes with the us_form1 element below.
    if (singleMatch)
      xml_request += " multimatch_number=\"1\"";
    // Each value is XML-escaped and then URL-encoded so quotes, ampersands and angle brackets
    // cannot break the XML attribute or the form body. For example, "A & B" becomes
    // "A+%26amp%3B+B". If encoding fails, the
    // variable stays null and the attribute holds the text "null".
    String name = null;
    try
    {
      name = URLEncoder.encode(HttpClientGeocoder.escapeXml(address.getPlaceName()), "UTF-8");
    }
    catch (Exception e)
    {
    }
    String lastline = null;
    try
    {
      lastline = URLEncoder.encode(HttpClientGeocoder.escapeXml(address.getLastLineAddress()), "UTF-8");
    }
    catch (Exception e)
    {
    }
    String street = null;
    try
    {
      street = URLEncoder.encode(HttpClientGeocoder.escapeXml(address.getStreetAddress()), "UTF-8");
    }
    catch (Exception e)
    {
    }
    // The three values are set as attributes of one us_form1 element, in the order name, street,
    // lastline.
    xml_request +=
        "><us_form1 name=\"" + name + "\" street=\"" + street
        + "\" lastline=\"" + lastline + "\"/>";
    xml_request +=
        "</input_address>"
        + "</input_location>"
        + "</address_list>"
        + "</geocode_request>";
    return xml_request;
  }

  /**
   * Geocodes an address
   * @param country The country code
   * @param placeName The place name
   * @param street The street address
   * @param lastline The lastline address
   * @return The result after being geocoded
   */
  public GeocodeResult resolveAddress(String country, String placeName, String street,
                                      String lastline)
  {
    // Always asks for multiple matches; the country goes into the LBSAddress, but getXMLRequest
    // writes only the place name, street and lastline into the request.
    return resolveAddress(new LBSAddress(country, placeName, street, lastline), false);
  }

  /**
   * Sends the geocode request to the geocoder server and parses its XML response
   */
  public GeocodeResult resolveAddress(LBSAddress address, boolean singleMatch)
  {
    boolean parseException = false;
    String XMLRequest = getXMLRequest(address, singleMatch);

    // Set before the connection is opened; without a proxy host, any values left by an earlier
    // call stay in place.
    if (proxyHost != null)
    {
      System.getProperties().put("proxySet", "true");
      System.getProperties().put("proxyHost", proxyHost);
      if (proxyPort != null)
        System.getProperties().put("proxyPort", proxyPort);
    }

    DataOutputStream d = null;
    URLConnection con = null;
    URL geocoderURL;
    try
    {
      geocoderURL = new URL(geocoderURLStr);
      con = geocoderURL.openConnection();
      con.setDoInput(true);
      con.setDoOutput(true);
      con.setUseCaches(false);
      con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      // Basic credentials are the Base64 of "user:password"; for example, user "u" and password
      // "p" give "Basic dTpw".
      if (proxyUsername != null)
      {
        String proxyUserPassword = proxyUsername + ":" + proxyPassword;
        con.setRequestProperty("Proxy-Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(proxyUserPassword.getBytes()));
      }
      // writeBytes keeps only the low byte of each char, which is enough here because every value
      // in the request was URL-encoded to ASCII.
      d = new DataOutputStream(con.getOutputStream());
      d.writeBytes(XMLRequest);
      d.flush();
      d.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
      // A failure while connecting or sending ends the call before any reply is read.
      return null;
    }

    // read the XML response from the geocoder server until end of stream
    DataInputStream in = null;
    StringBuffer tmpBuf = null;
    // The buffer is only an initial capacity; it grows for longer replies.
    tmpBuf = new StringBuffer(10000);
    try
    {
      in = new DataInputStream(con.getInputStream());
      while (true)
      {
        // The loop ends only by an exception: EOFException is the normal end of the reply, while
        // any other IOException keeps the bytes read so far and still tries to parse them.
        byte c = in.readByte();
        // Masking with 0xFF maps each byte to a char from 0 to 255, so the string is a one-to-one
        // view of the raw bytes.
        tmpBuf.append((char) (c & 0xFF));
      }
    }
    catch (EOFException eofe)
    {
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }

    // convert the response to a string
    String responseText = new String(tmpBuf);

    // setup XML parser
    XMLDocument xmld = null;
    DOMParser domParser = new DOMParser();

    // Encoding back with ISO-8859-1 restores exactly the received bytes, so the parser sees them
    // unchanged and can decode the reply in its own encoding.
    ByteArrayInputStream bis = new ByteArrayInputStream(responseText.getBytes(StandardCharsets.ISO_8859_1));
    // no validation
    domParser.setValidationMode(0);
    try
    {
      domParser.parse(bis);
      xmld = domParser.getDocument();
    }
    catch (SAXParseException se)
    {
      parseException = true;
      se.printStackTrace();
    }
    catch (SAXException sae)
    {
      parseException = true;
      sae.printStackTrace();
    }
    catch (IOException ioe)
    {
      parseException = true;
      ioe.printStackTrace();
    }

    // Exceptions thrown while building the result, such as a missing numeric attribute, also end
    // in null.
    if (!parseException)
    {
      try
      {
        return getResult(address, xmld);
      }
      catch (Exception e)
      {
        parseException = true;
        e.printStackTrace();
      }
      return null;
    }
    else
      return null;
  }

  private GeocodeResult getResult(LBSAddress address, XMLDocument xmld) throws Exception
  {
    // A null document gives null.
    if (xmld == null) return null;
    NodeList matchList = xmld.selectNodes("/geocode_response/geocode/match");
    // Every per-match array is sized by this count, so an index in one array refers to the same
    // match in all of them.
    int size_match = matchList.getLength();
    LBSAddress[] resultArray = new LBSAddress[size_match];
    double[] centerX = new double[size_match];
    double[] centerY = new double[size_match];
    int[] matchCode = new int[size_match];
    String[] errorMessage = new String[size_match];
    if (size_match == 1)
    {
      XMLNode matchNode = (XMLNode) matchList.item(0);
      XMLElement matchElement = (XMLElement) matchNode;
      // Longitude is stored as X and latitude as Y; a missing attribute makes parseDouble throw,
      // and the caller then returns null.
      centerX[0] = Double.parseDouble(matchElement.getAttribute("longitude"));
      centerY[0] = Double.parseDouble(matchElement.getAttribute("latitude"));
      String mlevel = matchElement.getAttribute("match_code");
      errorMessage[0] = matchElement.getAttribute("error_message");
      // Only the first output_address is read, which fits the single match found above.
      NodeList addressValues =
          xmld.selectNodes("/geocode_response/geocode/match/output_address");
      XMLNode addressNode = (XMLNode) addressValues.item(0);
      XMLElement addressElement = (XMLElement) addressNode;
      String placeName = addressElement.getAttribute("name");
      // An attribute holding the text "null" is treated like a missing one and becomes empty;
      // builtup_area and order1_area are passed on without this check.
      if (placeName == null || placeName.equals("null"))
        placeName = "";
      String houseNum = addressElement.getAttribute("house_number");
      if (houseNum == null || houseNum.equals("null"))
        houseNum = "";
      String streetName = addressElement.getAttribute("street");
      if (streetName == null || streetName.equals("null"))
        streetName = "";
      String builtupArea = addressElement.getAttribute("builtup_area");
      String order1Area = addressElement.getAttribute("order1_area");
      String postal_code = addressElement.getAttribute("postal_code");
      if (postal_code == null || postal_code.equals("null"))
        postal_code = "";
      matchCode[0] = Integer.parseInt(mlevel);
      // The country of every result is set to "USA", whatever the input address holds.
      resultArray[0] = new LBSAddress("USA", placeName, houseNum, streetName, builtupArea,
                         order1Area, postal_code);
    }
    else if (size_match > 1)
    {
      NodeList matchNodes = xmld.selectNodes("/geocode_response/geocode/match");
      NodeList addressNodes =
          xmld.selectNodes("/geocode_response/geocode/match/output_address");
      // Match and output_address nodes are paired by position, so match k takes the k-th
      // output_address in document order.
      for (int count = 0; count < size_match; count++)
      {
        XMLNode matchNode = (XMLNode) matchNodes.item(count);
        XMLNode addressNode = (XMLNode) addressNodes.item(count);
        XMLElement matchElement = (XMLElement) matchNode;
        XMLElement addressElement = (XMLElement) addressNode;
        centerX[count] = Double.parseDouble(matchElement.getAttribute("longitude"));
        centerY[count] = Double.parseDouble(matchElement.getAttribute("latitude"));
        matchCode[count] = Integer.parseInt(matchElement.getAttribute("match_code"));
        errorMessage[count] = matchElement.getAttribute("error_message");
        String placeName = addressElement.getAttribute("name");
        if (placeName == null || placeName.equals("null"))
          placeName = "";
        String houseNum = addressElement.getAttribute("house_number");
        if (houseNum == null || houseNum.equals("null"))
          houseNum = "";
        String streetName = addressElement.getAttribute("street");
        if (streetName == null || streetName.equals("null"))
          streetName = "";
        String builtupArea = addressElement.getAttribute("builtup_area");
        String order1Area = addressElement.getAttribute("order1_area");
        String postal_code = addressElement.getAttribute("postal_code");
        if (postal_code == null || postal_code.equals("null"))
          postal_code = "";
        resultArray[count] = new LBSAddress("USA", placeName, houseNum, streetName, builtupArea,
                             order1Area, postal_code);
      }
    }
    // No match gives null instead of an empty result, so a caller must check for null before
    // reading the number of results.
    if (size_match < 1)
      return null;
    else
      return new GeocodeResult(address, resultArray, centerX, centerY, matchCode, errorMessage);
  }
}
