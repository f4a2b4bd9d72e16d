package oracle.spatial.elocation.webpage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;

import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;


/**
The main class to get drive directions.
<p>An eLocation router object is created via a constructor that takes
routerURL, dataSource, basemap, the image format and proxy settings (if necessary).
<p>The main method provided by this class is getDirection:
RouteResult getDirection(String
roadPreference, String routePreference, 
String fromPlaceName, String fromStreet,
String fromLastLine,
String toPlaceName, String toStreet, String
toLastLine).
<p>The first parameter is the road preference, the second parameter is the route preference.
The six parameters that follow  roadPreference and
routePreference represent the start and end addresses. If one address detail is not applicable, its value may be sent as the empty string (""); null values are treated as the empty string.
<p>The method getDirection routes the trip from the start address to the end
address, finds the turn-by-turn directions for the route, and 
requests static map images showing the route. It returns a reference to a
RouteResult object representing the driving direction.
<p>Relevant classes: ElocationMap, ElocationMapper, RouteResult.
*/

public class ElocationRouter{
    String roadPreference, routePreference;
    String fromPlaceName, fromStreet, fromLastLine, toPlaceName, toStreet, toLastLine;
    String routerURL, dataSource, basemap;
    String imageFormat = "GIF_URL";
    String proxyHost= null, proxyPort= null, proxyUsername= null, proxyPassword= null;

    /**
     * Static and shared by all routers. They are read each time createXMLRequest builds a request,
     * so a setter call affects every later request.
     */
    static int overViewMapWidth = 400, overViewMapHeight = 300,
                    startMapWidth = 250, startMapHeight = 200,
                    endMapWidth = 250, endMapHeight = 200;

    /**
     * The constructor for ElocationRouter object.
     * @param routerURL the url of the remote router server
     * @param dataSource the data source of the map server
     * @param basemap the base map's name
     * @param imageFormat the output image format
     * @param proxyHost used proxy host
     * @param proxyPort used proxy port
     * @param proxyUsername the router requires authentication of proxy
     * server, supply the username to try
     * @param proxyPassword the router requires authentication of proxy
     * server, supply the password to try
     */
    public ElocationRouter(String routerURL, String dataSource, String basemap,
                        String imageFormat, String proxyHost, String proxyPort,
                        String proxyUsername, String proxyPassword){
        this.routerURL = routerURL;
        this.dataSource = dataSource;
        // Unlike ElocationMapper, no default is applied. A null basemap is written into the map
        // requests as the text "null".
        this.basemap = basemap;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUsername = proxyUsername;
        this.proxyPassword = proxyPassword;
        this.imageFormat = imageFormat;
    }

