package oracle.spatial.network;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 ** This class performs A* Search on a set of Nodes
 **
 **/
  class AStar
{

/***************************************************************************************************/
    /**
     * This method performs A* search and searches for an AStarNode that is the goal.
     * This method creates an instance of AStarSolution that will contain a Vector
     * of AStarNodes that represent the path from the startNode to the goalNode.
     *
     * @param startNode AStarNode, the AStarNode from which the search will begin.
     *
     * @return AStarSolution, the path that traverses the Network from the start node
     *         to a goal node.  Returns null if no path is found.
     */
     protected static AStarSolution search(AStarNode startNode)
     {
         AStarNode goalNode = null;
         final boolean DEBUG = false;
         // nodesVis and nodesExp only feed the DEBUG report; they do not steer the search.
         int nodesVis = 0;
         List nodesExp = new LinkedList();

         // A null start gives null before any queue or table is touched.
         if (startNode == null) return null;

         PriorityQueue open = new PriorityQueue();
         // Filled through markNode(). A node with an entry here has been queued at least once, and
         // getMarkedNode() returns that entry so path costs can be compared.
         Hashtable marked = new Hashtable();

         open.insert(startNode);
         startNode.markNode(marked);
         // The start node has zero path cost, and the path rebuild stops when it reaches this
         // node.
         startNode.setGCost(0.0);

         while (!open.isEmpty())
         {
             // deleteMin() hands back the queued node that orders lowest under its Comparable
             // implementation.
             AStarNode current = (AStarNode)open.deleteMin();
             nodesExp.add(current);

             // The search ends at the first node that isGoal() accepts when it leaves the open
             // queue, not when it is generated, so cheaper entries queued ahead of it are expanded
             // first.
             if (current.isGoal())
             {
                 goalNode = current;
                 break;
             }

             // A null result from expandToVector() is treated as a node with no children.
             Vector children = current.expandToVector();

             if (children != null)
             {

                 nodesVis += children.size();

                 for (int i = 0; i < children.size(); ++i)
                 {
                     AStarNode child = (AStarNode)children.get(i);
                     // A freshly expanded child may stand for a node already seen; the lookup
                     // returns the earlier entry, and its cost decides what happens next.
                     AStarNode mrkdChild = child.getMarkedNode(marked);

                     // Path cost to the child through current is current's cost plus the step
                     // cost, e.g. 4.0 + 1.5 gives 5.5.
                     double gCost = current.gCost() +
                                                 current.kCost(child);

                     // First sighting: parent and cost are set before the insert so the node
                     // enters the queue with its final values. It is marked afterwards.
                     if (mrkdChild == null)
                     {
                         child.setParent(current);
                         child.setGCost(gCost);
                         open.insert(child);
                         child.markNode(marked);
                     }
                     else
                     {
                         AStarNode nodeToExpand = mrkdChild;
                         // Only a strictly cheaper path replaces the known one; at equal cost the
                         // first parent is kept.
                         if (nodeToExpand.gCost() > gCost)
                         {
                             child.setParent(current);
                             child.setGCost(gCost);
                             // Re-marking makes the table return this cheaper copy for later
                             // comparisons.
                             child.markNode(marked);

                             // The older, costlier entry is removed when findElementIndex reports
                             // an index above zero. The cheaper copy is then queued.
                             int indx = open.findElementIndex(nodeToExpand);
                             if (indx > 0) open.deleteElementAt(indx);

                             open.insert(child);
                         }
                     }
                 }
                 children = null;
             }
         }

         //Build the solution path from the goal back to the start node
         Vector nodeList = new Vector();

         // If the queue empties without reaching a goal, the method returns null rather than an
         // empty solution.
         if (goalNode == null)
         {
             nodeList = null;
             marked = null;
             nodesExp = null;
             open = null;
             return null;
         }
         else
         {
             AStarNode cursor = goalNode;

             // Walk parent links back from the goal, inserting at the front so the list runs from
             // start to goal. The loop stops before the start node, which is added after it.
             while (!cursor.equals(startNode))
             {
                 nodeList.add(0,cursor);
                 cursor = cursor.getParent();
             }
             nodeList.add(0,startNode);

             AStarSolution toReturn = new AStarSolution(nodeList);

             if (DEBUG)
             {
                 System.out.println(nodesExp.size()+ " Nodes Expanded...");
                 System.out.println(nodesVis+ " Nodes Visited...");
                 System.out.println(open.size() + " Nodes in the OPEN List...");
             }

             nodeList = null;
             marked = null;
             nodesExp = null;
             open = null;

             return toReturn;
         }
       }

/***************************************************************************************************/
     protected static AStarSolution search(AStarNode startNode, AStarNode goalNode)
    {
        // Same search as the one-argument form, but the goal is given explicitly. Every cost is
        // set with setGCost(cost, goalNode).
        final boolean DEBUG = false;
        int nodesVis = 0;
        Hashtable addedNodes = new Hashtable();
        Hashtable markedNodes = new Hashtable();
        List nodesExp = new LinkedList();
        AStarNode reached = null;

        // A null start or goal gives null.
        if (startNode == null || goalNode == null) return null;

        PriorityQueue open = new PriorityQueue();

        open.insert(startNode);
        startNode.markNode(markedNodes);
        startNode.setGCost(0.0, goalNode);

        while (!open.isEmpty())
        {
            AStarNode current = (AStarNode)open.deleteMin();
            // Each removal counts toward nodesVis, as does each generated child below.
            nodesVis++;
            nodesExp.add(current);

            if (current.isGoal(goalNode))
            {
                reached = current;
                break;
            }
            else
            {
                Vector children = current.expandToVector();

                if (children != null)
                {
                    nodesVis += children.size();

                    for (int i = 0; i < children.size(); ++i)
                    {
                        AStarNode child = (AStarNode)children.get(i);
                        AStarNode mrkdChild = child.getMarkedNode(markedNodes);

                        double gCost = current.gCost() +
                                       current.kCost(child);

                        if (mrkdChild == null)
                        {
                            child.setParent(current);
                            child.setGCost(gCost, goalNode);
                            open.insert(child);
                            child.markNode(markedNodes);
                        }
                        else
                        {
                            AStarNode nodeToExpand = mrkdChild;
                            // Unlike the one-argument form, the costlier entry already queued is
                            // left in place; the cheaper copy is queued beside it.
                            if (nodeToExpand.gCost() > gCost)
                            {
                                child.setParent(current);
                                child.setGCost(gCost, goalNode);
                                child.markNode(markedNodes);
                                open.insert(child);
                            }
                        }
                    }
                    children = null;
                }
            }
        }

        //Build the solution path from the goal back to the start node
        Vector nodeList = new Vector();

        // reached stays null when the queue empties first, and the method then returns null.
        if (reached != null)
        {
            AStarNode cursor = reached;
            while (!cursor.equals(startNode))
            {
                nodeList.add(0,cursor);
                cursor = cursor.getParent();
            }
            nodeList.add(0,startNode);
            AStarSolution toReturn = new AStarSolution(nodeList);

            if (DEBUG)
            {
                System.out.println(nodesExp.size()+ " Nodes Expanded...");
                System.out.println(nodesVis+ " Nodes Visited...");
                System.out.println(open.size() + " Nodes in the OPEN List...");
            }

            nodeList = null;
            markedNodes = null;
            addedNodes = null;
            nodesExp = null;
            open = null;

            return toReturn;
          }
          else
          {
              nodeList = null;
              markedNodes = null;
              addedNodes = null;
              nodesExp = null;
              open = null;

              return null;
          }
      }
/***************************************************************************************************/
    protected static AStarSolution search(AStarNode startNode, AStarNode goalNode,
                                     AStarCostFunction costFunc, double costToPass)
    {

        // Same as the two-node form, with costFunc and costToPass handed to every setGCost call,
        // including the start node's.
        final boolean DEBUG = false;

        int nodesVis = 0;
        Hashtable markedNodes = new Hashtable();

        List nodesExp = new LinkedList();
        AStarNode reached = null;

        if (startNode == null || goalNode == null) return null;

        PriorityQueue open = new PriorityQueue();

        open.insert(startNode);
        startNode.markNode(markedNodes);
        startNode.setGCost(0.0, goalNode, costFunc, costToPass);

        while (!open.isEmpty())
        {
            AStarNode current = (AStarNode)open.deleteMin();
            nodesVis++;
            nodesExp.add(current);

            if (current.isGoal(goalNode))
            {
                reached = current;
                break;
            }
            else
            {
                Vector children = current.expandToVector();

                if (children != null)
                {
                    nodesVis += children.size();

                    for (int i = 0; i < children.size(); ++i)
                    {
                        AStarNode child = (AStarNode)children.get(i);
                        AStarNode mrkdChild = child.getMarkedNode(markedNodes);

                        double gCost = current.gCost() +
                                                    current.kCost(child);

                        if (mrkdChild == null)
                        {
                            child.setParent(current);
                            child.setGCost(gCost, goalNode, costFunc, costToPass);
                            open.insert(child);
                            child.markNode(markedNodes);
                        }
                        else
                        {
                            AStarNode nodeToExpand = mrkdChild;
                            if (nodeToExpand.gCost() > gCost)
                            {
                                child.setParent(current);
                                child.setGCost(gCost, goalNode, costFunc, costToPass);
                                child.markNode(markedNodes);
                                open.insert(child);
                            }
                        }
                    }
                    children = null;
                }
            }
        }

        //Build the solution path from the goal back to the start node
        Vector nodeList = new Vector();

        if (reached != null)
        {
            AStarNode cursor = reached;
            while (!cursor.equals(startNode))
            {
                nodeList.add(0,cursor);
                cursor = cursor.getParent();
            }
            nodeList.add(0,startNode);
            AStarSolution toReturn = new AStarSolution(nodeList);

            if (DEBUG)
            {
                System.out.println(nodesExp.size()+ " Nodes Expanded...");
                System.out.println(nodesVis+ " Nodes Visited...");
                System.out.println(open.size() + " Nodes in the OPEN List...");
            }

            nodeList = null;
            markedNodes = null;
            nodesExp = null;
            open = null;

            return toReturn;
        }
        else
        {
            nodeList = null;
            markedNodes = null;
            nodesExp = null;
            open = null;

            return null;
        }
    }
/***************************************************************************************************/
     /**
     * This method performs A* search on a Graph and searches for an AStarNode that is the goal.
     * This method creates an instance of AStarSolution that will contain a Vector
     * of AStarNodes that represent the best path from the startNode to the goalNode according
     * to this search.
     *
     * @param startNode AStarNode, the AStarNode from which the search will begin.
     * @param goalNode AStarNode, the goal of the search.
     * @param costFunc AStarCostFunction, the cost function used to evaluate AStarNodes
     * @param costToPass double, passed along with the cost function when computing node costs
     *
     * @return AStarSolution, the path that traverses the Network from the start node
     *         to a goal node.  Returns null if no path is found.
     */
     protected static AStarSolution search(Connection conn, AStarNode startNode,
                                                    AStarNode goalNode, AStarCostFunction costFunc,
                                                    double costToPass) throws SQLException, NetworkDataException
     {
         // Same as the cost-function form, but children are read through the given Connection.
         // SQLException and NetworkDataException from expandToVector(conn) propagate and end the
         // search.
         final boolean DEBUG = false;

         int nodesVis = 0;
         Hashtable markedNodes = new Hashtable();

         List nodesExp = new LinkedList();
         AStarNode reached = null;

         if (startNode == null || goalNode == null) return null;

         PriorityQueue open = new PriorityQueue();

         open.insert(startNode);
         startNode.markNode(markedNodes);
         startNode.setGCost(0.0, goalNode, costFunc, costToPass);

         // The start node's ID is taken up front because the path rebuild below matches by ID, not
         // by equals(). Every node here must be a NetNode, or the casts throw ClassCastException.
         int startNodeID = ( (NetNode) startNode ).getNode().getID();

         while (!open.isEmpty())
         {
             AStarNode current = (AStarNode)open.deleteMin();
             nodesVis++;
             nodesExp.add(current);

             if (current.isGoal(goalNode))
             {
                 reached = current;
                 break;
             }
             else
             {
                 Vector children = current.expandToVector( conn );

                 if (children != null)
                 {
                    nodesVis += children.size();

                     for (int i = 0; i < children.size (); ++i)
                     {
                          AStarNode child = (AStarNode)children.get(i);
                          AStarNode mrkdChild = child.getMarkedNode(markedNodes);

                          double gCost = current.gCost() +
                                                    current.kCost(child);

                          if (mrkdChild == null)
                          {
                              child.setParent(current);
                              child.setGCost(gCost, goalNode, costFunc, costToPass);
                              open.insert(child);
                              child.markNode(markedNodes);
                          }
                          else
                          {
                              AStarNode nodeToExpand = mrkdChild;
                              if (nodeToExpand.gCost() > gCost)
                              {
                                  child.setParent(current);
                                  child.setGCost(gCost, goalNode, costFunc, costToPass);
                                  child.markNode(markedNodes);
                                  open.insert(child);
                              }
                          }
                     }
                     children = null;
                  }
              }
         }

         //Build the solution path from the goal back to the start node
         Vector nodeList = new Vector();

         if (reached != null)
         {
             AStarNode cursor = reached;
             // Stops at the first ancestor carrying the start node's ID; startNode itself, not
             // that ancestor, is put at the head of the list.
             while (! (((NetNode) cursor).getNode().getID() == startNodeID))
             {
                 nodeList.add(0,cursor);
                 cursor = cursor.getParent();
             }
             nodeList.add(0,startNode);
             AStarSolution toReturn = new AStarSolution(nodeList);

             if (DEBUG)
             {
                 System.out.println(nodesExp.size()+ " Nodes Expanded...");
                 System.out.println(nodesVis+ " Nodes Visited...");
                 System.out.println(open.size() + " Nodes in the OPEN List...");
             }

             nodeList = null;
             markedNodes = null;
             nodesExp = null;
             open = null;

             return toReturn;
         }
         else
         {
             nodeList = null;
             markedNodes = null;
             nodesExp = null;
             open = null;

             return null;
         }
     }
/***************************************************************************************************/
    /**
     * Whether the constraint, if any, lets the path go on from current to child: depth links from
     * the start node, costing gCost.
     */
    private static boolean satisfies(NetworkConstraint constraint, AStarNode startNode, AStarNode current,
                                     AStarNode child, int depth, double gCost)
    {
        return constraint == null || constraint.isSatisfied(new AnalysisInfoImpl(
            ((NetNode)startNode).getNode(), ((NetNode)current).getNode(), ((NetNode)child).getNode(),
            ((NetNode)current).getLink(), ((NetNode)child).getLink(), depth, gCost, null, null));
    }

