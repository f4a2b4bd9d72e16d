package oracle.spatial.elocation.webpage;

import java.net.URLEncoder;

import javax.servlet.ServletRequest;

/**
 * Backs a page that computes directions between a start address and an end address.
 * The page submits both addresses together with the values that were last verified.
 * {@link #verifyAddress()} geocodes changed addresses and fetches a small map around each,
 * {@link #resolveAddresses()} only geocodes them, and {@link #getDirection()} computes the route.
 * @see MapPage
 */
public class DirectionPage
{
  /**
   * Request types, taken from the "operation" parameter in initialize().
   */
  public final static int UNDEFINED = -1;
  public final static int VERIFY_ADDRESS1 = 0;
  public final static int VERIFY_ADDRESS2 = 1;
  public final static int GET_DIRECTION = 2;
  public final static int GET_MAP = 3;

  public final static int DEFAULT_WIDTH = 500;
  public final static int DEFAULT_HEIGHT = 200;
  public final static int DEFAULT_ZOOM_LEVEL = 7;

  /**
   * These settings are static, so every DirectionPage shares one copy. Each construction and each
   * setImageFormat call replaces the value for all instances.
   */
  static String mapperURL;
  static String imageFormat = "GIF_URL";
  static String geocoderURL;
  static String routerURL;
  static String dataSource;
  static String basemap = "us_base";

  static String proxyHost = null;
  static String proxyPort = null;
  static String proxyUsername = null;
  static String proxyPassword = null;

  int requestType;

  String country, routePreference, roadPreference;
  String[] placeName = new String[2],
           street = new String[2],
           lastline = new String[2],
           mapPlaceName = new String[2],
           mapStreet = new String[2],
           mapLastline = new String[2];
  double[] centerX = new double[2], centerY = new double[2];
  String[] mapURL = new String[2];

  GeocodeResult[] geocodeResult = new GeocodeResult[2];
  RouteResult routeResult = null;

  int width, height;
  String operation;
  double size;

  ElocationMap resultMap = null;

