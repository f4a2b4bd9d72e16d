/*
 * Serializable description of one route query: its endpoints, which outputs to return, and its
 * preference and unit strings, with getters for each field and a toString for logging. The default
 * constructor keeps every field initializer. The two constructors that take arguments overwrite
 * only the id, the endpoints and the boolean flags, so the preference, language, unit and map
 * strings always start from their initializers.
 */
package oracle.spatial.router.server;

import java.io.Serializable;

import oracle.spatial.geocoder.common.GeocoderAddress;

public class RouteRequest implements Serializable
{
  /**
   * Fixed so that serialized instances stay readable across builds; changing it makes Java
   * serialization reject objects written earlier.
   */
  static final long serialVersionUID = 2316303413904154114L;

  public int                 id;
  public GeocoderAddress     startLocation = null;
  public GeocoderAddress     endLocation = null;
  public boolean             returnDrivingDirections = true;
  public boolean             returnHierarchicalDirections = true;
  public boolean             returnRouteGeometry = false;
  public boolean             returnSegmentGeometries = false;
  public boolean             returnDetailedGeometry = true;
  public boolean             preGeocodedLocations = false;
  /**
   * route() treats only a case-insensitive "fastest" as the fastest search; any other value,
   * including null, selects the shortest one.
   */
  public String              routePreference = "Fastest";
  /**
   * Only a case-insensitive "local" selects the local cost functions; other values and null select
   * the highway ones.
   */
  public String              roadPreference = "Highway";
  public String              language = "English";
  public String              distanceUnit = "mile";
  public String              timeUnit = "minute";
  public String              base_map = "us_base";

  /**
   * Leaves both locations null and every flag at its initializer, so hierarchical directions are
   * on.
   */
  public RouteRequest()
  {
    this.id = 1;
  }

  /**
   * Unlike the field initializers, this form switches hierarchical directions and segment
   * geometries off and forces detailed geometry on.
   */
  public RouteRequest(int               _id,
                      GeocoderAddress   _startLocation,
                      GeocoderAddress   _endLocation,
                      boolean           _returnDrivingDirections,
                      boolean           _returnRouteGeometry)
  {
    id                           = _id;
    startLocation                = _startLocation;
    endLocation                  = _endLocation;
    returnDrivingDirections      = _returnDrivingDirections;
    returnHierarchicalDirections = false;
    returnRouteGeometry          = _returnRouteGeometry;
    returnSegmentGeometries      = false;
    returnDetailedGeometry       = true;
  }

  /**
   * Sets every boolean flag explicitly; only the id, endpoints and flags come from arguments.
   */
  public RouteRequest(int               _id,
                      GeocoderAddress   _startLocation,
                      GeocoderAddress   _endLocation,
                      boolean           _returnDrivingDirections,
                      boolean           _returnHierarchicalDirections,
                      boolean           _returnRouteGeometry,
                      boolean           _returnSegmentGeometries,
                      boolean           _returnDetailedGeometry)
  {
    id                           = _id;
    startLocation                = _startLocation;
    endLocation                  = _endLocation;
    returnDrivingDirections      = _returnDrivingDirections;
    returnHierarchicalDirections = _returnHierarchicalDirections;
    returnRouteGeometry          = _returnRouteGeometry;
    returnSegmentGeometries      = _returnSegmentGeometries;
    returnDetailedGeometry       = _returnDetailedGeometry;
  }

  public int getID()
  {
    return(id);
  }

  public GeocoderAddress getStartLocation()
  {
    return(startLocation);
  }

  public GeocoderAddress getEndLocation()
  {
    return(endLocation);
  }

  public boolean drivingDirsRequested()
  {
    return(returnDrivingDirections);
  }

  public boolean hierarchicalDirsRequested()
  {
    return(returnHierarchicalDirections);
  }

  public boolean routeGeomRequested()
  {
    return(returnRouteGeometry);
  }

  public boolean segGeomsRequested()
  {
    return(returnSegmentGeometries);
  }

  public boolean detailedGeomRequested()
  {
    return(returnDetailedGeometry);
  }

  public String getRoutePreference()
  {
    return(routePreference);
  }

  public String getRoadPreference()
  {
    return(roadPreference);
  }

  public String getLanguage()
  {
    return(language);
  }

  public String getDistanceUnit()
  {
    return(distanceUnit);
  }

  public String getTimeUnit()
  {
    return(timeUnit);
  }

  /**
   * Lists only the driving-direction, route-geometry and segment-geometry flags that are true; the
   * hierarchical and detailed flags are not printed.
   */
  public String toString()
  {
    String result;

    result = "RouteRequest " + id + ": ";
    result += "\nStart location: " + startLocation;
    result += "\nEnd location: " + endLocation;
    
    if (returnDrivingDirections)
      result += "\nDriving directions requested";
    if (returnRouteGeometry)
      result += "\nRoute geometry requested";
    if (returnSegmentGeometries)
      result += "\nSegment geometries requested";

    result += "\nRoute preference: " + routePreference + ", Road preference: " + roadPreference + ", language: " + 
      language + ", Distance unit: " + distanceUnit + ", Time unit: " + timeUnit;

    return(result);
  }

}