    /**
     * This method performs A* search on a Graph and searches for all AStarNodes that are the goal.
     * This method returns an array of AStarSolutions.  This method should be
     * used with care as it can produce large numbers of solutions.
     *
     * @param startNode AStarNode, the AStarNode from which the search will begin.
     * @param goalNode AStarNode, the goal of the search.
     * @param maxDepth int, the maximum depth set on the constraint.
     * @param maxCost double, the maximum cost set on the constraint.
     * @param maxSolutions int, the maximum number of solutions that can be found before search terminates
     *
     * @return AStarSolution[], the paths that traverse the Network from the start node
     *         to the goal node.  Returns null if no paths are found.
     */
     protected static AStarSolution[] searchAll(AStarNode startNode, AStarNode goalNode,
                                                int maxDepth, double maxCost, int maxSolutions)
     {
         // Wraps the two limits in a SystemConstraint and delegates, with no other setting made on
         // it.
         SystemConstraint c = new SystemConstraint( null );
         c.setMaxCost( maxCost );
         c.setMaxDepth( maxDepth );
         return searchAll( startNode, goalNode, c, maxSolutions );
     }

    /**
     * This method performs A* search on a Graph and searches for all AStarNodes that are the goal.
     * This method returns an array of AStarSolutions.  This method should be
     * used with care as it can produce large numbers of solutions.
     *
     * @param startNode AStarNode, the AStarNode from which the search will begin.
     * @param goalNode AStarNode, the goal of the search.
     * @param constraint a NetworkConstraint instance.
     * @param maxSolutions int, the maximum number of solutions that can be found before search terminates
     * @return AStarSolution[], the paths that traverse the Network from the start node
     *         to the goal node.  Returns null if no paths are found.
     */
     protected static AStarSolution[] searchAll(AStarNode startNode, AStarNode goalNode,
                                                NetworkConstraint constraint, int maxSolutions)
     {
        final boolean DEBUG = false;
        int nodesVis = 0;
        Vector foundSoln = new Vector();
        Hashtable markedNodes = new Hashtable();
        Vector nodesExp = new Vector();

        // A null start or goal gives null.
        if (startNode == null || goalNode == null) return null;

        AStarSolution soln = search(startNode, goalNode);
        if (soln == null) return null;
        // tempMaxCost lies 20% above the single best path's cost: a best cost of 10.0 gives 12.0.
        double tempMaxCost = soln.getCost() * (1 + .2);

        PriorityQueue open = new PriorityQueue();

        // Unlike search(), no node is marked here, so a node is queued once for every path that
        // reaches it. This lets more than one path to the goal surface. The ancestor check below
        // keeps cycles from being expanded.
        open.insert(startNode);
        startNode.setGCost(0.0, goalNode);

        while (!open.isEmpty())
        {
            AStarNode current = (AStarNode)open.deleteMin();
            nodesVis++;
            nodesExp.addElement(current);

            // The goal is matched with equals() rather than isGoal(). A matching node is recorded
            // and never expanded, so the goal appears in a returned path only as its last node.
            if (((NetNode)current).equals(goalNode))
            {
                Vector nodeList = new Vector();
                AStarNode cursor = current;

                while (!cursor.equals(startNode))
                {
                    nodeList.add(0,cursor);
                    cursor = cursor.getParent();
                }
                nodeList.add(0,startNode);
                AStarSolution toReturn = new AStarSolution(nodeList);

                if (DEBUG)
                {
                    System.out.println(nodesExp.size()+ " Nodes Expanded...");
                    System.out.println(nodesVis+ " Nodes Visited...");
                    System.out.println(open.size() + " Nodes in the OPEN List...");
                }

                foundSoln.addElement(toReturn);

                // Stops once maxSolutions paths are held; a value of 1 or less stops at the first
                // path.
                if (foundSoln.size() >= maxSolutions)
                {
                    break;
                }
                else
                {
                    nodeList = null;
                    continue;
                }
            }
            else
            {
                //Skip nodes whose parent chain loops back to them
                boolean addNode = true;
                // Compares current with each ancestor from its grandparent up. A match means the
                // path already contains current, so the node is dropped without expanding. Without
                // this, a cycle would be queued again and again.
                int searchDepth = 1;
                AStarNode target = current;
                while (target.getParent() != null)
                {
                    searchDepth++;
                    target = target.getParent();
                    if (current.equals(target.getParent()))
                    {
                        addNode = false;
                        break;
                    }
                }

                if (!addNode) continue;

                Vector children = current.expandToVector();

                if (children != null)
                {
                    nodesVis += children.size();

                    for (int i = 0; i < children.size(); ++i)
                    {
                        AStarNode child = (AStarNode)children.get(i);
                        double gCost = current.gCost() +
                                                      current.kCost(child);
                        if (!satisfies(constraint, startNode, current, child, searchDepth, gCost))
                            continue;

                        // Every child is given current as parent and queued, with no cost
                        // comparison against earlier copies.
                        child.setParent(current);
                        child.setGCost(gCost, goalNode);
                        open.insert(child);
                    }
                    children = null;
                }
            }
        }

        markedNodes = null;
        nodesExp = null;
        open = null;

        // An empty result is reported as null, never as a zero-length array; otherwise paths come
        // back in the order they were found.
        if (foundSoln.size() == 0)
        {
            return null;
        }
        else
        {
            return (AStarSolution[])foundSoln.toArray(new AStarSolution[0]);
        }
    }

