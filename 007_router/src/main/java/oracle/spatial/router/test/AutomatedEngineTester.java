package oracle.spatial.router.test;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.jdbc.pool.OracleConnectionCacheImpl;
import oracle.spatial.router.engine.EdgeSegment;
import oracle.spatial.router.engine.GeodeticDistanceFunction;
import oracle.spatial.router.engine.Locus;
import oracle.spatial.router.engine.Network;
import oracle.spatial.router.engine.Route;
import oracle.spatial.router.engine.ShortestRouteCostFunction;
import oracle.spatial.router.engine.ShortestRouteHeuristicFunction;
import oracle.spatial.geometry.JGeometry;

/** 
 * This class computes routes for all possible combinations of 
 * source edges and destination edges specified in the command-line
 * input arguments.  It inserts specifications of the input and output
 * into the route_test_instances table in the database for possible
 * later statistical analysis.
 * <p>
 * The user may specify the parameters controlling the routing 
 * process only in the source code of this class.
 */
public class AutomatedEngineTester 
{
    /**
     * Connection settings are read by getConnStr and getConnectionCache when main builds the
     * connection cache.
     */
    static final String                   dbname = "elocation";
    static final String                   dbhost = "routing-db.example";
    static final String                   dbport = "1521";
    static final String                   dbsid  = "orcl901";
    static final String                   dbmode = "oci8";
    static final String                   user = "routeserver";                    
    static final String                   password = "<password>";                    
    static final short                    maxSpeedLimit=34;
    /**
     * Passed with partitionTableName to the Network constructor.
     */
    static final int                      maxPartitions=50; 
    static final String                   partitionTableName = "partition";
    
    
    
