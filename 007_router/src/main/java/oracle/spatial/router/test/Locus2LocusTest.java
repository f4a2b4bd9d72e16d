/*
 * Runs an interactive console loop that reads a source and a destination location, each given as
 * an edge id and a percentage along that edge. For each pair it computes a route over a
 * partitioned road network and prints timing and node-expansion statistics. It then writes the
 * route's coordinates to a file, opens a zoomable window that draws the route, and prints nested
 * driving directions. One connection cache, built from the static settings, is shared by the
 * Network object, the one-time creation of the SDO_LIST_TYPE array descriptor and each
 * driving-directions request. The descriptor is created once before the loop and reused for every
 * request; the loop ends only when standard input closes and an input reader throws.
 */
package oracle.spatial.router.test;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Stack;

import oracle.jdbc.driver.OracleDriver;
import oracle.jdbc.pool.OracleConnectionCacheImpl;
import oracle.spatial.router.engine.EdgeSegment;
import oracle.spatial.router.engine.GeodeticDistanceFunction;
import oracle.spatial.router.engine.Locus;
import oracle.spatial.router.engine.MBR;
import oracle.spatial.router.engine.Network;
import oracle.spatial.router.engine.Route;
import oracle.spatial.router.engine.RouteNotFoundException;
import oracle.spatial.router.engine.RouteResponseGenerator;
import oracle.spatial.router.engine.ShortestRouteCostFunction;
import oracle.spatial.router.engine.ShortestRouteHeuristicFunction;
import oracle.spatial.router.server.RouteRequest;
import oracle.spatial.router.server.RouteResponse;
import oracle.spatial.router.server.RouteSegment;
import oracle.sql.ArrayDescriptor;

/**
 * This example demonstrates Locus2Locus routing.
 * 
 */
public class Locus2LocusTest  {

  /**
   * Connection settings read by getConnStr, getConnection and getConnectionCache; dbmode picks
   * which of the URL forms getConnStr builds.
   */
  static final String dbname = "elocation";
  static final String dbhost = "routedb.example";
  static final String dbport = "1521";
  static final String dbsid                 = "orcl901";
  static final String dbmode                = "oci8"; 
  static final String user                  = "routeserver";
  static final String password              = "<password>";

  static final short maxSpeedLimit          = 34;

  /**
   * Both values go only to the Network constructor, together with the connection cache.
   */
  static final int maxPartitions            = 200;
  static final String partitionTableName    = "partition";

