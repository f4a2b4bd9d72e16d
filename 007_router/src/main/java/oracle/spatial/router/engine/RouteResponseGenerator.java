/*
 * Turns a computed route, given as an ordered array of edge segments with total distance and time
 * plus the source and destination loci, into a RouteResponse shaped by a RouteRequest.
 * generateRouteResponse converts the totals into the requested units, then optionally builds a
 * line geometry, and optionally builds driving directions. The geometry comes either from per-edge
 * geometries fetched in one database call and trimmed at the source and destination percentages,
 * or from the edge endpoints alone. Directions start with one database call that fills street
 * names, ramp end link ids and exit strings per edge. getManeuvers walks the edges into
 * ManeuverStep objects, and mergeLowLevelManeuvers coalesces them; generateHighLevelManeuvers can
 * group these into summary steps that carry the low-level steps as sub-segments. All text comes
 * from RoutingTextMessages arrays indexed by the shared language field.
 */
package oracle.spatial.router.engine;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.StringTokenizer;

import oracle.jdbc.driver.OracleCallableStatement;
import oracle.spatial.router.server.RouteRequest;
import oracle.spatial.router.server.RouteResponse;
import oracle.spatial.router.server.RouteSegment;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.CHAR;
import oracle.sql.Datum;
import oracle.sql.NUMBER;

/**
 * Produces a route response object from the route data and the RouteRequest object.
 */
public class RouteResponseGenerator {

    /**
     * Only computeDetailedGeometry reads the loci, through getPercent. clipSegmentCoords clamps
     * that value into 0..1 and multiplies it by edge length, so it acts as the fraction of the
     * first or last edge where the route starts or ends.
     */
    private Locus sourceLocus;          // the source point Locus object
    private Locus destinationLocus;     // the destination point Locus object

    /**
     * Index into every RoutingTextMessages array used here. Nothing in this code assigns it after
     * the initializer, so every lookup uses entry 0.
     */
    private int language = 0;

    /**
     * Edges in route order. Several methods index element 0 without checking, so geometry output
     * needs at least one edge. The turn-angle code throws if one edge's end point differs from the
     * next edge's start point.
     */
    private EdgeSegment[] edgeSegments;  // edge segments along the route
    /**
     * convertDistance and convertTime pass these through unchanged for "meter" and "second", so
     * both totals are handled as meters and seconds.
     */
    private float totalDistance;         // total distance of the route in DB unit
    private float totalTime;             // total time for this route in DB unit

    /**
     * Only stores the references, with the array kept as given. All work is deferred to
     * generateRouteResponse, which may be called for different requests.
     */
    public RouteResponseGenerator(Locus sourceLocus,
                                  Locus destinationLocus,
                                  EdgeSegment[] edgeSegments,
                                  float totalDistance,
                                  float totalTime)
    {
        this.sourceLocus = sourceLocus;
        this.destinationLocus = destinationLocus;
        this.edgeSegments = edgeSegments;
        this.totalDistance = totalDistance;
        this.totalTime = totalTime;
    }

    /**
     * Generates a RouteResponse object corresponding to this request.
     *
     * @param   request  The route request.
     * @param   connection  A JDBC connection to the database.
     *
     * @return  The RouteResponse object.
     */
    public RouteResponse generateRouteResponse(RouteRequest request,
                                               Connection connection,
                                               ArrayDescriptor edgeInfoPartitionSelector_ArrayDescriptor)
    {
        // A missing request or connection yields null instead of an exception, so callers must
        // check the result.
        if (request == null || connection == null)
        {
            return null;
        }

        // convert total distance and total time from meters and seconds to the actual units
        // specified in the route request, according to needs

        String distanceUnit = request.distanceUnit == null ? "mile" : request.distanceUnit.toLowerCase();
        // Missing units default to miles and minutes. Lowercasing lets "KM" or "Hour" match the
        // exact lowercase strings tested by the convert methods.
        String timeUnit = request.timeUnit == null ? "minute" : request.timeUnit.toLowerCase();

        // Units are converted before any database work, so an unknown unit aborts with a
        // RoutingEngineException before a statement is prepared. For example, 16093 meters with
        // "mile" gives 10.0.
        double totalDistance_convertedUnit = convertDistance(this.totalDistance, distanceUnit);
        double totalTime_convertedUnit = convertTime(this.totalTime, timeUnit);
        JGeometry geometry = null;
        // geometry stays null unless requested. The detailed path issues a database call, while
        // the non-detailed path uses only coordinates already held by the edge segments.
        if (request.returnRouteGeometry)  // return geometry of the route
        {
            if (request.returnDetailedGeometry)   // detailed, using edge geometries retrieved from DB
            {
                geometry = computeDetailedGeometry(connection, edgeInfoPartitionSelector_ArrayDescriptor);
            }
            else  // non-detailed, just using the end points of the edges
            {
                geometry = computeNonDetailedGeometry();
            }
        }

        int numSegments = 0;
        RouteSegment[] segments = null;

        // Driving directions cost a second database round trip through getManeuvers, and the
        // response's segment count is the length of the returned array.
        if (request.returnDrivingDirections)   // return driving directions
        {
            segments = computeRouteSegments(connection,
                                            request.returnHierarchicalDirections,
                                            edgeInfoPartitionSelector_ArrayDescriptor,
                                            distanceUnit, timeUnit);
            numSegments = segments.length;
        }

        // The unit strings are attached after construction so the client can read which units the
        // converted totals and segment distances use.
        RouteResponse response = new RouteResponse((request.id),
                                                   numSegments,
                                                   totalDistance_convertedUnit,
                                                   totalTime_convertedUnit,
                                                   segments,
                                                   geometry);
        response.distanceUnit = distanceUnit;
        response.timeUnit = timeUnit;
        return response;
    }

    // convert distance to the specified unit.
    private double convertDistance(double originalDistance, String unit)
    {
        // Only the exact strings "meter", "mile" and "km" are accepted, so callers must pass the
        // lowercased form produced in generateRouteResponse.
        if (unit.equals("meter"))
        {
            return originalDistance;
        }
        else if (unit.equals("mile"))
        {
            // 1609.3 meters per mile. For example, 3218.6 meters becomes 2.0 miles.
            return originalDistance/1609.3;
        }
        else if (unit.equals("km"))
        {
            return originalDistance/1000;
        }

        // Any other unit string ends here. RoutingEngineException is thrown without a throws
        // clause, so it is unchecked and propagates out of generateRouteResponse.
        throw new RoutingEngineException("[REE-0103: invalid value for distanceUnit!!!]");
    }

    // convert time to the specified unit.
    private double convertTime(double originalTime, String unit)
    {
        if (unit.equals("second"))
        {
            return originalTime;
        }
        else if (unit.equals("minute"))
        {
            // For example, 150 seconds becomes 2.5 minutes, and 150 seconds in "hour" becomes
            // about 0.0417.
            return originalTime/60;
        }
        else if (unit.equals("hour"))
        {
            return originalTime/3600;
        }

        // An unrecognised time unit is rejected the same way as a bad distance unit.
        throw new RoutingEngineException("[REE-0104: invalid value for timeUnit!!!]");
    }

