package oracle.spatial.network;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
  Breadth-first traversal used for reachability tests and
  neighbor searches within cost or node limits
*/
class Bfs
{
  /**
   * Reset to zero at the start of every traversal; this class never reads it.
   */
  private static int   counter     = 0;

  /////////////////////////////////////////////////////
  // List1: testing reachability
  /////////////////////////////////////////////////////
  /**
   * Check whether the destination is reachable in memory
   */
  protected static boolean isReachable(Node from, Node to,
                                       NetworkConstraint ac)
  {
    if (from == null || to == null)
      return false;

    // A deleted endpoint makes the pair unreachable.
    if (from.getState() == false || to.getState() == false)
      return false;

    HashSet marks      = new LinkedHashSet();
    int     from_depth = 0;

    List    from_list  = new LinkedList();
    from_list.add(from);

    markNode(marks, from_list, to, true, from, null, from_depth, ac, false);
    if (marks.contains(to) == true)
      return true;

    return false;
  }

  /**
   * Check whether the destination is reachable in memory
   */
  protected static boolean isReachable(Node from, Node to,
                                       MBR mbr, int max_depth)
  {
    // from must not be null, since its network is read before the null test in the three-argument
    // overload.
    SystemConstraint ac = new SystemConstraint(from.getNetwork());
    ac.setMaxMBR(mbr);
    ac.setMaxDepth(max_depth);
    return isReachable(from, to, ac);
  }

  /**
   * Check whether the destination is reachable in memory
   */
  protected static boolean isReachable(Network nw, int from, int to,
                                       MBR mbr, int max_depth)
                                         throws NetworkDataException
  {
    if (nw == null)
      return false;

    return isReachable(nw.getNode(from), nw.getNode(to), mbr, max_depth);
  }

  /**
   * Check whether the destination is reachable in memory
   */
  protected static  boolean isReachable(Node nd1, Node nd2)
  {
    // No MBR and the largest int as the depth limit.
    return isReachable(nd1, nd2, (MBR)null, Integer.MAX_VALUE);
  }

  /**
   * Check whether the destination is reachable in memory
   */
  protected static  boolean isReachable(Network nw, int from, int to)
    throws NetworkDataException
  {
    if (nw == null)
      return false;

    return isReachable(nw.getNode(from), nw.getNode(to));
  }

  /////////////////////////////////////////////////////
  // List2: find reachable nodes from one node
  /////////////////////////////////////////////////////
  /**
   * Find all reachable nodes from from Node
   */
  protected static Node[] findReachableNodes(Node from,
                                             NetworkConstraint ac)
  {
    return findReachableNodes(from, ac, Integer.MAX_VALUE);
  }

  /**
   * Find all reachable nodes from from Node
   */
  protected static Node[] findReachableNodes(Node from,
                                             NetworkConstraint ac, int max_nodes)
  {
    if (from == null)
      return null;

    if (from.getState() == false)
      return null;

    // A LinkedHashSet keeps visit order, so the returned array lists nodes in the order they were
    // marked.
    HashSet marks = new LinkedHashSet();
    List    q     = new LinkedList();
    int     start_depth = 0;
    q.add(from);
    markNode(marks, q, null, true, from, null, start_depth, ac, false, max_nodes);
    // The start node is removed so that only other nodes are listed. Null is returned for a null
    // or deleted start and when no other node is reached, never an empty array.
    marks.remove(from);
    if (marks != null && marks.size() >0)
      return (Node [])marks.toArray(new Node[0]);
    else
      return null;
  }

  /**
   * Find all reachable nodes from from Node
   */
  protected static Node[] findReachableNodes(Node from,
                                             MBR mbr, int max_depth)
  {
    return findReachableNodes(from, mbr, max_depth, Integer.MAX_VALUE);
  }

  /**
   * Find all reachable nodes from from Node
   */
  protected static Node[] findReachableNodes(Node from,
                                             MBR mbr, int max_depth, int max_nodes)
  {
    SystemConstraint ac = new SystemConstraint(from.getNetwork());
    ac.setMaxMBR(mbr);
    ac.setMaxDepth(max_depth);
    return findReachableNodes(from, ac, max_nodes);
  }

  /**
   * Find all reachable nodes from from Node
   */
  protected static Node[] findReachableNodes(Network nw, int from,
                                             MBR mbr, int max_depth)
    throws NetworkDataException
  {
    if (nw == null)
      return null;

    return findReachableNodes(nw.getNode(from), mbr, max_depth,
                              Integer.MAX_VALUE);
  }

  /**
   * Find all reachable nodes from from Node
   */
  protected static Node[] findReachableNodes(Network nw, int from,
                                             MBR mbr, int max_depth,
                                             int max_nodes)
    throws NetworkDataException
  {
    if (nw == null)
      return null;

    return findReachableNodes(nw.getNode(from), mbr, max_depth, max_nodes);
  }

  /**
   * Find all reachable nodes from from Node
   */
  protected static Node[] findReachableNodes(Node from, MBR mbr)
  {
    return findReachableNodes(from, mbr, Integer.MAX_VALUE);
  }

  /**
   * Find all reachable nodes from from Node
   */
  protected static Node[] findReachableNodes(Network nw, int from, MBR mbr)
    throws NetworkDataException
  {
    if (nw == null)
      return null;

    return findReachableNodes(nw.getNode(from), mbr);
  }

  /**
   * Find all reachable nodes from from Node
   */
  protected static Node[] findReachableNodes(Network nw, int from)
    throws NetworkDataException
  {
    if (nw == null)
      return null;

    return findReachableNodes(nw.getNode(from), (NetworkConstraint)null);
  }

  /**
   * Find all reachable nodes from from Node
   */
  protected static Node[] findReachableNodes(Node from)
  {
    return findReachableNodes(from, (NetworkConstraint)null);
  }

