/*
 * Turns a parsed batch_route_request document into a BatchRouteRequest, and turns a
 * BatchRouteResponse back into XML text. convert reads the root element's attributes one by one.
 * It trims each value, substitutes a default when the value is blank and rejects any unlisted
 * value with a numbered RouteServerException. It then reads the start location through
 * XMLHelper4Router.extractLocation and the end locations through extractMultipleLocations; the
 * pre_geocoded_locations flag, read just before, steers both. reverse walks the result array and
 * concatenates a route or router_error element for each result, then passes the finished text to
 * UTF.UTFEncode.
 */
package oracle.spatial.router.server;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.router.util.UTF;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.NodeList;

/**
 *
 * This class contains methods for obtaining a batch routing request encoded
 * as XML and converting it into a <code>BatchRouteRequest</code> object.
 *
 */
public class XMLHelper4BatchRouter
{

    /**
     * Reads the attributes in a fixed order and fails on the first bad one, so a request with
     * several faulty attributes reports only the earliest. Accepted strings are matched
     * case-insensitively and stored in one fixed lowercase spelling, so ' Shortest ' becomes
     * 'shortest'. An XSLException from the root selection is reported as RSE-0111, the same code
     * used when the root element is absent.
     */
    public static BatchRouteRequest convert(XMLDocument doc)
                                            throws RouteServerException
    {
        try
        {
            BatchRouteRequest req  = new BatchRouteRequest();
            String            str  = null;
            // selectSingleNode yields null when the document's root element is not
            // batch_route_request, and the check below turns that into RSE-0111.
            XMLElement        root =
                (XMLElement) doc.selectSingleNode("/batch_route_request");

            if (root == null)
                throw new RouteServerException("[RSE-0111: " +
                                               "Unable to traverse xml " +
                                               "in batch_route_request]");

            // Under DOM rules getAttribute returns an empty string for an absent attribute.
            // Trimming and then testing the length therefore treats a missing id and a
            // whitespace-only id the same way.
            str = root.getAttribute("id").trim();

            if (str.length() == 0)

                // This is a problem, since a response must have an id
                // attribute.
                throw new RouteServerException("[RSE-0101: " +
                                               "batch_route_request " +
                                               "element missing " +
                                               "required id attribute]");
            try
            {
                // The batch id is parsed as a long, unlike the int used for single route requests;
                // '12x' or a value beyond the long range raises RSE-0102.
                req.id = Long.parseLong(str);
            }
            catch (NumberFormatException nfe)
            {
                throw new RouteServerException("[RSE-0102: " +
                                               "invalid format for id " +
                                               "attribute of " +
                                               "batch_route_request]");
            }

            // NaN marks the omitted cutoff, and a test for it has to use Double.isNaN, since NaN
            // == NaN is false in Java.
            str = root.getAttribute("cutoff_distance").trim();

            if (str.length() == 0)

                // If the cutoff_distance attribute is omitted, we
                // use Double.NaN to indicate this.
                req.cutoffDistance = Double.NaN;
            else
            {
                try
                {
                    // parseDouble accepts forms such as '2.5', '1e3' and 'NaN', so
                    // cutoff_distance='NaN' leaves the same value as omitting the attribute.
                    req.cutoffDistance = Double.parseDouble(str);
                }
                catch (NumberFormatException nfe)
                {
                    throw new RouteServerException("[RSE-0103: invalid " +
                                                   "format for " +
                                                   "cutoff_distance " +
                                                   "attribute of " +
                                                   "batch_route_request]");
                }
            }

            str = root.getAttribute("route_preference").trim();

            // An omitted route_preference defaults to 'fastest' here, whereas
            // XMLHelper4Router.convert defaults it to 'shortest' for single requests.
            if (str.length() == 0)
            {
                req.routePreference = "fastest";
            }
            else if (str.equalsIgnoreCase("shortest"))
                req.routePreference = "shortest";
            else if (str.equalsIgnoreCase("fastest"))
                req.routePreference = "fastest";
            else
            {
                throw new RouteServerException("[RSE-0104: invalid " +
                                               "value for " +
                                               "route_preference attribute " +
                                               "of batch_route_request]");
            }

            str = root.getAttribute("road_preference").trim();

            if (str.length() == 0)
            {
                req.roadPreference = "highway";
            }
            else if (str.equalsIgnoreCase("local"))
                req.roadPreference = "local";
            else if (str.equalsIgnoreCase("highway"))
                req.roadPreference = "highway";
            else
            {
                throw new RouteServerException("[RSE-0105: invalid " +
                                               "value for " +
                                               "road_preference attribute " +
                                               "of batch_route_request]");
            }

            // Only a blank value or 'false' in any letter case is accepted. 'true' falls through
            // to the else branch and raises RSE-0106, so a batch request always ends with
            // returnDrivingDirections false.
            str = root.getAttribute("return_driving_directions").trim();

            if (str.length() == 0)

                // It is not currently possible for the user to
                // embed the turn-by-turn directions in the
                // response.
                req.returnDrivingDirections = false;
            else if (str.equalsIgnoreCase("false"))

                // It is not currently possible for the user to
                // embed the turn-by-turn directions in the
                // response.
                req.returnDrivingDirections = false;
            else
            {
                throw new RouteServerException("[RSE-0106: invalid " +
                                               "value for " +
                                               "return_driving_directions " +
                                               "attribute of " +
                                               "batch_route_request]");
            }

            str = root.getAttribute("sort_by_distance").trim();

            if (str.length() == 0)

                // By default, we do not sort the responses by
                // distance.
                req.sortByDistance = false;
            else if (str.equalsIgnoreCase("false"))
                req.sortByDistance = false;
            else if (str.equalsIgnoreCase("true"))
                req.sortByDistance = true;
            else
            {
                throw new RouteServerException("[RSE-0107: invalid " +
                                               "value for " +
                                               "sort_by_distance " +
                                               "attribute of " +
                                               "batch_route_request]");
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
                throw new RouteServerException("[RSE-0108: invalid " +
                                               "value for " +
                                               "distance_unit " +
                                               "attribute of " +
                                               "batch_route_request]");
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
                throw new RouteServerException("[RSE-0109: invalid " +
                                               "value for " +
                                               "time_unit " +
                                               "attribute of " +
                                               "batch_route_request]");
            }

            // Check to see if the input locations are pre-geocoded
            // (i.e. edge-measure). The default behavior is that the
            // input locations are NOT pre-geocoded.
            str = root.getAttribute("pre_geocoded_locations").trim();

            // This flag must be settled before the location extraction below, because it chooses
            // which child element kind is searched: pre_geocoded_location or input_location.
            if (str.length() == 0)
                req.preGeocodedLocations = false;
            else if (str.equalsIgnoreCase("false"))
                req.preGeocodedLocations = false;
            else if (str.equalsIgnoreCase("true"))
                req.preGeocodedLocations = true;
            else
            {
                throw new RouteServerException("[RSE-0110: invalid " +
                                               "value for " +
                                               "pre_geocoded_locations " +
                                               "attribute of " +
                                               "batch_route_request]");
            }

            // Extract the start location node.
            req.startLocation =
                XMLHelper4Router.extractLocation(doc, "batch_route_request",
                                                 "start_location",
                                                 req.preGeocodedLocations);

            // Extract the array of end locations.
            req.endLocations = extractMultipleLocations(doc,
                                                        "batch_route_request",
                                                        "end_location",
                                                        req.preGeocodedLocations);

            // Reaching here means every attribute was valid, exactly one start location was found
            // and at least one end location was found.
            return (req);
        }
        catch (XSLException xsle)
        {
            throw new RouteServerException("[RSE-0111: " +
                                           "Unable to traverse xml " +
                                           "in batch_route_request]");
        }
    }


