package oracle.spatial.router.test;

/**
 * Prints compass directions and turn maneuvers for sample segments. Longitude and latitude are
 * used directly as planar x and y.
 */
public class VerifyDirectionCalculations
{
    public static class EdgeSegment
    {
        double startx;
        double starty;
        String start_str;

        double endx;
        double endy;
        String end_str;

        public EdgeSegment(double startx, double starty, String start_str,
                           double endx, double endy, String end_str)
        {
            this.startx = startx;
            this.starty = starty;
            this.start_str = start_str;

            this.endx = endx;
            this.endy = endy;
            this.end_str = end_str;
        }
    }

    /**
     * Maps a segment's heading to one of eight compass names, each 45 degrees wide and centered on
     * its axis. atan2 measures counterclockwise from east, so north is 90. The boundary values
     * 22.5, 67.5, 112.5 and 157.5 (and their negatives) fall to the diagonal names. A zero-length
     * segment gives atan2(0,0) = 0, i.e. "east". Example: Washington to Bethesda has deltax
     * -0.08803 and deltay 0.10143, about 131 degrees, so "northwest".
     */
    private static String getDirectionOfEdgeSegment(EdgeSegment e)
    {
        double deltax = e.endx - e.startx;
        double deltay = e.endy - e.starty;

        double angle = Math.atan2(deltay, deltax);

        // now, convert to degrees
        angle = (angle * 180.0) / Math.PI;

        // figure out the direction based on the angle
        String direction = null; 

        if (angle > -22.5 && angle < 22.5)            // E  (-22.5 to 22.5)
            direction = "east";
        else if (22.5 <= angle && angle <= 67.5)      // NE (22.5 to 67.5)
            direction = "northeast"; 
        else if (67.5 < angle && angle < 112.5)       // N  (67.5 to 112.5)
            direction = "north";
        else if (112.5 <= angle && angle <= 157.5)    // NW (112.5 to 157.5)
            direction = "northwest";
        else if (157.5 < angle || angle < -157.5)     // W  (157.5 to -157.5)
            direction = "west";
        else if (-157.5 <= angle && angle <= -112.5)  // SW (-157.5 to -112.5)
            direction = "southwest";
        else if (-112.5 < angle && angle < -67.5)     // S  (-112.5 to -67.5)
            direction = "south";
        else if (-67.5 <= angle && angle <= -22.5)    // SE (-67.5 to -22.5)
            direction = "southeast";

        return direction;
    }

    // compute the angle in the following range: (-180,180]
    private static double getAngleBetweenEdgeSegments(EdgeSegment d1, 
                                                      EdgeSegment d2)
        throws Exception
    {
        // The result is the change of heading from d1 to d2, positive when turning
        // counterclockwise (left). Example: a segment heading east followed by one heading north
        // gives 90 - 0 = 90. The shared point is checked with exact double equality, so chained
        // segments must use identical coordinates.
        double x1 = d1.endx - d1.startx;
        double y1 = d1.endy - d1.starty;
        double x2 = d2.endx - d2.startx;
        double y2 = d2.endy - d2.starty;

        // first, ensure that it is possible for two edges to form an angle,
        // i.e. they share an endpoint
        if (d1.endx != d2.startx || d1.endy != d2.starty)
            throw new Exception
                ("Severe error: endpoint of fromSegment does not match " +
                 "startpoint of toSegment!");

        // now compute angle
        double angle = (Math.atan2(y2,x2)) - (Math.atan2(y1,x1));

        // convert to degrees
        angle = (angle * 180) / (Math.PI);

        // convert to (-180,180]
        if (angle <= -180)
            angle += 360;
        if (angle > 180)
            angle -= 360;

        // A difference of two atan2 results lies in [-360, 360], so one adjustment is enough.
        // Example: headings 170 then -170 give -340, plus 360 = 20.
        return angle;
    }