  /**
   * Needs exactly one argument, the file the route geometry is rewritten to on each request. An
   * IOException from the input readers when standard input closes propagates out of main, which is
   * how the loop ends.
   */
  public static void main(String[] args) throws Exception {


    BufferedReader bufferedStdinReader = null;

    boolean userWantsToExit = false;

    ArrayDescriptor sdoElementType = null;
    Connection   sdoConn = null;

    // Any other argument count prints usage and exits with status 1, before any database work.
    if (args.length != 1) {
      System.err.println("Usage: java oracle.spatial.router.test.Locus2LocusTest <route_geometry_filename>");
      System.exit(1);
    }

    String routeGeometryFilename = args[0];
    Network network = null;

    //getting connection from cache
    OracleConnectionCacheImpl cc = getConnectionCache();
    
    
    /* SDO_LIST_TYPE descriptor. */
    sdoConn = cc.getConnection();
    // The descriptor is made once with a borrowed connection, which is closed right after, and the
    // same descriptor object is passed to every generateRouteResponse call in the loop.
    sdoElementType = ArrayDescriptor.createDescriptor("MDSYS.SDO_LIST_TYPE", sdoConn);		
    sdoConn.close();

    
    Connection networkConnection = null;
    // instantiate the Network-object:
    network = new Network(cc, maxPartitions, partitionTableName);

    Locus sourceLocus = null;
    Locus destinationLocus = null;

    bufferedStdinReader = new BufferedReader(new InputStreamReader(System.in));
    
    System.out.println();
    // Each pass is one complete request: four prompts, partition lookups, routing, output and a
    // new window.
    while (!userWantsToExit) {
      
        System.out.println("---------------------------------------------");
  
        int sourceEdgeID = getEdgeIdFromUser("source edge id:            ", bufferedStdinReader);
        float sourcePercent = getPercentFromUser("source edge percent:       ", bufferedStdinReader);
        int destinationEdgeID = getEdgeIdFromUser("destination edge id:       ", bufferedStdinReader);
        float destinationPercent = getPercentFromUser("destination edge percent:  ", bufferedStdinReader);
  
  
  
        // Taken before the partition lookups, so the total response time below covers both lookups
        // and the route computation.
        long tStart = System.currentTimeMillis();
  
        int partitionID;
        
        long tSourcePartitionLookupStart = System.currentTimeMillis();
        // A Locus needs the partition id of its edge, so each edge is looked up before its Locus
        // is built.
        partitionID = network.getPartitionIDOfEdge(sourceEdgeID);
        long tSourcePartitionLookupEnd = System.currentTimeMillis();

        // The user enters 0 to 100, and dividing by 100 gives the fraction along the edge, for
        // example 25 becomes 0.25.
        sourceLocus = new Locus(sourceEdgeID, 
            sourcePercent/100,
            partitionID);
        
        long tDestinationPartitionLookupStart = System.currentTimeMillis();
        // The same variable is reused; the source value has already been copied into sourceLocus.
        partitionID = network.getPartitionIDOfEdge(destinationEdgeID);
        long tDestinationPartitionLookupEnd = System.currentTimeMillis();

        destinationLocus = new Locus(destinationEdgeID, 
            destinationPercent/100,
            partitionID);
  
        // The Route holds both loci; computeRoute fills in the segments, totals and statistics
        // read below.
        Route route = new Route(sourceLocus, destinationLocus);
        
        long tRouteComputationStart = System.currentTimeMillis();
        try {
          // The cost function and the heuristic are built new for each request; the heuristic is
          // given a GeodeticDistanceFunction.
          route.computeRoute(network, new ShortestRouteCostFunction(1.0f, 1.0f), new ShortestRouteHeuristicFunction(new GeodeticDistanceFunction()));
        } catch (RouteNotFoundException rnfe) {
          // Only the node count from the exception is reported before moving on; no file, window
          // or directions are produced for this request.
          System.err.println("Route not found!");
          System.err.println(rnfe.getNumNodesExpanded() + " nodes expanded.");
          // Skip to the next request, so one unreachable destination does not end the session.
          continue;
        }
        long tRouteComputationEnd = System.currentTimeMillis();
  
        // Read right after the route computation, so printing, file writing, the window and
        // directions are not counted in the total.
        long tEnd = System.currentTimeMillis();
  
        System.out.println("Source partition_id lookup took            " + 
                           (tSourcePartitionLookupEnd-tSourcePartitionLookupStart) +  " ms");
        System.out.println("Destination partition_id lookup took       " + 
                           (tDestinationPartitionLookupEnd-tDestinationPartitionLookupStart) +  " ms");
        System.out.println("Route computation took                     " + 
                           (tRouteComputationEnd-tRouteComputationStart) +  " ms");
        System.out.println("Total response time:                       " + (tEnd-tStart) +  " ms");
  
        System.out.println("Total number of nodes expanded:            " +
                           route.getTotalNumNodesExpanded());
        System.out.println("    Source to highway nodes expanded:      " +
                           route.getSourceNumNodesExpanded());
        System.out.println("    Highway to highway nodes expanded:     " +
                           route.getHighwayNumNodesExpanded());
        System.out.println("    Destination to highway nodes expanded: " +
                           route.getDestinationNumNodesExpanded());
        // Dividing by 1609.3 turns the distance, taken as meters, into miles; the multiply by 100,
        // round and divide by 100.0 keeps two decimals, for example 16093 gives 10.0 miles.
        System.out.println("Distance: " + (Math.round(route.getTotalDistance()/1609.3f*100.0))/100.0 + " miles");
        // Dividing by 60 treats the route time as seconds and prints minutes, for example 150
        // becomes 2.5.
        System.out.println("Time:     " + route.getTotalTime()/60.0f + " minutes");
  
        // This array feeds the file writer, the window and the directions generator; the file
        // writer and the window both read its first element.
        EdgeSegment[] routeSegments = route.getEdgeSegments(network);
  
        System.out.println("The route is " + routeSegments.length + " segments long.");
  
        // The same file is overwritten on each request, so it always holds the latest route.
        writeRouteGeometryToFile(routeGeometryFilename, routeSegments);
  
  
  
        // A new window opens for every request; earlier windows stay open until the user closes
        // them.
        showRouteGeometryInFrame(routeSegments, 
            sourceEdgeID, sourcePercent,
            destinationEdgeID, destinationPercent,
            route.getHighwayStartNodeCoordinates(),
            route.getHighwayEndNodeCoordinates(),
            route.getSourceAreaMBR(),
            route.getDestinationAreaMBR());
  
        /**
         * Use the RouteResponseGenerator class to generate driving directions for display to the user.
         */
        

        RouteResponseGenerator routeResponseGenerator =
          new RouteResponseGenerator(
              sourceLocus, destinationLocus,
              routeSegments,
              route.getTotalDistance(),
              route.getTotalTime()
          );
  
        /**
         * Set up the RouteRequest that will get passed to the RouteResponseGenerator.
         */
        RouteRequest routeRequest = new RouteRequest(1, null, null, true, true, true, false, false);
        // These units are set on the request handed to the generator; printDrivingDirections
        // prints each segment's own distanceUnit.
        routeRequest.distanceUnit = "mile";
        routeRequest.timeUnit = "minute";
  
        // Borrows a connection from the cache just for generating the response; closing it
        // afterwards hands it back, and the reference is cleared.
        networkConnection = cc.getConnection();
        RouteResponse routeResponse = routeResponseGenerator.generateRouteResponse(routeRequest, networkConnection, sdoElementType);
        networkConnection.close();
        networkConnection = null;

        // Top-level directions are indented by two spaces; each nesting level adds four more.
        printDrivingDirections(routeResponse.getRouteSegments(), "  ");
  
        System.out.println("---------------------------------------------");
        System.out.println();
    }

  }