    /**
     * Computes a detailed geometry of the route that matches the road data.  This is done by retrieving
     * each road edge's geometry and concatenating them, instead of just joining the end points.
     *
     */
    private JGeometry computeDetailedGeometry(Connection connection,
                                                 ArrayDescriptor edgeInfoPartitionSelector_ArrayDescriptor)
    {
        // call sdo_router_partition.get_geometry_info(edge_ids)
        java.sql.CallableStatement cstmt = null;
        // Filled from the function's integer return value: the count of numbers in the flattened
        // list in out parameter 3.
        int numCoordinates = 0;
        double coordArrInXY[] = null;

        // One ordinate array per edge, filled only on the multi-edge path and concatenated at the
        // end. Its length matches edgeSegments, so the edge count must not change between the call
        // and the parsing.
        double segmentCoordArr[][] = new double[this.edgeSegments.length][];

        try
        {
            // prepare call to router package
            cstmt = connection.prepareCall("{ ? = call SDO_ROUTER_PARTITION.get_geometry_info(?, ?) } ");

            // set edge id array
            ARRAY edgeIdArray_array = null;
            // Edge ids are wrapped as NUMBER in route order. The list parsing below relies on the
            // function returning edge geometries in this same order.
            NUMBER[] edgeArr = new NUMBER[this.edgeSegments.length];
            for (int i=0; i<this.edgeSegments.length; i++)
            {
                edgeArr[i] = new NUMBER(this.edgeSegments[i].getEdgeID());
            }

            // construct ARRAY for edge id list
            edgeIdArray_array = new ARRAY(edgeInfoPartitionSelector_ArrayDescriptor,
                                          connection, edgeArr);

            // The function returns the number count as its value (placeholder 1), takes the id
            // array as placeholder 2, and writes the flattened numbers into placeholder 3. Out
            // parameters are registered before execution as JDBC requires.
            cstmt.registerOutParameter(3, Types.ARRAY, "MDSYS.SDO_LIST_TYPE");
            cstmt.registerOutParameter(1, Types.INTEGER);
            ((OracleCallableStatement)cstmt).setARRAY(2, edgeIdArray_array);

            // execute the statement
            cstmt.executeUpdate();

            // Only the first numCoordinates entries of the returned list are copied. The list is
            // parsed as, for each edge, a length entry followed by that many ordinates, as x,y
            // pairs.
            numCoordinates = cstmt.getInt(1);
            coordArrInXY = new double[numCoordinates];

            // retrieve the geometry info
            ARRAY coordArr = ((OracleCallableStatement)cstmt).getARRAY(3);
            // Each element is cast to NUMBER, so a non-numeric element would fail with a
            // ClassCastException rather than a SQLException.
            Datum coordArrInDatum[] = coordArr.getOracleArray();
            for (int i=0; i<numCoordinates; i++)
            {
                coordArrInXY[i] = ((NUMBER)coordArrInDatum[i]).doubleValue();
            }
        }
        catch (SQLException se)
        {
            // Database failures are rethrown as the unchecked RoutingEngineException carrying the
            // driver message, so callers see one exception type for all routing errors.
            throw new oracle.spatial.router.engine.RoutingEngineException("[REE-0106: SQLException caught while trying to query edge geometries from database: [" +
                                                                          se.getMessage() + "]]");
        }
        finally
        {
            // Runs on success and failure. If prepareCall threw, cstmt is still null and the
            // resulting NullPointerException is swallowed by the same catch.
            try { cstmt.close(); }
            catch (Exception e) {}
        }

        double clippedCoordArr[];

        // With a single edge, both the source and destination cut apply to the same line. For
        // example, a list of 4, x0, y0, x1, y1 gives numCoordinates 5 and a four-ordinate array
        // clipped between the two percentages.
        if (this.edgeSegments.length == 1)  // only one segment, do not need to concatenate segments
        {
            // a new array for clipping, that skips the leading length entry
            double tmpCoordArr[] = new double[numCoordinates-1];
            for (int i=0; i<numCoordinates-1; i++)
            {
                tmpCoordArr[i] = coordArrInXY[i+1];
            }
            clippedCoordArr = clipSegmentCoords(tmpCoordArr, this.sourceLocus.getPercent(), this.destinationLocus.getPercent());
        }
        else
        {
            // multiple segments, should concatenate segments, making sure that starting point and ending
            // point are cut properly, according to source and destination locus.
            // here I use a two-pass algorithm, first it reads all geometries, clip the first and last ones
            // and count the total number of coordinates to allocate an array for the final geometry.
            // in the second pass, it constructs the geometry by filtering out all the 'elemInfo' info.

            int lastSegmentArrIndex = this.edgeSegments.length - 1;
            // counter is the read position in the flattened list and must always land on an edge's
            // length entry before that edge is read.
            int counter = 0;

            // For example, if the first entry is 6, the first edge has three points. counter moves
            // to 7, the index of the second edge's length entry.
            counter++;  // skip first label of 'elem arr len'
            counter+= ((int)coordArrInXY[0]);  // skip the X,Y pairs for the first edge
            double tmpArr[] = new double[(int)coordArrInXY[0]];
            for (int i=0; i<(int)coordArrInXY[0]; i++)
            {
                tmpArr[i] = coordArrInXY[1+i];
            }

            // The first edge is clipped from the source percentage to its end, so the route starts
            // where the source locus lies on that edge.
            segmentCoordArr[0] = clipSegmentCoords(tmpArr, this.sourceLocus.getPercent(), 1.0d);
            int totalCoordArrLen = segmentCoordArr[0].length;

            // Edges after the first drop their first x,y pair because it duplicates the previous
            // edge's last point. Without this the line string would contain repeated vertices at
            // every joint.
            for (int segmentIndex=1; segmentIndex<this.edgeSegments.length; segmentIndex++)
            {
                // if it is the last one in the sequence, need to clip
                if (segmentIndex == lastSegmentArrIndex)
                {
                    // The last edge is read in full, including its start point, because
                    // clipSegmentCoords needs the whole edge to measure the destination
                    // percentage.
                    int lastEdgeElemArrLen = (int)coordArrInXY[counter++];
                    double lastEdgeArr[] = new double[lastEdgeElemArrLen];
                    for (int i=0; i<lastEdgeElemArrLen; i++)
                    {
                        lastEdgeArr[i] = coordArrInXY[counter++];
                    }
                    // Clipping with start 0 keeps the original first point, so removing the first
                    // two ordinates afterwards removes exactly the shared joint.
                    lastEdgeArr = clipSegmentCoords(lastEdgeArr, 0.0d, this.destinationLocus.getPercent());
                    // For example, a clipped last edge of 6 ordinates contributes 4: its
                    // interpolated end point and one interior vertex.
                    int elemArrLenToCopy = lastEdgeArr.length - 2;
                    segmentCoordArr[lastSegmentArrIndex] = new double[elemArrLenToCopy];
                    for (int i=0; i<elemArrLenToCopy; i++)
                    {
                        segmentCoordArr[lastSegmentArrIndex][i] = lastEdgeArr[i+2];  // skip the shared start point
                    }
                    totalCoordArrLen += segmentCoordArr[lastSegmentArrIndex].length;
                }
                else
                {
                    // The length entry minus 2 is the number of ordinates left after the shared
                    // start point. counter then moves past that pair so the copy starts at the
                    // edge's second point.
                    int thisEdgeElemArrLen = ((int)(coordArrInXY[counter++] - 2));
                    counter += 2;  // skip the shared start point

                    // fill segmentCoordArr for later concatenation
                    segmentCoordArr[segmentIndex] = new double[thisEdgeElemArrLen];
                    for (int i=0; i<thisEdgeElemArrLen; i++)
                    {
                        segmentCoordArr[segmentIndex][i] = coordArrInXY[counter++];
                    }
                    totalCoordArrLen += thisEdgeElemArrLen;
                }
            }

            // Second pass: the total length is known, so one array is allocated and the per-edge
            // arrays are copied in route order.
            clippedCoordArr = new double[totalCoordArrLen];
            counter = 0;
            for (int segArrIdx=0; segArrIdx<this.edgeSegments.length; segArrIdx++)
            {
                for (int i=0; i<segmentCoordArr[segArrIdx].length; i++)
                {
                    clippedCoordArr[counter++] = segmentCoordArr[segArrIdx][i];
                }
            }
        }

        // Built as a two-dimensional line string with SRID 0, so no coordinate system is attached
        // to the route geometry.
        return JGeometry.createLinearLineString(clippedCoordArr, 2, 0);
    }