  /////////////////////////////////////////////////////
  // List3: find reachable nodes to one node
  /////////////////////////////////////////////////////
  /**
   * Find all nodes that can reach the to Node
   */
  protected static Node[] findReachingNodes(Network nw, int to,
                                            MBR mbr, int max_depth)
    throws NetworkDataException
  {
    if (nw == null)
      return null;

    return findReachingNodes(nw.getNode(to), mbr, max_depth);
  }

  /**
   * Find all nodes that can reach the to Node
   */
  protected static Node[] findReachingNodes(Node to,
                                            NetworkConstraint ac)
  {
    return findReachingNodes(to, ac, Integer.MAX_VALUE);
  }

  /**
   * Find all nodes that can reach the to Node
   */
  protected static Node[] findReachingNodes(Node to,
                                            NetworkConstraint ac, int max_nodes)
  {
    // No deleted-node test is needed here. The traversal skips a deleted start, marks stay empty,
    // and null is returned.
    if (to == null)
      return null;

    HashSet marks = new LinkedHashSet();
    List    q     = new LinkedList();
    int     start_depth = 0;
    q.add(to);
    // With forward false the walk follows previous links, so marks collect the nodes from which to
    // can be reached.
    markNode(marks, q, null, false, to, null, start_depth, ac, false, max_nodes);
    marks.remove(to);
    if (marks != null && marks.size() >0)
      return (Node [])marks.toArray(new Node[0]);
    else
      return null;
  }

  /**
   * Find all nodes that can reach the to Node
   */
  protected static Node[] findReachingNodes(Node to,
                                            MBR mbr, int max_depth)
  {
    return findReachingNodes(to, mbr, max_depth, Integer.MAX_VALUE);
  }

  /**
   * Find all nodes that can reach the to Node
   */
  protected static Node[] findReachingNodes(Node to, MBR mbr, int max_depth,
                                              int max_nodes)
  {
    SystemConstraint ac = new SystemConstraint(to.getNetwork());
    ac.setMaxMBR(mbr);
    ac.setMaxDepth(max_depth);
    return findReachingNodes(to, ac, max_nodes);
  }

  /**
   * Find all nodes that can reach the to Node
   */
  protected static Node[] findReachingNodes(Node to, MBR mbr)
  {
    return findReachingNodes(to, mbr, Integer.MAX_VALUE);
  }

  /**
   * Find all nodes that can reach the to Node
   */
  protected static Node[] findReachingNodes(Network nw, int to, MBR mbr)
    throws NetworkDataException
  {
    if (nw == null)
      return null;

    return findReachingNodes(nw.getNode(to), mbr);
  }

  /**
   * Find all nodes that can reach the to Node
   */
  protected static Node[] findReachingNodes(Network nw, int to)
    throws NetworkDataException
  {
    if (nw == null)
      return null;

    return findReachingNodes(nw.getNode(to), (NetworkConstraint)null);
  }

  /**
   * Find all nodes that can reach the to Node
   */
  protected static Node[] findReachingNodes(Node to)
  {
    return findReachingNodes(to, (NetworkConstraint)null);
  }
  /////////////////////////////////////////////////////////////////////////////
  // Backend of isReachable, findReachableNodes and findReachingNodes
  // providing various capabilities: forward or reverse traversing, constraints
  /////////////////////////////////////////////////////////////////////////////
  /**
   * mark nodes starting from the nodes in the nd_q.
   * nd_q: a list of start nodes for traversing
   * marks: a set of nodes visited
   * target: stop once the target is reached
   * forward: true--forward reachable edges; otherwise reverse reachable edges
   */
  private static void markNode(Set marks,
                               List nd_q,
                               Node target,
                               boolean forward,
                               MBR mbr)
  {
    markNode(marks, nd_q, target, forward, null, null, 0, mbr, -1);
  }

  /**
   * mark nodes starting from the nodes in the nd_q, limited by
   * an MBR and a maximal depth.
   * start_node: the start node for tracking statistics
   */
  private static void markNode(Set marks,
                               List nd_q,
                               Node target,
                               boolean forward,
                               Node start_node,
                               Link start_link,
                               int start_depth,
                               MBR mbr,
                               int max_rho)
  {
    // The constraint is built on the network of the first queued node, so nd_q must start with a
    // non-null node.
    if (nd_q == null || nd_q.size() == 0)
      return;

    Node bfs_node = (Node)nd_q.get(0);

    SystemConstraint ac = new SystemConstraint(bfs_node.getNetwork());
    ac.setMaxMBR(mbr);
    ac.setMaxDepth(max_rho);

    markNode(marks, nd_q, target, forward, start_node, start_link, start_depth,
             ac, false);
  }

