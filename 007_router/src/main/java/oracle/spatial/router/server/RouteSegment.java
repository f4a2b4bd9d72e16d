/*
 * Serializable step of a route holding a sequence number, instruction text, distance, optional
 * geometry and optional nested sub-segments, which form a tree through subSegments. toString
 * prints the step and then recurses into each sub-segment.
 */
package oracle.spatial.router.server;

import java.io.Serializable;

import oracle.spatial.geometry.JGeometry;

public class RouteSegment implements Serializable
{
  static final long serialVersionUID = 6565944470205521776L;

  public int                 sequence;
  public String              instruction = null;
  public double              distance;
  /**
   * No constructor sets this, so it stays "mile" unless assigned directly; toString uses it for
   * both the label and the plural rule.
   */
  public String              distanceUnit = "mile";
  public JGeometry        segmentGeometry = null;
  public RouteSegment []     subSegments = null;

  /**
   * Leaves subSegments null, so toString prints no nested lines.
   */
  public RouteSegment(int                   _sequence, 
                      String                _instruction, 
                      double                _distance,
                      JGeometry          _segmentGeometry)
  {
    sequence                     = _sequence;
    instruction                  = _instruction;
    distance                     = _distance;
    segmentGeometry              = _segmentGeometry;
  }

  public RouteSegment(int                   _sequence, 
                      String                _instruction, 
                      double                _distance,
                      JGeometry          _segmentGeometry,
                      RouteSegment []       _subsegments)
  {
    sequence                     = _sequence;
    instruction                  = _instruction;
    distance                     = _distance;
    segmentGeometry              = _segmentGeometry;
    subSegments                  = _subsegments;
  }

  public int getSequence()
  {
    return(sequence);
  }

  public String getInstruction()
  {
    return(instruction);
  }

  public double getDistance()
  {
    return(distance);
  }

  public JGeometry getGeometry()
  {
    return(segmentGeometry);
  }

  public RouteSegment [] getSubSegments()
  {
    return(subSegments);
  }

  public String toString()
  {
    String result;
    int intDistance, intDecimal;

    result = "RouteSegment " + sequence + ": ";
    intDistance = (int) distance;
    // Same tenths rounding as RouteResponse: for 0.96 the tenth rounds to 10 and carries to give
    // 1.0.
    intDecimal = (int) Math.round((distance - intDistance) * 10);
    if (intDecimal == 10) { intDistance++; intDecimal = 0; }
    result += instruction + " (" + intDistance + "." + intDecimal + " " + distanceUnit;
    // The unit gets an "s" only when it is not "km" and the distance is at least 1.05.
    if (distanceUnit.equals("km") || distance < 1.05)
      result += ")";
    else
      result += "s)";
    
    if (segmentGeometry != null)
      result += "\nSegment geometry: " + segmentGeometry.getNumPoints() + " points";

    if (subSegments != null)
    {
      // Each nested segment is prefixed by a newline and two spaces, but only its first line is
      // indented, because the lines inside its own toString carry no prefix.
      for (int i = 0; i < subSegments.length; i++)
        result += "\n  " + subSegments[i];
    }

    return(result);
  }

}
