/*
 * Forwards map and non-map requests to a remote map service over HTTP and relays the service's
 * reply into a servlet response. For a map_request, the servlet-facing process method walks the
 * request's geofeature elements, at top level or inside center. It hands each input_address to a
 * geocoder agent obtained from Dispatcher and swaps that address for a Point of coordinates in the
 * same DOM. The edited document is then serialized and posted by sendXMLRequest as an xml_request
 * form parameter. The reply is copied to the client either byte by byte or as one buffered block,
 * depending on the format code getFormat derives from the request's format attribute.
 */
package oracle.spatial.elocation.dispatcher;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.servlet.http.HttpServletResponse;

import oracle.spatial.elocation.common.LBSException;
import oracle.spatial.util.Logger;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.xml.parser.v2.XMLComment;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLText;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.NodeList;


public class MapperAgent extends Agent
{
  /**
   * Format codes are not contiguous and are matched only by value. getFormat can return RAW (0),
   * GIF (1), BMP (2) and RAW_COMPRESSED (9), but the switch in process has no case for them, so
   * those formats end in the "image format not supported" exception.
   */
  public static final int FORMAT_RAW = 0;
  public static final int FORMAT_GIF = 1;
  public static final int FORMAT_BMP = 2;

  public static final int FORMAT_GIF_URL = 3;
  public static final int FORMAT_BMP_URL = 4;

  public static final int FORMAT_GIF_STREAM = 7;

  public static final int FORMAT_RAW_COMPRESSED = 9;

  public static final int FORMAT_PNG_URL = 13;
  public static final int FORMAT_PNG_STREAM = 14;

  public static final int FORMAT_SVG_URL = 15;
  public static final int FORMAT_SVG_STREAM = 16;

  public static final int FORMAT_SVGTINY_URL = 17;
  public static final int FORMAT_SVGTINY_STREAM = 18;
    
  public static final int FORMAT_FLASH_XML = 10;
public static final int FORMAT_JPEG_URL = 21;
public static final int FORMAT_JPEG_STREAM = 22;
public static final int FORMAT_PNG8_URL   = 25;
public static final int FORMAT_PNG8_STREAM   = 26;
public static final int FORMAT_SVGZ_URL   = 27;
public static final int FORMAT_SVGZ_STREAM   = 28;

  /**
   * A single logger shared by all instances; here it only reports a mapper that fails the liveness
   * check during construction.
   */
  private static Logger log = Logger.getLogger("oracle.lbs.dispatcher.MapperAgent");

  /**
   * Chunk buffer of 4096 bytes that processAsBinaryStream reuses for every read on this instance.
   * Being transient, it is left out of serialized state.
   */
  transient byte[] buf = new byte[4096];

  /**
   * Constructor for MapperAgent
   * @param a_loc server address
   * @throws LBSException
   */
  public MapperAgent(String a_loc) throws LBSException
  {
    super();
    // The address goes into the inherited url field, which both process overloads post to. An
    // unreachable mapper does not make construction fail; the agent is logged and marked dead
    // instead.
    url = a_loc;
    if (!isAlive())
    {
      log.warn("Cannot connect to mapper at " + a_loc);
      markDead();
    }
  }

  /**
   * Implementation of abstract methods
   */
  public boolean testResponseIsValid( String resp )
  {
    // verify map request response
    if( resp == null )
      return( false );
    // A reply counts as valid when the text map_data_source_list appears anywhere in it. This is a
    // plain substring test with no XML parsing; null is rejected first.
    return( resp.indexOf( "map_data_source_list" ) >= 0 );
  }

  public String generateTestRequest()
  {
    // Probe request asking the service to list its data sources; a healthy service answers with
    // the element that testResponseIsValid looks for.
    return "<?xml version=\"1.0\" standalone=\"yes\"?>" +
      "<non_map_request>" +
      "<list_data_sources />" +
      "</non_map_request>";
  }

  public String getAgentType()
  {
    return "Mapper";
  }