  private static void markNode(Set marks,
                               List nd_q,
                               Node target,
                               boolean forward,
                               Node start_node,
                               Link start_link,
                               int start_depth,
                               NetworkConstraint[] acs,
                               boolean sort_by_cost,
                               int max_node)
  {
    // The caller supplies marks and reads the result from it.
    if (nd_q == null || nd_q.size() == 0 || marks == null)
      return;

    if (target != null && target.getState() == false)
      return;

    counter = 0;

    // group link_marks, depth_marks, cost_marks, time_marks together
    Hashtable depth_marks = new Hashtable();
    Hashtable link_marks  = new Hashtable();
    Hashtable cost_marks  = new Hashtable();
    Hashtable time_marks  = new Hashtable();

    int    current_depth = 0;
    Link   current_link  = null;
    double current_cost  = start_node.getCost();
    double current_time  = start_node.getDuration();

    double cbv           = 0.0;
    double ccv           = 0.0;

    // cache the depth, cost and time of the start node
    depth_marks.put(new Integer(start_node.getID()), new Integer(current_depth));
    // The start node's own cost and duration are cached, so with constraints they are part of
    // every path cost. For example, start cost 1.0, link cost 2.0 and neighbor cost 0.5 give the
    // neighbor 3.5.
    cost_marks.put(new Integer(start_node.getID()), new Double(current_cost));
    time_marks.put(new Integer(start_node.getID()), new Double(current_time));

    int    ac_n         = (acs == null) ? 0 : acs.length;
    ((Node)(nd_q.get(0))).getNetwork().isDirected();

    while (nd_q.size() > 0)
    {
      Node bfs_node = (Node)nd_q.remove(0);

      // stop at a null node, ignore visited or deleted nodes
      if (bfs_node == null)
        break;
      Integer bfs_obj = new Integer(bfs_node.getID());
      // A node can be queued several times before it is first dequeued, because the visited test
      // on neighbors only sees nodes already marked. The extra copies are dropped here.
      if (marks.contains(bfs_node) || bfs_node.getState() == false)
        continue;

      // we have found the target
      if (target != null && marks.contains(target))
        return;
      // The target is matched by id and added to marks, so isReachable's contains(to) sees it.
      // When from equals to, the first dequeued node matches and the answer is true.
      if (target != null && bfs_node.getID() == target.getID())
      {
        marks.add(bfs_node);
        return;
      }

      // check the constraint with AnalysisImpl
      // get constraint values for current path
      if (acs != null)
      {
        // initialize from the cached copy for non-deleted nodes
        if (depth_marks.containsKey(bfs_obj) == true)
          current_depth = ((Integer)depth_marks.get(bfs_obj)).intValue();
        else  // set to start depth (assuming this is the initiation)
        {
          current_depth = start_depth;
          depth_marks.put(bfs_obj, new Integer(current_depth));
        }

        if (link_marks.containsKey(bfs_obj) == true)
          current_link = (Link)link_marks.get(bfs_obj);
        else                                 //  same as above
          current_link = start_link;

        if (cost_marks.containsKey(bfs_obj) == true)
          current_cost = ((Double)cost_marks.get(bfs_obj)).doubleValue();
        else           // assuming this is the start node
        {
          current_cost = 0.0;        // starting node only
        }

        if (time_marks.containsKey(bfs_obj) == true)
          current_time = ((Double)time_marks.get(bfs_obj)).doubleValue();
        else           // assuming this is the start node
        {
          current_time = 0.0;        // starting node only
        }
      }

      marks.add(bfs_node);
      // The same count rule applies here: with max_nodes 5 the walk stops once six nodes are
      // marked, and after the caller drops the start node, five remain.
      if (marks.size() > max_node)
        return;

      // now bfs_node is a neighboring node of the previous,
      // check the constraints first
      Node   bn1   = bfs_node;
      int      n   = 0;
      Node     nd  = null;
      Link     le  = null;
      Link[] nbrs_edges = null;

      AnalysisInfoImpl pi = null;
      Vector                pathLinkVec = null;
      Vector                pathNodeVec = null;

      if (forward == true)
        nbrs_edges = ((NodeImpl)bn1).getNextLinks();
      else
        nbrs_edges = ((NodeImpl)bn1).getPrevLinks();

      if (nbrs_edges == null)
        continue;

      int     n2d = nbrs_edges.length;

      for(n=0; n<n2d; n++)
      {
        le  = nbrs_edges[n];
        // The neighbor is the end of the link that is not bn1, compared by reference. This holds
        // for both next and previous links.
        nd  = (bn1 == le.getStartNode()) ? le.getEndNode(): le.getStartNode();
        if (le.getState() == false || nd.getState() == false)
          continue;

        // try to get the id object from queue first
        Integer node_obj = new Integer(nd.getID());

        // ignore the already-searched nodes
        if (marks.contains(nd))
          continue;

        // if set true, we have passed the check already
        boolean satisfied = true;

        // only do expensive check is needed
        if (acs != null)
        {
          int new_depth   = current_depth + 1;

          // Each hop adds the link cost and the cost of the node entered.
          double new_cost = current_cost + (le.getCost() + nd.getCost());
          double new_time = current_time + (le.getDuration() + nd.getDuration());

          // record the first path found to this node
          if (depth_marks.containsKey(node_obj) == false)
          {
            // Only the first discovery of a node is stored; later paths never overwrite its depth,
            // link, cost or time. In FIFO order, the first discovery is the one with the fewest
            // hops.
            depth_marks.put(node_obj, new Integer(new_depth));
            link_marks.put(node_obj, le);
            cost_marks.put(node_obj, new Double(new_cost));
            time_marks.put(node_obj, new Double(new_time));
          }

          // Constraints are checked per link, so a neighbor rejected along one link may still be
          // queued through another.
          pi = new AnalysisInfoImpl(start_node, bn1, nd, current_link, le,
                                    new_depth, new_cost, null, null);
          pi.setCurrentDuration(new_time);

          // check the constraints, see if we need to follow the path
          for(int i=0; i<ac_n; i++)
          {
            if (acs[i] == null)
              continue;

            // reconstruct path if it is needed
            if (acs[i].requiresPathLinks() == true)
            {
              pi.setPathLinkVec(pathLinkVec);
              pi.setPathNodeVec(pathNodeVec);
            }

            // if there is a constraint violated,
            // stop working on next adjacent node
            if (acs[i].isSatisfied(pi) == false)
            {
              satisfied = false;
              break;
            }
          }
        }  //if (acs != null)

        if (satisfied == true && marks.contains(nd) == false)
        {
          // With sort_by_cost true, neighbors go to the front, so the queue acts as a stack and
          // the walk becomes depth-first. All shown callers pass false.
          if (sort_by_cost == false)
            nd_q.add(nd);
          else
            nd_q.add(0, nd);
        }
      } // for() for further exploration
    }   // while() for nd_q list
  }

