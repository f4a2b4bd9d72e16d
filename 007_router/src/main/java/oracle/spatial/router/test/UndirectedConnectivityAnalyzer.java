/*
 * Counts how many pieces a stored partition falls into when edge direction is ignored. main loads
 * the partition's BLOB by ID and rebuilds it with Partition.readPartition, then calls
 * checkConnectivityOfPartition. That method repeatedly picks a node ID not yet covered and runs
 * depthFirstSearchInPartition from it. The traversal follows non-boundary edges both ways, and
 * each reached set is printed and merged into a global set until every node ID in the partition is
 * covered. The iteration count printed at the end equals the number of undirected components
 * formed by the partition's non-boundary edges.
 */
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
 * Class <code>UndirectedConnectivityAnalyzer</code> is a test program 
 * for checking connectivity of a partition when ignoring 
 * directionality/direction of edges.
 *
 */
public class UndirectedConnectivityAnalyzer
{
    static final String dbname = "routing-db.example";
    static final String dbhost = "routing-db.example";
    static final String dbport = "1521";
    static final String dbsid = "orcl901";
    /**
     * "oci8" makes getConnStr build the connect-descriptor URL rather than the thin form.
     */
    static final String dbmode = "oci8";
    static final String user = "route_us";
    static final String password = "<password>";

    public static void main(String[] args)
      throws Exception
   {      
      Connection conn = getConnection();
      Statement stmt = conn.createStatement();
      ResultSet rset = null;

      // Exactly one argument, the partition ID, is accepted.
      if (args.length != 1)
      {
         System.err.println
            ("Usage: java UndirectedConnectivityAnalyzer " +
             "<partition_id>");
         System.exit(1);
      }

      int partitionID = Integer.parseInt(args[0]);

      try
      {
         // read in partition with given ID
         rset = stmt.executeQuery(
            "SELECT subnetwork FROM partition WHERE partition_id = " + 
            partitionID);

         // Only the first matching row is used; no row throws, and the finally block still closes
         // the result set and connection.
         if (rset.next())
         {
            BLOB theBLOB = (BLOB) rset.getBlob(1);
            DataInputStream partitionStream = 
               new DataInputStream(theBLOB.getBinaryStream());
            Partition p = Partition.readPartition(partitionStream);
            partitionStream.close();

            // now check for connectivity
            checkConnectivityOfPartition(p);
            System.out.println();
         }
         else
            throw new Exception("Result set is empty!");
      }
      finally
      {
          if (rset != null)
             rset.close();
          conn.close();
      }
   } // main()


   /**
    * The loop stops once the covered IDs equal the partition's full node ID set. For example,
    * nodes {1,2,3,4} with edges 1→2 and 4→3 need two iterations, each reporting 2 reachable nodes.
    * An empty partition never enters the loop and reports 0 iterations.
    */
   private static void checkConnectivityOfPartition(Partition p)
   {
      Set globalVisitedNodes = new HashSet();
      Set allNodesInPartition = p.getUnmodifiableNodeIDSet();

      int nodeIDtoStart = 0, numIterations = 0;
      System.out.println
         ("------------------------------------------------");
      System.out.println("Partition " + p.getID() + " has " + 
                         p.getNumNodes() + " total number of nodes.");
      Set localVisitedNodes;
      while (!globalVisitedNodes.equals(allNodesInPartition))
      {
         numIterations++;
         // Reset each round; the scan below overwrites it with the first uncovered ID found.
         nodeIDtoStart = 0;  
         localVisitedNodes = new HashSet();
         // first, pick a nodeID to start from
         Iterator nodeIDIterator = allNodesInPartition.iterator();
         while (nodeIDIterator.hasNext())
         {
            int nodeID = ((Integer) nodeIDIterator.next()).intValue();
            if (!globalVisitedNodes.contains(new Integer(nodeID)))
            {
               nodeIDtoStart = nodeID;
               break;
            }
         }
         // now do a depth-first-search starting from that node
         depthFirstSearchInPartition
            (p.getNode(nodeIDtoStart),p,localVisitedNodes);
         System.out.println
            ("    Iteration " + numIterations + ": starting from node " + 
             nodeIDtoStart + ", " + localVisitedNodes.size() + 
             " nodes were reachable.");
         // Nodes from this round are merged so the next scan skips them and the loop condition
         // moves toward equality.
         globalVisitedNodes.addAll(localVisitedNodes);
      }
      System.out.println
         ("It took " + numIterations + " iterations to " +
          "cover partition " + p.getID());
      System.out.println
         ("------------------------------------------------");
   } // checkConnectivityOfPartition()
  
   /**
    * Iterative traversal using a LinkedList as a stack through addFirst/removeFirst, so depth does
    * not grow with component size. visited is a fresh set per call, which makes its final size the
    * size of this one component.
    */
   private static void depthFirstSearchInPartition(Node n, Partition p, 
      Set visited)
   {
      // Marking a node when it is stacked stops cycles from being entered again.
      visited.add(new Integer(n.getID()));
      LinkedList stack = new LinkedList();
      stack.addFirst(n);
      while (!stack.isEmpty())
      {
      // Pops the most recently pushed node, giving depth-first order.
      n = (Node) stack.removeFirst();

      // visit every not yet visited neighbor inside the
      // partition, first via out edges, then via in edges

      Iterator edgeIterator = n.createOutEdgeRefIterator();
      Edge e;
      Node nextNode;
      while (edgeIterator.hasNext())
      {
         e = (Edge) edgeIterator.next();
         if (e instanceof NonBoundaryEdge)
         {
            // Out edges lead forward to their end node; in edges below lead backward to their
            // start node, which is what makes the search ignore direction. Boundary edges are
            // skipped in both loops.
            nextNode = ((NonBoundaryEdge) e).getEndNodeRef();
            if (!visited.contains(new Integer(nextNode.getID())))
            {
               visited.add(new Integer(nextNode.getID()));
               stack.addFirst(nextNode);
            }
         }
      }
      edgeIterator = n.createInEdgeRefIterator();
      while (edgeIterator.hasNext())
      {
         e = (Edge) edgeIterator.next();
         if (e instanceof NonBoundaryEdge)
         {
            nextNode = ((NonBoundaryEdge) e).getStartNodeRef();
            if (!visited.contains(new Integer(nextNode.getID())))
            {
               visited.add(new Integer(nextNode.getID()));
               stack.addFirst(nextNode);
            }
         }
      }
      }
   } // depthFirstSearchInPartition()
  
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
    * Registers the Oracle driver on each call and connects with the fixed user and password.
    */
   private static Connection getConnection() throws SQLException
   {
      String url = getConnStr(dbmode, dbhost, dbport, dbsid);
      DriverManager.registerDriver(new OracleDriver());
      return DriverManager.getConnection(url, user, password);
   }
}
