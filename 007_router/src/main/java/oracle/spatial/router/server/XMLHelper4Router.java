/*
 * Parses a single route_request document into a RouteRequest and writes a RouteResponse back out
 * as XML; it also supplies the location parsers that the batch helper calls. convert validates the
 * root element's attributes in a fixed order, applying defaults for blank ones and raising a
 * numbered RouteServerException for anything unrecognised. It then reads one start and one end
 * location through extractLocation, which hands each element to extractInputLocation or
 * extractPreGeocodedLocation according to the pre_geocoded_locations flag. reverse builds a DOM
 * tree of route, segment and optional geometry elements, prints it and prefixes an XML
 * declaration. getXMLRouteGeometry and its two helpers turn a JGeometry into LineString or
 * MultiLineString coordinate text.
 */
package oracle.spatial.router.server;

import java.io.PrintWriter;
import java.io.StringWriter;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.XMLHelper4Geocoder;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.router.util.UTF;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XMLText;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *
 * This class contains methods for obtaining a routing request encoded
 * as XML and converting it into a <code>RouteRequest</code> object.
 *
 */
public class XMLHelper4Router
{

    /**
     * Each attribute is read with getAttribute, which gives an empty string for an absent
     * attribute, and is then trimmed, so missing and whitespace-only values both take the default.
     * Checks run in a fixed order and the first failure ends parsing. Values are matched
     * case-insensitively and stored in a fixed lowercase form. Defaults differ from the batch
     * request: here route_preference falls back to 'shortest' and return_driving_directions to
     * true.
     */
    public static RouteRequest convert(XMLDocument doc)
                                       throws RouteServerException
    {
        try
        {
            RouteRequest req  = new RouteRequest();
            String       str  = null;
            // This is null when the root element is not route_request; the check below reports
            // that as RSE-0125, the same code as a node selection failure.
            XMLElement   root = (XMLElement) doc.selectSingleNode("/route_request");

            if (root == null)
                throw new RouteServerException("[RSE-0125: Unable to traverse xml " +
                                               "in route_request]");

            str = root.getAttribute("id").trim();

            if (str.length() == 0)

                // This is a problem, since a response must have an id
                // attribute.
                throw new RouteServerException("[RSE-0115: " +
                                               "route_request element " +
                                               "missing required id " +
                                               "attribute]");
            try
            {
                // The id is parsed as an int, so a value that fits a long but exceeds
                // Integer.MAX_VALUE, such as 3000000000, is rejected with RSE-0116.
                req.id = Integer.parseInt(str);
            }
            catch (NumberFormatException nfe)
            {
                throw new RouteServerException("[RSE-0116: " +
                                               "invalid format for id attribute of " +
                                               "route_request]");
            }

            str = root.getAttribute("route_preference").trim();

            if (str.length() == 0)

                // If the route_preference attribute was not
                // specified, we assume that "shortest" was the
                // preference.
                req.routePreference = "shortest";
            else if (str.equalsIgnoreCase("shortest"))
                req.routePreference = "shortest";
            else if (str.equalsIgnoreCase("fastest"))
                req.routePreference = "fastest";
            else
            {
                throw new RouteServerException("[RSE-0117: " +
                                               "invalid value for " +
                                               "route_preference attribute " +
                                               "of route_request]");
            }

            str = root.getAttribute("road_preference").trim();

            if (str.length() == 0)

                // If the road_preference attribute was not specified,
                // we will assume that "highway" is the default
                // preference.
                req.roadPreference = "highway";
            else if (str.equalsIgnoreCase("local"))
                req.roadPreference = "local";
            else if (str.equalsIgnoreCase("highway"))
                req.roadPreference = "highway";
            else
            {
                throw new RouteServerException("[RSE-0118: " +
                                               "invalid value for " +
                                               "road_preference attribute " +
                                               "of route_request]");
            }

            str = root.getAttribute("return_driving_directions").trim();

            if (str.length() == 0)

                // By default, we will return turn-by-turn directions.
                req.returnDrivingDirections = true;
            else if (str.equalsIgnoreCase("false"))
                req.returnDrivingDirections = false;
            else if (str.equalsIgnoreCase("true"))
                req.returnDrivingDirections = true;
            else
            {
                // Error codes do not follow attribute order: this check uses RSE-0141, while the
                // following checks continue from RSE-0119.
                throw new RouteServerException("[RSE-0141: " +
                                               "invalid value for " +
                                               "return_driving_directions " +
                                               "attribute of " +
                                               "route_request]");
            }

            str = root.getAttribute("return_hierarchical_directions").trim();

            if (str.length() == 0)

                // By default, we will not return hierarchical
                // turn-by-turn directions.
                req.returnHierarchicalDirections = false;
            else if (str.equalsIgnoreCase("false"))
                req.returnHierarchicalDirections = false;
            else if (str.equalsIgnoreCase("true"))
                req.returnHierarchicalDirections = true;
            else
            {
                throw new RouteServerException("[RSE-0119: " +
                                               "invalid value for " +
                                               "return_hierarchical_directions " +
                                               "attribute of " +
                                               "route_request]");
            }

            str = root.getAttribute("return_route_geometry").trim();

            if (str.length() == 0)

                // By default, we will not return the route geometry.
                req.returnRouteGeometry = false;
            else if (str.equalsIgnoreCase("false"))
                req.returnRouteGeometry = false;
            else if (str.equalsIgnoreCase("true"))
                req.returnRouteGeometry = true;
            else
            {
                throw new RouteServerException("[RSE-0120: " +
                                               "invalid value for " +
                                               "return_route_geometry " +
                                               "attribute of " +
                                               "route_request]");
            }

            str = root.getAttribute("return_detailed_geometry").trim();

            if (str.length() == 0)

                // By default, we will return detailed segment
                // geometry.
                req.returnDetailedGeometry = true;
            else if (str.equalsIgnoreCase("false"))
                req.returnDetailedGeometry = false;
            else if (str.equalsIgnoreCase("true"))
                req.returnDetailedGeometry = true;
            else
            {
                throw new RouteServerException("[RSE-0121: " +
                                               "invalid value for " +
                                               "return_detailed_geometry " +
                                               "attribute of " +
                                               "route_request]");
            }

            str = root.getAttribute("distance_unit").trim();

            if (str.length() == 0)

                // By default, we will use miles as the distance
                // unit.
                req.distanceUnit = "mile";
            else if (str.equalsIgnoreCase("km"))
                req.distanceUnit = "km";
            else if (str.equalsIgnoreCase("mile"))
                req.distanceUnit = "mile";
            else if (str.equalsIgnoreCase("meter"))
                req.distanceUnit = "meter";
            else
            {
                throw new RouteServerException("[RSE-0122: " +
                                               "invalid value for " +
                                               "distance_unit attribute " +
                                               "of route_request]");
            }

            str = root.getAttribute("time_unit").trim();

            if (str.length() == 0)

                // By default, we will use minutes as the time
                // unit.
                req.timeUnit = "minute";
            else if (str.equalsIgnoreCase("hour"))
                req.timeUnit = "hour";
            else if (str.equalsIgnoreCase("minute"))
                req.timeUnit = "minute";
            else if (str.equalsIgnoreCase("second"))
                req.timeUnit = "second";
            else
            {
                throw new RouteServerException("[RSE-0123: " +
                                               "invalid value for " +
                                               "time_unit attribute " +
                                               "of route_request]");
            }

            // Check to see if the input locations are pre-geocoded
            // (i.e. edge-measure). The default behavior is that the
            // input locations are NOT pre-geocoded.
            str = root.getAttribute("pre_geocoded_locations").trim();

            // This flag must be settled before the two extractLocation calls below, which use it
            // to choose between pre_geocoded_location and input_location children.
            if (str.length() == 0)

                // By default, input locations are not pre-geocoded.
                req.preGeocodedLocations = false;
            else if (str.equalsIgnoreCase("false"))
                req.preGeocodedLocations = false;
            else if (str.equalsIgnoreCase("true"))
                req.preGeocodedLocations = true;
            else
            {
                throw new RouteServerException("[RSE-0124: " +
                                               "invalid value for " +
                                               "pre_geocoded_locations " +
                                               "attribute of " +
                                               "route_request]");
            }

            // Extract the start location node.
            req.startLocation =
                extractLocation(doc, "route_request", "start_location",
                                req.preGeocodedLocations);

            // Extract the end location node.
            req.endLocation =
                extractLocation(doc, "route_request", "end_location",
                                req.preGeocodedLocations);

            // One flag governs both locations, so both must use the same element kind. With the
            // flag false, a start input_location paired with an end pre_geocoded_location finds
            // zero end matches and fails with RSE-0126.
            return (req);
        }
        catch (XSLException xsle)
        {
            throw new RouteServerException("[RSE-0125: Unable to traverse xml " +
                                           "in route_request]");
        }
    }