  private static void markNode(Set marks,
                               List nd_q,
                               Node target,
                               boolean forward,
                               Node start_node,
                               Link start_link,
                               int start_depth,
                               NetworkConstraint ac,
                               boolean sort_by_cost)
  {
    markNode(marks, nd_q, target, forward, start_node, start_link,
             start_depth, ac, sort_by_cost, Integer.MAX_VALUE);
  }

  private static void markNode(Set marks,
                               List nd_q,
                               Node target,
                               boolean forward,
                               Node start_node,
                               Link start_link,
                               int start_depth,
                               NetworkConstraint ac,
                               boolean sort_by_cost,
                               int max_nodes)
  {
    // A null constraint yields a null array. The core traversal then skips all depth, cost and
    // time bookkeeping and accepts every neighbor.
    NetworkConstraint[] ac_array = (NetworkConstraint[])null;
    if (ac != null)
    {
      ac_array = new NetworkConstraint[1];
      ac_array[0] = ac;
    }

    markNode(marks, nd_q, target, forward, start_node, start_link,
             start_depth, ac_array, sort_by_cost, max_nodes);
  }

  private static void markNode(Set marks,
                               List nd_q,
                               Node target,
                               boolean forward,
                               Node start_node,
                               Link start_link,
                               int start_depth,
                               NetworkConstraint[] acs,
                               boolean sort_by_cost)
  {
    markNode(marks, nd_q, target, forward, start_node, start_link, start_depth,
             acs, sort_by_cost, Integer.MAX_VALUE);
  }

  /**
   * Two paths are the same only when their start and end node ids match and their links have the
   * same ids in the same order. Null equals only null, and the same links in reverse order count
   * as different.
   */
  private static boolean samePath(Path one, Path two)
  {
    if (one == null || two == null)
    {
      if (one == null && two == null) return true; // both null
      else return false;                           // one is null
    }

    // compare the start and end nodes
    if (one.getStartNode().getID() != two.getStartNode().getID() ||
        one.getEndNode().getID() != two.getEndNode().getID())
      return false;

    // compare the traversed paths
    Link[] linkOne = one.getLinkArray();
    Link[] linkTwo = two.getLinkArray();

    if (linkOne.length != linkTwo.length)
      return false;

    for (int i = 0; i != linkOne.length; i++)
    {
      if (linkOne[i].getID() != linkTwo[i].getID())
        return false;
    }
    return true;
  }

  /**
   * True when linkVec holds a link more than once, as judged by HashSet equality. Null or empty
   * input gives false.
   */
  private static boolean redundantNodeInVector(Link[] linkVec)
  {
    if (linkVec == null) return false;
    Set set = new HashSet();
    for (int i = 0; i != linkVec.length; i++)
      set.add(linkVec[i]);

    if (linkVec.length != set.size())
      return true;
    else
      return false;
  }

  //////////////////////////////////////////////////////////
  // return reachable ids from a node of a database network
  //////////////////////////////////////////////////////////
  static int[] findReachableNodes(Connection conn,
                                         String dbnw_name,
                                         int nodeID, MBR mbr,
                                            int max_rho, int max_node)
    throws SQLException, NetworkDataException
  {
    // No network is given; the constraint only carries the MBR and depth limits.
    SystemConstraint ac = new SystemConstraint( (Network) null);
    ac.setMaxMBR(mbr);
    ac.setMaxDepth(max_rho);
    NetworkConstraint[] acs = new NetworkConstraint[1];
    acs[0] = ac;

    return findReachableNodes(conn, dbnw_name, nodeID, acs, max_node);
  }

  static int[] findReachableNodes(Connection conn,
                                         String dbnw_name,
                                            int nodeID,
                                            NetworkConstraint[] acs, int max_node)
    throws SQLException, NetworkDataException
  {
    Node from_node = null;
    NetworkPartition np = null;
    // The start node is fetched from the partition that holds it.
    int pid = NetworkPartition.getNodePartitionID(conn, dbnw_name, nodeID);
    np = PartitionManager.getNetworkPartition(conn, dbnw_name, pid);
    from_node = np.getNode(nodeID);
    if (from_node == null)
      return null;

    // no reachability test if the node is marked deleted
    if (from_node.getState() == false)
      return null;

    HashSet marks      = new LinkedHashSet();
    int     start_depth = 0;

    List    nd_q       = new LinkedList();
    nd_q.add(from_node);

    markNode(conn, dbnw_name,
             marks,
             nd_q,
             (Node)null,
             true,
             from_node,
             (Link)null,
             start_depth,
             acs, false, max_node);

    // The database traversal records Integer ids, so the start node is removed by its id.
    marks.remove(new Integer(nodeID));

    if (marks != null && marks.size() >0)
    {
      int[] result = new int[marks.size()];
      int   i      = 0;
      Iterator   iter = marks.iterator();
      while(iter.hasNext() == true)
      {
        // Marks is a LinkedHashSet, so ids come out in traversal order.
        result[i++] = ((Integer)iter.next()).intValue();
      }
      return result;
    }
    else
    {
      return null;
    }
  }

  //////////////////////////////////////////////////////////
  // reachability between two nodes of a database network;
  // always reports true
  //////////////////////////////////////////////////////////
  static boolean isReachable(Connection conn,
                             String dbnw_name,
                             int fromID,
                             int toID,
                             NetworkConstraint ac)
    throws SQLException, NetworkDataException
  {
    HashSet marks      = new HashSet();
    HashSet target_nb  = new HashSet();

    // get the partitions for both nodes
    int fromPartID = NetworkPartition.getNodePartitionID(conn, dbnw_name, fromID);
    int toPartID   = NetworkPartition.getNodePartitionID(conn, dbnw_name, toID);

    Node fromNode = PartitionManager.getNetworkPartition(conn, dbnw_name, fromPartID).getNode(fromID);

    return true;
  }