  /**
   * Stores the service settings and reads the operation, the preferences, both addresses, the last
   * verified addresses, the map image URLs and the center points from the request.
   * @param request         The servlet request.
   * @param mapperURL       The map service URL.
   * @param geocoderURL     The geocoder service URL.
   * @param routerURL       The router service URL.
   * @param dataSource      The data source used by later queries.
   * @param basemap         The base map used by later queries.
   * @param proxyHost       The proxy host.
   * @param proxyPort       The proxy port.
   * @param proxyUsername   The proxy user name.
   * @param proxyPassword   The proxy password.
   */
  private void initialize(ServletRequest request, String mapperURL, String geocoderURL, String routerURL, String dataSource, String basemap,
                          String proxyHost, String proxyPort, String proxyUsername, String proxyPassword)
  {
    this.mapperURL = mapperURL;
    this.geocoderURL = geocoderURL;
    this.routerURL = routerURL;
    this.dataSource = dataSource;
    this.basemap = basemap;
    this.proxyHost = proxyHost;
    this.proxyPort = proxyPort;
    this.proxyUsername = proxyUsername;
    this.proxyPassword = proxyPassword;
    // Known values are GET_DIRECTIONS, VERIFY1, VERIFY2 and MAP_BUTTON. A missing or any other
    // value gives UNDEFINED.
    operation = ElocationUtil.filterScriptTag(request.getParameter("operation"));
    if (operation == null)
      requestType = UNDEFINED;
    else if (operation.equals("GET_DIRECTIONS"))
      requestType = GET_DIRECTION;
    else if (operation.equals("VERIFY1"))
      requestType = VERIFY_ADDRESS1;
    else if (operation.equals("VERIFY2"))
      requestType = VERIFY_ADDRESS2;
    else if (operation.equals("MAP_BUTTON"))
      requestType = GET_MAP;
    else
      requestType = UNDEFINED;

    // A missing preference becomes "" and a given one is upper-cased, so the router always gets a
    // non-null string.
    roadPreference = ElocationUtil.filterScriptTag(request.getParameter("road_pref"));
    if (roadPreference == null)
      roadPreference = "";
    else
      roadPreference = roadPreference.toUpperCase();
    routePreference = ElocationUtil.filterScriptTag(request.getParameter("route_pref"));
    if (routePreference == null)
      routePreference = "";
    else
      routePreference = routePreference.toUpperCase();

    // Index 0 reads the "ad1_"/"map1_" parameters and index 1 reads "ad2_"/"map2_". The "ad"
    // fields are what the user typed. The "map" fields are the address as last verified, and
    // comparing the two tells whether an address changed.
    for (int i = 0; i < 2; i ++)
    {
      placeName[i] = ElocationUtil.filterScriptTag(request.getParameter("ad" + (i + 1) + "_name"));
      street[i] = ElocationUtil.filterScriptTag(request.getParameter("ad" + (i + 1) + "_street"));
      lastline[i] = ElocationUtil.filterScriptTag(request.getParameter("ad" + (i + 1) + "_lastline"));
      mapURL[i] = ElocationUtil.filterScriptTag(request.getParameter("imgURL" + (i + 1)));
      mapPlaceName[i] = ElocationUtil.filterScriptTag(request.getParameter("map" + (i + 1) + "_name"));
      mapStreet[i] = ElocationUtil.filterScriptTag(request.getParameter("map" + (i + 1) + "_street"));
      mapLastline[i] = ElocationUtil.filterScriptTag(request.getParameter("map" + (i + 1) + "_lastline"));
      if (placeName[i] == null)
        placeName[i] = "";
      if (street[i] == null)
        street[i] = "";
      if (lastline[i] == null)
        lastline[i] = "";
      if (mapPlaceName[i] == null)
        mapPlaceName[i] = "";
      if (mapStreet[i] == null)
        mapStreet[i] = "";
      if (mapLastline[i] == null)
        mapLastline[i] = "";
      // "newimages/nomap.jpg" marks that no map exists yet. verifyAddress(int) fetches a map even
      // for an unchanged address while this is the URL.
      if (mapURL[i] == null)
        mapURL[i] = "newimages/nomap.jpg";
    }
    // A missing or malformed center leaves the coordinate at 0.0. Double.parseDouble throws on
    // null and on bad text, and both are swallowed.
    try
    {
      centerX[0] = Double.parseDouble(request.getParameter("centerX1"));
    }
    catch (Exception e)
    {
    }
    try
    {
      centerY[0] = Double.parseDouble(request.getParameter("centerY1"));
    }
    catch (Exception e)
    {
    }
    try
    {
      centerX[1] = Double.parseDouble(request.getParameter("centerX2"));
    }
    catch (Exception e)
    {
    }
    try
    {
      centerY[1] = Double.parseDouble(request.getParameter("centerY2"));
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Construct a DirectionPage object without proxy settings.
   * @param request The servlet request
   * @param serviceURL  The URL used for the mapper, geocoder and router
   * @param dataSource The datasource used by later queries
   * @param basemap The basemap used by later queries
   */
  public DirectionPage(ServletRequest request, String serviceURL, String dataSource, String basemap)
  {
    // One service URL is used for the mapper, the geocoder and the router.
    initialize(request, serviceURL, serviceURL, serviceURL, dataSource, basemap, null, null, null, null);
  }

  /**
   * Construct a DirectionPage object with proxy settings.
   * @param request The servlet request
   * @param serviceURL  The URL used for the mapper, geocoder and router
   * @param dataSource The datasource used by later queries
   * @param basemap The basemap used by later queries
   * @param proxyHost The proxy host
   * @param proxyPort The proxy port
   * @param proxyUsername The proxy user name
   * @param proxyPassword The proxy password
   */
  public DirectionPage(ServletRequest request, String serviceURL, String dataSource, String basemap, String proxyHost, 
                       String proxyPort, String proxyUsername, String proxyPassword)
  {
    initialize(request, serviceURL, serviceURL, serviceURL, dataSource, basemap, proxyHost, proxyPort, proxyUsername, proxyPassword);
  }

  /**
   * Sets the image format used for the maps.
   * @param imageFormat The format of the image.
   */
  public void setImageFormat(String imageFormat)
  {
    this.imageFormat = imageFormat;
  }

  /**
   * Verifies address 1 and address 2 and fetches a map around each valid address.
   */
  public void verifyAddress()
  {
    verifyAddress(0);
    verifyAddress(1);
  }

  /**
   * Resolves Addresses
   */
  public void resolveAddresses()
  {
    resolveAddress(0);
    resolveAddress(1);
  }

  /**
   * Computes the route between the two addresses, verifying them first if needed. Nothing is computed
   * if an address cannot be resolved; if both addresses are at the same point, the route result
   * holds an error message.
   */
  public void getDirection()
  {
    // Each address gets one verification attempt. If it is still unresolved afterwards, the method
    // returns and routeResult stays null.
    for (int i = 0; i < 2; i++)
    {
      if (!addressIsResolved(i))
        verifyAddress(i);
      if (!addressIsResolved(i)) return;
    }
    // Exact double comparison of the two centers, as set by the geocoder or read from the request.
    if ((centerX[0] == centerX[1]) && (centerY[0] == centerY[1]))
    {
      routeResult = new RouteResult("Start address and end address are the same!");
      return;
    }
    // The router takes imageFormat before the proxy settings, as the ElocationMapper constructor below.
    ElocationRouter router = new ElocationRouter(routerURL, dataSource, basemap, imageFormat, proxyHost, 
                                                 proxyPort, proxyUsername, proxyPassword);
    routeResult = router.getDirection(roadPreference, routePreference, placeName[0], street[0], lastline[0],
                                      placeName[1], street[1], lastline[1]);
  }

  /**
   * Verify an address by using a geocoder and if the address is valid, its neighborhood map is generated.
   * @param i The index of the address. It is 0 for address 1 and 1 for address 2.
   */
  private void verifyAddress(int i)
  {
    // An address with neither a place name nor a last line is skipped. A street alone is not
    // enough to geocode.
    if ((placeName[i] == null || placeName[i].equals("")) && (lastline[i] == null || lastline[i].equals("")))
      return;
    else if (placeName[i].equals(mapPlaceName[i]) && street[i].equals(mapStreet[i]) &&
        lastline[i].equals(mapLastline[i]) && (mapURL[i] != null && !mapURL[i].equals("newimages/nomap.jpg")))
      return;
    else if (!placeName[i].equals(mapPlaceName[i]) || !street[i].equals(mapStreet[i]) ||
             !lastline[i].equals(mapLastline[i]))
    {
      // The geocoder runs only when the typed address differs from the last verified one. An
      // unchanged address that lacks a map goes straight to mapping with its stored center.
      ElocationGeocoder geocoder = new ElocationGeocoder(geocoderURL, proxyHost, proxyPort, proxyUsername, proxyPassword);
      geocodeResult[i] = geocoder.resolveAddress("", 
                                                 placeName[i],
                                                 street[i],
                                                 lastline[i]);
      // Anything other than exactly one match leaves the address unresolved. The map fields are
      // not updated and mapURL keeps its old value.
      if (geocodeResult[i] == null || geocodeResult[i].getNumberOfResults() != 1)
        return;
      // The geocoder's normalized address overwrites both the typed and the verified fields. This
      // is what makes addressIsResolved(i) return true afterwards.
      placeName[i] = mapPlaceName[i] = geocodeResult[i].getAddress().getPlaceName();
      street[i] = mapStreet[i] = geocodeResult[i].getAddress().getStreetAddress();
      lastline[i] = mapLastline[i] = geocodeResult[i].getAddress().getLastLineAddress();
      centerX[i] = geocodeResult[i].getCenterX();
      centerY[i] = geocodeResult[i].getCenterY();
    }
    ElocationMapper mapper = new ElocationMapper(mapperURL, dataSource, basemap, imageFormat, proxyHost, proxyPort, proxyUsername, proxyPassword);
    // The map is centered on the address, sized from DEFAULT_ZOOM_LEVEL, and drawn at 500 x 200
    // pixels. The center is passed twice, once as the map center and once as the point of
    // interest.
    ElocationMap map = mapper.getMap(MapPage.level2Size(DEFAULT_ZOOM_LEVEL), DEFAULT_WIDTH, DEFAULT_HEIGHT, centerX[i], centerY[i], centerX[i], centerY[i]);
    // A null URL fails the "mapURL[i] != null" test above, so the next verification fetches the
    // map again.
    if (map == null)
      mapURL[i] = null;
    else
      mapURL[i] = map.getMapImageURL();
  }

  /**
   * Resolve an address by using a geocoder
   * @param i The index of the address. It is 0 for address 1 and 1 for address 2.
   */
  private void resolveAddress(int i)
  {
    // Works like verifyAddress(int) but never fetches a map. An unchanged address is returned
    // early whatever its map URL is.
    if ((placeName[i] == null || placeName[i].equals("")) && (lastline[i] == null || lastline[i].equals("")))
      return;
    else if (placeName[i].equals(mapPlaceName[i]) && street[i].equals(mapStreet[i]) &&
        lastline[i].equals(mapLastline[i]))
      return;
    ElocationGeocoder geocoder = new ElocationGeocoder(geocoderURL, proxyHost, proxyPort,
                                                       proxyUsername, proxyPassword);
    geocodeResult[i] = geocoder.resolveAddress("",
                                               placeName[i],
                                               street[i],
                                               lastline[i]);
    if (geocodeResult[i] == null || geocodeResult[i].getNumberOfResults() != 1)
      return;
    placeName[i] = mapPlaceName[i] = geocodeResult[i].getAddress().getPlaceName();
    street[i] = mapStreet[i] = geocodeResult[i].getAddress().getStreetAddress();
    lastline[i] = mapLastline[i] = geocodeResult[i].getAddress().getLastLineAddress();
    centerX[i] = geocodeResult[i].getCenterX();
    centerY[i] = geocodeResult[i].getCenterY();
  }

  /**
   * Gets the type of this request, taken from the "operation" parameter.
   * @return The type of this request. It can be UNDEFINED, VERIFY_ADDRESS1, VERIFY_ADDRESS2, GET_DIRECTION, GET_MAP
   */
  public int getRequestType()
  {
    return requestType;
  }

  /**
   * Checks whether an address is filled in and matches the last verified address.
   * @param i The index of the address. It is 0 for address 1 and 1 for address 2.
   * @return true - the address is resolved. false - the address is not resolved.
   */
  public boolean addressIsResolved(int i)
  {
    // Comparisons here are trimmed while verifyAddress(int) compares untrimmed text. For example,
    // "Boston " counts as resolved here but would be geocoded again there. An index other than 0
    // or 1 throws ArrayIndexOutOfBoundsException.
    if ((placeName[i].trim().length() == 0) && (lastline[i].trim().length() == 0))
      return false;
    if (!placeName[i].trim().equals(mapPlaceName[i].trim()) ||
        !street[i].trim().equals(mapStreet[i].trim()) ||
        !lastline[i].trim().equals(mapLastline[i].trim()))
      return false;
    return true;
  }

  /**
   * Gets the geocode result from this object. The result is null if the address was not geocoded.
   * @param i The index of the address. It is 0 for address 1 and 1 for address 2.
   * @return The geocoder result associated to this request.
   */
  public GeocodeResult getGeocodeResult(int i)
  {
    return geocodeResult[i];
  }

  /**
   * Gets the non-MIME place name of an address.
   * @param i The index of the address. It is 0 for address 1 and 1 for address 2.
   * @return The place name of an address.
   */
  public String getPlaceName(int i)
  {
    return placeName[i];
  }

  /**
   * Gets the non-MIME street address of an address.
   * @param i The index of the address. It is 0 for address 1 and 1 for address 2.
   * @return The street address of an address.
   */
  public String getStreet(int i)
  {
    return street[i];
  }

  /**
   * Gets the non-MIME lastline address of an address.
   * @param i The index of the address. It is 0 for address 1 and 1 for address 2.
   * @return The lastline address of an address.
   */
  public String getLastLine(int i)
  {
    return lastline[i];
  }

  /**
   * Gets the MIME place name of an address.
   * @param i The index of the address. It is 0 for address 1 and 1 for address 2.
   * @return The place name of an address.
   */
  public String getMIMEPlaceName(int i)
  {
    // Any exception from encoding yields "" instead of propagating.
    try
    {
      return URLEncoder.encode(placeName[i], "UTF-8");
    }
    catch (Exception e)
    {
    }
    return "";
  }

  /**
   * Gets the MIME street address of an address.
   * @param i The index of the address. It is 0 for address 1 and 1 for address 2.
   * @return The street address of an address.
   */
  public String getMIMEStreet(int i)
  {
    try
    {
      return URLEncoder.encode(street[i], "UTF-8");
    }
    catch (Exception e)
    {
    }
    return "";
  }

  /**
   * Gets the MIME lastline address of an address.
   * @param i The index of the address. It is 0 for address 1 and 1 for address 2.
   * @return The lastline address of an address.
   */
  public String getMIMELastLine(int i)
  {
    try
    {
      return URLEncoder.encode(lastline[i], "UTF-8");
    }
    catch (Exception e)
    {
    }
    return "";
  }

  /**
   * Gets the non-MIME place name of an address in the map.
   * @param i The index of the address. It is 0 for address 1 and 1 for address 2.
   * @return The place name of an address in the map.
   */
  public String getMapPlaceName(int i)
  {
    // The try only catches a bad index, so an index outside 0..1 returns "" instead of throwing.
    try
    {
      return mapPlaceName[i];
    }
    catch (Exception e)
    {
    }
    return "";
  }

  /**
   * Gets the non-MIME street address of an address in the map.
   * @param i The index of the address. It is 0 for address 1 and 1 for address 2.
   * @return The street address of an address in the map.
   */
  public String getMapStreet(int i)
  {
    try
    {
      return mapStreet[i];
    }
    catch (Exception e)
    {
    }
    return "";
  }

  /**
   * Gets the non-MIME lastline address of an address in the map.
   * @param i The index of the address. It is 0 for address 1 and 1 for address 2.
   * @return The lastline address of an address in the map.
   */
  public String getMapLastLine(int i)
  {
    try
    {
      return mapLastline[i];
    }
    catch (Exception e)
    {
    }
    return "";
  }

  /**
   * Gets the MIME place name of an address in the map.
   * @param i The index of the address. It is 0 for address 1 and 1 for address 2.
   * @return The place name of an address in the map.
   */
  public String getMIMEMapPlaceName(int i)
  {
    try
    {
      return URLEncoder.encode(mapPlaceName[i], "UTF-8");
    }
    catch (Exception e)
    {
    }
    return "";
  }

  /**
   * Gets the MIME street address of an address in the map.
   * @param i The index of the address. It is 0 for address 1 and 1 for address 2.
   * @return The street address of an address in the map.
   */
  public String getMIMEMapStreet(int i)
  {
    try
    {
      return URLEncoder.encode(mapStreet[i], "UTF-8");
    }
    catch (Exception e)
    {
    }
    return "";
  }

  /**
   * Gets the MIME lastline address of an address in the map.
   * @param i The index of the address. It is 0 for address 1 and 1 for address 2.
   * @return The lastline address of an address in the map.
   */
  public String getMIMEMapLastLine(int i)
  {
    try
    {
      return URLEncoder.encode(mapLastline[i], "UTF-8");
    }
    catch (Exception e)
    {
    }
    return "";
  }

  /**
   * Gets the value of the center X of this map.
   * @param i The index of the address. It is 0 for address 1 and 1 for address 2.
   * @return The value of the center X of this map.
   */
  public double getCenterX(int i)
  {
    return centerX[i];
  }

  /**
   * Gets the value of the center Y of this map.
   * @param i The index of the address. It is 0 for address 1 and 1 for address 2.
   * @return The value of the center Y of this map.
   */
  public double getCenterY(int i)
  {
    return centerY[i];
  }

  /**
   * Gets the URL of the image associated to an address.
   * @param i The index of the address. It is 0 for address 1 and 1 for address 2.
   * @return The URL of the image associated to an address.
   */
  public String getMapURL(int i)
  {
    return mapURL[i];
  }

  /**
   * Gets the MIME-based URL of the image associated to an address.
   * @param i The index of the address. It is 0 for address 1 and 1 for address 2.
   * @return The MIME-based URL of the image associated to an address.
   */
  public String getMIMEMapURL(int i)
  {
    // mapURL is null after a failed map request. In that case, and if encoding fails, the result
    // is null rather than "".
    if (mapURL[i] == null) return null;
    try
    {
      return URLEncoder.encode(mapURL[i], "UTF-8");
    }
    catch (Exception e)
    {
    }
    return null;
  }

  /**
   * Gets the route result of this request.
   * @return The routing result associated to this request.
   */
  public RouteResult getRouteResult()
  {
    return routeResult;
  }

  /**
   * Gets the route preference of this request.
   * @return The route preference associated to this request.
   */
  public String getRoutePreference()
  {
    return routePreference;
  }

  /**
   * Gets the road preference of this request.
   * @return The road preference associated to this request.
   */
  public String getRoadPreference()
  {
    return roadPreference;
  }
}