  /**
   * send a non_map_request to Network Service and return response
   */
  public String process(String req) throws LBSException
  {
    // A FileNotFoundException on the first send triggers exactly one more attempt with the same
    // url and request. Any failure of that second attempt, or any other exception from the first,
    // is wrapped in LBSException.
    try
    {
      return sendRequest(url, req);
    }
    catch (FileNotFoundException fnfe)
    {
      try {
        return sendRequest(url,req);
      }
      catch(Exception e)
      {
        throw new LBSException("error handleing map request in MapAgent",e);
      }
    }
    catch(Exception e)
    {
      throw new LBSException("error handleing map request in MapAgent",e);
    }
  }

  /**
   * send a map_request to Map Service.
   * It not only handles the image and result that retured from Map Service,
   * but also performs geocoding on a geofeature with input_address.
   */
  public void process(HttpServletResponse response,XMLDocument req,String reqstring) throws LBSException, IOException
  {
    try
    {
      // Only the first map_request node of the document is used; when none exists, the null check
      // below raises LBSException.
      XMLElement parentNode = (XMLElement)req.selectNodes("map_request").item(0);

      if (parentNode == null)
        throw new LBSException("map_request node not found in xml request");

      // The format is fixed before anything is sent. A missing or unrecognized format attribute
      // yields FORMAT_GIF_URL, so such requests take the XML relay path.
      int format = getFormat(parentNode.getAttribute("format"));

      NodeList nl = parentNode.getChildNodes();
      if(nl==null||nl.getLength()==0)
      {
        throw new LBSException("map_request is empty");
      }
      for(int i=0;i<nl.getLength();i++)
      {
        // Whitespace text and comment nodes are skipped so that only element children reach the
        // XMLElement cast.
        if(nl.item(i) instanceof XMLText || nl.item(i) instanceof XMLComment)
          continue;
        XMLElement child = (XMLElement)nl.item(i);
        if(child.getNodeName().equalsIgnoreCase("geofeature"))
        {
          geocodeAddressInGeoFeature(req,child);
        }
        else if(child.getNodeName().equalsIgnoreCase("center"))
        {
          // Inside center, only direct geofeature children are geocoded; geofeatures nested any
          // deeper are not searched.
          NodeList nl1=child.getChildNodes();
          for(int j=0;j<nl1.getLength();j++)
          {
            if(nl1.item(j) instanceof XMLText || nl1.item(j) instanceof XMLComment)
              continue;
            XMLElement child1 = (XMLElement)nl1.item(j);
            if(child1.getNodeName().equalsIgnoreCase("geofeature"))
              geocodeAddressInGeoFeature(req,child1);
          }
        }
      }

      // The DOM is serialized only after every geocoding step has replaced its input_address, so
      // the map service receives coordinates in their place.
      StringWriter sw = new StringWriter(1000);
      PrintWriter pw = new PrintWriter(sw);
      //map request with input_address(s) in geofeatures are ready, send it to mapper
      req.print(pw);
      // sendXMLRequest also copies the service's content type onto the response before any body
      // bytes are written.
      InputStream in = sendXMLRequest(url,sw.toString(),response);
      // URL formats and FLASH_XML are streamed through byte by byte, while stream formats are
      // buffered fully and then written. Every other code closes the service stream and throws.
      switch(format)
      {
        case FORMAT_GIF_URL:
        case FORMAT_BMP_URL:
        case FORMAT_FLASH_XML:
        case FORMAT_PNG_URL:
        case FORMAT_SVG_URL: 
        case FORMAT_SVGTINY_URL:
        case FORMAT_SVGZ_URL: 
      		case FORMAT_JPEG_URL:
      		case FORMAT_PNG8_URL:
          processAsXML(response,in);
          break;
        case FORMAT_GIF_STREAM:
        case FORMAT_PNG_STREAM:
        case FORMAT_SVG_STREAM:
        case FORMAT_SVGTINY_STREAM:
        case FORMAT_SVGZ_STREAM:
        	case FORMAT_JPEG_STREAM:
        	case FORMAT_PNG8_STREAM:
          processAsBinaryStream(response,in,format);
          break;
        default:
          in.close();
          throw new LBSException("image format not supported!");
      }
    }
    catch (XSLException e)
    {
      throw new LBSException("error in parsing map request in MapperAgent",e);
    }
  }