    /**
     * Clips a segment array to the specified percentages of the actual line.  If the whole line is
     * needed, startPercent should be passed as zero (0) and endPercent be 1.
     *
     */
    private static final double[] clipSegmentCoords(double coords[], double startPercent, double endPercent)
    {
        // An inverted range returns null. The callers here pass either 0 or 1 as one bound.
        if (startPercent > endPercent)
        {
            return null;
        }
        // Percentages are clamped into 0..1, so values outside the line are treated as its ends.
        if (startPercent < 0)
        {
            startPercent = 0;
        }
        if (endPercent > 1)
        {
            endPercent = 1;
        }
        // The full range returns the input array itself, not a copy. Callers then own and may
        // modify that same array.
        if (startPercent == 0 && endPercent == 1)
        {
            return coords;
        }

        // arrays to keep per segment length
        double segmentLength[] = new double[(coords.length/2) - 1];

        // Euclidean length of each piece between consecutive vertices. The cut positions are
        // distances along this polyline, not along a measured or geodetic length.
        double totalLength = 0.0;

        // calculate the total length of the line, as well as the length of each segment
        for (int i=0; i<(coords.length/2) - 1; i++)
        {
            // For example, vertices (0,0),(10,0),(10,10) give segment lengths 10 and 10 and a
            // total of 20.
            double x_diff = coords[2*i+2] - coords[2*i];
            double y_diff = coords[2*i+3] - coords[2*i+1];
            double thisSegLen = Math.sqrt(x_diff*x_diff + y_diff*y_diff);
            segmentLength[i] = thisSegLen;
            totalLength += thisSegLen;
        }

        // Continuing that example, percentages 0.25 and 0.75 give cut distances 5 and 15.
        double startDist = startPercent*totalLength;  // start distance from the beginning of line
        double endDist = endPercent*totalLength;      // end distance from the beginning of line

        double segLenToBeginningOfLine = 0.0d;

        // The loop runs past the segment that contains startDist. The step back below makes
        // startSegmentIndex that segment and sets the running sum to the distance at its start. In
        // the example this gives segment 0 starting at distance 0.
        int startSegmentIndex = 0;
        while (startSegmentIndex < (coords.length/2) - 1
               && segLenToBeginningOfLine < startDist)
        {
            segLenToBeginningOfLine += segmentLength[startSegmentIndex++];
        }
        if (startSegmentIndex > 0)  // adjust the index to point to the first overlapping segment
        {
            startSegmentIndex--;
            segLenToBeginningOfLine -= segmentLength[startSegmentIndex];
        }
        // Offset of the start cut inside its segment, which is 5 in the example.
        double segLenToStartSegment = startDist - segLenToBeginningOfLine;

        // The end search resumes from the start segment with the running sum still at that
        // segment's start, so the end segment is never before the start segment.
        int endSegmentIndex = startSegmentIndex;
        while (endSegmentIndex < (coords.length/2) - 1
               && segLenToBeginningOfLine < endDist)
        {
            segLenToBeginningOfLine += segmentLength[endSegmentIndex++];
        }
        // In the example the loop stops after both segments with a sum of 20. Stepping back gives
        // end segment 1, starting at distance 10, so the end offset is 5.
        if (endSegmentIndex > 0)  // adjust the index to point to the last overlapping segment
        {
            endSegmentIndex--;
            segLenToBeginningOfLine -= segmentLength[endSegmentIndex];
        }
        double segLenToEndSegment = endDist - segLenToBeginningOfLine;

        // Output holds two interpolated end points plus the interior vertices between them. In the
        // example, (1-0+2)*2 gives 6 ordinates.
        double clippedCoords[] = new double[(endSegmentIndex-startSegmentIndex + 2)*2];

        // add the first point
        double lenPerc = segLenToStartSegment/segmentLength[startSegmentIndex];
        // Linear interpolation along the start segment. In the example 5/10 gives the point (5,0).
        clippedCoords[0] = coords[2*startSegmentIndex] + lenPerc*(coords[2*startSegmentIndex+2]-coords[2*startSegmentIndex]);
        clippedCoords[1] = coords[2*startSegmentIndex+1] + lenPerc*(coords[2*startSegmentIndex+3]-coords[2*startSegmentIndex+1]);

        // add the middle points, if any
        for (int i=startSegmentIndex+1; i<=endSegmentIndex; i++)
        {
            // Copies the original vertices that fall strictly between the two cuts. In the example
            // that is (10,0).
            clippedCoords[2*(i-startSegmentIndex)] = coords[2*i];
            clippedCoords[2*(i-startSegmentIndex) + 1] = coords[2*i + 1];
        }

        // add the last point
        lenPerc = segLenToEndSegment/segmentLength[endSegmentIndex];
        // Interpolates along the end segment. In the example 5/10 along (10,0)-(10,10) gives
        // (10,5), so the result is (5,0),(10,0),(10,5).
        clippedCoords[2*(endSegmentIndex - startSegmentIndex + 1)] = coords[2*endSegmentIndex] + lenPerc*(coords[2*endSegmentIndex+2] - coords[2*endSegmentIndex]);
        clippedCoords[2*(endSegmentIndex - startSegmentIndex + 1) + 1] = coords[2*endSegmentIndex + 1] + lenPerc*(coords[2*endSegmentIndex+3] - coords[2*endSegmentIndex + 1]);

        // The result is a new array. Only the full-range case returns the caller's array.
        return clippedCoords;
    }

    /**
     * Computes a non-detailed geometry of the route.  This is done by joining the 'from' and 'to'
     * points of a road edge, instead of using the full edge geometry in the definition.
     *
     */
    private JGeometry computeNonDetailedGeometry()
    {
        // n edges give n+1 points. For example, 3 edges give 8 ordinates: the first edge's start
        // point followed by each edge's end point.
        double routeGeometry_coordinates[] = new double[2*(this.edgeSegments.length + 1)];
        routeGeometry_coordinates[0] = this.edgeSegments[0].getStartX();
        routeGeometry_coordinates[1] = this.edgeSegments[0].getStartY();

        // Each edge's start point is assumed to equal the previous edge's end point, so only end
        // points are added after the first point.
        for (int segmentIndex=0; segmentIndex<this.edgeSegments.length; segmentIndex++)
        {
            routeGeometry_coordinates[2*segmentIndex+2] = this.edgeSegments[segmentIndex].getEndX();
            routeGeometry_coordinates[2*segmentIndex+3] = this.edgeSegments[segmentIndex].getEndY();
        }

        return JGeometry.createLinearLineString(routeGeometry_coordinates, 2, 0);
    }