    /**
     * This method performs A* search on a Graph and searches for all AStarNodes that are the goal.
     * This method returns an array of AStarSolutions.  This method should be used with
     * care as it can produce large numbers of solutions.
     *
     * @param startNode AStarNode, the AStarNode from which the search will begin.
     * @param goalNode AStarNode, the goal of the search.
     * @param constraint a NetworkConstraint instance.
     * @param maxSolutions int, the maximum number of solutions that can be found before search terminates
     * @param costFunc AStarCostFunction, the cost function used to evaluate AStarNodes
     * @param costToPass double, passed along with the cost function when computing node costs
     * @return AStarSolution[], the paths that traverse the Network from the start node
     *         to the goal node.  Returns null if no paths are found.
     */
     protected static AStarSolution[] searchAll(AStarNode startNode, AStarNode goalNode,
                                                NetworkConstraint constraint, int maxSolutions,
                                                AStarCostFunction costFunc, double costToPass )
     {
         // Same as the constraint form, but costs go through costFunc and costToPass, and no
         // single-path search runs first.
         final boolean DEBUG = false;
         int nodesVis = 0;
         Vector foundSoln = new Vector();
         Hashtable markedNodes = new Hashtable();
         Vector nodesExp = new Vector();

         if (startNode == null || goalNode == null) return null;

         PriorityQueue open = new PriorityQueue();

         open.insert(startNode);
         startNode.setGCost(0.0, goalNode, costFunc, costToPass);

         while (!open.isEmpty())
         {
             AStarNode current = (AStarNode)open.deleteMin();
             nodesVis++;
             nodesExp.addElement(current);

             if (((NetNode)current).equals(goalNode))
             {
                 Vector nodeList = new Vector();
                 AStarNode cursor = current;

                 while (!cursor.equals(startNode))
                 {
                     nodeList.add(0,cursor);
                     cursor = cursor.getParent();
                 }
                 nodeList.add(0,startNode);
                 AStarSolution toReturn = new AStarSolution(nodeList);

                 if (DEBUG)
                 {
                     System.out.println(nodesExp.size()+ " Nodes Expanded...");
                     System.out.println(nodesVis+ " Nodes Visited...");
                     System.out.println(open.size() + " Nodes in the OPEN List...");
                 }

                 foundSoln.addElement(toReturn);

                 // Stops once maxSolutions paths are held; a value of 1 or less stops at the first
                 // path.
                 if (foundSoln.size() >= maxSolutions)
                 {
                     break;
                 }
                 else
                 {
                     nodeList = null;
                     continue;
                 }
             }
             else
             {
                 //Skip nodes whose parent chain loops back to them
                 boolean addNode = true;
                 // Same ancestor check as above: current is dropped if it reappears from its
                 // grandparent up, which keeps cycles out.
                 int searchDepth = 1;
                 AStarNode target = current;
                 while (target.getParent() != null)
                 {
                     searchDepth++;
                     target = target.getParent();
                     if (current.equals(target.getParent()))
                     {
                         addNode = false;
                         break;
                     }
                 }

                 if (!addNode) continue;

                 Vector children = current.expandToVector();

                 if (children != null)
                 {
                     nodesVis += children.size();

                     for (int i = 0; i < children.size(); ++i)
                     {
                         AStarNode child = (AStarNode)children.get(i);
                         double gCost = current.gCost() +
                                                       current.kCost(child);
                         if (!satisfies(constraint, startNode, current, child, searchDepth, gCost))
                             continue;

                         child.setParent(current);
                         child.setGCost(gCost, goalNode, costFunc, costToPass);
                         open.insert(child);
                     }
                     children = null;
                 }
             }
         }

         markedNodes = null;
         nodesExp = null;
         open = null;

         if (foundSoln.size() == 0)
         {
             return null;
         }
         else
         {
             return (AStarSolution[])foundSoln.toArray(new AStarSolution[0]);
         }
    }
}