    /**
     * Collects every matching location under parentName/childName into an array, in the order the
     * node list yields them. For example, three end_location/input_location elements under
     * batch_route_request give an array of length 3. The XPath is absolute, so parentName must be
     * the document's root element name. Matches under several childName elements are merged into
     * one list. Per-element parsing goes to XMLHelper4Router, whose RouteServerExceptions pass
     * through unchanged; only an XSLException from node selection becomes RSE-0113.
     */
    public static GeocoderAddress[] extractMultipleLocations(XMLDocument doc,
                                                             String parentName,
                                                             String childName,
                                                             boolean preGeocoded)
                                                             throws RouteServerException
    {
        try
        {
            GeocoderAddress[] addresses = null;
            NodeList          nodes     = null;
            // i first holds the node count, which is assigned inside the condition below, and is
            // then reused as the loop index.
            int               i         = 0;

            if (preGeocoded)

                nodes = doc.selectNodes("/" + parentName + "/" + childName +
                                                   "/pre_geocoded_location");
            else
                nodes = doc.selectNodes("/" + parentName + "/" + childName +
                                                   "/input_location");

            // There must be at least 1 location in a batch routing
            // request.
            if (nodes == null || (i = nodes.getLength()) < 1)
            {
                // Zero matches end the whole request here, and this includes end locations written
                // as the element kind the flag did not select.
                throw new RouteServerException("[RSE-0112: " + parentName + " must " +
                                               "contain at least 1 " +
                                               childName + "!]");
            }

            // The array is sized from the count captured during the check, so every slot is filled
            // by whichever of the two loops below runs.
            addresses = new GeocoderAddress[i];

            // The flag is tested again rather than remembered from the selection. Both tests read
            // the same parameter, so the parser used always matches the element kind that was
            // selected.
            if (preGeocoded)

                for (i = 0; i < addresses.length; i++)

                    addresses[i] = XMLHelper4Router.extractPreGeocodedLocation((XMLElement) nodes.item(i));
            else

                for (i = 0; i < addresses.length; i++)

                    addresses[i] = XMLHelper4Router.extractInputLocation((XMLElement) nodes.item(i));

            return (addresses);
        }
        catch (XSLException xsle)
        {
            throw new RouteServerException("[RSE-0113: " +
                                           "Could not extract " +
                                           childName + " from " + parentName + "!]");
        }
    }