  /**
   * Builds the address text used in geocoding error messages. Address lines are joined with no
   * separator, so lines "1 Main St" and "Springfield" with country US give "country:US;address
   * lines:1 Main StSpringfield;" and a newline. Without lines, a non-empty lastline is used
   * instead of city, region and postal code.
   */
  private String addressToString(GeocoderAddress addr)
  {
    String r = null;
    r = "country:"+addr.country+";";
    if(addr.unformattedAddressLines!=null)
    {
      r += "address lines:";
      for(int i=0;i<addr.unformattedAddressLines.length;i++)
        r += addr.unformattedAddressLines[i];
      r += ";";
    }
    else
    {
      r += "name:"+addr.name+";street:"+addr.street+";";
      if(addr.lastline!=null && addr.lastline.length()>0)
        r += "lastline:"+addr.lastline;
      else
        r += "city:"+addr.builtUpArea+";region:"+addr.order1+";postal code:"+addr.postalCode;
    }

    r += "\n";

    return r;
  }

  /**
   * @param response is the HttpServletResponse, from which output stream can be obtained
   * @param httpIn is the Network Service's HttpInputStream.
   */
  private void processAsBinaryStream(HttpServletResponse response,InputStream httpIn, int imgFormat) throws IOException
  {
    int r = 0;

    ByteArrayOutputStream bos = new ByteArrayOutputStream();

    // The whole reply is held in memory before anything reaches the client. The loop ends when
    // read returns -1, and also on a zero-length read.
    while ((r = httpIn.read(buf)) > 0)
      bos.write(buf, 0, r);

    bos.close();

    // The full byte array is written in one call, then the servlet output stream is closed, which
    // ends the response.
    OutputStream fout = response.getOutputStream();
    fout.write(bos.toByteArray());
    fout.close();
  }

  /**
   * @param response is the HttpServletResponse, from which output stream can be obtained
   * @param httpIn is the Network Service's HttpInputStream.
   */
  private void processAsXML(HttpServletResponse response,InputStream httpIn) throws IOException
  {
    int r = 0;
    DataInputStream din = null;
    StringBuffer sb = new StringBuffer(4096);
    OutputStream fout = response.getOutputStream();
    // Each byte is forwarded as soon as it is read, until end of stream, so the client receives
    // the service's XML unchanged.
    while ((r = httpIn.read()) != -1)
    {
      fout.write(r);
    }
    fout.close();
  }

  /**
   * Initiate an HTTP request.
   * @param urlEncoded A string with the following format:
   * "http://&lt;server>:&lt;port>&lt;folder>&lt;request_string>"
   * Note: the &lt;request_string> should be URL encoded.
   * @returns an HTTP input stream
   */
  public static InputStream sendXMLRequest(String urlEncoded, String request, HttpServletResponse res ) throws IOException
  {
    // Convenience form with no proxy: the -1 port and null proxy fields select the direct URL
    // branch.
    return sendXMLRequest(urlEncoded,null,-1,null,null,request,res);
  }

    public static InputStream sendXMLRequest(String urlEncoded, String proxyHost, int proxyPort, String proxyUser,
		String proxyPassword, String request, HttpServletResponse res ) throws IOException
  {
    DataOutputStream out = null;
    InputStream conStream = null;
    URLConnection con = null;
    try
    {
      URL urlPage=null;
      // With a proxy host, the URL is built for that host and port with urlEncoded as its file
      // part; without one, urlEncoded is parsed as a complete URL.
      if(proxyHost==null)
		urlPage = new URL(urlEncoded);
	  else
		urlPage = new URL("http",proxyHost,proxyPort,urlEncoded);
      con = urlPage.openConnection();


      //  set up connection
      con.setDoInput( true );
      // Output must be enabled before getOutputStream is called to send the form body, and caching
      // is turned off so each request reaches the service.
      con.setDoOutput( true );
      con.setUseCaches( false );
      con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	if(proxyUser!=null)
	{
		String key = proxyUser+":"+proxyPassword;
		// Basic proxy credentials are user and password joined by a colon, converted with the
		// platform default charset and then Base64-encoded.
		con.setRequestProperty("Proxy-Authorization", "Basic "+java.util.Base64.getEncoder().encodeToString(key.getBytes()));
	}
      out = new DataOutputStream( con.getOutputStream() );
      String paramName = "xml_request=";
      // A leading xml_request= is stripped so it is not doubled when the prefix is added back
      // after encoding. For example, "xml_request=<a/>" becomes "<a/>", then "%3Ca%2F%3E", then
      // "xml_request=%3Ca%2F%3E".
      if(request.startsWith(paramName))
        request = request.substring(paramName.length());
      try {
        // If encoding throws, the exception is swallowed and the request is sent unencoded.
        request = java.net.URLEncoder.encode(request,"UTF-8");
      }
      catch(Exception e) {
      }
      request = paramName + request;
      // writeBytes keeps only the low byte of each char; after URL encoding, the text is ASCII, so
      // nothing is lost.
      out.writeBytes( request );
      out.flush();
      out.close();

    }
    catch( IOException ex )
    {
      ex.printStackTrace();
      throw ex;
    }

    // Reading the content type needs the service's reply, so by this point the request has been
    // sent. The returned stream belongs to the caller to read and close.
    res.setContentType(con.getContentType());
    
    return  con.getInputStream();
  }