    /**
     * Constructs the XML request string.
     * @param roadPreference the road preference to follow
     * @param routePreference the route preference
     * @param fromPlaceName the start address' place name
     * @param fromStreet the start address' street address
     * @param fromLastLine the start address' lastline
     * @param toPlaceName the end address' place name
     * @param toStreet the end address' street address
     * @param toLastLine the end address' lastline
     * @return the XML request string 
     */
    protected String createXMLRequest(String roadPreference, String routePreference,
                                    String fromPlaceName, String fromStreet, String fromLastLine,
                                    String toPlaceName, String toStreet, String toLastLine){
        // Nulls become empty strings so the later trim() and toUpperCase() calls cannot throw, and
        // the attributes are still emitted.
        if (roadPreference==null)
            roadPreference="";
        if (routePreference==null)
            routePreference="";
        if (fromPlaceName==null)
            fromPlaceName="";
        if (fromStreet==null)
            fromStreet="";
        if (fromLastLine==null)
            fromLastLine="";
        if (toPlaceName==null)
            toPlaceName="";
        if (toStreet==null)
            toStreet="";
        if (toLastLine==null)
            toLastLine="";

        String routeRequest = "xml_request=<?xml version=\"1.0\" ?>";
        routeRequest +=   "<route_request vendor=\"eLocation\" id=\"1\" ";
        // Preferences are upper-cased before escaping, so "fastest" is sent as "FASTEST".
        routeRequest +=   "road_preference=\"" + escapeAttribute(roadPreference.toUpperCase())+ "\" ";
        routeRequest +=   "route_preference=\"" + escapeAttribute(routePreference.toUpperCase()) + "\" ";
        // The route's base map is always "us_base"; the basemap field only reaches the three map
        // requests below.
        routeRequest +=   "base_map=\"us_base\" ";
        routeRequest +=   "distance_unit=\"MILE\">";

        routeRequest +=   "<start_location>";
        routeRequest +=   "<input_location id=\"1\">";
        routeRequest +=   "<input_address>";
        routeRequest +=   "<us_form1 ";
        // Address parts are trimmed, so surrounding blanks never reach the server.
        routeRequest +=   "name=\"" + escapeAttribute(fromPlaceName.trim()) + "\" ";
        routeRequest +=   "street=\"" + escapeAttribute(fromStreet.trim()) + "\" ";
        routeRequest +=   "lastline=\"" + escapeAttribute(fromLastLine.trim()) + "\">";
        routeRequest +=   "</us_form1>";
        routeRequest +=   "</input_address>";
        routeRequest +=   "</input_location>";
        routeRequest +=   "</start_location>";


        routeRequest +=   "<end_location>";
        // Ids 1 and 2 tell the start location from the end location.
        routeRequest +=   "<input_location id=\"2\">";
        routeRequest +=   "<input_address>";
        routeRequest +=   "<us_form1 ";
        routeRequest +=   "name=\"" + escapeAttribute(toPlaceName.trim()) + "\" ";
        routeRequest +=   "street=\"" + escapeAttribute(toStreet.trim()) + "\" ";
        routeRequest +=   "lastline=\"" + escapeAttribute(toLastLine.trim()) + "\">";
        routeRequest +=   "</us_form1>";
        routeRequest +=   "</input_address>";
        routeRequest +=   "</input_location>";
        routeRequest +=   "</end_location>";

        routeRequest +=   "<overview_map><map_request wmtver=\"1.0.0\"  ";
        routeRequest +=   "title=\"" + escapeAttribute(ElocationMapper.mapTitle) + "\" ";
        // Only null omits the attribute; an empty data source is still sent as datasource="".
        if (dataSource!=null)
            routeRequest +=   "datasource=\"" + dataSource + "\" ";
        routeRequest +=   "basemap=\"" + basemap + "\" ";
        routeRequest +=   "width=\"" + overViewMapWidth + "\" height=\"" + overViewMapHeight+ "\" ";
        routeRequest +=   "bgcolor=\"#a6caf0\" antialiase=\"false\" ";
        routeRequest +=   "format=\"" + imageFormat + "\"/></overview_map>";

        routeRequest +=   "<start_map><map_request wmtver=\"1.0.0\" ";
        routeRequest +=   "title=\"" + escapeAttribute(ElocationMapper.mapTitle) + "\" ";
        if (dataSource!=null)
            routeRequest +=   "datasource=\"" + dataSource + "\" ";
        routeRequest +=   "basemap=\"" + basemap + "\" ";
        routeRequest +=   "width=\"" + startMapWidth + "\" height=\"" + startMapHeight + "\" ";
        routeRequest +=   "bgcolor=\"#a6caf0\" antialiase=\"false\" ";
        routeRequest +=   "format=\"" + imageFormat + "\" /></start_map>";

        routeRequest +=   "<end_map><map_request wmtver=\"1.0.0\" ";
        routeRequest +=   "title=\"" + escapeAttribute(ElocationMapper.mapTitle) + "\" ";
        if (dataSource!=null)
            routeRequest +=   "datasource=\"" + dataSource + "\" ";
        routeRequest +=   "basemap=\"" + basemap + "\" ";
        routeRequest +=   "width=\"" + endMapWidth + "\" height=\"" + endMapHeight + "\" ";
        routeRequest +=   "bgcolor=\"#a6caf0\" antialiase=\"false\" ";
        routeRequest +=   "format=\"" + imageFormat + "\" /></end_map>";

        routeRequest +=   "</route_request>";

        return routeRequest;
    }