  //////////////////////////////////////////////////////////
  // return ids of nodes that can reach a node of a
  // database network
  //////////////////////////////////////////////////////////
  static int[] findReachingNodes(Connection conn,
                                 String dbnw_name,
                                 int nodeID, MBR mbr,
                                 int max_rho, int max_node)
    throws SQLException, NetworkDataException
  {
    SystemConstraint ac = new SystemConstraint( (Network) null);
    ac.setMaxMBR(mbr);
    ac.setMaxDepth(max_rho);
    NetworkConstraint[] acs = new NetworkConstraint[1];
    acs[0] = ac;

    return findReachingNodes(conn, dbnw_name, nodeID, acs, max_node);
  }

  static int[] findReachingNodes(Connection conn,
                                 String dbnw_name,
                                 int nodeID, NetworkConstraint[] acs, int max_node)
    throws SQLException, NetworkDataException
  {
    Node from_node = null;
    NetworkPartition np = null;
    int pid = NetworkPartition.getNodePartitionID(conn, dbnw_name, nodeID);
    np = PartitionManager.getNetworkPartition(conn, dbnw_name, pid);
    from_node = np.getNode(nodeID);
    if (from_node == null)
      return null;

    // no reachability test if the node is marked deleted
    if (from_node.getState() == false)
      return null;

    HashSet marks      = new LinkedHashSet();
    int     start_depth = 0;

    List    nd_q       = new LinkedList();
    nd_q.add(from_node);

    markNode(conn, dbnw_name,
             marks,
             nd_q,
             (Node)null,
             false,
             from_node,
             (Link)null,
             start_depth,
             acs, false, max_node);

    marks.remove(new Integer(nodeID));

    if (marks != null && marks.size() >0)
    {
      int[] result = new int[marks.size()];
      int   i      = 0;
      Iterator   iter = marks.iterator();
      while(iter.hasNext() == true)
      {
        result[i++] = ((Integer)iter.next()).intValue();
      }
      return result;
    }
    else
    {
      return null;
    }
  }

  //////////////////////////////////////////////////////////
  // return ids of nodes within a cost range
  //////////////////////////////////////////////////////////
  static HashMap withinCost(Connection conn,
                            String     dbnw_name,
                            int        nodeID,
                            double     cost_thres)
    throws SQLException, NetworkDataException
  {
    SystemConstraint ac = new SystemConstraint( (Network) null);
    // Only a cost limit is set; the node count is unlimited in the traversal.
    ac.setMaxCost(cost_thres);
    NetworkConstraint[] acs = new NetworkConstraint[1];
    acs[0] = ac;

    return withinCost(conn, dbnw_name, nodeID, acs);
  }

  //////////////////////////////////////////////////////////
  // return ids of nodes within a cost range
  //////////////////////////////////////////////////////////
  static HashMap withinCost(Connection conn,
                            String     dbnw_name,
                            int        nodeID,
                            double     cost_thres,
                            NetworkConstraint user_ac)
    throws SQLException, NetworkDataException
  {
    SystemConstraint ac = new SystemConstraint( (Network) null);
    ac.setMaxCost(cost_thres);
    NetworkConstraint[] acs = new NetworkConstraint[2];
    acs[0] = ac;
    // The system cost limit is checked first. user_ac may be null, in which case it is skipped.
    acs[1] = user_ac;

    return withinCost(conn, dbnw_name, nodeID, acs);
  }

  //////////////////////////////////////////////////////////
  // return ids of nodes within a cost range
  //////////////////////////////////////////////////////////
  static HashMap withinCost(Connection conn,
                            String     dbnw_name,
                            int        nodeID,
                            NetworkConstraint[] acs)
    throws SQLException, NetworkDataException
  {
    Node from_node = null;
    NetworkPartition np = null;
    int pid = NetworkPartition.getNodePartitionID(conn, dbnw_name, nodeID);
    np = PartitionManager.getNetworkPartition(conn, dbnw_name, pid);
    from_node = np.getNode(nodeID);

    if (from_node == null)
      return null;

    // no reachability test if the node is marked deleted
    if (from_node.getState() == false)
      return null;

    HashMap marks       = new LinkedHashMap();
    int     start_depth = 0;
    int     max_node    = Integer.MAX_VALUE;
    boolean forward     = true;

    PriorityQueue nd_q  = new PriorityQueue();
    nd_q.insert(from_node);

    markNode(conn, dbnw_name, marks, nd_q, forward,
             from_node, (Link)null, start_depth, acs, max_node);

    // Keys here are Integer ids, so the start node is removed by its id and never appears in the
    // result.
    marks.remove(new Integer(nodeID));

    // get cost queue from hash map
    PriorityQueue pq = new PriorityQueue();
    Iterator iter = marks.keySet().iterator();
    while (iter.hasNext() == true)
    {
      int    key   = ((Integer)iter.next()).intValue();
      double cost  = ((Double)marks.get(new Integer(key))).doubleValue();
      pq.insert(new PathCost(key, cost));
    }

    // clear the marks
    marks.clear();
    // For withinCost, max_node is Integer.MAX_VALUE, so the clamp takes the queue size and every
    // remaining node is returned. The LinkedHashMap is refilled in the order deleteMin yields.
    int regionNode  = max_node;
    if (regionNode  > pq.size())
      regionNode = pq.size();

    // get marks
    for(int i=1; i<=regionNode; i++)
    {
      PathCost pc = (PathCost)pq.deleteMin();
      marks.put(new Integer(pc.getNodeID()), new Double(pc.getPathCost()));
    }

    return marks;
  }

