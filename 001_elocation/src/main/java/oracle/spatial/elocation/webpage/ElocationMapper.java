package oracle.spatial.elocation.webpage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;


/**
A facade class to get maps from the eLocation remote
map server.
<p>An eLocation mapper object is created via a constructor that takes
mapperURL, dataSource, basemap, the image format and proxy settings
(if necessary).
<p>Map snapshots are taken with
getMap(double mapSize, int width, int height, double centerX, double centerY, double markerX, double markerY),
which draws a star pointing to the coordinate(markerX, markerY).
<p>The first parameter, mapSize, represents the range of geographical
map(in square miles) in the viewport or zoom level.
<p>The second and third parameters represent the width and height of the
map image(in pixels).
<p>The fourth and fifth parameters represent map center's X and Y
coordinates respectively.
The method returns a reference to an ElocationMap object representing
the map image.
<p>Relevant classes: ElocationMap, RouteResult, ElocationRouter.
*/
public class ElocationMapper{
    /**
     * Per-instance request state; getMap reads width, height, center and marker from its
     * parameters, not from these fields.
     */
    int width, height;
    double mapsize;
    int zoomLevel;
    double centerX, centerY;
    double markerX, markerY;
    boolean drawMarker = true; // either *always* draw marker or *never* draw marker
    /**
     * Set only by the constructor when no data source is given. It switches requests to a zoom
     * attribute and drops the datasource attribute.
     */
    boolean olderVersion = false;

    String mapperURL;
    String dataSource;
    String basemap = "us_base";
    String mapFormat = "GIF_URL";
    String proxyHost = null, proxyPort = null,
            proxyUsername = null, proxyPassword = null;

    /**
     * Shared by every mapper and also read by ElocationRouter when it builds its map requests, so
     * one setMapTitle call changes the title for all later requests of both classes.
     */
    static String mapTitle = "";
    /**
     * Static, so these sizes are shared across instances. This class only stores them and returns
     * the widths.
     */
    static int smallMapWidth = 400, smallMapHeight = 300, bigMapWidth = 800, bigMapHeight = 600;


    /**
     * The constructor.
     * @param mapperURL the url of the remote map server
     * @param dataSource the data source of the map server
     * @param basemap the base map's name
     * @param mapFormat the format of the output image
     * @param proxyHost proxy host
     * @param proxyPort proxy port
     * @param proxyUsername proxy username
     * @param proxyPassword proxy password
     */
    public ElocationMapper(String mapperURL, String dataSource, String basemap,
                String mapFormat, String proxyHost, String proxyPort,
                String proxyUsername, String proxyPassword){
        this.mapperURL = mapperURL;
        this.mapFormat = mapFormat;
        this. dataSource = dataSource;
        // A null or empty data source selects the older server request form for the life of this
        // object.
        if (dataSource == null || dataSource.length() == 0){
            olderVersion = true; // use zoom attribute instead of size attribute
        }
        // A null or empty basemap falls back to "us_base"; any other value is used as given.
        if (basemap == null || basemap.length()==0){
            this.basemap = "us_base";
        }
        else
            this.basemap = basemap;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUsername = proxyUsername;
        this.proxyPassword = proxyPassword;
    }


     /**
     * Returns one map.
     This method returns one image centered at the
     coordinates(centerX, centerY) and with the geographical map size mapSize (in square
     miles). A marker(a star) is drawn at (markerX, markerY).
     @param mapSize the geographical map size, specified
     in square miles. <i>Note: Different versions of eLocation servers accept different parameters
     to represent the map size. Older eLocation servers (used when no data source is given)
     accept zoom levels as parameters,
     while more recent versions support value of the map size in square miles.</i>
     @param width the width of the map image to retrieve
     @param height the height of the map image to retrieve
     @param centerX the map center, as an x-coordinate
     @param centerY the map center, as an y-coordinate
     @param markerX the x-coordinate of the spot where the marker should be drawn
     @param markerY the y-coordinate of the spot where the marker should be drawn
     @return an ElocationMap object containing information
     about the map image (map image's URL, the map image's box,
     center coordinates and other coordinates information)
     */
    public ElocationMap getMap(double mapSize, int width, int height, double centerX, double centerY, double markerX, double markerY){
        return getMap(mapSize, width, height, centerX, centerY, markerX, markerY, true);
    }

    /**
     * Returns one map image.
     * The map image is specified via a base map, a center, and the geographical
     map size mapSize (in square miles).
     A marker (a star) is drawn at the center.
     @param mapSize the geographical map size, in square miles.
     * <i>Note: Different versions of eLocation servers accept different parameters
     * to represent the map size.
     * Older eLocation servers (used when no data source is given) accept zoom levels
     as parameters,
     while more recent versions support value of the map size in square miles.</i>
     @param width the width of the map image to retrieve
     @param height the height of the map image to retrieve
     @param centerX the map center's x-coordinate
     @param centerY the map center's y-coordinate
     @return an ElocationMap object containing information
     about the map image (map image's URL, the map image's box,
     center coordinates and other coordinates information)
     */
    private ElocationMap getMap(double mapSize, int width, int height, double centerX, double centerY){
        return getMap(mapSize, width, height, centerX, centerY, centerX, centerY, false);
    }