    /**
     * Requires exactly one match: the absolute path /parentName/childName/pre_geocoded_location,
     * or .../input_location, must select one node. Zero matches raise RSE-0126, and so do two, for
     * example two start_location elements that each hold an input_location. Errors from the
     * element parsers propagate unchanged. Only an XSLException from the selection is mapped to
     * RSE-0113, the same code extractMultipleLocations uses.
     */
    public static GeocoderAddress extractLocation(XMLDocument xmlRequest,
                                                  String parentName,
                                                  String childName,
                                                  boolean preGeocoded)
                                                  throws RouteServerException
    {
        try
        {
            NodeList nodes = null;

            if (preGeocoded)
            {
                // Extract the requested location from the XML
                // request.
                nodes = xmlRequest.selectNodes("/" + parentName +
                                                          "/" + childName +
                                                          "/pre_geocoded_location");

                // The parent element needs to contain exactly one
                // location of the requested kind.
                if ((nodes == null) || (nodes.getLength() != 1))
                {
                    throw new RouteServerException("[RSE-0126: " +
                                                   parentName +
                                                   " must contain exactly 1 " +
                                                   childName + "!]");
                }

                // The cast relies on the last XPath step naming an element, so the selected node
                // is an element node.
                return (extractPreGeocodedLocation((XMLElement) nodes.item(0)));
            }
            else
            {
                // Extract the requested location from the XML
                // request.
                nodes = xmlRequest.selectNodes("/" + parentName +
                                                          "/" + childName +
                                                          "/input_location");

                // The parent element needs to contain exactly one
                // location of the requested kind.
                if ((nodes == null) || (nodes.getLength() != 1))
                {
                    throw new RouteServerException("[RSE-0126: " +
                                                   parentName +
                                                   " must contain exactly 1 " +
                                                   childName + "!]");
                }

                return (extractInputLocation((XMLElement) nodes.item(0)));
            }
        }
        catch (XSLException xsle)
        {
            throw new RouteServerException("[RSE-0113: " +
                                           "Could not extract " +
                                           childName + " from " +
                                           parentName + "!]");
        }
    }