  /* 
   * Write the route geometry to a file. 
   */
  private static void writeRouteGeometryToFile(String filename, EdgeSegment[] routeSegments) 
  throws IOException {
    // FileWriter truncates an existing file, so older contents are lost.
    PrintWriter printWriter =  new PrintWriter(new FileWriter(filename));

    // Writes the first segment's start point, then each segment's end point, one "x y" pair per
    // line, so three segments give four lines that chain the segments together.
    printWriter.println(routeSegments[0].getStartX() + " " + 
                        routeSegments[0].getStartY()); 

    for (int i = 0; i < routeSegments.length; i++) {
      printWriter.println(routeSegments[i].getEndX() + " " + 
          routeSegments[i].getEndY()); 
    }

    printWriter.flush();
    printWriter.close();
  }

  /**
   * Prints each segment as "sequence: instruction (distance unit)" and recurses into subSegments
   * with a deeper prefix, so the nesting depth follows the response tree.
   */
  private static void printDrivingDirections(RouteSegment[] routeSegments,
      String prefix) {
    for (int i = 0; i < routeSegments.length; i++) {
      // Distance is rounded to two decimals by scaling by 100, for example 1.2345 prints as 1.23.
      System.out.println(prefix +  routeSegments[i].sequence + ": " + 
                         routeSegments[i].instruction + " (" +
                         (Math.round(routeSegments[i].distance*100.0))/100.0 + " " +
                         routeSegments[i].distanceUnit + ")");
      if (routeSegments[i].subSegments != null) {
        printDrivingDirections(routeSegments[i].subSegments,
                               prefix + "    ");
      }
    }
  }

  /**
   * Prompts until the line parses as a nonzero int; negative ids are accepted. The loop leaves
   * only by returning or by throwing when readLine returns null at end of input.
   */
  private static int getEdgeIdFromUser(String prompt, BufferedReader bufferedStdinReader) 
  throws IOException {
    for (boolean done = false; !done; ) {
      System.out.print(prompt);
      String s = bufferedStdinReader.readLine();
      if (s == null) {
        throw new IOException("Standard input closed");
      }
      try {
        int edgeID = Integer.parseInt(s);
        
        // Zero is rejected and the prompt repeats.
        if( edgeID == 0) {
            System.err.println("Value of 0 not allowed for edge id!");
            continue;
        } else {
            return edgeID;
        }
      } catch (NumberFormatException e) {
        System.err.println("Invalid value!! Try Again.");
      }
    }

    return -1; // should never get here.
  }

  /**
   * Prompts until the line parses as a float from 0 to 100 inclusive; end of input throws an
   * IOException, as in getEdgeIdFromUser.
   */
  private static float getPercentFromUser(String prompt, BufferedReader bufferedStdinReader) 
  throws IOException {
    for (boolean done = false; !done; ) {

      System.out.print(prompt);
      String s = bufferedStdinReader.readLine();
      if (s == null) {
        throw new IOException("Standard input closed");
      }
      try {
        float percent = Float.parseFloat(s);
        // Both ends are allowed, so 0 and 100 are valid and name the two endpoints of the edge.
        if ((percent < 0) || (percent > 100)) {
          System.err.println("Percentage must be between 0 and 100!");
          continue;
        } else {
          return percent;
        }
      } catch (NumberFormatException e) {
        System.err.println("Invalid value!! Try Again.");
      }
    }

    return -1; // should never get here.
  }

  /**
   * Builds the JDBC URL from the settings: a null mode is treated as "default", "thin" gives
   * host:port:sid, "oci8" or "oci" embeds a full TNS connect descriptor, and any other mode
   * returns null.
   */
  private static String getConnStr(String dbmode, String dbhost,
      String dbport, String dbsid)
  {  
    String mode = "default";

    if (dbmode == null)
      mode = "default";
    else
      mode = dbmode;

    if (mode.equals("default"))
    {
      // The default form has nothing after the @, so the host, port and SID settings are not used.
      return "jdbc:oracle:oci8:@";
    }
    else if (mode.equals("thin"))
    {
      return "jdbc:oracle:thin:@"+dbhost+":"+dbport+":"+dbsid;
    }
    // oci8 mode should append alias to jdb:oracle:oci8:@ to use TNS
    else if (mode.equals("oci8") || mode.equals("oci"))
    {
      return "jdbc:oracle:oci8:@" +
      "(DESCRIPTION = (ADDRESS_LIST = (ADDRESS = " +
      "(PROTOCOL = TCP)(HOST = "+dbhost+")(PORT = "+dbport+")))"+
      "(CONNECT_DATA = (SID = "+dbsid+")))";
    }
    else
    {
      return null;
    }
  }


