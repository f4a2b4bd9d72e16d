/*
 * Loads one stored partition of a road network from the database and reports on a single feature
 * ID within it. main opens a connection through getConnection, which uses getConnStr to build the
 * JDBC URL. It then selects the partition's subnetwork BLOB and rebuilds a Partition with
 * Partition.readPartition. It prints node and edge counts and hands the partition to
 * checkPartitionForFeature, which prints the attributes of any node or edge carrying that ID. The
 * result set and connection are closed in a finally block whether the lookup succeeds or throws.
 */
package oracle.spatial.router.test;

import java.io.DataInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Set;

import oracle.jdbc.driver.OracleDriver;
import oracle.spatial.router.engine.Edge;
import oracle.spatial.router.engine.IncomingBoundaryEdge;
import oracle.spatial.router.engine.Node;
import oracle.spatial.router.engine.NonBoundaryEdge;
import oracle.spatial.router.engine.OutgoingBoundaryEdge;
import oracle.spatial.router.engine.Partition;
import oracle.sql.BLOB;

/**
 * Class <code>PartitionCheck</code> is a test program for 
 * checking partitions of a network.
 *
 */
public class PartitionCheck
{
    static final String dbname = "routing-db.example";
    static final String dbhost = "routing-db.example";
    static final String dbport = "1521";
    static final String dbsid = "orcl901";
    /**
     * Selects which URL form getConnStr builds; "thin" gives the host:port:sid form.
     */
    static final String dbmode = "thin";
    static final String user = "routeserver";
    static final String password = "<password>";

    public static void main(String[] args)
      throws Exception
   {      
      Connection conn = getConnection();
      Statement stmt = conn.createStatement();
      ResultSet rset = null;

      if (args.length != 2)
      {
         System.err.println
            ("Usage: java PartitionCheck <partition_id> <feature_id>");
         System.exit(1);
      }

      // Arguments are the partition ID, then the feature ID; Integer.parseInt throws
      // NumberFormatException if either is not an integer.
      int partitionID = Integer.parseInt(args[0]);
      int featureID = Integer.parseInt(args[1]);

      try
      {
         // read in partition with given ID
         rset = stmt.executeQuery(
            "SELECT subnetwork FROM partition WHERE partition_id = " + 
            partitionID);

         // Only the first row is read; when no row matches, the thrown exception still passes
         // through the finally block that closes resources.
         if (rset.next())
         {
            BLOB theBLOB = (BLOB) rset.getBlob(1);
            DataInputStream partitionStream = 
               new DataInputStream(theBLOB.getBinaryStream());
            // The partition is rebuilt from the BLOB's binary stream, and the stream is closed as
            // soon as readPartition returns; everything after this works only with p.
            Partition p = Partition.readPartition(partitionStream);
            partitionStream.close();

            // printout a summary of the partition
            System.out.println
               ("Partition has " + p.getNumNodes() + " nodes.");
            System.out.println
               ("Partition has " + p.getNumEdges() + " edges.");
            checkPartitionForFeature(p,featureID);
            System.out.println();
         }
         else
            throw new Exception("Result set is empty!");
      }
      finally
      {
          // rset stays null if executeQuery itself threw, hence the check before closing it.
          if (rset != null)
             rset.close();
          conn.close();
      }
   }

   /**
    * The same number is looked up independently as a node ID and as an edge ID, so the output may
    * show both, either one, or a "does not exist" line for each.
    */
   private static void checkPartitionForFeature(Partition p, int featureID)
   {
      System.out.println("------------------------------------------------");
      Node n = p.getNode(featureID);
      if (n != null)
         printNode(n);
      else
         System.out.println
            ("Node " + featureID + " does not exist in partition " +
             p.getID());
      Edge e = p.getEdge(featureID);
      if (e != null)
         printEdge(e);
      else
         System.out.println
            ("Edge " + featureID + " does not exist in partition " +
             p.getID());
      System.out.println("------------------------------------------------");
   }

   private static void printNode(Node n)
   {      
      System.out.println("Node id: " + n.getID());
      System.out.println("Node partition_id: " + n.getPartitionID());
      System.out.println("Node x: " + n.getX());
      System.out.println("Node y: " + n.getY());
      System.out.println("Node isHighwayNode? " + n.isHighwayNode());
      System.out.println("Node # of out edges: " + n.getNumOutEdges());
      System.out.println("Node # of in edges: " + n.getNumInEdges());
      System.out.println();
   }