  /**
   * Fills dst from the first address form found under src, checked in this order: us_form1,
   * us_form2, gdf_form, us_unformatted, unformatted, gen_form. Only the first element of the
   * winning form is read. If no form is present, the same attributes as gdf_form are read directly
   * from src.
   */
  public static void fillGCAddrFromAddrElement(GeocoderAddress dst, long id, int maxNCandidates, XMLElement src)
  {
    NodeList addrnl = null;

    dst.setId(id);
    dst.setNMultiMatch(maxNCandidates);

    XMLElement addrelt2 = null;

    //first, move match_mode attribute of the address element
    dst.setMatchMode(src.getAttribute("match_mode"));

    if((addrnl = src.getChildrenByTagName("us_form1"))!=null
       && addrnl.getLength()>0)
    { //address has been partitioned into us_form1
      addrelt2=(XMLElement)addrnl.item(0);
      // Both us_form variants and us_unformatted fix the country to UNITED STATES, whatever
      // attributes the element carries.
      dst.setCountry("UNITED STATES");
      dst.setName(addrelt2.getAttribute("name"));
      dst.setStreet(addrelt2.getAttribute("street"));
      dst.setIntersectStreet(addrelt2.getAttribute("intersecting_street"));
      // us_form1 keeps city, state and zip as one lastline string, which addressToString prints in
      // place of the separate fields.
      dst.lastline = addrelt2.getAttribute("lastline");
    }
    else if((addrnl=src.getChildrenByTagName("us_form2"))!=null
            && addrnl.getLength()>0)
    { //us_form2
      addrelt2=(XMLElement)addrnl.item(0);
      dst.setCountry("UNITED STATES");
      dst.setName(addrelt2.getAttribute("name"));
      dst.setStreet(addrelt2.getAttribute("street"));
      dst.setIntersectStreet(addrelt2.getAttribute("intersecting_street"));
      dst.setBuiltUpArea(addrelt2.getAttribute("city"));
      dst.setOrder1(addrelt2.getAttribute("state"));
      dst.setPostalCode(addrelt2.getAttribute("zip_code"));
    }
    else if((addrnl=src.getChildrenByTagName("gdf_form"))!=null
            && addrnl.getLength()>0)
    { //gdf_form
      addrelt2=(XMLElement)addrnl.item(0);
      dst.setName(addrelt2.getAttribute("name"));
      dst.setStreet(addrelt2.getAttribute("street"));
      dst.setIntersectStreet(addrelt2.getAttribute("intersecting_street"));
      dst.setBuiltUpArea(addrelt2.getAttribute("builtup_area"));
      dst.setOrder8(addrelt2.getAttribute("order8_area"));
      dst.setOrder2(addrelt2.getAttribute("order2_area"));
      dst.setOrder1(addrelt2.getAttribute("order1_area"));
      dst.setPostalCode(addrelt2.getAttribute("postal_code"));
      dst.setPostalAddonCode(addrelt2.getAttribute("postal_addon_code"));
      dst.setCountry(addrelt2.getAttribute("country"));
    }
    else if((addrnl = src.getChildrenByTagName("us_unformatted"))!=null
       && addrnl.getLength()>0)
    { //address has been partitioned into unformatted
      addrelt2=(XMLElement)addrnl.item(0);
      NodeList addrLines = addrelt2.getChildrenByTagName("address_line");
      // The array has one slot per address_line child; with no such children, it is empty and
      // addressToString prints "address lines:;".
      String[] lines = new String[addrLines.getLength()];
      for(int i=0;i<addrLines.getLength();i++) {
        lines[i] = ((XMLElement)addrLines.item(i)).getAttribute("value");
      }
      dst.setUnformattedAddressLines(lines);
      dst.country = "UNITED STATES";
    }
    else if((addrnl = src.getChildrenByTagName("unformatted"))!=null
       && addrnl.getLength()>0)
    { //address has been partitioned into unformatted
      addrelt2=(XMLElement)addrnl.item(0);
      dst.country = addrelt2.getAttribute("country");
      dst.setIntersectStreet(addrelt2.getAttribute("intersecting_street"));
      NodeList addrLines = addrelt2.getChildrenByTagName("address_line");
      String[] lines = new String[addrLines.getLength()];
      for(int i=0;i<addrLines.getLength();i++) {
        lines[i] = ((XMLElement)addrLines.item(i)).getAttribute("value");
      }
      dst.setUnformattedAddressLines(lines);
    }
    else if((addrnl = src.getChildrenByTagName("gen_form"))!=null
       && addrnl.getLength()>0)
    {
      addrelt2 = (XMLElement)addrnl.item(0);
      dst.setName(addrelt2.getAttribute("name"));
      dst.setStreet(addrelt2.getAttribute("street"));
      dst.setIntersectStreet(addrelt2.getAttribute("intersecting_street"));
      dst.setSubArea(addrelt2.getAttribute("sub_area"));
      dst.setBuiltUpArea(addrelt2.getAttribute("city"));
      dst.setOrder1(addrelt2.getAttribute("region"));
      dst.setPostalCode(addrelt2.getAttribute("postal_code"));
      dst.setPostalAddonCode(addrelt2.getAttribute("postal_addon_code"));
      dst.setCountry(addrelt2.getAttribute("country"));
    }
    else
    { //it shouldn't come all way to here, but we still want to handle it
      dst.setName(src.getAttribute("name"));
      dst.setStreet(src.getAttribute("street"));
      dst.setIntersectStreet(src.getAttribute("intersecting_street"));
      dst.setBuiltUpArea(src.getAttribute("builtup_area"));
      dst.setOrder8(src.getAttribute("order8_area"));
      dst.setOrder2(src.getAttribute("order2_area"));
      dst.setOrder1(src.getAttribute("order1_area"));
      dst.setPostalCode(src.getAttribute("postal_code"));
      dst.setPostalAddonCode(src.getAttribute("postal_addon_code"));
      dst.setCountry(src.getAttribute("country"));
    }
  }

