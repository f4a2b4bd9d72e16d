/*
 * Serializable request that batchRoute answers with one result per end location, each routed from
 * startLocation.
 */
package oracle.spatial.router.server;

import java.io.Serializable;

import oracle.spatial.geocoder.common.GeocoderAddress;

public class BatchRouteRequest implements Serializable
{
  public long                 id;
  public GeocoderAddress      startLocation;
  public GeocoderAddress []   endLocations;
  public boolean              returnDrivingDirections;
  public boolean              sortByDistance;
  public boolean              preGeocodedLocations;
  /**
   * Set to Double.NaN to skip trimming; any other value drops results whose distance is beyond it.
   */
  public double               cutoffDistance;
  public String               routePreference;
  public String               roadPreference;
  public String               language = "English";
  public String               distanceUnit;
  public String               timeUnit;

  /**
   * Must hold one code per end location, and only entries equal to NO_ERROR are routed.
   */
  public int[]                errorCodeArray;
  public BatchRouteRequest()
  {
  }
}