    /**
     * Internal helper method to return the direction of a road segment.  This can only be used in
     * simple cases that does not consider final direction or complex changes of topology.
     *
     */
    private String getDirectionOfEdgeSegment(EdgeSegment segment)
    {
        // Only the two endpoints are used, so a curved edge reports the direction of its chord.
        double deltaX = segment.getEndX() - segment.getStartX();
        double deltaY = segment.getEndY() - segment.getStartY();
        // atan2 gives mathematical angles, with east at 0 and north at 90 degrees, in the range
        // -180 to 180. For example, a delta of (1,1) gives 45, which is northeast.
        double angle = Math.atan2(deltaY, deltaX) * 180 / Math.PI;

        String directionString = null;

        // Eight 45-degree sectors centred on the compass points. The boundary angles 22.5, 67.5,
        // 112.5 and 157.5 and their negatives fall into the diagonal sectors because those use
        // inclusive comparisons.
        if (angle > -22.5 && angle < 22.5)
        {
            directionString = RoutingTextMessages.EAST[this.language];
        }
        else if (angle >= 22.5 && angle <= 67.5)
        {
            directionString = RoutingTextMessages.NORTHEAST[this.language];
        }
        else if (angle > 67.5 && angle < 112.5)
        {
            directionString = RoutingTextMessages.NORTH[this.language];
        }
        else if (angle >= 112.5 && angle <= 157.5)
        {
            directionString = RoutingTextMessages.NORTHWEST[this.language];
        }
        else if (angle > 157.5 || angle < -157.5)
        {
            // West covers both ends of the atan2 range, including exactly 180, so it needs the OR
            // of two conditions.
            directionString = RoutingTextMessages.WEST[this.language];
        }
        else if (angle >= -157.5 && angle <= -112.5)
        {
            directionString = RoutingTextMessages.SOUTHWEST[this.language];
        }
        else if (angle > -112.5 && angle < -67.5)
        {
            directionString = RoutingTextMessages.SOUTH[this.language];
        }
        else if (angle >= -67.5 && angle <= -22.5)
        {
            directionString = RoutingTextMessages.SOUTHEAST[this.language];
        }

        return directionString;
    }

    /**
     * Internal helper method to return the angle change between two sequential road segments.
     * Positive value means the angle is 'to the left' of the current segment, and negative value
     * means 'to the right'.
     *
     */
    private static double getAngleBetweenEdgeSegments(EdgeSegment fromSegment, EdgeSegment toSegment)
    {
        double fromSegDeltaX = fromSegment.getEndX() - fromSegment.getStartX();
        double fromSegDeltaY = fromSegment.getEndY() - fromSegment.getStartY();

        double toSegDeltaX = toSegment.getEndX() - toSegment.getStartX();
        double toSegDeltaY = toSegment.getEndY() - toSegment.getStartY();

        // Exact floating-point equality is required at the joint. Edges that do not share an
        // identical point abort direction generation with an exception.
        if (fromSegment.getEndX() != toSegment.getStartX() ||
            fromSegment.getEndY() != toSegment.getStartY())
        {
            throw new RoutingEngineException("[REE-0107: Severe error: endpoint of fromSegment does not match startpoint of toSegment!]");
        }

        double fromSegAngle = Math.atan2(fromSegDeltaY, fromSegDeltaX);
        double toSegAngle = Math.atan2(toSegDeltaY, toSegDeltaX);

        // Difference of the two headings in degrees. A positive result is counter-clockwise, which
        // is a left turn.
        double diffAngle = toSegAngle - fromSegAngle;
        double resultAngle = 180*diffAngle/Math.PI;

        // Normalises into the range above -180 up to 180. For example, turning from heading 170 to
        // heading -170 gives -340, which becomes 20, a slight left. Heading 90 to heading 0 gives
        // -90, a right turn.
        if (resultAngle <= -180)
        {
            resultAngle += 360;
        }
        if (resultAngle > 180)
        {
            resultAngle -= 360;
        }
        return resultAngle;
    }

    /**
     * Internal helper method to return the maneuver type string according the angle change, from the text of
     * STAY_STRAIGHT, TURN_SLT_LEFT, TURN_LEFT, TURN_SHP_LEFT, TURN_SLT_RIGHT, TURN_RIGHT, TURN_SHP_RIGHT,
     * MAKE_U_TURN
     */
    private String getManeuverFromAngle(double angle)
    {
        String maneuver = null;

        // For example, -90 falls in the right-turn band and 30 in the slight-left band. Each
        // band's inner limit is inclusive, so exactly 15 is already a slight left.
        if (angle > -15 && angle < 15)
        {
            maneuver = RoutingTextMessages.STAY_STRAIGHT[this.language];
        }
        else if (angle >= 15 && angle < 45)
        {
            maneuver = RoutingTextMessages.TURN_SLT_LEFT[this.language];
        }
        else if (angle >= 45 && angle < 135)
        {
            maneuver = RoutingTextMessages.TURN_LEFT[this.language];
        }
        else if (angle >= 135 && angle < 180)
        {
            // Since getAngleBetweenEdgeSegments never returns -180, only an angle of exactly 180
            // reaches the final U-turn branch.
            maneuver = RoutingTextMessages.TURN_SHP_LEFT[this.language];
        }
        else if (angle <= -15 && angle > -45)
        {
            maneuver = RoutingTextMessages.TURN_SLT_RIGHT[this.language];
        }
        else if (angle <= -45 && angle > -135)
        {
            maneuver = RoutingTextMessages.TURN_RIGHT[this.language];
        }
        else if (angle <= -135 && angle > -180)
        {
            maneuver = RoutingTextMessages.TURN_SHP_RIGHT[this.language];
        }
        else  // can only be 180 or -180, meaning go ahead and come back
        {
            maneuver = RoutingTextMessages.MAKE_U_TURN[this.language];
        }

        return maneuver;
    }

    /**
     * Internal helper method to remove the 'N', 'S', 'E', or 'W' directional indicator at the
     * beginning or at the end of a road name
     */
    private String getBaseName(String roadname)
    {
        // length is taken before any trimming, and only the trailing cut uses it.
        int length = roadname.length();
        if (roadname.endsWith(" " + RoutingTextMessages.N[this.language]) ||
            roadname.endsWith(" " + RoutingTextMessages.S[this.language]) ||
            roadname.endsWith(" " + RoutingTextMessages.E[this.language]) ||
            roadname.endsWith(" " + RoutingTextMessages.W[this.language]))
        {
            // Cuts exactly two characters, so it removes the whole suffix only when the indicator
            // text is one character plus the space. For example, "MAIN ST N" becomes "MAIN ST"
            // with a one-letter indicator.
            roadname = roadname.substring(0, length - 2);
        }

        if (roadname.startsWith(RoutingTextMessages.N[this.language] + " ") ||
            roadname.startsWith(RoutingTextMessages.S[this.language] + " ") ||
            roadname.startsWith(RoutingTextMessages.E[this.language] + " ") ||
            roadname.startsWith(RoutingTextMessages.W[this.language] + " "))
        {
            // Applied after the suffix check, so a name with indicators at both ends loses both.
            // "N MAIN ST S" would become "MAIN ST".
            roadname = roadname.substring(2);
        }

        return roadname;
    }