  /**
   * Registers the Oracle driver and opens a direct connection with the same URL and credentials
   * the cache uses.
   */
  private static Connection getConnection() throws SQLException
  {
    Connection conn = null;
    String connStr = null;
    DriverManager.registerDriver(new OracleDriver());
    
    connStr = getConnStr(dbmode, dbhost, dbport, dbsid);
    conn = DriverManager.getConnection(connStr,user, password);
    
    return conn;
  }

  /**
   * Configures a cache with the URL from getConnStr and the static credentials; the min and max
   * limits are both 1, so it is set to hold one physical connection.
   */
  private static OracleConnectionCacheImpl getConnectionCache() throws SQLException {
    OracleConnectionCacheImpl cc = null;
    String connectionString = getConnStr(dbmode, dbhost, dbport, dbsid);
    cc = new OracleConnectionCacheImpl();
    cc.setURL(connectionString);
    cc.setNetworkProtocol("tcp");
    cc.setUser(user);
    cc.setPassword(password);
    cc.setCacheScheme(1);
    cc.setMinLimit(1);
    cc.setMaxLimit(1);
    return cc;
}
  /**
   * Builds a fixed 1024 by 768 window showing the route segments, the two loci, the highway entry
   * and exit nodes and the two area MBRs, and displays it.
   */
  private static void showRouteGeometryInFrame(EdgeSegment[] routeSegments, 
      int sourceEdgeID, float sourcePercent,
      int destinationEdgeID, float destinationPercent,
      float[] highwayStartNodeCoordinates,
      float[] highwayEndNodeCoordinates,
      MBR sourceAreaMBR,
      MBR destinationAreaMBR) {

    /*
     * Display the route on a window.
     */

    class RouteGeometryFrame extends Frame {
      /**
       * Fixed window size, returned by all three size getters and used as the pixel range for the
       * coordinate transforms.
       */
      private final Dimension size;
      private final EdgeSegment[] routeSegments;
      /**
       * The current viewport in longitude and latitude; set by setGeodeticBoundingBox, then
       * replaced by each zoom and restored from zoomStack.
       */
      private float minLongitude;
      private float maxLongitude;

      private float minLatitude;
      private float maxLatitude;

      /**
       * Stored as fractions; the constructor divides the 0 to 100 values it receives by 100.
       */
      private final float sourcePercent;
      private final float destinationPercent;

      private final float[] highwayStartNodeCoordinates;
      private final float[] highwayEndNodeCoordinates;

      private final MBR sourceAreaMBR;
      private final MBR destinationAreaMBR;

      /**
       * Loci positions interpolated along the first and last segments; paint uses them as the
       * start of the first line and the end of the last.
       */
      private float sourceLocusLongitude;
      private float sourceLocusLatitude;

      private float destinationLocusLongitude;
      private float destinationLocusLatitude;

      /**
       * Pixel range of the drawing area, from 0 to the window width and height.
       */
      private final int minX;
      private final int maxX;

      private final int minY;
      private final int maxY;

      /**
       * Each entry is a float[4] of {minLongitude, maxLongitude, minLatitude, maxLatitude} saved
       * before a zoom, so left-clicks can undo zooms in reverse order.
       */
      private Stack zoomStack;

      /* fields required to display rectangle during mouse-dragging. */
      private int mousePressedX;
      /**
       * Press, release and drag positions are in window pixels; press and release define the zoom
       * rectangle, press and drag define the rubber band.
       */
      private int mousePressedY;
      private int mouseReleasedX;
      private int mouseReleasedY;
      /**
       * True from a left press until a left release; paint draws the rubber band only while it is
       * set.
       */
      private boolean mouseCurrentlyBeingDragged = false;

      private int mouseDraggedX;
      private int mouseDraggedY;

      /**
       * Flipped by right-clicks; when set, paint writes each segment's edge id near its arrowhead.
       */
      private boolean printEdgeIdsToggle = false;
      /* end: fields required to display rectangle during mouse-dragging. */

      /**
       * Create a window of the given size showing the route segments
       * between the source and destination loci.
       */
      public RouteGeometryFrame(int width, int height,
          EdgeSegment[] routeSegments, 
          int sourceEdgeID, float sourcePercent,
          int destinationEdgeID, float destinationPercent,
          float[] highwayStartNodeCoordinates,
          float[] highwayEndNodeCoordinates,
          MBR sourceAreaMBR, MBR destinationAreaMBR) {

        // The title shows the user's original 0 to 100 percentages, not the fractions stored
        // below.
        super("sourceLocus(edge_id=" + sourceEdgeID + ", " +
            "percent=" + sourcePercent + ")   to   " +
            "destinationLocus(edge_id=" + destinationEdgeID + ", " +
            "percent=" + destinationPercent + ")");

        size = new Dimension(width, height);
        setBackground(Color.white);

        // An empty array is rejected here because the bounding box and locus computations read the
        // first and last elements.
        if (routeSegments.length < 1) {
          throw new RuntimeException("routeSegments empty!");
        }
        else {
          this.routeSegments = routeSegments;
        }

        // Converts the 0 to 100 inputs to fractions, for example 40 becomes 0.4.
        this.sourcePercent = sourcePercent/100;
        this.destinationPercent = destinationPercent/100;

        this.highwayStartNodeCoordinates = highwayStartNodeCoordinates;
        this.highwayEndNodeCoordinates = highwayEndNodeCoordinates;

        this.sourceAreaMBR = sourceAreaMBR;
        this.destinationAreaMBR = destinationAreaMBR;

        // The pixel range is the whole window size, with no margin in pixels; the margin comes
        // from padding the geodetic box.
        this.minX = 0;
        this.maxX = size.width;

        this.minY = 0;
        this.maxY = size.height;

        // Closing disposes only this window; main keeps running and can open more windows.
        addWindowListener(

            new WindowAdapter() {
              public void windowClosing(WindowEvent e) {
                dispose();
              }
            });

        // Mouse events are forwarded to the handle methods below, which keep all zoom and drag
        // state in this frame.
        addMouseListener(
            new MouseAdapter() {

              public void mouseClicked(MouseEvent event) {
                handleMouseClicked(event);
              }

              public void mousePressed(MouseEvent event) {
                handleMousePressed(event);
              }

              public void mouseReleased(MouseEvent event) {
                handleMouseReleased(event);
              }

            });

        // End of addMouseListener (anonymous inner class listener)

        addMouseMotionListener(
            new MouseMotionAdapter() {
              public void mouseDragged(MouseEvent event) {
                handleMouseDragged(event);
              }

            });

        // End of addMouseMotionListener (anonymous inner class listener)

        setGeodeticBoundingBox();

        // Starts empty, so a left-click before any zoom does nothing.
        zoomStack = new Stack();

        computeSourceLocusCoordinates();
        computeDestinationLocusCoordinates();

      }


      /* Compute the (X, Y) coordinates of the source and destination loci. */

      private void computeSourceLocusCoordinates() {
        // Linear interpolation along the first segment's straight line, for example start x 10,
        // end x 20 and fraction 0.25 give 12.5.
        float sourceStartX = routeSegments[0].getStartX();
        float sourceStartY = routeSegments[0].getStartY();

        float sourceEndX = routeSegments[0].getEndX();
        float sourceEndY = routeSegments[0].getEndY();

        sourceLocusLongitude = sourceStartX +
        (sourcePercent*(sourceEndX - sourceStartX));

        sourceLocusLatitude = sourceStartY +
        (sourcePercent*(sourceEndY - sourceStartY));
      }
      private void computeDestinationLocusCoordinates() {
        // The destination lies on the last segment, interpolated the same way as the source.
        int last_edge_index = routeSegments.length -1;
        float destStartX = routeSegments[last_edge_index].getStartX();
        float destStartY = routeSegments[last_edge_index].getStartY();

        float destEndX = routeSegments[last_edge_index].getEndX();
        float destEndY = routeSegments[last_edge_index].getEndY();

        destinationLocusLongitude = destStartX +
        (destinationPercent*(destEndX - destStartX));

        destinationLocusLatitude = destStartY +
        (destinationPercent*(destEndY - destStartY));
      }


      /**
       * The window always reports its fixed size to the layout manager.
       */
      public Dimension getMaximumSize() {
        // pack() sizes the window from these, and the window is also made non-resizable, so it
        // keeps the requested size.
        return size;
      }

      public Dimension getMinimumSize() {
        return size;
      }

      public Dimension getPreferredSize() {
        return size;
      }

      /**
       * Draws the route segments with arrowheads, then the node dots, loci, highway nodes, MBRs
       * and the rubber band, in that order; later shapes paint over earlier ones.
       */
      public void paint(Graphics graphics) {

        /* draw line-segments for the route. */
        for (int i = 0; i < routeSegments.length; i++) {
          // Segments at level 2 or below are blue and the rest are gray.
          if (routeSegments[i].getLevel() <= 2) {
            graphics.setColor(Color.blue);
          }
          else {
            graphics.setColor(Color.gray);
          }

          int startX, startY, endX, endY;

          // The first line starts at the source locus and the last line ends at the destination
          // locus, so only the used parts of the end edges are drawn; one segment gets both
          // substitutions.
          if (i == 0) {
            startX = longitudeToX(sourceLocusLongitude);
            startY = latitudeToY(sourceLocusLatitude);
          }
          else {
            startX = longitudeToX(routeSegments[i].getStartX());
            startY = latitudeToY(routeSegments[i].getStartY());
          }

          if (i == (routeSegments.length - 1)) {
            endX = longitudeToX(destinationLocusLongitude);
            endY = latitudeToY(destinationLocusLatitude);
          }
          else {
            endX = longitudeToX(routeSegments[i].getEndX());
            endY = latitudeToY(routeSegments[i].getEndY());
          }

          // The angle is taken in screen pixels, where y grows downward, so it matches the
          // direction of the line as drawn.
          double angle = Math.atan2((double)(endY-startY), (double)(endX-startX));

          // Moving the origin to the segment end and rotating by the angle lets the two short
          // lines to (-7, -7) and (-7, 7) form an arrowhead pointing along the segment.
          graphics.drawLine(startX, startY, endX, endY);

          // Draw a pointed-arrow at end (endX, endY)
          ((Graphics2D) graphics).translate(endX, endY);

          ((Graphics2D) graphics).rotate(angle);

          ((Graphics2D) graphics).setColor(Color.magenta);
          ((Graphics2D) graphics).drawLine(0, 0, -7, -7);
          ((Graphics2D) graphics).drawLine(0, 0, -7, 7);

          ((Graphics2D) graphics).setColor(Color.black);
          /* Since this is rotated, displaying strings is 
           * tricky -- strings get rotated by the rotate affine transformation.
           */

          if (printEdgeIdsToggle == true) {
            ((Graphics2D) graphics).drawString(String.valueOf(routeSegments[i].getEdgeID()), -30, 0);
          }

          // Undo the rotation and translation.
          ((Graphics2D) graphics).rotate(-angle);
          ((Graphics2D) graphics).translate(-endX, -endY);

        }

        // Mark the intermediate nodes with black dots
        graphics.setColor(Color.black);

        // Dots go at the end of every segment except the last, which are the joins between
        // consecutive segments.
        for (int i = 0; i < routeSegments.length-1; i++) {

          graphics.fillOval(longitudeToX(routeSegments[i].getEndX())-2, 
              latitudeToY(routeSegments[i].getEndY())-2,
              5, 5);

        }

        graphics.setColor(Color.red);
        // Source and destination markers are drawn after the dots so they stay visible on top of
        // them.
        graphics.fillOval(longitudeToX(destinationLocusLongitude)-2, 
            latitudeToY(destinationLocusLatitude)-2,
            8, 8);

        graphics.setColor(Color.green); 
        graphics.fillOval(longitudeToX(sourceLocusLongitude)-2, 
            latitudeToY(sourceLocusLatitude)-2,
            8, 8);

        // highwayStartNodeCoordinates returns x, y -- i.e longitude, latitude
        if (highwayStartNodeCoordinates != null) {
          // Highway nodes are drawn only when the route supplied them, cyan for the start and
          // orange for the end.
          graphics.setColor(Color.cyan);
          graphics.fillOval(longitudeToX(highwayStartNodeCoordinates[0])-2, 
              latitudeToY(highwayStartNodeCoordinates[1])-2,
              8, 8);
        }

        if (highwayEndNodeCoordinates != null) {
          graphics.setColor(Color.orange);
          graphics.fillOval(longitudeToX(highwayEndNodeCoordinates[0])-2, 
              latitudeToY(highwayEndNodeCoordinates[1])-2,
              8, 8);
        }

        // draw the source area's MBR.
        if (sourceAreaMBR != null) {
          // The MBRs are outlined in the same colors as their loci, green for the source and red
          // for the destination.
          graphics.setColor(Color.green);
          drawMBR(graphics, sourceAreaMBR);
        }
        // draw the destination area's MBR.
        if (destinationAreaMBR != null) {
          graphics.setColor(Color.red);
          drawMBR(graphics, destinationAreaMBR);
        }

        /* Draw the rectangle that is being dragged by the user. */
        if (mouseCurrentlyBeingDragged == true) {
          int x1, x2, y1, y2;

          // Ordering the corners gives drawRect a nonnegative width and height whichever way the
          // user drags.
          if (mousePressedX < mouseDraggedX) {
            x1 = mousePressedX;
            x2 = mouseDraggedX;
          }
          else {
            x2 = mousePressedX;
            x1 = mouseDraggedX;
          }

          if (mousePressedY < mouseDraggedY) {
            y1 = mousePressedY;
            y2 = mouseDraggedY;
          }
          else {
            y2 = mousePressedY;
            y1 = mouseDraggedY;
          }

          graphics.setColor(Color.cyan);
          graphics.drawRect(x1, y1, x2-x1, y2-y1);

        } 
      }

      /**
       * Converts an MBR to a pixel rectangle; the top edge comes from maxLatitude because screen y
       * grows downward.
       */
      private void drawMBR(Graphics graphics, MBR mbr) {
        float minLongitude = mbr.getMinX();
        float maxLongitude = mbr.getMaxX();

        float minLatitude = mbr.getMinY();
        float maxLatitude = mbr.getMaxY();

        int x1 = longitudeToX(minLongitude);
        int x2 = longitudeToX(maxLongitude);

        int y1 = latitudeToY(maxLatitude);
        int y2 = latitudeToY(minLatitude);

        graphics.drawRect(x1, y1, (x2-x1), (y2-y1));
      }

      /**
       * Method: longitudeToX -- converts longitude to absolute X.
       * Parameters:
       *         longitude -- input-longitude to coordinate-transformation.
       * Return value:
       *         absolute X coordinate.
       */
      private int longitudeToX(float longitude) {
        // Maps the viewport linearly onto the pixels, for example with longitudes 10 to 20 and a
        // width of 1024, longitude 15 gives 0.5 and x 512.
        float deltaX = (longitude - minLongitude)/
        (maxLongitude - minLongitude);

        return minX + (int)((deltaX)*(maxX-minX));
      }

      /**
       * Method: latitudeToY -- converts latitude to absolute Y.
       * Parameters:
       *         latitude -- input-latitude to coordinate-transformation.
       * Return value:
       *         absolute Y coordinate.
       */
      private int latitudeToY(float latitude) {
        float deltaY = (latitude - minLatitude)/
        (maxLatitude - minLatitude);

        // Using 1 - deltaY puts north at the top, so maxLatitude maps to minY and minLatitude to
        // maxY.
        return minY + (int)((1 - deltaY)*(maxY-minY));
      }

      /**
       * Method: xToLongitude -- converts absolute X to longitude -- is the
       *                         reverse of longitudeToX.
       * Parameters:
       *         x -- input-x to coordinate-transformation.
       * Return value:
       *         longitude.
       */
      private float xToLongitude(int x) {
        // Inverse of longitudeToX using the current viewport, for example x 512 with longitudes 10
        // to 20 and a width of 1024 gives 15.
        float deltaX = (float)(x-minX)/
        (float)(maxX-minX);

        return minLongitude + (deltaX)*(maxLongitude - minLongitude);
      }

      /**
       * Method: yToLatitude -- converts absolute Y to latitude -- is the
       *                        reverse of latitudeToY.
       * Parameters:
       *         y -- input-y to coordinate-transformation.
       * Return value:
       *         latitude.
       */
      private float yToLatitude(int y) {
        float deltaY = (float)(y-minY)/
        (float)(maxY-minY);

        // Applies the same north-up flip as latitudeToY, so y 0 returns maxLatitude.
        return minLatitude + (1 - deltaY)*(maxLatitude - minLatitude);
      }

      /* Calculate the (longitude, latitude) bounding-box of the route. */
      private void setGeodeticBoundingBox() {
        // Seeds the box with the first start point, then widens it with every segment's end point,
        // the same points the geometry file lists.
        minLongitude = routeSegments[0].getStartX(); 
        maxLongitude = routeSegments[0].getStartX(); 

        minLatitude = routeSegments[0].getStartY(); 
        maxLatitude = routeSegments[0].getStartY(); 

        for (int i = 0; i < routeSegments.length; i++) {
          if (routeSegments[i].getEndX() > maxLongitude) {
            maxLongitude = routeSegments[i].getEndX();
          }

          if (routeSegments[i].getEndX() < minLongitude) {
            minLongitude = routeSegments[i].getEndX();
          }

          if (routeSegments[i].getEndY() > maxLatitude) {
            maxLatitude = routeSegments[i].getEndY(); 
          }
          if (routeSegments[i].getEndY() < minLatitude) {
            minLatitude = routeSegments[i].getEndY(); 
          }
        }

        /* Make the bounding-box a little larger. */
        float deltaLongitude = maxLongitude - minLongitude;
        float deltaLatitude = maxLatitude - minLatitude;

        // Pads each side by 20 percent of the span, for example longitudes 10 to 20 become 8 to
        // 22.
        minLongitude -=  0.2 * deltaLongitude;
        maxLongitude += 0.2 * deltaLongitude;

        minLatitude -= 0.2 * deltaLatitude;
        maxLatitude += 0.2 * deltaLatitude;
      }



      /* method: handleMouseClicked
       * input: MouseEvent
       * return: nothing.
       * purpose: handles the Mouse Clicked event.
       */
      final void handleMouseClicked(MouseEvent event) {
        /* a right-button click toggles the display of edge id's;
         * a left-button click zooms out.
         */

        if ((event.getModifiers() & InputEvent.BUTTON3_MASK)
            != 0) {

          // A right-click toggles edge-id labels without changing the zoom.
          printEdgeIdsToggle = !printEdgeIdsToggle;
          repaint();

        }
        else if ((event.getModifiers() & InputEvent.BUTTON1_MASK) 
            != 0) {
          /* if any rectangular zooms have been done, 
           * then go back one-level in the zoom-stack.
           * If there are no zooms in the zoom-stack
           * then, do nothing.
           */

          if (zoomStack.empty() == false) {
            // Restores the viewport saved by the most recent zoom.
            float[] zoomRectangle = (float[])zoomStack.pop();
            minLongitude = zoomRectangle[0];
            maxLongitude = zoomRectangle[1];
            minLatitude = zoomRectangle[2];
            maxLatitude = zoomRectangle[3];

            repaint();
          }
        }
      }

      /* method: handleMousePressed
       * input: MouseEvent
       * return: nothing.
       * purpose: handles the Mouse Pressed event.
       */
      final void handleMousePressed(MouseEvent event) {

        // do nothing if the left button is not pressed.

        if ((event.getModifiers() & InputEvent.BUTTON1_MASK) 
            == 0) {
          // Only left-button presses start a drag rectangle.
          return;
        }

        mousePressedX = event.getX();
        mousePressedY = event.getY();

        // From here until release, each drag event repaints the rubber band.
        mouseCurrentlyBeingDragged = true;

      }

      /* method: handleMouseReleased
       * input: MouseEvent
       * return: nothing.
       * purpose: handles the Mouse Released event.
       */
      final void handleMouseReleased(MouseEvent event) {
        int x1, x2, y1, y2;
        // do nothing if the left button is not pressed.

        if ((event.getModifiers() & InputEvent.BUTTON1_MASK) 
            == 0) {
          // Only left-button releases end a drag, matching the press check.
          return;
        }

        mouseReleasedX = event.getX();
        mouseReleasedY = event.getY();

        // Clearing the flag before any early return means the rubber band disappears on the next
        // paint.
        mouseCurrentlyBeingDragged = false;

        // Normalizes the corners so x1 and y1 are the smaller values.
        if (mousePressedX < mouseReleasedX) {
          x1 = mousePressedX;
          x2 = mouseReleasedX;
        }
        else { 
          x1 = mouseReleasedX;
          x2 = mousePressedX;
        }

        if (mousePressedY < mouseReleasedY) {
          y1 = mousePressedY;
          y2 = mouseReleasedY;
        }
        else {
          y1 = mouseReleasedY;
          y2 = mousePressedY;
        }

        // A rectangle 2 pixels or less on either side is ignored, so an ordinary left-click does
        // not zoom and mouseClicked can undo a zoom instead.
        if ((x2 - x1 <=2) || (y2 - y1 <=2)) {
          /* rectangle is too small -- ignore. */
          return;
        }

        /* what are the corresponding longitude-latitude values
         * for the above screen-rectangle?
         */
        float longitude1 = xToLongitude(x1);
        // x1 and x2 give the new west and east edges of the viewport.
        float longitude2 = xToLongitude(x2);

        // The bottom pixel y2 gives the lower latitude, because y grows downward.
        float latitude1 = yToLatitude(y2);
        float latitude2 = yToLatitude(y1);

        /* push the current bounding-box information to the stack. */
        float[] zoomRectangle = new float[4];

        // The current viewport is saved before it is replaced, so a later left-click can restore
        // it.
        zoomRectangle[0] = minLongitude;
        zoomRectangle[1] = maxLongitude;

        zoomRectangle[2] = minLatitude;
        zoomRectangle[3] = maxLatitude;

        zoomStack.push(zoomRectangle);

        // The selected rectangle becomes the whole viewport, stretched to fill the window without
        // keeping its aspect ratio.
        minLongitude = longitude1;
        maxLongitude = longitude2;

        minLatitude = latitude1;
        maxLatitude = latitude2;

        repaint();
      }

      /* method: handleMouseDragged
       * input: MouseEvent
       * return: nothing.
       * purpose: handles the Mouse Dragged event.
       */
      final void handleMouseDragged(MouseEvent event) {

        // Stores the pointer position for the rubber band; paint draws it only while a left-button
        // drag is in progress.
        mouseDraggedX = event.getX();
        mouseDraggedY = event.getY();

        repaint();
      }

    } // end of RouteGeometryFrame inner-class

    // Builds the window at 1024 by 768, which becomes its fixed size.
    RouteGeometryFrame routeGeometryFrame = 
      new RouteGeometryFrame(1024, 768, routeSegments, 
          sourceEdgeID, sourcePercent,
          destinationEdgeID, destinationPercent,
          highwayStartNodeCoordinates,
          highwayEndNodeCoordinates,
          sourceAreaMBR, destinationAreaMBR);

    // pack() sizes the window from the preferred size, and setResizable(false) keeps the pixel
    // range used by the transforms fixed.
    routeGeometryFrame.pack(); 
    routeGeometryFrame.setResizable(false);
    routeGeometryFrame.setVisible(true);

  }

}
