/*
 * Contract for single and batch route computation, plus the per-route error codes that batch
 * results carry.
 */
package oracle.spatial.router.server;

public interface RouteServer
{
  /**
   * batchRoute copies these codes from the request and adds CANNOT_COMPUTE_ROUTE itself.
   */
  public static final int NO_ERROR                       = 0;      
  public static final int CANNOT_GEOCODE_START_LOCATION  = 1;
  public static final int CANNOT_GEOCODE_END_LOCATION    = 2;
  public static final int MULTIPLE_MATCH_START_LOCATION  = 11;
  public static final int MULTIPLE_MATCH_END_LOCATION    = 12;
  public static final int CANNOT_COMPUTE_ROUTE           = 21;

   
  public RouteResponse route   (RouteRequest requestobj)      throws RouteServerException;

  public BatchRouteResponse batchRoute(BatchRouteRequest requestobj) throws RouteServerException;
}