  //////////////////////////////////////////////////////////
  // return ids and costs of the closest nodes, up to max_node
  //////////////////////////////////////////////////////////
  static HashMap nearestNeighbors(Connection conn,
                                 String     dbnw_name,
                                 int        nodeID,
                                 int        max_node)
    throws SQLException, NetworkDataException
  {
    return nearestNeighbors(conn, dbnw_name, nodeID, max_node, null);
  }

  //////////////////////////////////////////////////////////
  // return ids and costs of the closest nodes, up to max_node
  //////////////////////////////////////////////////////////
  static HashMap nearestNeighbors(Connection conn,
                                 String     dbnw_name,
                                 int        nodeID,
                                 int        max_node,
                                 NetworkConstraint user_ac)
    throws SQLException, NetworkDataException
  {
    Node from_node = null;
    NetworkPartition np = null;
    int pid = NetworkPartition.getNodePartitionID(conn, dbnw_name, nodeID);
    np = PartitionManager.getNetworkPartition(conn, dbnw_name, pid);
    from_node = np.getNode(nodeID);

    if (from_node == null)
      return null;

    // no reachability test if the node is marked deleted
    if (from_node.getState() == false)
      return null;

    HashMap marks       = new LinkedHashMap();
    int     start_depth = 0;
    int     node_n      = max_node;
    boolean forward     = true;

    PriorityQueue nd_q  = new PriorityQueue();
    nd_q.insert(from_node);

    NetworkConstraint[] ac_array = new NetworkConstraint[1];
    // user_ac may be null. The array itself is still non-null, which keeps cost tracking on in the
    // traversal, while the null entry is skipped when constraints are checked.
    ac_array[0] = user_ac;
    markNode(conn, dbnw_name, marks, nd_q, forward,
             from_node, (Link)null, start_depth, ac_array, node_n);

    marks.remove(new Integer(nodeID));

    // get cost queue from hash map
    PriorityQueue pq = new PriorityQueue();
    // place the cost in priority queue for node while traversing
    Iterator iter = marks.keySet().iterator();
    while (iter.hasNext() == true)
    {
      int    key   = ((Integer)iter.next()).intValue();
      double cost  = ((Double)marks.get(new Integer(key))).doubleValue();
      pq.insert(new PathCost(key, cost));
    }

    // clear the marks
    marks.clear();
    // At most node_n entries are kept. With node_n 3 and only 2 nodes found, both are returned.
    int regionNode  = node_n;
    if (regionNode  > pq.size())
      regionNode = pq.size();
    for(int i=1; i<=regionNode; i++)
    {
      PathCost pc = (PathCost)pq.deleteMin();
      marks.put(new Integer(pc.getNodeID()), new Double(pc.getPathCost()));
    }

    return marks;
  }