    /**
     * Only checks that id is present and not blank. The id's format and every other field are left
     * to XMLHelper4Geocoder.createGCAddrFromLocationNode, and its result is returned as is.
     */
    public static GeocoderAddress extractInputLocation(XMLElement inputLoc)
                                                       throws RouteServerException
    {
        // Make sure the input_location element has the required id
        // attribute.
        if (inputLoc.getAttribute("id").trim().length() == 0)
            throw new RouteServerException("[RSE-0127: " +
                                           "input_location element is missing " +
                                           "required id attribute!]");

        return (XMLHelper4Geocoder.createGCAddrFromLocationNode(inputLoc));
    }


    /**
     * Builds a GeocoderAddress for a position already fixed on the network: a long id, an integer
     * edge_id, a percent from 0.0 to 1.0 and a side of L or R. Each field is validated as soon as
     * it is read, and each failure has its own error code, so the first bad field decides the
     * message. selectSingleNode returns one node, so only the first child element of each name is
     * read.
     */
    public static GeocoderAddress extractPreGeocodedLocation(XMLElement preGeocLoc)
                                                             throws RouteServerException
    {
        GeocoderAddress addr = new GeocoderAddress();
        String          str  = null;

        // 1. Extract and validate the id attribute of the
        // pre_geocoded_location element.
        str = preGeocLoc.getAttribute("id").trim();

        if (str.length() == 0)

            // The id attribute is required.
            throw new RouteServerException("[RSE-0128: " +
                                           "pre_geocoded_location element is " +
                                           "missing required id attribute!]");
        try
        {
            addr.id = Long.parseLong(str);
        }
        catch (NumberFormatException nfe)
        {
            throw new RouteServerException("[RSE-0129: " +
                                           "Invalid format for id attribute " +
                                           "of pre_geocoded_location " +
                                           "element!]");
        }

        // 2. Extract and validate the sub-element representing the
        // segment id.
        try
        {
            Node edgeIdElement = null;

            if ((edgeIdElement =
                    preGeocLoc.selectSingleNode("edge_id")) != null)
            {
                // getText gives the element's text, and the text is trimmed only when parsed, so '
                // 42 ' is accepted as edge 42.
                str = ((XMLElement) edgeIdElement).getText();
            }
            else
            {
                throw new RouteServerException("[RSE-0130: " +
                                               "edge_id element missing in " +
                                               "pre_geocoded_location element!" +
                                               "]");
            }
        }
        catch (XSLException xsle)
        {
            throw new RouteServerException("[RSE-0131: " +
                                           "Could not extract edge_id from " +
                                           "pre_geocoded_location element!]");
        }

        try
        {
            // edge_id must fit an int; a decimal such as '42.0' raises RSE-0132.
            addr.edgeId = Integer.parseInt(str.trim());
        }
        catch (NumberFormatException nfe)
        {
            throw new RouteServerException("[RSE-0132: " +
                                           "Invalid format for edge_id " +
                                           "sub-element of pre_geocoded" +
                                           "_location element!]");
        }

        // 3. Extract and validate the sub-element representing the
        // percent.
        try
        {
            Node percentElement = null;

            if ((percentElement =
                    preGeocLoc.selectSingleNode("percent")) != null)
            {
                str = ((XMLElement) percentElement).getText();
            }
            else
            {
                throw new RouteServerException("[RSE-0133: " +
                                               "percent element missing in " +
                                               "pre_geocoded_location element" +
                                               "!]");
            }
        }
        catch (XSLException xsle)
        {
            throw new RouteServerException("[RSE-0134: " +
                                           "Could not extract percent from " +
                                           "pre_geocoded_location element!]");
        }

        try
        {
            addr.percent = Double.parseDouble(str.trim());
        }
        catch (NumberFormatException nfe)
        {
            throw new RouteServerException("[RSE-0135: " +
                                           "Invalid format for percent " +
                                           "sub-element of pre_geocoded_" +
                                           "location element!]");
        }

        // For example, 0.0 and 1.0 pass while -0.1 or 1.5 raise RSE-0136. The range test comes
        // after the parse, so a malformed value is reported as RSE-0135 instead.
        if (addr.percent < 0.0 || addr.percent > 1.0)

            // Percent must be between 0 and 1, inclusive.
            throw new RouteServerException("[RSE-0136: " +
                                           "Percent sub-element of pre_" +
                                           "geocoded_location element must be " +
                                           "between 0.0 and 1.0!]");

        // 4. Extract and validate the sub-element representing the
        // side of the road.
        try
        {
            Node sideElement = null;

            if ((sideElement =
                    preGeocLoc.selectSingleNode("side")) != null)
            {
                str = ((XMLElement) sideElement).getText();
            }
            else
            {
                throw new RouteServerException("[RSE-0137: " +
                                               "side element missing in " +
                                               "pre_geocoded_location element" +
                                               "!]");
            }
        }
        catch (XSLException xsle)
        {
            throw new RouteServerException("[RSE-0138: " +
                                           "Could not extract side from " +
                                           "pre_geocoded_location element!]");
        }

        // Whitespace is trimmed before the length test, so ' R ' becomes 'R', while an empty
        // element or 'RL' raises RSE-0139.
        if (str != null && str.trim().length() == 1)

            // The side sub-element should only have 1 character.
            addr.side = str.trim().charAt(0);
        else
        {
            throw new RouteServerException("[RSE-0139: " +
                                           "Invalid format for side " +
                                           "sub-element of pre_geocoded" +
                                           "_location element!]");
        }

        // The comparison is case-sensitive, so 'r' passes the length test above but fails here
        // with RSE-0140.
        if (addr.side != 'L' && addr.side != 'R')

            // Side must be either L or R.
            throw new RouteServerException("[RSE-0140: " +
                                           "Side sub-element of pre_geocoded" +
                                           "_location element must be either" +
                                           " L or R!]");

        return (addr);
    }