    /**
     * Escapes a value for an XML attribute inside the form-encoded request body.
     */
    private static String escapeAttribute(String value){
        // Null becomes an empty attribute value. The request body is form-urlencoded, so an XML
        // entity's '&' goes out as %26 and the server's form decoding turns it back into '&'. For
        // example "A&B" is sent as "A%26amp;B", decoded to "A&amp;B", and parsed as "A&B". '%' and
        // '+' are percent-encoded so form decoding leaves them as they are instead of reading an
        // escape or a space.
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

    private String createXMLMapRequest(double mapSize, int width, int height,
                   double centerX, double centerY, double markerX, double markerY){
        // "xml_request" is the form field name; everything appended after it is that field's
        // value.
        String mapRequest = "xml_request=";
        // This branch sends no separate marker feature and styles only the center feature.
        if (!drawMarker){ // draw marker at map center
            mapRequest += "<?xml version=\"1.0\" standalone=\"yes\"?>";
            mapRequest += "<map_request wmtver=\"1.0.0\" ";
            mapRequest += "title=\"" + escapeAttribute(mapTitle) + "\" ";
            mapRequest += "basemap=\"" + basemap + "\" ";
            if (!olderVersion)
                mapRequest += "datasource=\"" + dataSource + "\" ";
            mapRequest += "width=\"" + width + "\" height=\"" + height + "\" ";
            mapRequest += "bgcolor=\"#a6caf0\" antialiase=\"false\" ";
            mapRequest += "format=\"" + mapFormat + "\">\n";

            if (!olderVersion)
                mapRequest += "<center size=\"" + mapSize + "\">";
            else{
                // The cast truncates toward zero, so 5.9 becomes zoom 5. In this mode mapSize
                // carries a zoom level, not square miles.
                int zoomLevel = (int)mapSize;
                mapRequest += "<center zoom=\"" + zoomLevel + "\">";
            }
            mapRequest += "<geoFeature><property typeName=\"render_style\" type=\"int\" size=\"12\">20001</property>";
            mapRequest += "<geometricProperty typeName=\"center\">";
            mapRequest += "<point><coordinates>" + centerX + "," + centerY +
                                                "</coordinates></point>" +
                      "</geometricProperty></geoFeature></center>" +
            "</map_request>";
        }
        else{
            mapRequest += "<?xml version=\"1.0\" standalone=\"yes\"?>";
            mapRequest += "<map_request wmtver=\"1.0.0\" ";
            mapRequest += "title=\"" + escapeAttribute(mapTitle) + "\" ";
            mapRequest += "basemap=\"" + basemap + "\" ";
            if (!olderVersion)
                mapRequest += "datasource=\"" + dataSource + "\" ";
            mapRequest += "width=\"" + width + "\" height=\"" + height + "\" ";
            mapRequest += "bgcolor=\"#a6caf0\" antialiase=\"false\" ";
            mapRequest += "format=\"" + mapFormat + "\">\n";

            if (!olderVersion)
                mapRequest += "<center size=\"" + mapSize + "\"><geoFeature>";
            else{
                int zoomLevel = (int)mapSize;
                mapRequest += "<center zoom=\"" + zoomLevel + "\"><geoFeature>";
        }
            mapRequest +=  "<geometricProperty typeName=\"center\">";
            mapRequest += "<point><coordinates>"+ centerX + "," + centerY + "</coordinates></point>";
            mapRequest += "</geometricProperty></geoFeature>";
            mapRequest += "</center>";

            // The marker is its own feature after the closed center element, so it can sit at a
            // point other than the map center.
            mapRequest += "<geoFeature render_style=\"m.star\" size=\"12\">";
            mapRequest += "<geometricProperty typeName=\"center\">";
            mapRequest += "<point><coordinates>"+ markerX + "," + markerY + "</coordinates></point>";
            mapRequest += "</geometricProperty></geoFeature></map_request>";
        }

        return mapRequest;
    }

    private ElocationMap getMap(double mapSize, int width, int height,
                                double centerX, double centerY, double markerX, double markerY,
                                            boolean drawMarker){
        String mapRequest = createXMLMapRequest(mapSize, width, height, centerX, centerY, markerX, markerY);
        URLConnection urlc = null;
        URL url = null;
        DataInputStream dis = null;
        DataOutputStream dos = null;
        // These are JVM-wide system properties, so they apply to every later connection in the
        // process and stay set afterwards. The properties are a Hashtable, so a non-null proxyHost
        // with a null proxyPort throws NullPointerException here.
        if (proxyHost!=null){
            System.getProperties().put("proxySet", "true");
            System.getProperties().put("proxyHost", proxyHost);
            System.getProperties().put("proxyPort", proxyPort);
        }

        try{
            url = new URL(mapperURL);
            urlc = url.openConnection();
            urlc.setDoInput(true);
            urlc.setDoOutput(true);
            urlc.setUseCaches(false);
            urlc.setRequestProperty("Content-Type","application/x-www-form-urlencoded");

            // Basic proxy credentials are sent as base64 of "username:password", using the
            // platform default charset.
            if (proxyUsername!=null){
                String authenStr = proxyUsername + ":" + proxyPassword;
                urlc.setRequestProperty("Proxy-Authorization",
                    "Basic " +
                    java.util.Base64.getEncoder().encodeToString(authenStr.getBytes()));
            }

            // Writing the body sends the POST. I/O failures are printed, and the method
            // returns null.
            dos = new DataOutputStream(urlc.getOutputStream());
            dos.writeBytes(mapRequest);
            dos.flush();
            dos.close();
        }
        catch(IOException ioe){
            ioe.printStackTrace();
            return null;
        }

        dis = null;
        int i=0;
        // At most 4096 bytes of the response are read. When EOFException ends the loop early, i
        // holds the byte count; a 300-byte reply leaves i at 300.
        byte[] responseBytes = new byte[4096];
        try{
            dis = new DataInputStream(urlc.getInputStream());
            for(i=0; i<4096; i++)
                responseBytes[i] = dis.readByte();
        }
        catch(EOFException eof){
        }
        catch(IOException ioe){
            ioe.printStackTrace();
        }
        finally{
            if (dis != null){
                try{
                    dis.close();
                }
                catch(IOException ioe){
                }
            }
        }

        // Decodes with the platform default charset; line 281 re-encodes with the same charset for
        // the parser.
        String xmlResponse = new String(responseBytes, 0, i);
        XMLDocument doc = null;
        try{
            DOMParser parser = new DOMParser();
            ByteArrayInputStream bais = new ByteArrayInputStream(xmlResponse.getBytes());
            parser.setValidationMode(0); // non-validating
            parser.parse(bais);
            doc = parser.getDocument();
        }
        catch(SAXParseException spe){
            spe.printStackTrace();
        }
        catch(SAXException se){
            se.printStackTrace();
        }
        catch(IOException ioe){
            ioe.printStackTrace();
        }

        String mapURL = null;
        double xmin=0, ymin=0, xmax=0, ymax=0;

        if (doc!=null){
            try{
            NodeList nl = doc.selectNodes("/map_response/map_image/map_content");
            XMLNode xn = (XMLNode)nl.item(0);
            // A response without map_content yields null rather than a map.
            if (xn==null)
                return null;
            XMLElement el = (XMLElement)xn;
            mapURL = el.getAttribute("url");

            xn = (XMLNode)doc.selectSingleNode("/map_response/map_image/box/coordinates");
            xn = (XMLNode)xn.getFirstChild();
            if (xn.getNodeValue() != null){
                String str = xn.getNodeValue();
                // The box text is "xmin,ymin,xmax,ymax", split on commas and spaces.
                StringTokenizer st = new StringTokenizer(str, ", ");
                xmin = Double.valueOf(st.nextToken()).doubleValue();
                ymin=Double.valueOf(st.nextToken()).doubleValue();
                xmax=Double.valueOf(st.nextToken()).doubleValue();
                ymax=Double.valueOf(st.nextToken()).doubleValue();
                // The center is the box midpoint. For a box of -122.5,37.7,-122.3,37.8 the center
                // is (-122.4, 37.75).
                return new ElocationMap(mapURL, 0.5 * (xmin+xmax), 0.5*(ymin+ymax), xmin, ymin, xmax, ymax);
            }
            else{
                // With no box text, the map keeps its URL and every coordinate is 0.
                return new ElocationMap(mapURL, 0, 0, 0, 0, 0, 0);
            }
            }
            catch(XSLException xe){
                xe.printStackTrace();
                return null;
            }
        }
        else
            return null;
    }

    /**
     * Sets the map's title. The title appears on the top in the
     * generated static map image.
     * @param title the string used to set map's title
     */
    static public void setMapTitle(String title){
        // Null is stored as the empty string so the title attribute is always written.
        if (title == null)
            mapTitle = "";
        else
            mapTitle = title;
    }

    /**
     * Sets the small map's size in the web page.
     * @param width the small map image's width
     * @param height the small map image's height
     */
    static public void setSmallMapSize(int width, int height){
        // Values are stored without any range check.
        smallMapWidth = width;
        smallMapHeight = height;
    }

    /**
     * Sets the big map's size in the web page.
     * @param width the big map image's width
     * @param height the big map image's height
     */
    static public void setBigMapSize(int width, int height){
        bigMapWidth = width;
        bigMapHeight = height;
    }

    /**
     * Returns the small map image's width.
     */
    static public int getSmallMapWidth(){
        return smallMapWidth;
    }

    /**
     * Returns the big map image's width.
     */
    static public int getBigMapWidth(){
        return bigMapWidth;
    }
}