  private static void markNode(Connection conn,
                               String dbnw_name,
                               Set marks,
                               List nd_q,
                               Node target,
                               boolean forward,
                               Node start_node,
                               Link start_link,
                               int start_depth,
                               NetworkConstraint[] acs,
                               boolean sort_by_cost,
                               int max_node)
    throws SQLException, NetworkDataException
  {
    if (nd_q == null || nd_q.size() == 0)
      return;

    // no traversal if the target is marked deleted
    if (target != null && target.getState() == false)
      return;

    counter = 0;

    Hashtable depth_marks = new Hashtable();
    Hashtable link_marks  = new Hashtable();
    Hashtable cost_marks  = new Hashtable();
    Hashtable time_marks  = new Hashtable();

    int     start = 0;
    int     current_depth = 0;
    int       start_nodeid = start_node.getID();
    Link      current_link = null;
    double      current_cost = start_node.getCost();
    double      current_time = start_node.getDuration();
    Network   current_part = null;
    int       n = 0;

    Node bn1  = null;
    Node nd   = null;
    Link le   = null;
    double cbv       = 0.0;
    double ccv       = 0.0;

    Integer targetObj = null;
    if (target != null)
      targetObj = new Integer(target.getID());

    // initialize the depth table with the start node
    depth_marks.put(new Integer(start_nodeid), new Integer(current_depth));

    int     ac_n         = (acs == null) ? 0 : acs.length;
    while (nd_q.size() > 0)
    {
      bn1 = (Node)nd_q.remove(0);

      // ignore the null or deleted node
      if (bn1 == null || bn1.getState() == false)
        continue;

      Integer currentNodeObj = new Integer(bn1.getID());
      if (marks.contains(currentNodeObj))
        continue;

      if (target != null && marks.contains(targetObj))
        return;

      if (target != null && bn1.getID() == target.getID())
      {
        marks.add(currentNodeObj);
        return;
      }

      // load the node from its own partition if it belongs to another one
      current_part = bn1.getNetwork();
      if (current_part.getPartitionID() != bn1.getPartitionID())
        bn1 = PartitionManager.getNetworkPartition(conn, dbnw_name,
                                               bn1.getPartitionID()).getNode(bn1.getID());

      if (acs != null)
      {
        // initialize from the cached copy
        if (depth_marks.containsKey(currentNodeObj) == true)
          current_depth = ((Integer)depth_marks.get(currentNodeObj)).intValue();
        else
        {
          current_depth = start_depth;
          depth_marks.put(currentNodeObj, new Integer(current_depth));
        }

        if (link_marks.containsKey(currentNodeObj) == true)
          current_link = (Link)link_marks.get(currentNodeObj);
        else
          current_link = start_link;

        // Only the start node's depth is cached. With constraints, its cost and time therefore
        // read back as 0.0, and its own cost is not part of its neighbors' path costs.
        if (cost_marks.containsKey(currentNodeObj) == true)
          current_cost = ((Double)cost_marks.get(currentNodeObj)).doubleValue();
        else
          current_cost = 0.0;

        if (time_marks.containsKey(currentNodeObj) == true)
          current_time = ((Double)time_marks.get(currentNodeObj)).doubleValue();
        else
          current_time = 0.0;
      }

      // Marks holds Integer ids rather than Node objects, so a node reloaded from another
      // partition is still recognized as visited.
      marks.add(currentNodeObj);
      // The node that pushes the count past max_node stays in marks. With max_node 5 the walk
      // stops at six marks; the caller removes the start node and returns five ids.
      if (marks.size() > max_node)
      {
        return;
      }

      // now bfs_node is a neighboring node of the previous,
      // check the constraints first
      int      n2d   = 0;
      Link[] nbrs_edges = null;

      AnalysisInfoImpl pi = null;
      Vector                pathLinkVec = null;
      Vector                pathNodeVec = null;

      if (forward == true)
        nbrs_edges = ((NodeImpl)bn1).getNextLinks();
      else
        nbrs_edges = ((NodeImpl)bn1).getPrevLinks();

      if (nbrs_edges == null)
        continue;

      n2d = nbrs_edges.length;

      for(n=0; n<n2d; n++)
      {
        le  = nbrs_edges[n];

        nd  = (bn1 == le.getStartNode()) ? le.getEndNode(): le.getStartNode();
        if (le.getState() == false || nd.getState() == false)
          continue;
        // try to get the id object from queue first
        currentNodeObj = new Integer(nd.getID());

        // ignore the already-searched nodes
        if (marks.contains(currentNodeObj))
          continue;

        boolean satisfied = true;

        // only do expensive check is needed
        if (acs != null)
        {
          int new_depth   = current_depth + 1;
          double new_cost = current_cost + (le.getCost() + nd.getCost());
          double new_time = current_time + (le.getDuration() + nd.getDuration());

          // record the first path found to this node
          if (depth_marks.containsKey(currentNodeObj) == false)
          {
            depth_marks.put(currentNodeObj, new Integer(new_depth));
            link_marks.put(currentNodeObj, le);
            cost_marks.put(currentNodeObj, new Double(new_cost));
            time_marks.put(currentNodeObj, new Double(new_time));
          }

          pi = new AnalysisInfoImpl(start_node, bn1, nd, current_link, le,
                                    new_depth, new_cost,
                                    null, null);
          pi.setCurrentDuration(new_time);

          // check the constraints, see if we need to follow the path
          for(int i=0; i<ac_n; i++)
          {
            if (acs[i] == null)
              continue;

            if (acs[i].requiresPathLinks() == true)
            {
              pi.setPathLinkVec(pathLinkVec);
              pi.setPathNodeVec(pathNodeVec);
            }

            if (acs[i].isSatisfied(pi) == false)
            {
              satisfied = false;
              break;
            }
          }
        }

        // queue the neighbor for further exploration
        if (satisfied == true && marks.contains(currentNodeObj) == false)
        {
          if (sort_by_cost == false)
            nd_q.add(nd);
          else
            nd_q.add(0, nd);
        }
      }
    }
  }