  /**
   * A geofeature can have an input_address as its sub-child, however,
   * mapper doesn't know how to handle such an input address. So
   * the dispatcher performs the geocoding and replaces the input address
   * with the geocoded x and y coordinates.
   */
  void geocodeAddressInGeoFeature(XMLDocument xreq, XMLElement geofeature) throws LBSException
  {
    XMLElement child;
    //find the input_address child
    NodeList nl = geofeature.getChildNodes();
    // Only the first element child of the geofeature is examined. If it is not exactly
    // input_address, which is a case-sensitive match unlike the geofeature check in process, the
    // geofeature is left untouched.
    int i=0;
    for(;i<nl.getLength();i++)
    {
      if(!(nl.item(i) instanceof XMLText) && !(nl.item(i) instanceof XMLComment))
        break;
    }
    if(i>=nl.getLength())
      return;
    child = (XMLElement)nl.item(i);
    if(!child.getNodeName().equals("input_address"))
      return;


    GeocoderAddress geoaddr = new GeocoderAddress();

    // Asks the geocoder for up to four candidates, using id 1, so that ambiguous addresses come
    // back as several results and can be rejected below.
    fillGCAddrFromAddrElement(geoaddr,1,4,child);

    GeocoderAgent agent = Dispatcher.getGeocoder();
    if(agent==null)
      throw new LBSException("Cannot get a free geocoder agent!");
    ArrayList geocodedRes = agent.process(geoaddr);
    // Geocoding fails when there is no result list, the list is empty, or its first entry is not
    // marked matched; the message shows the submitted address.
    if(geocodedRes == null || geocodedRes.size()==0 || !((GeocoderAddress)geocodedRes.get(0)).isMatched())
    {//geocoding failed, throw out an exception
      throw new LBSException("Cannot geocode input address:\n"+addressToString(geoaddr));
    }

    // More than one result means the address is ambiguous, and the whole map request is rejected
    // rather than a candidate being picked.
    if(geocodedRes.size()>1) {
      //we've got multiple matches, let's throw an exception to user
      throw new LBSException("Find multiple matches for input address:\n"+addressToString(geoaddr));
    }

    //input address gecoded, copy geocoded coordinates to <coordinates> element
    //create geocoded coordinates element
    XMLElement coordselt = (XMLElement)xreq.createElement("coordinates");
    geoaddr = (GeocoderAddress)geocodedRes.get(0);
    coordselt.addText(geoaddr.getCoordinates()[0]+","+geoaddr.getCoordinates()[1]);
    XMLElement pointElt = (XMLElement) xreq.createElement("Point");
    pointElt.appendChild(coordselt);
    XMLElement gfElt = (XMLElement) xreq.createElement("geometricProperty");
    gfElt.appendChild(pointElt);

    // Replacing the input_address in place means the serialization in process sends the
    // coordinates in its position.
    geofeature.replaceChild(gfElt,child);
    StringWriter sw = new StringWriter(1000);
  }