    /**
     * One line of driving directions. The fields are mutable because the merge passes add later
     * steps' distance and time into an earlier step and may shorten its name.
     */
    private static class ManeuverStep
    {
        /**
         * getManeuvers sets this to the edge index reached after absorbing same-street or ramp
         * edges, which is the last edge the step covered when it was created. computeRouteSegments
         * compares these values to assign low-level steps to high-level ones.
         */
        int startIndex;
        String name = null;
        double distance = 0;      // in meters
        double time = 0;          // in seconds
        String maneuver = null;
        boolean isExit = false;
        String aux = null;        // auxilary info
        /**
         * When true, the street name is left out of the text and aux is printed after the
         * localized "toward" word. When false, the name is printed and aux, if present, goes in
         * parentheses.
         */
        boolean isToward = false; // 'aux' field means direction or exit destination

        public ManeuverStep(int startIndex,
                            String name,
                            double distance,
                            double time,
                            String maneuver,
                            boolean isExit,
                            String aux,
                            boolean isToward)
        {
            this.startIndex = startIndex;
            this.name = name;
            this.distance = distance;
            this.time = time;
            this.maneuver = maneuver;
            this.isExit = isExit;
            this.aux = aux;
            this.isToward = isToward;
        }
    }

    /**
     * Internal method to compute RouteSegment array that represents the driving directions
     *
     */
    private RouteSegment[] computeRouteSegments(Connection connection,
                                                boolean returnHierarchical,
                                                ArrayDescriptor edgeInfoPartitionSelector_ArrayDescriptor,
                                                String distanceUnit,
                                                String timeUnit)
    {
        ArrayList maneuversLowLevel = null;
        ArrayList maneuversHighLevel = null;

        // Low-level steps are always computed first, because the hierarchical output is derived
        // from them and uses them as sub-segments.
        ArrayList maneuvers = getManeuvers(connection, edgeInfoPartitionSelector_ArrayDescriptor); // low level point-to-point maneuvers
        if (maneuvers == null || maneuvers.size() <= 0)
        {
            return null;
        }

        // In hierarchical mode the top-level segments are the summary steps, and the low-level
        // list is kept for filling each summary's sub-segments.
        if (returnHierarchical)
        {
            maneuversLowLevel = maneuvers;
            maneuversHighLevel = generateHighLevelManeuvers(maneuvers);
            maneuvers = maneuversHighLevel;
        }

        // Each step becomes one segment numbered from 1. The segment geometry is always null here.
        RouteSegment[] segments = new RouteSegment[maneuvers.size()];

        for (int i=0; i<segments.length; i++)
        {
            ManeuverStep maneuver_thisStep = (ManeuverStep)maneuvers.get(i);
            JGeometry geom = null;
            RouteSegment[] subSegments = null;

            // Text is the maneuver word, then the street name unless isToward, then either the
            // localized toward word with aux or aux in parentheses. This is the same format used
            // for sub-steps below.
            String maneuverString = maneuver_thisStep.maneuver;

            if (maneuver_thisStep.isToward == false)
            {
                maneuverString += " " + maneuver_thisStep.name;
            }
            if (maneuver_thisStep.aux != null)
            {
                if (maneuver_thisStep.isToward)
                {
                    maneuverString += " " + RoutingTextMessages.TOWARD[this.language] + " " + maneuver_thisStep.aux;
                }
                else
                {
                    maneuverString += " (" + maneuver_thisStep.aux + ")";
                }
            }

            // Step distances are stored in meters and converted per segment with the same unit as
            // the totals, so the segment distances add up in the requested unit.
            double converted_distance = convertDistance(maneuver_thisStep.distance, distanceUnit);

            if (returnHierarchical)   // fill in sub segments
            {
                // A summary step owns the low-level steps whose startIndex lies in the range from
                // its own startIndex up to, but not including, the next summary's startIndex. The
                // last summary has no upper bound.
                ManeuverStep afterThisStep = (i+1) < maneuvers.size() ? ((ManeuverStep)maneuvers.get(i+1)) : null;
                int numSegmentsInThisStep = 0;

                int thisStep_beginIndex = maneuver_thisStep.startIndex;
                int thisStep_endIndex = afterThisStep == null ? Integer.MAX_VALUE : afterThisStep.startIndex;

                // First pass counts the matching low-level steps so the sub-segment array can be
                // sized exactly. The second pass fills it with the same test.
                for (int j=0; j<maneuversLowLevel.size(); j++)
                {
                    int startIndex_subStep = ((ManeuverStep)maneuversLowLevel.get(j)).startIndex;
                    if (thisStep_beginIndex <= startIndex_subStep && startIndex_subStep < thisStep_endIndex)
                    {
                        numSegmentsInThisStep++;
                    }
                }

                subSegments = new RouteSegment[numSegmentsInThisStep];

                for (int j=0, k=0; j<maneuversLowLevel.size(); j++)
                {
                    ManeuverStep subManeuver = (ManeuverStep)maneuversLowLevel.get(j);
                    int startIndex_subStep = subManeuver.startIndex;
                    if (thisStep_beginIndex <= startIndex_subStep && startIndex_subStep < thisStep_endIndex)
                    {
                        String maneuverString_subStep = subManeuver.maneuver;
                        if (subManeuver.isToward == false)
                        {
                            maneuverString_subStep += " " + subManeuver.name;
                        }
                        if (subManeuver.aux != null)
                        {
                            if (subManeuver.isToward)
                            {
                                maneuverString_subStep += " " +
                                                          RoutingTextMessages.TOWARD[this.language] +
                                                          " " + subManeuver.aux;
                            }
                            else
                            {
                                maneuverString_subStep += " (" + subManeuver.aux + ")";
                            }
                        }

                        double converted_distance_subStep = convertDistance(subManeuver.distance, distanceUnit);

                        // Sub-segments are numbered from 1 within each summary and carry no
                        // geometry. k advances only on matches, so it stays within the counted
                        // size.
                        subSegments[k] = new RouteSegment((k+1),
                                                          maneuverString_subStep,
                                                          converted_distance_subStep,
                                                          null);
                        subSegments[k].distanceUnit = distanceUnit;
                        k++;
                    }
                }
            }

            RouteSegment rs = new RouteSegment( (i+1),
                                                maneuverString,
                                                converted_distance,
                                                geom,
                                                subSegments);
            segments[i] = rs;
        }

        return segments;
    }