  /////////////////////////////////////////////////////////////////////
  // collect the closest nodes with their path costs
  // using priority queue as input and output
  private static void markNode(Connection conn,
                               String dbnw_name,
                               HashMap marks,
                               PriorityQueue node_queue,
                               boolean forward,
                               Node start_node,
                               Link start_link,
                               int start_depth,
                               NetworkConstraint[] acs,
                               int max_node)
    throws SQLException, NetworkDataException
  {
    // There is no visited set in this loop. A node is expanded again each time it comes back out
    // of the queue. Marks maps node id to the lowest path cost seen, including the start node,
    // which the callers remove afterwards.
    if (node_queue == null || node_queue.size() == 0)
      return;

    counter = 0;

    Hashtable depth_marks = new Hashtable();
    Hashtable cost_marks  = new Hashtable();
    Hashtable link_marks  = new Hashtable();
    Hashtable time_marks  = new Hashtable();

    int    current_depth = 0;
    Link   current_link  = null;
    double current_cost  = start_node.getCost();
    double old_cost      = 0.0;
    double new_cost      = 0.0;
    double current_time  = start_node.getDuration();
    double new_time      = 0.0;

    // initialized the starting node
    depth_marks.put(new Integer(start_node.getID()), new Integer(current_depth));
    cost_marks.put(new Integer(start_node.getID()), new Double(current_cost));
    time_marks.put(new Integer(start_node.getID()), new Double(current_time));
    ((NodeImpl)start_node).setPathCost(current_cost);
    ((NodeImpl)start_node).setPathDuration(current_time);

    int      n2d          = 0;
    Link[] nbrs_edges = null;
    Node     nd           = null;
    Link     le           = null;

    int     ac_n = (acs == null)? 0 : acs.length;

    // Stays at Double.MAX_VALUE until the result set is full, so no node is pruned before then.
    // Afterwards, a node costlier than the dearest recorded one is still put into marks, but its
    // neighbors are not explored; the final trim to the first entries the caller drains drops it.
    double   max_cost_of_result = Double.MAX_VALUE;

    int       n   = 1;
    boolean satisfied = true;
    while(node_queue.size() > 0)
    {
      Node bn1      = (Node)node_queue.deleteMin();

      // ignore null or deleted node
      if (bn1 == null || bn1.getState() == false)
        continue;

      Integer currentNodeObj = new Integer(bn1.getID());

      // get parent path boundary information
      double bnCost = ((NodeImpl)bn1).getPathCost();
      double bnTime = ((NodeImpl)bn1).getPathDuration();

      Network currentNetwork = bn1.getNetwork();

      // A node may have been reached through a partition other than its own. It is then fetched
      // from its own partition before its links are read, and the path cost and duration carried
      // by the queued copy are copied onto the fetched object, because the neighbor costs below
      // are computed from it.
      if (currentNetwork.getPartitionID() != bn1.getPartitionID())
      {
        bn1 = PartitionManager.getNetworkPartition(conn, dbnw_name,
                 bn1.getPartitionID()).getNode(bn1.getID());

        // update new boundary information
        // to new object
        ((NodeImpl)bn1).setPathCost(bnCost);
        ((NodeImpl)bn1).setPathDuration(bnTime);
      }

      // bound the exploration once enough results are collected
      if (marks.size() == max_node + 1)
      {
        // Reached when marks holds max_node + 1 entries, because the start node is still among
        // them. With max_node 3 the bound is taken once four nodes are recorded. When max_node is
        // Integer.MAX_VALUE, max_node + 1 wraps to Integer.MIN_VALUE, so this is never reached and
        // only the constraints limit the search.
        Iterator mapIter = marks.values().iterator();
        double largestV = Double.MIN_VALUE;
        while(mapIter.hasNext() == true)
        {
          double v = ((Double)mapIter.next()).doubleValue();
          if (v > largestV)
            largestV = v;
        }
        max_cost_of_result = largestV;
      }

      // only do the following when there is a need
      if (acs != null)
      {
        // initialize from the cached copy
        if (cost_marks.containsKey(currentNodeObj) == true)
        {
          current_depth = ((Integer)depth_marks.get(currentNodeObj)).intValue();
          current_link = (Link)link_marks.get(currentNodeObj);
          current_cost = ((Double)cost_marks.get(currentNodeObj)).doubleValue();
          current_time = ((Double)time_marks.get(currentNodeObj)).doubleValue();
        }
      }

      // A node can come out of the queue more than once, since it is inserted again whenever a
      // path cheaper than the recorded one reaches it. Marks keeps only the lowest cost seen,
      // and Double.MAX_VALUE stands for no entry yet.
      old_cost = Double.MAX_VALUE;

      //if there is a estimate cost, use it instead...
      if (marks.containsKey(currentNodeObj))
        old_cost = ((Double)marks.get(currentNodeObj)).doubleValue();
      // placed the current candidate into the top n node structure if
      // it qualified on the current nodes for further exploration
      if (old_cost > current_cost)
        marks.put(currentNodeObj, new Double(current_cost));

      // no further exploration from this node
      if (current_cost > max_cost_of_result)
        continue;

      Integer newNodeObj = null;
      n2d = 0;
      nbrs_edges = null;

      AnalysisInfoImpl pi = null;
      Vector                pathLinkVec = null;
      Vector                pathNodeVec = null;

      if (forward == true)
        nbrs_edges = ((NodeImpl)bn1).getNextLinks();
      else
        nbrs_edges = ((NodeImpl)bn1).getPrevLinks();

      // nothing to explore from this node
      if (nbrs_edges == null)
      {
        continue;
      }

      n2d = nbrs_edges.length;

      satisfied  = true;

      for(n=0; n<n2d; n++)
      {
        le  = nbrs_edges[n];
        nd  = (bn1 == le.getStartNode()) ? le.getEndNode(): le.getStartNode();
        if (le.getState() == false || nd.getState() == false)
          continue;

        // try to get the id object from queue first
        newNodeObj = new Integer(nd.getID());

        // calculate new cost
        new_cost = ((NodeImpl)bn1).getPathCost() +
                 le.getCost() + nd.getCost();

        satisfied = true;
        // Both shown callers pass a non-null array, even when its only entry is null, so this cost
        // bookkeeping always runs for them.
        if (acs != null)
        {
          int new_depth = current_depth + 1;

          // update the current cost in structure
          if (cost_marks.containsKey(newNodeObj))
          {
            // A costlier or equal-cost path is dropped. Only a strictly cheaper path is recorded
            // and the neighbor inserted again.
            new_cost = current_cost + (le.getCost() + nd.getCost());

            // skip if a cheaper or equal cost is already recorded
            if (new_cost >= ((Double)cost_marks.get(newNodeObj)).doubleValue())
                continue;
            else
            {
                new_time = current_time + (le.getDuration() + nd.getDuration());
                cost_marks.put(newNodeObj, new Double(new_cost));
                time_marks.put(newNodeObj, new Double(new_time));
                depth_marks.put(newNodeObj, new Integer(new_depth));
                link_marks.put(newNodeObj, le);
            }
          }
          else
          {
            // update current cost from parent path information
            new_cost = current_cost + (le.getCost() + nd.getCost());
            new_time = current_time + (le.getDuration()+nd.getDuration());
            // update cost/time information from parent node
            cost_marks.put(newNodeObj, new Double(new_cost));
            time_marks.put(newNodeObj, new Double(new_time));
            depth_marks.put(newNodeObj, new Integer(new_depth));
            link_marks.put(newNodeObj, le);
          }

          pi = new AnalysisInfoImpl(start_node, bn1, nd, current_link, le,
                                    new_depth, new_cost,
                                    null, null);

          pi.setCurrentDuration(new_time);

          for(int i=0; i<ac_n; i++)
          {
            if (acs[i] == null)
              continue;

            if (acs[i].requiresPathLinks() == true)
            {
              pi.setPathLinkVec(pathLinkVec);
              pi.setPathNodeVec(pathNodeVec);
            }

            if (acs[i].isSatisfied(pi) == false)
            {
              satisfied = false;
              break;
            }
          }
        }

        // get the adjacent node from the link
        if (satisfied == true)
        {
          ((NodeImpl) nd).setPathCost(new_cost);
          ((NodeImpl) nd).setPathDuration(new_time);
          // Each queued node carries on itself the cost and duration of the path that produced it.
          node_queue.insert(nd);
        }
      }
    }
  }
}
