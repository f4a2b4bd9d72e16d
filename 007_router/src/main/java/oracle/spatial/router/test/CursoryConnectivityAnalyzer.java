package oracle.spatial.router.test;

import java.io.DataInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import oracle.jdbc.driver.OracleDriver;
import oracle.spatial.router.engine.Edge;
import oracle.spatial.router.engine.Node;
import oracle.spatial.router.engine.NonBoundaryEdge;
import oracle.spatial.router.engine.Partition;
import oracle.sql.BLOB;

/**
 * This class performs some cursory analysis of connectivity
 * in the routing graphs represented in the database.  It obtains
 * a connection to the database via JDBC and then iterates through 
 * the partitions stored in the partition table.
 * It performs a depth-first search 
 * within each partition to determine whether the partition is 
 * contiguous.
 */
public class CursoryConnectivityAnalyzer 
{
    static final String                   dbname = "elocation";
    static final String                   dbhost = "routing-db.example";
    static final String                   dbport = "1521";
    static final String                   dbsid  = "orcl901";
    static final String                   dbmode = "oci8";
    static final String                   user = "route_us";                    
    static final String                   password = "<password>";                    
    

    public static void main(String[] args) throws Exception {
        Connection conn = getConnection();
        Statement stmt = conn.createStatement();
        
        ResultSet rs = null;
        try {
            // retrieve the metadata for all the partitions at once
            rs = stmt.executeQuery("SELECT partition_id, subnetwork FROM partition ORDER BY partition_id");
            
            // Each row's blob is deserialized into a Partition and checked before the next row is
            // read.
            while (rs.next()) {
                // deserialize the partition
                int partitionID = rs.getInt(1);
                BLOB blob = (BLOB) rs.getBlob(2);
                DataInputStream istream = new DataInputStream(blob.getBinaryStream());
                Partition p = Partition.readPartition(istream);
                istream.close();
                
                // check the connectivity of the partition
                checkConnectivityOfPartition(p);
                System.out.println();
            }
        }
        finally {
            // rs is still null if executeQuery threw.
            if (rs != null) {
                rs.close();
            }
            // In the finally block so the connection is closed even when reading or deserializing
            // a partition fails.
            conn.close();
        }
    }
    
    
    /**
     * This method checks how many depth-first searches are needed
     * to reach all nodes in the given partition.
     */
    private static void checkConnectivityOfPartition(Partition p) {
        // build an empty set to hold the results of visited nodes
        Set visited = new HashSet();
        
        // get an unmodifiable view of the partition's nodeIDs
        Set allNodes = p.getUnmodifiableNodeIDSet();
        
        // loop until we've visited all the nodes.
        // for each iteration, grab a node that we haven't visited yet
        // and find all nodes it can reach
        int iterationNum = 0;
        System.out.println("------------------------------------------------");
        System.out.println("Partition " + p.getID() + " has " + p.getNumNodes() + " total number of nodes.");
        // Set equality ends the loop only when visited holds exactly the partition's node IDs. An
        // empty partition needs no iterations and reports 0.
        while (!visited.equals(allNodes)) {
            // count the number of iterations
            iterationNum++;
            
            // grab a node that we haven't visited yet
            int currNodeID = 0;
            // The first unvisited ID in the set's iteration order is chosen, so the start nodes
            // depend on HashSet ordering. Each pass adds at least its start node.
            for (Iterator i = allNodes.iterator(); i.hasNext(); ) {
                Integer j = (Integer)i.next();
                if (!visited.contains(j)) {
                    currNodeID = j.intValue();
                    break;
                }
            }
            
            // find all nodes that can be reached
            Set result = new HashSet();
            // Edges are followed outward only and nodes from earlier passes are skipped. The
            // iteration count therefore depends on which start nodes are picked and is not a count
            // of components.
            depthFirstSearchInPartition(p.getNode(currNodeID), p, visited, result);
            System.out.println("    Iteration " + iterationNum + ": starting from node " + currNodeID + ", " + result.size() +
                               " nodes were reachable.");
            
            // keep track of the newly found nodes in the set of all nodes
            visited.addAll(result);
        }        
        
        System.out.println("It took " + iterationNum + " iterations to " + "cover partition " + p.getID());
        System.out.println("------------------------------------------------");
    }
    
    
    /**
     * Performs a depth-first search within the given
     * partition starting from the given node and puts the nodeIDs of 
     * all the nodes reachable into result.
     */
    private static void depthFirstSearchInPartition(Node currNode, Partition p, Set alreadyProcessed, Set result) {
        // put the given nodeID into the
        // set of all the nodes we've found in this run
        result.add(new Integer(currNode.getID()));
        LinkedList stack = new LinkedList();
        stack.addFirst(currNode);
        while (!stack.isEmpty()) {
        currNode = (Node)stack.removeFirst();
        
        // Only outgoing edges are followed, so reachability here is directed.
        Iterator i = currNode.createOutEdgeRefIterator();
        while (i.hasNext()) {
            Edge e = (Edge)i.next();
            // Edges that are not NonBoundaryEdge are skipped, which keeps the search inside the
            // partition.
            if (e instanceof NonBoundaryEdge) {
                Node nextNode = ((NonBoundaryEdge)e).getEndNodeRef();
                Integer nextNodeID = new Integer(nextNode.getID());
                if (!alreadyProcessed.contains(nextNodeID) &&
                    !result.contains(nextNodeID)) {
                    // The explicit stack grows with the number of nodes found, up to the
                    // partition's node count.
                    result.add(nextNodeID);
                    stack.addFirst(nextNode);
                }
            }
        }
        }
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
            return "jdbc:oracle:" + dbmode + ":@";
        }
        else if (type.equals("thin"))
        {
            return "jdbc:oracle:thin:@" + dbhost + ":" + dbport + ":" + dbsid;
        }
        else if (type.equals("oci8") || type.equals("oci"))
        {
            return "jdbc:oracle:oci8:@(DESCRIPTION = " +
                   "(ADDRESS_LIST = (ADDRESS = (PROTOCOL = TCP)(HOST = " +
                   dbhost + ")(PORT = " + dbport + ")))" +
                   "(CONNECT_DATA = (SID = " + dbsid + ")))";
        }
        else {
            return null;
        }        
    }

    
    /**
     * Connects to the database.
     * @return  A valid connection to the database.
     */
    private static Connection getConnection() throws SQLException {
        String connStr = getConnStr(dbmode, dbhost, dbport, dbsid);
        // The driver is registered again on every call.
        DriverManager.registerDriver(new OracleDriver());
        return DriverManager.getConnection(connStr, user, password);
    }
}