    /* 
     * The command-line arguments are:
     *      p1 n1 p2 n2
     *
     * where p1 and n1 together specify which edges should be used as sources,
     * and p2 and n2 together specify which edges should be used as 
     * destinations.  
     */
    public static void main(String[] args) throws Exception {
        OracleConnectionCacheImpl ocache = getConnectionCache();
        Network nw = new Network(ocache, maxPartitions, partitionTableName);
        
        // parse and check the command-line arguments
        if (args.length != 4) {
            System.err.println("Usage: java oracle.spatial.router.test.AutomatedEngineTester p1 n1 p2 n2");
            System.err.println("    p1 - partition_id of a partition to take source edges from");
            System.err.println("    n1 - number of source edges to take from partition p1");
            System.err.println("    p2 - partition_id of a partition to take destination edges from");
            System.err.println("    n2 - number of destination edges to take from partition p2");
            System.err.println("    The choice of edges is non-deterministic and not random.");
            System.err.println("    Routes are computed for the (src_edge, dest_edge) pairs");
            System.err.println("        in the Cartesian product of these two edge sets.");
            System.exit(0);
        }
        final int    p1 = Integer.parseInt(args[0]);
        final int    n1 = Integer.parseInt(args[1]);
        final int    p2 = Integer.parseInt(args[2]);
        final int    n2 = Integer.parseInt(args[3]);
        
        Connection conn = ocache.getConnection();
        try {
        
        // retrieve source edges
        PreparedStatement stmt = conn.prepareStatement("SELECT edge_id FROM edge WHERE partition_id = ? AND rownum <= ?");
        stmt.setInt(1,p1);
        stmt.setInt(2,n1);
        ResultSet rs = stmt.executeQuery();
        // The query's rownum <= n1 caps the rows at n1, so this array cannot overflow.
        // numSourceEdges can end up below n1 when the partition has fewer edges. A negative n1
        // throws NegativeArraySizeException.
        int[] sourceEdgeIDs = new int[n1];
        int numSourceEdges = 0;
        while (rs.next()) {
        	sourceEdgeIDs[numSourceEdges++] = rs.getInt(1);
        }
        rs.close();
        
        // retrieve destination edges
        stmt.setInt(1,p2);
        // The same statement is reused with new bind values for the destination query. It is
        // closed only after both queries have run.
        stmt.setInt(2,n2);
        rs = stmt.executeQuery();
        int[] destEdgeIDs = new int[n2];
        int numDestEdges = 0;
        while (rs.next()) {
        	destEdgeIDs[numDestEdges++] = rs.getInt(1);
        }
        rs.close();
        stmt.close();

        // The 20 placeholders are bound by index below, in the column order of
        // route_test_instances. SYSDATE fills the last column.
        PreparedStatement insertStmt = conn.prepareStatement("INSERT INTO route_test_instances VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, SYSDATE)");
        try {
        
        // compute all possible routes
        for (int i = 0; i < numSourceEdges; ++i) {
            for (int j = 0; j < numDestEdges; ++j) {
            	// retrieve the source and destination information
            	int currSrcEdgeID = sourceEdgeIDs[i];
            	int currDstEdgeID = destEdgeIDs[j];
        		
                // Positions are percentages along the edge. They are divided by 100 when the Locus
                // is built, so 50 becomes 0.5.
                float srcPos = 50.0f;
                float dstPos = 50.0f;
                float distWeight = 1.0f;
                float timeWeight = 1.0f;
                int srcRouteID = -1;
                int dstRouteID = -1;
                int dijstraPruneLimit = -1;
                int partPruneLimit = -1;

                System.out.println("About to compute route from edge_id " + currSrcEdgeID + " to edge_id " + currDstEdgeID);
                
                // compute the route
                long t0 = System.currentTimeMillis();
                // t0 and t1 are read back to back. t7-t0 is the only span that also covers
                // building the Locus objects (t2 to t3) and the Route (t4 to t5).
                long t1 = System.currentTimeMillis();
                int srcPartID = nw.getPartitionIDOfEdge(currSrcEdgeID);
                long t2 = System.currentTimeMillis();
                Locus srcLoc = new Locus(currSrcEdgeID, srcPos/100.0f, srcPartID);
                long t3 = System.currentTimeMillis();
                int dstPartID = nw.getPartitionIDOfEdge(currDstEdgeID);
                long t4 = System.currentTimeMillis();
                Locus dstLoc = new Locus(currDstEdgeID, dstPos/100.0f, dstPartID);
                Route rt = new Route(srcLoc, dstLoc);
                long t5 = System.currentTimeMillis();
                rt.computeRoute(nw, 
                                new ShortestRouteCostFunction(distWeight, timeWeight),
                                new ShortestRouteHeuristicFunction(new GeodeticDistanceFunction()));
                long t6 = System.currentTimeMillis();
                long t7 = System.currentTimeMillis();

                // dump test information into the database
                insertStmt.setInt(1,currSrcEdgeID);
                insertStmt.setDouble(2, srcPos);
                insertStmt.setInt(3,currDstEdgeID);
                insertStmt.setDouble(4, dstPos);
                insertStmt.setString(5, "SHORTEST");
                insertStmt.setDouble(6, distWeight);
                insertStmt.setDouble(7, timeWeight);
                // Columns 8 to 11 hold, in milliseconds: the source partition lookup, the
                // destination partition lookup, computeRoute, and the whole step.
                insertStmt.setLong(8, t2-t1);
                insertStmt.setLong(9, t4-t3);
                insertStmt.setLong(10, t6-t5);
                insertStmt.setLong(11, t7-t0);
                insertStmt.setInt(12, rt.getTotalNumNodesExpanded());
                insertStmt.setInt(13, rt.getSourceNumNodesExpanded());
                insertStmt.setInt(14, rt.getHighwayNumNodesExpanded());
                insertStmt.setInt(15, rt.getDestinationNumNodesExpanded());
                
                insertStmt.setInt(16, 1);
                // distance in miles, time in minutes
                insertStmt.setDouble(17, rt.getTotalDistance()/1609.3);
                insertStmt.setDouble(18, rt.getTotalTime()/60.0);
                EdgeSegment[] ep = rt.getEdgeSegments(nw);
                insertStmt.setInt(19, ep.length);
                // createGeometry needs at least one segment; an empty array throws
                // ArrayIndexOutOfBoundsException.
                insertStmt.setObject(20, JGeometry.store(createGeometry(ep), conn));
                // One row is inserted per (source, destination) pair, numSourceEdges *
                // numDestEdges rows in all.
                insertStmt.executeUpdate();
            }
        }
        } finally {
            insertStmt.close();
        }
        } finally {
            conn.close();
        }
    }