    /**
     * Builds the point-to-point steps. One edge, or a run of edges, becomes a step, and ramp
     * sequences become separate "take" or "continue" steps. The result goes through
     * mergeLowLevelManeuvers before it is returned.
     */
    private ArrayList getManeuvers(Connection connection,
                                   ArrayDescriptor edgeInfoPartitionSelector_ArrayDescriptor)
    {
        ArrayList maneuverSeries = new ArrayList(edgeSegments.length);

        EdgeSegment prevSeg = null;
        EdgeSegment seg_thisStep = null;
        String prevStreet = null;
        // streets, rampEndLinks and exitInfos are parallel to edgeSegments. An entry of 0 in
        // rampEndLinks means that edge starts no ramp handling.
        String[] streets = new String[edgeSegments.length];   // street names along the route

        int linkID = 0;
        int[] rampEndLinks = new int[edgeSegments.length];
        String exitInfo_thisStep = null;
        String[] exitInfos = new String[edgeSegments.length];
        double distance_thisStep = 0.0;
        double time_thisStep = 0.0;

        // fill in streets and linkIds array to reduce duplicated database queries
        fillInEdgeSegmentInfoFromDatabase(connection, edgeInfoPartitionSelector_ArrayDescriptor, streets, rampEndLinks, exitInfos);

        for (int i=0; i<edgeSegments.length; i++)
        {
            String maneuverString = null;
            seg_thisStep = edgeSegments[i];
            String street_thisSeg = streets[i];
            linkID = rampEndLinks[i];

            // Only the first edge gets the start-out text. Every later step describes the change
            // from the previous step's last edge.
            if (prevSeg == null) // first maneuver
            {
                maneuverString = RoutingTextMessages.START_OUT[this.language];
            }
            else
            {
                // A level of 1 or lower gets merge or stay text, chosen by the previous street
                // name and level. Other edges get turn text from the angle between the previous
                // edge and this one.
                if (seg_thisStep.getLevel() <= 1) // assuming major road means level <= 1
                {
                    if (prevStreet.endsWith(RoutingTextMessages.RAMP[this.language]) // if from major ramp to major road
                        || prevSeg.getLevel() > 1) // if prev segment is smaller road than current segment
                    {
                        maneuverString = RoutingTextMessages.MERGE_ONTO[this.language];
                    }
                    else
                    {
                        maneuverString = RoutingTextMessages.STAY_ON[this.language];
                    }
                }
                else  // segment size smaller than major road
                {
                    // Throws if the previous edge's end point does not equal this edge's start
                    // point.
                    maneuverString = getManeuverFromAngle(getAngleBetweenEdgeSegments(prevSeg, seg_thisStep));
                }
            }

            // The heading is taken from the first edge of the run, before the merge loop below
            // moves seg_thisStep forward.
            String directionString = getDirectionOfEdgeSegment(seg_thisStep);

            distance_thisStep = seg_thisStep.getDistance();
            time_thisStep = seg_thisStep.getTime();

            // if stays on the same road, merge the distance and time with those of previous segment
            while (i < edgeSegments.length-1
                   && street_thisSeg.equals(streets[i+1])
                   && linkID == 0)
            {
                // Absorbs following edges that have the same street name until an edge with a
                // nonzero ramp link is reached. linkID is refreshed from each absorbed edge, so
                // that edge stays in this step and the ramp handling starts from it.
                seg_thisStep = edgeSegments[++i];
                linkID = rampEndLinks[i];
                distance_thisStep += seg_thisStep.getDistance();
                time_thisStep += seg_thisStep.getTime();
            }

            boolean bypassManeuverSplitting = false;

            // A stay-on step on the same street as the last recorded step is folded into that step
            // instead of repeating it.
            if (maneuverString.startsWith(RoutingTextMessages.STAY_ON[this.language])
                && prevStreet != null)
            {
                if (street_thisSeg.equals(prevStreet))  // if repeating the same street!!!
                {
                    bypassManeuverSplitting = true;
                }
            }

            if (maneuverString.startsWith(RoutingTextMessages.STAY_ON[this.language])
                && prevStreet != null)
            {
                // For a stay-on onto a different street: a name ending in the ramp text becomes
                // "go onto". Names that match after stripping direction indicators are folded into
                // the previous step. Anything else is reworded as the previous street name
                // followed by the "becomes" text.
                if (!street_thisSeg.equals(prevStreet))
                {
                    if (street_thisSeg.endsWith(RoutingTextMessages.RAMP[this.language]))
                    {
                        // ramp street: replace maneuver with 'Go onto'
                        maneuverString = RoutingTextMessages.GO_ONTO[this.language];
                    }
                    else
                    {
                        bypassManeuverSplitting = getBaseName(street_thisSeg).equals(getBaseName(prevStreet));
                        if (!bypassManeuverSplitting)
                        {
                            maneuverString = prevStreet + " " + RoutingTextMessages.BECOMES[this.language];
                        }
                    }
                }
            }

            // Folding adds only distance and time. The earlier step keeps its text, its startIndex
            // and prevStreet.
            if (bypassManeuverSplitting && maneuverSeries.size() > 0)
            {
                ManeuverStep maneuverStep2Augment = (ManeuverStep)maneuverSeries.get(maneuverSeries.size() - 1);
                maneuverStep2Augment.distance += distance_thisStep;
                maneuverStep2Augment.time += time_thisStep;
            }
            else
            {
                // The heading is stored as aux with isToward false, so it prints in parentheses
                // after the street name.
                String toward_string = RoutingTextMessages.GOING[this.language] + " " + directionString;
                ManeuverStep step = new ManeuverStep(i, street_thisSeg, distance_thisStep, time_thisStep, maneuverString, false, toward_string, false);
                maneuverSeries.add(step);
                prevStreet = street_thisSeg;
            }

            // handle ramp processing
            if (linkID != 0)
            {
                exitInfo_thisStep = null;
                int firstRampSegmentIndex = -1;
                EdgeSegment rampSeg_head = seg_thisStep;
                EdgeSegment rampSeg_tail = edgeSegments[i];
                int edgeID_head = rampSeg_head.getEdgeID();
                String streetName_head = streets[i];

                String streetName_thisRampStep = null;
                // The exit string of the edge that starts the ramp supplies the exit fields. Its
                // fields are separated by colons.
                exitInfo_thisStep = exitInfos[i];

                // Kept to decide below whether a named exit comes right after a very short
                // approach.
                double distance_beforeRamp = distance_thisStep;

                // first, finds a sequence of ramp segments until we reach link
                // in case there are multiple ramps in a row, take them as one step
                distance_thisStep = 0.0;
                time_thisStep = 0.0;
                firstRampSegmentIndex = i;
                // Stops on the edge whose id equals the link id, at the last edge, or before an
                // edge that starts its own ramp, so consecutive ramp edges form one step.
                while (i < edgeSegments.length-1
                       && rampSeg_tail.getEdgeID() != linkID
                       && rampEndLinks[i+1] == 0)
                {
                    rampSeg_tail = edgeSegments[++i];
                    distance_thisStep += rampSeg_tail.getDistance();
                    time_thisStep += rampSeg_tail.getTime();
                }

                // then finds segments whose name equals to that of the end segment of the ramps
                streetName_thisRampStep = streets[i];
                // Then extends over edges named like the ramp's last edge, again stopping before
                // any edge that starts another ramp.
                while (i < edgeSegments.length-1
                       && streetName_thisRampStep.equals(streets[i+1])
                       && rampEndLinks[i+1] == 0)
                {
                    rampSeg_tail = edgeSegments[++i];
                    distance_thisStep += rampSeg_tail.getDistance();
                    time_thisStep += rampSeg_tail.getTime();
                }

                String maneuverText = null;
                String exitNumStr = null;
                String exitNameStr = null;
                String exitDestStr = null;

                // Delimiters are returned as tokens, so an empty field shows up as a bare ":". For
                // example, "12A:MAIN ST:DOWNTOWN" gives number "12A", name "MAIN ST" and
                // destination "DOWNTOWN", while "::DOWNTOWN" gives null, null and "DOWNTOWN".
                StringTokenizer st = new StringTokenizer(exitInfo_thisStep, ":", true);
                // A non-empty field is followed by its delimiter, and the extra nextToken consumes
                // it so the next read starts at the following field.
                if ((exitNumStr = st.nextToken()).equals(":"))
                {
                    exitNumStr = null;
                }
                else
                {
                    st.nextToken();
                }
                if ((exitNameStr = st.nextToken()).equals(":"))
                {
                    exitNameStr = null;
                }
                else
                {
                    st.nextToken();
                }
                // The destination is optional. "12A::" leaves it null after both colons are
                // consumed.
                if (st.hasMoreTokens())
                {
                    exitDestStr = st.nextToken();
                }

                // At least one field present means a real ramp step. isExit is set only when the
                // second field exists, and mergeLowLevelManeuvers never folds an exit step into
                // the previous one.
                if (exitNameStr != null || exitNumStr != null || exitDestStr != null)
                {
                    boolean isExit = (exitNameStr != null);
                    exitInfo_thisStep = null;
                    String nameStr_forStep = streetName_head;

                    // "Take" text is used when a named exit follows an approach of at most 5.0
                    // meters, or when the street changes between the ramp head and its end.
                    // Otherwise the step reads as continuing on the head street.
                    if ((isExit && !(distance_beforeRamp > 5.0))
                        || !streetName_head.equals(streetName_thisRampStep))
                    {
                        // The ramp label is the first exit field with the ramp text appended once,
                        // or the ramp text alone when that field is empty. The label also becomes
                        // the step's street name.
                        if (exitNumStr == null)
                        {
                            exitNumStr = RoutingTextMessages.RAMP[this.language];
                        }
                        else
                        {
                            if (!exitNumStr.endsWith(RoutingTextMessages.RAMP[this.language]))
                            {
                                exitNumStr += " " + RoutingTextMessages.RAMP[this.language];
                            }
                        }

                        if (isExit)
                        {
                            maneuverText = RoutingTextMessages.TAKE[this.language] + " " + RoutingTextMessages.EXIT[this.language] + " " + exitNameStr;
                        }
                        else
                        {
                            maneuverText = RoutingTextMessages.TAKE[this.language] + " " + exitNumStr;
                        }
                        nameStr_forStep = exitNumStr;
                    }
                    else
                    {
                        // Continuing keeps the head street's name, so a later stay-on step on the
                        // same street can be folded into it.
                        maneuverText = RoutingTextMessages.CONTINUE_ON[this.language];
                    }

                    // The destination, when present, becomes aux with isToward true, so the text
                    // reads "toward" followed by the destination instead of the street name.
                    ManeuverStep step = new ManeuverStep(i, nameStr_forStep, distance_thisStep, time_thisStep, maneuverText, isExit, exitDestStr, (exitDestStr != null));

                    maneuverSeries.add(step);
                    prevStreet = nameStr_forStep;

                    // set seg_thisStep for later processing to be the end segment of the ramp!!!
                    seg_thisStep = edgeSegments[i];
                }
                else  // exit info did not contain valid information, take it as a regular street really
                {
                    // Without usable exit fields, i goes back to the ramp head. The edges the ramp
                    // loops absorbed are then processed again as ordinary edges in the next
                    // iterations.
                    i = firstRampSegmentIndex;
                }
            }

            // After a ramp step this is the ramp's last edge, so the next turn angle is measured
            // from the end of the ramp.
            prevSeg = seg_thisStep;
        }

        return mergeLowLevelManeuvers(maneuverSeries);
    }

