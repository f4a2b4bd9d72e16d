package oracle.spatial.router.server;

import java.io.Serializable;

/**
 * The answer to a BatchRouteRequest: one RouteResult per destination, in the request's units.
 */
public class BatchRouteResponse implements Serializable
{
  public long            id;
  public String          distanceUnit;
  public String          timeUnit;
  public RouteResult []  resultArray;

  public BatchRouteResponse()
  {
  }

  /**
   * The route to one destination: its id, a RouteServer status code, and distance and time,
   * -1 when there is no route.
   */
  public static class RouteResult implements Serializable
  {
    public long    id;
    public int     errorCode;
    public double  distance;
    public double  time;

    public RouteResult()
    {
    }
  }
}
