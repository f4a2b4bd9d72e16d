/*
 * Serializable result of one route: id, step count, total distance and time, optional per-step
 * segments and optional whole-route geometry. The constructors differ only in how many of segments
 * and routeGeometry they fill, leaving the rest null. The unit strings stay at "mile" and "minute"
 * unless assigned directly. toString builds a readable summary from these fields and from each
 * segment's own toString.
 */
package oracle.spatial.router.server;

import java.io.Serializable;

import oracle.spatial.geometry.JGeometry;

public class RouteResponse implements Serializable
{
  static final long serialVersionUID = 5463904192238800083L;

  public int                 id;
  public int                 stepCount;
  public double              distance;
  public double              time;
  public String              language = "English";
  public String              distanceUnit = "mile";
  public String              timeUnit = "minute";
  /**
   * Null when no segment breakdown was built; toString reports that case instead of listing
   * segments.
   */
  public RouteSegment []     segments = null;
  public JGeometry        routeGeometry = null;

  public RouteResponse(int                  _id,
                       int                  _stepCount, 
                       double               _distance,
                       double               _time)
  {
    id                           = _id;
    stepCount                    = _stepCount; 
    distance                     = _distance;
    time                         = _time;
    segments                     = null;
    routeGeometry                = null;
  }

  public RouteResponse(int                  _id,
                       int                  _stepCount, 
                       double               _distance,
                       double               _time, 
                       RouteSegment []      _segments)
  {
    id                           = _id;
    stepCount                    = _stepCount;
    distance                     = _distance;
    time                         = _time;
    segments                     = _segments;
    routeGeometry                = null;
  }

  public RouteResponse(int                  _id,
                       int                  _stepCount, 
                       double               _distance,
                       double               _time, 
                       RouteSegment []      _segments,
                       JGeometry         _routeGeometry)
  {
    id                           = _id;
    stepCount                    = _stepCount;
    distance                     = _distance;
    time                         = _time;
    segments                     = _segments;
    routeGeometry                = _routeGeometry;
  }

  public int getID()
  {
    return(id);
  }

  public int getStepCount()
  {
    return(stepCount);
  }

  public double getDistance()
  {
    return(distance);
  }

  public double getTime()
  {
    return(time);
  }

  public RouteSegment[] getRouteSegments()
  {
    return(segments);
  }

  public JGeometry getRouteGeometry()
  {
    return(routeGeometry);
  }

  public String toString()
  {
    String result;
    int intDistance, intDecimal, intTime;

    result = "RouteResponse " + id + ": ";
    // The step count is omitted when zero or negative, and it is pluralized only above one.
    if (stepCount > 0)
    {
      result += stepCount + " step";
      if (stepCount > 1)
        result += "s";
      result += ", ";
    }

    // Prints one decimal by splitting off the fraction and rounding it to tenths; for 2.97 the
    // tenth rounds to 10, so it carries to give 3.0 rather than 2.10.
    intDistance = (int) distance;
    intDecimal = (int) Math.round((distance - intDistance) * 10);
    if (intDecimal == 10) { intDistance++; intDecimal = 0; }

    result += intDistance + "." + intDecimal + " " + distanceUnit;
    // distanceUnit must be non-null here; "km" is never pluralized, and other units are pluralized
    // from 1.05 up.
    if (!distanceUnit.equals("km") && distance >= 1.05)
      result += "s";

    // Time is rounded to a whole number, and the plural starts at 1.5 because that is where
    // rounding first reaches 2.
    intTime = (int) Math.round(time);
    result += " in " + intTime + " " + timeUnit;
    if (time >= 1.5)
      result += "s";

    if (segments == null)
    {
      result += "\nNo route segment in routing result";
    }
    else
    {
      for (int i = 0; i < segments.length; i++)
        result += "\n" + segments[i];
    }

    // Only the point count of the geometry is printed, not its coordinates.
    if (routeGeometry != null)
      result += "\nRoute geometry: " + routeGeometry.getNumPoints() + " points";

    return(result);
  }

}