    /**
     * The three output arrays are filled in place and must each be at least as long as
     * edgeSegments. Each returned collection is read for exactly edgeSegments.length elements.
     */
    private void fillInEdgeSegmentInfoFromDatabase(Connection connection,
                                                  ArrayDescriptor edgeInfoPartitionSelector_ArrayDescriptor,
                                                  String[] streetNames,
                                                  int[] linkIds,
                                                  String[] exitInfos)
    {
        // call sdo_router_partition.get_edge_info(edge_ids)
        java.sql.CallableStatement cstmt = null;

        try
        {
            // prepare call to router package
            cstmt = connection.prepareCall("{ ? = call SDO_ROUTER_PARTITION.get_edge_info(?, ?, ?) } ");

            // set edge id array
            ARRAY edgeIdArray_array = null;
            NUMBER[] edgeArr = new NUMBER[this.edgeSegments.length];
            for (int i=0; i<this.edgeSegments.length; i++)
            {
                edgeArr[i] = new NUMBER(this.edgeSegments[i].getEdgeID());
            }

            // construct ARRAY for edge id list
            edgeIdArray_array = new ARRAY(edgeInfoPartitionSelector_ArrayDescriptor,
                                          connection, edgeArr);

            // Out parameter 1 is the function value with street names, 3 holds ramp end link ids
            // as numbers, and 4 holds colon-separated exit strings. The edge ids go in as 2.
            cstmt.registerOutParameter(1, Types.ARRAY, "MDSYS.STRING_ARRAY");

            cstmt.registerOutParameter(3, Types.ARRAY, "MDSYS.SDO_LIST_TYPE");

            cstmt.registerOutParameter(4, Types.ARRAY, "MDSYS.STRING_ARRAY");

            ((OracleCallableStatement)cstmt).setARRAY(2, edgeIdArray_array);

            // execute the statement
            cstmt.executeUpdate();

            // retrieve the street name array
            ARRAY streetArr = ((OracleCallableStatement)cstmt).getARRAY(1);
            Datum streetArr_inDatum[] = streetArr.getOracleArray();
            for (int i=0; i<this.edgeSegments.length; i++)
            {
                // Missing street names become the localized unknown-road text, so later equals and
                // endsWith calls always have a non-null name.
                streetNames[i] = streetArr_inDatum[i] == null ? null : ((CHAR)streetArr_inDatum[i]).stringValue();
                if (streetNames[i] == null)
                {
                    streetNames[i] = RoutingTextMessages.UNKNOWN_ROAD[this.language];
                }
            }

            // retrieve the endinkid array
            ARRAY linkArr = ((OracleCallableStatement)cstmt).getARRAY(3);
            Datum linkArr_inDatum[] = linkArr.getOracleArray();
            for (int i=0; i<this.edgeSegments.length; i++)
            {
                // Each link id is read as a NUMBER, so every edge needs a numeric entry, with 0
                // meaning no ramp.
                linkIds[i] = ((NUMBER)linkArr_inDatum[i]).intValue();
            }

            // retrieve the exitinfo array
            ARRAY exitArr = ((OracleCallableStatement)cstmt).getARRAY(4);
            Datum exitArr_inDatum[] = exitArr.getOracleArray();
            for (int i=0; i<this.edgeSegments.length; i++)
            {
                // Null exit entries leave the array slot at its initial null.
                if (exitArr_inDatum[i] != null)
                {
                    exitInfos[i] = ((CHAR)exitArr_inDatum[i]).stringValue();
                }
            }
        }
        catch (SQLException se)
        {
            // Wrapped like the geometry query failure, but with its own message code, so the two
            // database calls can be told apart.
            throw new oracle.spatial.router.engine.RoutingEngineException("[REE-0108: SQLException caught while trying to call SDO_ROUTER_PARTITION.get_edge_info: [" +
                                          se.getMessage() + "]]");
        }
        finally
        {
            try { cstmt.close(); }
            catch (Exception e) {}
        }
    }