    /**
     * Returns a route_geometry element whose single child is a LineString for type 2 or a
     * MultiLineString for type 6. For any other type the element is returned with no children.
     */
    public static XMLElement getXMLRouteGeometry(JGeometry routeGeom)
    {
        XMLElement routeGeomElem =
            new XMLElement("route_geometry");

        // Geometry type 2 is a line string, 6 a multi-line string.
        if (routeGeom.getType() == 2)
        {
            routeGeomElem.appendChild(getXMLLineString(routeGeom));
        }
        else if (routeGeom.getType() == 6)
        {
            routeGeomElem.appendChild(getXMLMultiLineString(routeGeom));
        }

        return (routeGeomElem);
    }


    /**
     * Writes the ordinates as comma-joined pairs separated by spaces, taking two values per pass.
     * For ordinates [1.0, 2.0, 3.0, 4.0] the text is ' 1.0,2.0 3.0,4.0 ', with a leading space
     * from the buffer's initial content and a trailing space after the last pair. The loop bound
     * is length / 2 rounded down, so an odd final ordinate is not written.
     */
    protected static XMLElement getXMLLineString(JGeometry lstr)
    {
        XMLElement lineStr  = new XMLElement("LineString");
        XMLElement coorElem = new XMLElement("coordinates");
        StringBuffer coorBuf = new StringBuffer(" ");
        // i is the running index into coor. It advances by two per pass, separately from the loop
        // counter j.
        int i = 0;
        double[] coor = lstr.getOrdinatesArray();

        for (int j = 0; j < coor.length / 2; j++)
        {
            coorBuf.append(coor[i++]);
            coorBuf.append(",");
            coorBuf.append(coor[i++]);
            coorBuf.append(" ");
        }

        coorElem.appendChild(new XMLText(coorBuf.toString()));
        lineStr.appendChild(coorElem);
        return (lineStr);
    }