    // we assume that the angle passed in makes sense for the given metric,
    // i.e. (-180,180], for when negative is turning right and positive is
    // turning left
    private static String getManeuverFromAngle(double angle)
        throws Exception
    {
        // Each boundary belongs to the larger turn: 15, 45 and 135 give slight, normal and sharp
        // left; -15, -45 and -135 give slight, normal and sharp right. Only an input of exactly
        // 180 reaches the u-turn branch.
        String maneuver = null;
        // Assume both angles here are in the metric (-180,180]
        // Method: split into four cases:
        // Case 1: Driving relatively straight.. degrees off starting 
        //         direction is between -15 and 15. (stay straight)
        // Case 2: Turning left.. degrees off starting direction is 
        //         between 15 and 180. (turn left)
        // Case 3: U-turn. Degrees off starting direction is 180. (make u turn)
        // Case 4: Turning right.. degrees off starting direction is 
        //         between -15 and -180. (turn right)

        if (angle > -15 && angle < 15)
            maneuver = "stay straight";
        else if (angle >= 15 && angle < 45)
            maneuver = "turn slight left";
        else if (angle >= 45 && angle < 135)
            maneuver = "turn left";
        else if (angle >= 135 && angle < 180)
            maneuver = "turn sharp left";
        else if (angle <= -15 && angle > -45)
            maneuver = "turn slight right";
        else if (angle <= -45 && angle > -135)
            maneuver = "turn right";
        else if (angle <= -135 && angle > -180)
            maneuver = "turn sharp right";
        else // must be 180 or -180
            maneuver = "make u turn";

        return maneuver;
    }

    public static void main(String[] args)
        throws Exception
    {
        // Segments that share a city name also reuse the same coordinate literals, which
        // getAngleBetweenEdgeSegments requires.
        EdgeSegment[] e = new EdgeSegment[9];

        e[0] = new EdgeSegment(-122.2344,37.46115,"Redwood City",
                               -122.4007,37.79174,"San Francisco");
        e[1] = new EdgeSegment(-122.4007,37.79174,"San Francisco",
                               -118.2488,33.97404,"Los Angeles");
        e[2] = new EdgeSegment(-122.2344,37.46115,"Redwood City",
                               -73.98933,40.73138,"New York");
        e[3] = new EdgeSegment(-73.98933,40.73138,"New York",
                               -97.71443,30.23038,"Austin");
        e[4] = new EdgeSegment(-97.71443,30.23038,"Austin",
                               -71.05344,42.36097,"Boston");
        e[5] = new EdgeSegment(-76.99195,38.88158,"Washington",
                               -73.98933,40.73138,"New York");
        e[6] = new EdgeSegment(-73.98933,40.73138,"New York",
                               -71.05344,42.36097,"Boston");
        e[7] = new EdgeSegment(-76.99195,38.88158,"Washington",
                               -77.07998,38.98301,"Bethesda");
        e[8] = new EdgeSegment(-77.07998,38.98301,"Bethesda",
                               -76.99195,38.88158,"Washington");

        for (int i = 0; i < e.length; i++)
            System.out.println
                ("From " + e[i].start_str + " to " + e[i].end_str + ": " + 
                 getDirectionOfEdgeSegment(e[i]));
        
        for (int i = 0; i < e.length; i++)
        {
            for (int j = 0; j < e.length; j++)
            {
                // Segments are paired by name only; a pair with matching names but different
                // coordinates would throw and end main. e[7] and e[8] run Washington to Bethesda
                // and back, so their pairs reverse heading.
                if (e[i].end_str.equals(e[j].start_str))
                {
                    System.out.println
                        ("Turn direction from " + e[i].start_str + " " +
                         "through " + e[i].end_str + " to " + e[j].end_str + 
                         ": " + getManeuverFromAngle
                        (getAngleBetweenEdgeSegments(e[i],e[j])));
                }
            }
        }
    }
}