    // summarize low level maneuver steps to form high level maneuver steps, in which
    // interstates are summarized for each highway, and non-interstate is aggregated
    // into its own group
    private ArrayList generateHighLevelManeuvers(ArrayList list)
    {
        // Runs on the already merged low-level list. An empty input gives null, so there are no
        // summary steps.
        if (list == null || list.size() <= 0)
        {
            return null;
        }

        int size = list.size();

        ArrayList highLevelManeuvers = new ArrayList(size/2 + 1);

        ManeuverStep step = null;
        ManeuverStep nextStep = null;
        double summaryDist = 0.0;
        double summaryTime = 0.0;
        String nameStr = null;

        // Each outer pass starts a group at step i. The inner loop moves i forward over absorbed
        // steps, and the outer i++ then starts the next group after them.
        for (int i=0; i<size; i++)
        {
            step = (ManeuverStep)list.get(i);
            summaryDist = step.distance;
            summaryTime = step.time;
            nameStr = step.name;

            while (i < size)
            {
                boolean continuous = false;
                // A following step continues the group if it is an ordinary street, or if its name
                // contains a highway marker and either contains "RAMP" or has the same base name
                // as the last group already emitted. The highway markers are literal, not
                // localized.
                nextStep = (i+1) < list.size() ? ((ManeuverStep)list.get(i+1)) : null;
                if (nextStep == null)
                {
                    continuous = false;
                }
                else if (nextStep.name.indexOf("I-") >= 0
                         || nextStep.name.indexOf("US-") >= 0
                         || nextStep.name.indexOf("TPKE") >= 0
                         || nextStep.name.indexOf("EXPY") >= 0
                         || nextStep.name.indexOf("THWY") >= 0)
                {
                    // A highway ramp always stays in the current group.
                    if (nextStep.name.indexOf("RAMP") >= 0)
                    {
                        continuous = true;
                    }
                    else  // check names of the interstate roads
                    {
                        // The reference is the previous completed group, not the group being
                        // built, so the very first group can never continue into a highway
                        // segment.
                        if (highLevelManeuvers.size() > 0)
                        {
                            String refName = getBaseName(((ManeuverStep)highLevelManeuvers.get(highLevelManeuvers.size() - 1)).name);
                            if (refName.equals(getBaseName(nextStep.name)))
                            {
                                continuous = true;
                            }
                        }
                    }
                }
                else  // take all other types of streets as one summary step
                {
                    // Local streets are always absorbed, so a run of them collapses into a single
                    // summary step.
                    continuous = true;
                }

                // The next step's totals and name are added before the continuity test acts. A
                // non-continuous step therefore still becomes the last member of the current
                // group, and the group is named after it.
                if (nextStep != null)
                {
                    summaryTime += nextStep.time;
                    summaryDist += nextStep.distance;
                    nameStr = nextStep.name;
                }

                // For example, with low-level names A ST, B AVE, I-5 and I-5 N: the first group
                // absorbs B AVE and then I-5, which stops it, and is named I-5. The second group
                // is I-5 N alone.
                i++;
                if (continuous == false)
                {
                    break;
                }
            }
            String maneuverString = RoutingTextMessages.GO_ONTO[this.language];
            // The group keeps its first step's startIndex, which is what computeRouteSegments uses
            // to find its sub-steps. aux and isToward come from the last absorbed step, or are
            // empty for a single trailing step.
            step = new ManeuverStep(step.startIndex,
                                    nameStr,
                                    summaryDist,
                                    summaryTime,
                                    maneuverString,
                                    false,
                                    nextStep == null ? null : nextStep.aux,
                                    nextStep == null ? false : nextStep.isToward);
            highLevelManeuvers.add(step);
        }

        return highLevelManeuvers;
    }

    /**
     * Folds each step with the steps that follow while they continue the same road. The step
     * objects are modified in place, so the input list's elements change too.
     */
    private ArrayList mergeLowLevelManeuvers(ArrayList list)
    {
        // Nothing can be merged with fewer than two steps, so the same list is returned.
        if (list == null || list.size() <= 1)
        {
            return list;
        }

        int size = list.size();

        ArrayList refinedLowLevelManeuvers = new ArrayList(size);   // max size = size

        ManeuverStep step = null;
        ManeuverStep nextStep = null;

        for (int i=0; i<size; i++)
        {
            step = (ManeuverStep)list.get(i);

            // Each iteration tests the next step against the accumulating step. A merge moves i
            // past the absorbed step, so the outer loop resumes at the first step that was not
            // merged.
            while (i < size)
            {
                boolean bypassManeuverSplitting = false;

                nextStep = (i+1) < list.size() ? ((ManeuverStep)list.get(i+1)) : null;

                // Exit steps always start a new line of directions, even when their names match.
                if (nextStep == null || nextStep.isExit)  // end of list, or next step is an exit
                {
                    break;
                }

                if (bypassManeuverSplitting == false)
                {
                    // major steps between main roads and connectors, if remains on the same street, merge them
                    if (step.maneuver.startsWith(RoutingTextMessages.STAY_ON[this.language])
                        || step.maneuver.startsWith(RoutingTextMessages.CONTINUE_ON[this.language]))
                    {
                        // Stay-on and continue-on steps merge with a next step of exactly the same
                        // name.
                        bypassManeuverSplitting = step.name.equals(nextStep.name);
                    }
                }

                if (bypassManeuverSplitting == false)
                {
                    // Otherwise steps merge when their names agree after stripping leading and
                    // trailing direction indicators.
                    bypassManeuverSplitting = getBaseName(step.name).equals(getBaseName(nextStep.name));
                }

                if (bypassManeuverSplitting == false)
                {
                    if (nextStep.maneuver != null && nextStep.maneuver.endsWith(RoutingTextMessages.BECOMES[this.language]))
                    {
                        // For a "becomes" step, slash-separated names with a slash not at position
                        // 0 are compared token by token. Up to eight tokens each are read, and any
                        // shared token counts as the same road. For example, "MAIN ST/US-1" and
                        // "US-1/OAK AVE" merge.
                        if (step.name.indexOf('/') > 0 || nextStep.name.indexOf('/') > 0)
                        {
                            String[] tokens1 = new String[8];
                            String[] tokens2 = new String[8];
                            StringTokenizer tokenizer;

                            tokenizer = new StringTokenizer(step.name, "/");
                            for (int ix=0; ix<8; ix++)
                            {
                                if (tokenizer.hasMoreTokens())
                                {
                                    tokens1[ix] = tokenizer.nextToken();
                                }
                                else
                                {
                                    break;
                                }
                            }

                            tokenizer = new StringTokenizer(nextStep.name, "/");
                            for (int ix=0; ix<8; ix++)
                            {
                                if (tokenizer.hasMoreTokens())
                                {
                                    tokens2[ix] = tokenizer.nextToken();
                                }
                                else
                                {
                                    break;
                                }
                            }

                            // Every pair of tokens is compared until a match is found. Unfilled
                            // slots stay null and are skipped.
                            for (int ix=0; ix<8 && bypassManeuverSplitting == false; ix++)
                            {
                                for (int jx=0; jx<8 && bypassManeuverSplitting == false; jx++)
                                {
                                    if (tokens1[ix] != null && tokens2[jx] != null)
                                    {
                                        bypassManeuverSplitting = tokens1[ix].equals(tokens2[jx]);
                                    }
                                }
                            }
                        }
                    }
                }

                // When the names differ, the surviving step takes the base form of its own name,
                // so a merged step is not labelled with one direction-specific name.
                if (bypassManeuverSplitting)
                {
                    if (!step.name.equals(nextStep.name))
                    {
                        step.name = getBaseName(step.name);
                    }
                    step.time += nextStep.time;
                    step.distance += nextStep.distance;
                }
                else
                {
                    break;
                }
                // Advancing here marks the next step as consumed, so it is never emitted on its
                // own.
                i++;
            }
            // Each emitted step carries the summed distance and time of everything merged into it.
            refinedLowLevelManeuvers.add(step);
        }

        return refinedLowLevelManeuvers;
    }

}