    /**
     * Escapes a value for an XML attribute inside the form-encoded request body.
     */
    private static String escapeAttribute(String value){
        if (value == null)
            return "";
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++){
            char c = value.charAt(i);
            switch (c){
                case '&': sb.append("%26amp;"); break;
                case '<': sb.append("%26lt;"); break;
                case '>': sb.append("%26gt;"); break;
                case '"': sb.append("%26quot;"); break;
                case '\'': sb.append("%26apos;"); break;
                case '%': sb.append("%25"); break;
                case '+': sb.append("%2B"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Null and blank-only strings compare equal, and surrounding spaces are ignored, so " Main St
     * " matches "Main St". The comparison is case-sensitive.
     */
    private boolean StringsAreSame(String str1, String str2){
        if (str1 == null) str1 = "";
        if (str2 == null) str2 = "";
        if (str1.trim().equals(str2.trim()))
            return true;
        else
            return false;
    }

    /**
     * Returns driving directions.
     * @param roadPreference the road preference
     * @param routePreference the route preference
     * @param fromPlaceName Place name portion of the start address
     * @param fromStreet Street address portion of the start address
     * @param fromLastLine Lastline portion of the start address
     * @param toPlaceName Place name portion of the end address
     * @param toStreet Street address portion of the end address
     * @param toLastLine Lastline portion of the end address
     * @return a RouteResult object containing the driving direction
     */
    public RouteResult getDirection(String roadPreference,
                                    String routePreference,
                                    String fromPlaceName,
                                    String fromStreet,
                                    String fromLastLine,
                                    String toPlaceName,
                                    String toStreet,
                                    String toLastLine){

        boolean error = false;
        // Place names are not compared. Two addresses whose street and last line are both empty
        // also count as the same and get this message without any request.
        if (StringsAreSame(fromStreet, toStreet) && StringsAreSame(fromLastLine, toLastLine)){
            return new RouteResult("Start address and end address are the same!");
        }

        String routeRequest = createXMLRequest(roadPreference,
                                    routePreference,
                                    fromPlaceName,
                                    fromStreet,
                                    fromLastLine,
                                    toPlaceName,
                                    toStreet,
                                    toLastLine);
        DataInputStream dis = null;
        DataOutputStream dos = null;
        URL url = null;
        URLConnection urlc = null;

        // Same JVM-wide proxy setting as in ElocationMapper; proxyPort must be non-null whenever
        // proxyHost is set.
        if (proxyHost!=null){
            System.getProperties().put("proxySet", "true");
            System.getProperties().put("proxyHost", proxyHost);
            System.getProperties().put("proxyPort", proxyPort);
        }

        try{
            url = new URL(routerURL);
            urlc = url.openConnection();
            urlc.setDoInput(true);
            urlc.setDoOutput(true);
            urlc.setUseCaches(false);
            urlc.setRequestProperty("Content-Type","application/x-www-form-urlencoded");

            if (proxyUsername!=null){
                String authenStr = proxyUsername + ":" + proxyPassword;
                urlc.setRequestProperty("Proxy-Authorization",
                                        "Basic " +
                                        java.util.Base64.getEncoder().encodeToString(authenStr.getBytes()));
            }

            DataOutputStream out = new DataOutputStream(urlc.getOutputStream());
            out.write(routeRequest.getBytes(StandardCharsets.UTF_8));
            out.flush();
            out.close();
        }
        catch(IOException ioe){
            ioe.printStackTrace();
            return new RouteResult("Elocation encountered internal error!\n"+ioe);
        }

        dis = null;
        long startTime=0, endTime=0;
        // The response is read whole, however long; 40000 is only the initial capacity.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(40000);
        try{
            dis = new DataInputStream(urlc.getInputStream());
            // read until the end of the stream is signalled by EOFException
            while (true){
                bos.write(dis.readByte());
            }
        }
        catch(EOFException eof){
        }
        catch(IOException ioe){
            ioe.printStackTrace();
        }
        String xmlResponse = new String(bos.toByteArray(), StandardCharsets.UTF_8);
        // Routing failures are matched on the raw text before parsing, so they produce a readable
        // message instead of a parse or lookup error.
        if (xmlResponse.indexOf("<RoutingEngineException>Route not found")>-1 ||
            xmlResponse.indexOf("<RoutingEngineException>[REE-0112:")>-1){
            error = true;
            return new RouteResult("Driving direction can not be found! Please make sure the desctinations are accessible by automobile.");
        }

        XMLDocument doc = null;
        Exception xe = null;
        {
            DOMParser parser = new DOMParser();
            ByteArrayInputStream bais = new ByteArrayInputStream(xmlResponse.getBytes(StandardCharsets.UTF_8));
            parser.setValidationMode(0); // non-validating
            try{
                parser.parse(bais);
                doc = parser.getDocument();
            }
            catch(IOException ioe){
                xe = ioe;
                error = true;
            }
            catch(SAXParseException spe){
                xe = spe;
                error = true;
            }
            catch(SAXException se){
                xe = se;
                error = true;
            }

        }
        // Up to here error is set only by the parse catches, so xe is non-null when it is true.
        if (error){
            StringWriter sw = new StringWriter(1000);
            xe.printStackTrace(new PrintWriter(sw));
            return new RouteResult("Elocation encountered internal error!\n"+sw.toString());
        }

        String overViewMapURL=null, startMapURL=null, endMapURL=null,
                routeDistance=null, routeTime=null;
        int instructionNum = 0;
        String[] instructions=null, distances=null;
        try{
            XMLElement el = null;
            NodeList nl = doc.selectNodes("/route_response/route");
            // Zero routes or more than one route count as an error, though the segments are still
            // read before the check at line 741.
            if (nl.getLength()==1){ // only 1 route can be handled
                el = (XMLElement)(XMLNode)nl.item(0);
                overViewMapURL = el.getAttribute("overview_map");
                startMapURL = el.getAttribute("start_map");
                endMapURL = el.getAttribute("end_map");
                routeDistance = truncateFloatNumber(el.getAttribute("distance"));
                routeTime = el.getAttribute("time");
            }
            else
                error = true;

            // Segments are read in document order, and instructions[i] and distances[i] describe
            // the same segment.
            nl = doc.selectNodes("/route_response/route/segment");
            instructionNum = nl.getLength();
            instructions = new String[instructionNum];
            distances = new String[instructionNum];
            for (int i=0; i<instructionNum; i++){
                el = (XMLElement)(XMLNode)nl.item(i);
                instructions[i] = el.getAttribute("instruction");
                distances[i] = truncateFloatNumber(el.getAttribute("distance"));
            }
        }
        catch(Exception ve){
            error = true;
        }

        if (error){
            return new RouteResult("Elocation encountered internal error!\n"+xmlResponse);
        }

        return new RouteResult(overViewMapURL, startMapURL, endMapURL, routeDistance,
                                            routeTime, instructionNum, instructions, distances);

    }


    /**
     * Keeps at most two decimals by cutting, not rounding. For example "3.14159" becomes "3.14"
     * and "2.999" becomes "2.99". A value under 0.01 written as "0.00x" becomes "0.01" so a short
     * distance never shows as zero, but "0.05" and "12.3" are shorter than the cut and stay
     * unchanged. Input with no dot, or with the dot first, is returned as given, so "" stays "". A
     * null input throws.
     */
    private String truncateFloatNumber(String floatNum){
        int dotPos = floatNum.indexOf(".");
        int len = floatNum.length();

        if (dotPos == 1){ // single digit before dot
            if (len > 4){
                if (floatNum.charAt(0)=='0' && floatNum.charAt(2)=='0' && floatNum.charAt(3)=='0')
                    floatNum = "0.01";
                else
                    floatNum = floatNum.substring(0, 4);
            }
        }
        else if (dotPos > 1){
            floatNum = floatNum.substring(0, Math.min(dotPos+3, len));
        }
        return floatNum;
    }


    /**
     * Sets image size for the start map in the web page.
      */
    static public void setStartMapSize(int width, int height){
        // Stored without checks and shared by all routers; the new sizes take effect on the next
        // request.
        startMapWidth = width;
        startMapHeight = height;
    }

    /**
     * Sets image size for the end map in the web page.
     */
    static public void setEndMapSize(int width, int height){
        endMapWidth = width;
        endMapHeight = height;
    }

    /**
     * Sets image size for the over view map in the web page.
     */
    static public void setOverViewMapSize(int width, int height){
        overViewMapWidth = width;
        overViewMapHeight = height;
    }

}