    /**
     * Builds the response text by concatenation: the header and a root element carrying the
     * response id, then one line per result in array order, then the closing tag. Every route
     * element gets step_count='0' and the distance and time units of the whole response rather
     * than of the result. A result with NO_ERROR becomes a route element, and the three listed
     * error codes become router_error elements with fixed messages. Any other code aborts the
     * conversion with RSE-0114, so no partial text is returned.
     */
    public static String reverse(BatchRouteResponse response)
                                 throws RouteServerException
    {
        String s = null;

        // The batch route response is built by plain text
        // processing rather than through the DOM API.
        s = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>" +
            "<batch_route_response id=\"" + String.valueOf(response.id) + "\">\n";

        for (int i = 0; i < response.resultArray.length; i++)
        {
            BatchRouteResponse.RouteResult result = response.resultArray[i];

            // Example: id 7, distance 12.5 and time 20.0 with units 'mile' and 'minute' yield
            // <route id="7" step_count="0" distance="12.5" distance_unit="mile" time="20.0"
            // time_unit="minute" /> followed by a newline.
            if (result.errorCode == RouteServer.NO_ERROR)
                s += ("<route id=\"" + String.valueOf(result.id) +
                      "\" step_count=\"0\" " +
                      "distance=\"" + String.valueOf(result.distance) +
                      "\" distance_unit=\"" + response.distanceUnit + "\" " +
                      "time=\"" + String.valueOf(result.time) +
                      "\" time_unit=\"" + response.timeUnit + "\" />\n");
            else
            {
                // Each router_error element must contain an id
                // attribute and an error_code attribute. The error
                // may also contain an optional error_msg attribute.
                s += ("<router_error id=\"" + String.valueOf(result.id) +
                      "\" error_code=\"");

                // End location could not be geocoded.
                if (result.errorCode == RouteServer.CANNOT_GEOCODE_END_LOCATION)
                    s += (String.valueOf(result.errorCode) +
                          "\" error_msg=\"end_location could not " +
                          "be geocoded\"" +
                          "/>\n");
                // Geocode of end location returned too many matches.
                else if (result.errorCode == RouteServer.MULTIPLE_MATCH_END_LOCATION)
                    s += (String.valueOf(result.errorCode) +
                          "\" error_msg=\"end_location has " +
                          "multiple geocode matches" +
                          "\"/>\n");
                // No route could be found.
                else if (result.errorCode == RouteServer.CANNOT_COMPUTE_ROUTE)
                    s += (String.valueOf(result.errorCode) +
                          "\" error_msg=\"route could not be computed" +
                          "\"/>\n");
                else

                    // An error that we did not anticipate and
                    // document.
                    throw new RouteServerException("[RSE-0114: " +
                                                   "unexpected error " +
                                                   "code encountered " +
                                                   "while generating " +
                                                   "batch_route_response!" +
                                                   "]");
            }
        }

        // End of route response element.
        s += "</batch_route_response>";

        return (UTF.UTFEncode(s));
    }
}