    /**
     * Splits the geometry into its elements' ordinate arrays and rebuilds each one as a linear
     * line string with the parent's dimension count and SRID. It appends one LineString child per
     * element in order, so a geometry of three lines yields three LineString children.
     */
    protected static XMLElement getXMLMultiLineString(JGeometry multiLineStr)
    {
        XMLElement mlineStrElem =
            new XMLElement("MultiLineString");

        Object[]      coor     = multiLineStr.getOrdinatesOfElements();
        JGeometry  lstr     = null;

        for (int i = 0; i < coor.length; i++)
        {
            // getOrdinatesOfElements returns an Object array whose entries are the per-element
            // double arrays, hence the cast.
            lstr = JGeometry.createLinearLineString((double[]) coor[i],
                                                       multiLineStr.getDimensions(),
                                                       multiLineStr.getSRID());
            mlineStrElem.appendChild(getXMLLineString(lstr));
        }

        return (mlineStrElem);
    }


    /**
     * Builds a route element carrying id, step_count, distance, units and time, plus an optional
     * route_geometry. It then adds one segment element for each non-null entry among the first
     * stepCount entries of segments. A segment may hold a LineString or MultiLineString child and
     * nested segment elements for its non-null sub-segments. The tree is printed into a
     * StringWriter and encoded with UTF.UTFEncode, and an XML declaration is prefixed.
     */
    public static String reverse(RouteResponse response)
    {
        XMLDocument xmldoc = new XMLDocument();

        XMLElement routResp =
            (XMLElement) xmldoc.createElement("route_response");

        XMLElement route = 
            (XMLElement) xmldoc.createElement("route");
        
        route.setAttribute("id",
                              String.valueOf(response.id));
        route.setAttribute("step_count",
                              String.valueOf(response.stepCount));
        route.setAttribute("distance",
                              String.valueOf(response.distance));
        route.setAttribute("distance_unit",
                              response.distanceUnit);
        route.setAttribute("time",
                              String.valueOf(response.time));
        route.setAttribute("time_unit",
                              response.timeUnit);

        if (response.routeGeometry != null)
        {
            route.appendChild(getXMLRouteGeometry(response.routeGeometry));
        }

        RouteSegment         seg      = null;
        RouteSegment         subSeg   = null;
        XMLElement           segment  = null;
        XMLElement           subSegm  = null; 

        // The loop is bounded by stepCount rather than segments.length, so segments must hold at
        // least stepCount entries or the array access throws.
        for (int i = 0; i < response.stepCount; i++)
        {
            seg = response.segments[i];
            
            if (seg != null)
            {
                segment =
                    (XMLElement) xmldoc.createElement("segment");

                segment.setAttribute("sequence",
                              String.valueOf(seg.sequence));
                segment.setAttribute("instruction",
                              seg.instruction);
                segment.setAttribute("distance",
                              String.valueOf(seg.distance));

                if (seg.segmentGeometry != null)
                {
                    // Only the wrapper's first child is kept, so the segment receives the
                    // LineString or MultiLineString directly, without a route_geometry element
                    // around it.
                    segment.appendChild((XMLNode)
                        getXMLRouteGeometry(seg.segmentGeometry).getFirstChild());
                }
                if (seg.subSegments != null)
                {
                    for (int j = 0; j < seg.subSegments.length; j++)
                    {
                        subSeg = seg.subSegments[j];
                        if (subSeg!= null)
                        {
                            subSegm =
                            (XMLElement) xmldoc.createElement("segment");
                            subSegm.setAttribute("sequence",
                                          String.valueOf(subSeg.sequence));
                            subSegm.setAttribute("instruction",
                                          subSeg.instruction);
                            subSegm.setAttribute("distance",
                                          String.valueOf(subSeg.distance));
                            // Sub-segments are nested inside their parent segment element and
                            // carry only sequence, instruction and distance, with no geometry of
                            // their own.
                            segment.appendChild(subSegm);
                        }
                    }
                }
                route.appendChild(segment);
            }
        }

        routResp.appendChild(route);
        
        xmldoc.appendChild(routResp);

        // 2048 is only the StringWriter's initial capacity; its buffer grows as needed.
        StringWriter     sw         = new StringWriter(2048);
        PrintWriter      pw         = new PrintWriter(sw);
        String           xmlOutput  = null;
        try
        {
            xmldoc.print(pw);
            xmlOutput = sw.getBuffer().toString();
        }
        catch (Exception e)
        {
            // The output is left unset if printing fails.
        }
        finally
        {
            // The text has already been copied out of the buffer, so closing the two writers
            // cannot change it, and their closing order does not matter.
            try
            {
                sw.close();
                pw.close();
            }
            catch (Exception e) { }
        }
        xmlOutput = UTF.UTFEncode(xmlOutput);
        // The declaration is added after encoding, as plain text in front of the printed tree.
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" +
                xmlOutput);

    }
}