	/**
	 * Converts an array of EdgeSegments to a LINESTRING geometry.
	 */
	private static JGeometry createGeometry(EdgeSegment[] segs) {
		// The SDO_ELEM_INFO triplet means: starting offset 1, element type 2 (line),
		// interpretation 1 (straight segments).
		int[] elemInfo = new int[] {1, 2, 1};    // a linestring
		// n segments give n+1 points of two ordinates each, so 3 segments need 8 doubles. Only
		// each segment's start point and the last segment's end point are kept. The line therefore
		// matches the route only where each segment starts where the previous one ended.
		double[] ordinates = new double[2*(segs.length+1)];
		for (int i = 0; i < segs.length; ++i) {
			ordinates[2*i] = segs[i].getStartX();
			ordinates[2*i+1] = segs[i].getStartY();
		}
		// With an empty segs this index is -1 and throws.
		ordinates[ordinates.length-2] = segs[segs.length-1].getEndX();
		ordinates[ordinates.length-1] = segs[segs.length-1].getEndY();
		// 2002 is a two-dimensional line and 8307 is the WGS 84 longitude/latitude SRID, so X is
		// taken as longitude and Y as latitude.
		return new JGeometry(2002, 8307, elemInfo, ordinates);
	}

    /**
     * Constructs a JDBC connection string based on the given parameters.
     * @param type  Type of driver to use.  Can be "thin", "oci8" or "oci".  A null
     *              value or "default" causes the default "oci8" connection string to be used.
     * @return  A connection string that contains all of the necessary parameters to connect
     *          to the specified database and that is specific to the type of driver.  A
     *          null value is returned if an illegal argument for "type" is passed.
     */
    private static String getConnStr(String type, String dbhost, String dbport, String dbsid) 
    {
        if (type == null || type.equals("default"))
        {
            // This branch ignores the host, port and SID arguments. Nothing follows "@", so the
            // target is left to the driver's default.
            return "jdbc:oracle:" + dbmode + ":@";
        }
        else if (type.equals("thin"))
        {
            return "jdbc:oracle:thin:@" + dbhost + ":" + dbport + ":" + dbsid;
        }
        else if (type.equals("oci8") || type.equals("oci"))
        {
            // "oci" also gets the oci8 prefix. The full descriptor is built inline, so the target
            // is set by dbhost, dbport and dbsid alone.
            return "jdbc:oracle:oci8:@(DESCRIPTION = " +
                   "(ADDRESS_LIST = (ADDRESS = (PROTOCOL = TCP)(HOST = " +
                   dbhost + ")(PORT = " + dbport + ")))" +
                   "(CONNECT_DATA = (SID = " + dbsid + ")))";
        }
        else {
            // Callers get null for any other type.
            return null;
        }        
    }

    /**
     * Creates the connection cache for the database.
     * @return  A connection cache configured for the database.
     */
    private static OracleConnectionCacheImpl getConnectionCache() throws SQLException {
        OracleConnectionCacheImpl ocache = new OracleConnectionCacheImpl();
        // dbmode is "oci8", so the cache uses the descriptor URL.
        ocache.setURL(getConnStr(dbmode, dbhost, dbport, dbsid));
        ocache.setNetworkProtocol("tcp");
        ocache.setUser(user);
        ocache.setPassword(password);
        ocache.setCacheScheme(1);
        // The cache keeps at least 3 and at most 10 connections.
        ocache.setMinLimit(3);
        ocache.setMaxLimit(10);
        
        return ocache;
    }
}