   private static void printEdge(Edge e)
   {
      System.out.println("Edge id: " + e.getID());
      System.out.println("Edge start_node_id: " + e.getStartNodeID());
      System.out.println("Edge end_node_id: " + e.getEndNodeID());
      System.out.println("Edge length: " + e.getLength());
      System.out.println("Edge speed limit: " + e.getSpeedLimit());
      System.out.println("Edge level " + e.getLevel());
      System.out.println("Edge isHighwayEdge? " + e.isHighwayEdge());
      // The incoming variant reports the partition of its start node and the outgoing variant that
      // of its end node; any other Edge subtype falls through to the error line.
      if (e instanceof NonBoundaryEdge)
         System.out.println("Edge is a NonBoundaryEdge");
      else if (e instanceof IncomingBoundaryEdge)
      {
         System.out.println("Edge is a IncomingBoundaryEdge");
         System.out.println
            ("IncomingBoundaryEdge startNodePartitionID: " + 
             ((IncomingBoundaryEdge) e).getStartNodePartitionID());
      }
      else if (e instanceof OutgoingBoundaryEdge)
      {
         System.out.println("Edge is a OutgoingBoundaryEdge");
         System.out.println
            ("OutgoingBoundaryEdge endNodePartitionID: " + 
             ((OutgoingBoundaryEdge) e).getEndNodePartitionID());
      }
      else
         System.out.println("ERROR!: Can't determine type of edge");
      System.out.println();
   }
   

   /**
    * Recursive traversal that ignores edge direction: it marks n's ID as an Integer in visited,
    * then recurses into the end node of each out edge and the start node of each in edge not yet
    * in visited. Only NonBoundaryEdge instances are followed, since only they are cast to obtain
    * node references. Each newly reached node adds one stack frame.
    */
   private static void depthFirstSearchInPartition(Node n, Partition p, 
      Set visited)
   {
      visited.add(new Integer(n.getID()));
      Iterator edgeIterator = n.createOutEdgeRefIterator();
      Edge e;
      while (edgeIterator.hasNext())
      {
         e = (Edge) edgeIterator.next();
         if (e instanceof NonBoundaryEdge)
         {
            Node nextNode = ((NonBoundaryEdge) e).getEndNodeRef();
            if (!visited.contains(new Integer(nextNode.getID())))
            {
               depthFirstSearchInPartition(nextNode,p,visited);
            }
         }
      }

      edgeIterator = n.createInEdgeRefIterator();
      while (edgeIterator.hasNext())
      {
         e = (Edge) edgeIterator.next();
         if (e instanceof NonBoundaryEdge)
         {
            Node nextNode = ((NonBoundaryEdge) e).getStartNodeRef();
            if (!visited.contains(new Integer(nextNode.getID())))
            {
               depthFirstSearchInPartition(nextNode,p,visited);
            }
         }
      }
   }
  
   private static String getConnStr(String mode, String host, String port, String sid)
   {
      // Default
      if (mode == null || mode.equals("default"))
         return ("jdbc:oracle:oci8:@");

      // Thin
      else if (mode.equals("thin"))
         return ("jdbc:oracle:thin:@" + host + ":" + port + ":" + sid);

      // OCI8:
      else if (mode.equals("oci8") || mode.equals("oci"))
      {
         return ("jdbc:oracle:oci8:@(DESCRIPTION = " +
                 "(ADDRESS_LIST = " +
                 "(ADDRESS = (PROTOCOL = TCP)(HOST = " + host +
                 ")" + "(PORT = " + port + ")))" +
                 "(CONNECT_DATA = (SID = " + sid + ")))");
      }

      return null;
   }
  
   /**
    * Registers the Oracle driver with DriverManager on each call, then connects using the fixed
    * user and password fields.
    */
   private static Connection getConnection() throws SQLException
   {
      String url = getConnStr(dbmode, dbhost, dbport, dbsid);
      DriverManager.registerDriver(new OracleDriver());
      return DriverManager.getConnection(url, user, password);
   }
}