  /**
   * Matching is exact and case-sensitive, with JPG_ aliases for JPEG_. Both GIF_STREAM and
   * GIF_IMAGE map to FORMAT_GIF_STREAM. Null or unknown text, such as "png_url" in lower case,
   * falls through to FORMAT_GIF_URL.
   */
  int getFormat(String strFormat)
  {
    if(strFormat!=null)
    {
      if(strFormat.equals("GIF"))
        return FORMAT_GIF;
      else if(strFormat.equals("GIF_STREAM"))
        return FORMAT_GIF_STREAM;
      else if(strFormat.equals("GIF_IMAGE"))
        return FORMAT_GIF_STREAM;
      else if(strFormat.equals("JAVA_IMAGE"))
        return FORMAT_RAW;
      else if(strFormat.equals("JAVA_IMAGE_COMPRESSED"))
        return FORMAT_RAW_COMPRESSED;
      else if(strFormat.equals("BMP"))
        return FORMAT_BMP;
      else if(strFormat.equals("GIF_URL"))
        return FORMAT_GIF_URL;
      else if(strFormat.equals("PNG_URL"))
        return FORMAT_PNG_URL;
      else if(strFormat.equals("PNG_STREAM"))
        return FORMAT_PNG_STREAM;
        else if(strFormat.equals("SVG_URL"))
          return FORMAT_SVG_URL;
        else if(strFormat.equals("SVG_STREAM"))
          return FORMAT_SVG_STREAM;
      else if(strFormat.equals("BMP_URL"))
        return FORMAT_BMP_URL;
      else if(strFormat.equals("FLASH_XML"))
        return FORMAT_FLASH_XML;
      else if(strFormat.equals("PNG8_URL"))
          return FORMAT_PNG8_URL;
      else if(strFormat.equals("PNG8_STREAM"))
          return FORMAT_PNG8_STREAM;
        
      else if(strFormat.equals("JPEG_URL") || strFormat.equals("JPG_URL"))
          return FORMAT_JPEG_URL;
        else if(strFormat.equals("JPEG_STREAM")|| strFormat.equals("JPG_STREAM"))
          return FORMAT_JPEG_STREAM;
        else if(strFormat.equals("SVGZ_URL"))
            return FORMAT_SVGZ_URL;
          else if(strFormat.equals("SVGZ_STREAM"))
            return FORMAT_SVGZ_STREAM;
        else if(strFormat.equals("SVGTINY_URL"))
        return FORMAT_SVGTINY_URL;
      else if(strFormat.equals("SVGTINY_STREAM"))
        return FORMAT_SVGTINY_STREAM;
        
      
    }

    return FORMAT_GIF_URL; //default returning url of GIF image
  
  }

}
