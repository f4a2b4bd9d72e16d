package oracle.spatial.router.server;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.spatial.elocation.common.LBSException;
import oracle.spatial.geocoder.client.HttpClientGeocoder;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.router.engine.RoutingEngineException;
import oracle.spatial.router.util.UTF;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * The route server front: a servlet that takes a route_request or batch_route_request as the
 * xml_request parameter (POST or GET) and answers with a route_response or batch_route_response.
 * Failures are answered as &lt;RoutingEngineException&gt;message&lt;/RoutingEngineException&gt; or
 * &lt;RouteServerException&gt;message&lt;/RouteServerException&gt;. The one RouteServerImplementation
 * is built at init from the servlet's init parameters (WEB-INF/web.xml); input_location addresses
 * are geocoded by 002's geocoder servlet at init parameter geocoder_url.
 */
public class RouteServerServlet extends HttpServlet
{
  private RouteServer routeServer = null;
  private HttpClientGeocoder geocoder = null;

  public void init(ServletConfig config) throws ServletException
  {
    super.init(config);
    try
    {
      routeServer = new RouteServerImplementation(
        config.getInitParameter("url"),
        config.getInitParameter("user"),
        config.getInitParameter("passwd"),
        Integer.parseInt(config.getInitParameter("conn_min_limit")),
        Integer.parseInt(config.getInitParameter("conn_max_limit")),
        Short.parseShort(config.getInitParameter("max_speed_limit")),
        Integer.parseInt(config.getInitParameter("partition_cache_size_limit")),
        Float.parseFloat(config.getInitParameter("highway_cost_multiplier")),
        config.getInitParameter("driving_side").charAt(0),
        config.getInitParameter("distance_function_type"),
        config.getInitParameter("partition_table_name"));
      geocoder = new HttpClientGeocoder(config.getInitParameter("geocoder_url"), null, 80);
    }
    catch (Exception e)
    {
      throw new ServletException("Route server failed to start: " + e, e);
    }
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    doPost(request, response);
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    response.setContentType("text/xml");
    String reply;
    try
    {
      reply = process(request.getParameter("xml_request"));
    }
    catch (RouteServerException e)
    {
      reply = "<RouteServerException>" + e.getMessage() + "</RouteServerException>";
    }
    catch (RoutingEngineException e)
    {
      reply = "<RoutingEngineException>" + e.getMessage() + "</RoutingEngineException>";
    }
    // Callers read the reply byte by byte as chars, so it goes out as plain ASCII.
    PrintWriter pw = response.getWriter();
    pw.print(UTF.UTFEncode(reply));
    pw.close();
  }

  /**
   * Answers one request text; the reply of a batch whose start cannot be geocoded is written here,
   * since XMLHelper4BatchRouter.reverse writes end-location errors only.
   */
  String process(String xmlRequest) throws RouteServerException
  {
    if (xmlRequest == null || xmlRequest.trim().length() == 0)
      throw new RouteServerException("[RSE-0142: route server received null/empty string for xml_request]");

    XMLDocument doc;
    try
    {
      doc = parse(xmlRequest);
    }
    catch (Exception e1)
    {
      // Retried once with every non-ASCII character written as a character reference.
      try
      {
        doc = parse(UTF.UTFEncode(xmlRequest));
      }
      catch (Exception e2)
      {
        throw new RouteServerException("[RSE-0143: cannot parse xml_request: " + e2.getMessage() + "]");
      }
    }

    String root = doc.getDocumentElement().getNodeName();
    if (root.equals("route_request"))
    {
      RouteRequest req = XMLHelper4Router.convert(doc);
      if (!req.preGeocodedLocations)
      {
        int code = geocodeInto(req.startLocation, true);
        if (code == RouteServer.NO_ERROR)
          code = geocodeInto(req.endLocation, false);
        if (code != RouteServer.NO_ERROR)
          throw new RouteServerException("[RSE-0144: " + geocodeError(code) + "]");
      }
      return XMLHelper4Router.reverse(routeServer.route(req));
    }
    else if (root.equals("batch_route_request"))
    {
      BatchRouteRequest req = XMLHelper4BatchRouter.convert(doc);
      req.errorCodeArray = new int[req.endLocations.length];
      if (!req.preGeocodedLocations)
      {
        int code = geocodeInto(req.startLocation, true);
        if (code != RouteServer.NO_ERROR)
          return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>" +
                 "<batch_route_response id=\"" + req.id + "\">\n" +
                 "<router_error id=\"" + req.startLocation.getId() + "\" error_code=\"" + code +
                 "\" error_msg=\"" + geocodeError(code) + "\"/>\n</batch_route_response>";
        for (int i = 0; i < req.endLocations.length; i++)
          req.errorCodeArray[i] = geocodeInto(req.endLocations[i], false);
      }
      return XMLHelper4BatchRouter.reverse(routeServer.batchRoute(req));
    }
    throw new RouteServerException("[RSE-0145: unknown request " + root +
                                   ": expected route_request or batch_route_request]");
  }

  /**
   * Geocodes an input_location address in place (its edge, percent and side) through 002's
   * geocoder servlet and returns its RouteServer status code: no match, or no answer from the
   * geocoder, is CANNOT_GEOCODE_..., several matches MULTIPLE_MATCH_....
   */
  private int geocodeInto(GeocoderAddress addr, boolean start)
  {
    ArrayList matches;
    try
    {
      matches = geocoder.geocode(addr);
    }
    catch (LBSException e)
    {
      matches = null;
    }
    if (matches == null || matches.isEmpty() || !((GeocoderAddress) matches.get(0)).isMatched())
      return start ? RouteServer.CANNOT_GEOCODE_START_LOCATION : RouteServer.CANNOT_GEOCODE_END_LOCATION;
    if (matches.size() > 1)
      return start ? RouteServer.MULTIPLE_MATCH_START_LOCATION : RouteServer.MULTIPLE_MATCH_END_LOCATION;
    GeocoderAddress match = (GeocoderAddress) matches.get(0);
    addr.edgeId = match.edgeId;
    addr.percent = match.percent;
    addr.side = match.side;
    return RouteServer.NO_ERROR;
  }

  private static String geocodeError(int code)
  {
    return (code == RouteServer.CANNOT_GEOCODE_START_LOCATION || code == RouteServer.MULTIPLE_MATCH_START_LOCATION
            ? "start" : "end") + "_location " + (code == RouteServer.MULTIPLE_MATCH_START_LOCATION
            || code == RouteServer.MULTIPLE_MATCH_END_LOCATION ? "has multiple geocode matches" : "could not be geocoded");
  }

  private static XMLDocument parse(String xmlRequest) throws Exception
  {
    DOMParser parser = new DOMParser();
    parser.setValidationMode(0);
    // External entities and DTDs are read as empty text; nothing is fetched from files or hosts.
    parser.setEntityResolver(new EntityResolver()
    {
      public InputSource resolveEntity(String publicId, String systemId)
      {
        return new InputSource(new StringReader(""));
      }
    });
    parser.parse(new StringReader(xmlRequest));
    return parser.getDocument();
  }
}
