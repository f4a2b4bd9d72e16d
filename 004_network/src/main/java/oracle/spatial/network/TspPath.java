/*
 * Plans a travelling-salesman tour over a set of network nodes and turns it into one network Path.
 * A two-level cost map (source Node to a map of target Node to Double) is filled either with
 * straight-line distances or with Dijkstra shortest-path costs. A greedy nearest-neighbour pass
 * builds an initial order, segment reversals then lower its cost, and A* paths between consecutive
 * stops are concatenated and checked against an optional constraint. The instance methods keep the
 * order, map, closed flag and cost inside a TspPath. The static methods pass them explicitly, each
 * taking the previous step's output: getCostMap, initOrder, refineOrder, findPath. A missing leg
 * is represented as positive infinity throughout.
 */
package oracle.spatial.network;

import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import oracle.jdbc.driver.OracleConnection;

/**
 * Holds one candidate tour: its visiting order, the cost map it was priced with, whether it
 * returns to its start, and the summed cost of its legs.
 */
class TspPath
{
  /**
   * Source Node to (target Node to Double cost). Read through getCost, where any missing entry
   * counts as an infinite leg.
   */
  private HashMap p_costMap;
  /**
   * Decides whether initOrder searches closed or open orders, and whether the start node is
   * appended again at the end of the result.
   */
  private boolean p_isClosed   = false;
  /**
   * Visiting order. For tours produced by the instance initOrder in closed mode, the start node is
   * repeated as the last element.
   */
  private Node[] p_nodeArray   = null;
  /**
   * Sum of the legs between consecutive array entries only; no separate closing leg is added. It
   * is positive infinity when there is no cost map or when any leg is missing.
   */
  private double p_cost;
  private NetworkConstraint p_constraint = null;

  /**
   * Builds its own cost map before pricing the order. computeCostMap reads nodeArray[0], so the
   * array must be non-empty.
   */
  TspPath(Node[] nodeArray, boolean isClosed, boolean analyze, 
          NetworkConstraint constraint) 
  throws NetworkDataException
  {    
    p_nodeArray   = nodeArray;
    p_isClosed    = isClosed;
    p_constraint  = constraint;
    
    p_costMap     = computeCostMap(analyze);

    //compute cost of the path.
    p_cost = Double.POSITIVE_INFINITY;
    // Sums consecutive legs, for example 2.0 plus 3.5 gives 5.5. Because getCost returns infinity
    // for a missing leg and infinity plus anything stays infinite, one gap makes the whole cost
    // infinite.
    if(p_costMap != null)
    {
      p_cost = 0;
      for(int i=0; i<p_nodeArray.length-1 ; i++)
      {
        Node fromNode = p_nodeArray[i+0];
        Node toNode   = p_nodeArray[i+1];
        p_cost = p_cost + getCost(p_costMap, fromNode, toNode);      
      }
    }
  }
  
  /**
   * Reuses a map built elsewhere instead of recomputing it; the instance initOrder uses this to
   * give the reordered tour the same map. A null map leaves the cost infinite.
   */
  TspPath(Node[] nodeArray, boolean isClosed, HashMap costMap, 
            NetworkConstraint constraint)
  {
    p_nodeArray   = nodeArray;
    p_isClosed    = isClosed;
    p_costMap     = costMap;
    p_constraint  = constraint;

    //compute cost of the path.
    p_cost = Double.POSITIVE_INFINITY;
    if(p_costMap != null)
    {
      p_cost = 0;
      for(int i=0; i<p_nodeArray.length-1 ; i++)
      {
        Node fromNode = p_nodeArray[i+0];
        Node toNode   = p_nodeArray[i+1];
        p_cost = p_cost + getCost(costMap, fromNode, toNode);      
      }
    }    
  } 
 
  /**
   * Two-step lookup that yields infinity when the source is absent, its inner map is null, or the
   * target is absent. Maps from the straight-line branches and from getCostMap hold no entry from
   * a node to itself, so such a lookup is infinite, while computeCostMap's Dijkstra branch stores
   * 0 for it.
   */
  static double getCost(HashMap costMap, Node fromNode, Node toNode)
  {
    if(!costMap.containsKey(fromNode))
    {
      return Double.POSITIVE_INFINITY; 
    }
      
    HashMap toCostMap = (HashMap)costMap.get(fromNode);       
    if(toCostMap != null)
    {
      if(toCostMap.containsKey(toNode))
      {
        return ((Double)toCostMap.get(toNode)).doubleValue();      
      }
      else
      {
        return Double.POSITIVE_INFINITY;     
      }
    }
    else
    {
      return Double.POSITIVE_INFINITY;     
    }   
  }
  
  /**
   * Path cache with the same nested shape as the cost map. The inner map is created on first use
   * for a source, and a second put for the same pair overwrites the earlier Path.
   */
  static void putPath(HashMap costPathMap, Node fromNode, 
                      Node toNode, Path path)
  {
    HashMap toPathMap = (HashMap)costPathMap.get(fromNode);
    if(toPathMap == null)
    {
      toPathMap = new HashMap();
    }
    toPathMap.put(toNode, path);
    costPathMap.put(fromNode, toPathMap);    
  } 
  
  /**
   * Reports whether a pair has an entry, so a pair stored with a null Path still counts as
   * computed.
   */
  static boolean pathComputed(HashMap costPathMap, Node fromNode, Node toNode)                       
  {
    HashMap toPathMap = (HashMap)costPathMap.get(fromNode);
    if(toPathMap == null)
    {
      return false;
    }
    else if(toPathMap.containsKey(toNode))
    {
      return true;
    }
    else
    {
      return false;
    }                    
  }      
  
  /**
   * Returns null both when the pair is absent and when a null Path was stored; pathComputed tells
   * these two cases apart.
   */
  static Path getPath(HashMap costPathMap, Node fromNode, Node toNode)
  {
    if(!costPathMap.containsKey(fromNode))
    {
      return null; 
    }

    HashMap toPathMap = (HashMap)costPathMap.get(fromNode);
    if(toPathMap != null)
    {
      if(toPathMap.containsKey(toNode))
      {
        return (Path)toPathMap.get(toNode);
      }
      else
      {
        return null;
      }
    }
    else
    {
      return null;
    }                    
  } 


  /**
   * Copies the node array into a new array but shares the cost map with the source tour. The
   * constraint field stays null in the copy, and a source with a null array leaves every field at
   * its default.
   */
  TspPath(TspPath path)
  {
    if(path.p_nodeArray != null)
    {
      p_nodeArray = new Node[path.p_nodeArray.length];
      System.arraycopy(path.p_nodeArray, 0, p_nodeArray, 0, path.p_nodeArray.length);
      p_isClosed   = path.p_isClosed;
      p_costMap    = path.p_costMap;
      p_cost       = path.p_cost;  
    }
  }
  
  TspPath switchNodes(int n1, int n2)
  {
    //Switching heuristic is not implemented.
    return null;
  }
  
  /**
   * Returns the internal array itself, so reordering it changes this tour without updating p_cost.
   */
  Node[] getNodeArray()
  {
    return p_nodeArray;
  }  
  
  HashMap getCostMap()
  {
    return p_costMap;
  }
  
  double getCost()
  {
    return p_cost;
  }
  
  boolean isCLosed()
  {
    return p_isClosed;
  }

  NetworkConstraint getConstraint()
  {
    return p_constraint;   
  }

  /**
   * Runs A* between each pair of consecutive stops and chains the pieces with
   * PathImpl.concatenate. A leg with no path is skipped, and null comes back if no leg is found.
   * No closing leg is added here, because a closed tour from initOrder already ends at its start.
   */
  Path getPath()
  {
    NDMTimer timer = new NDMTimer();
        
    if((p_nodeArray==null)||(p_nodeArray.length==0))
    {
      return null;   
    }

    Path returnPath = null;
    Path pth = null;
    
    Node[] nodeArray = p_nodeArray;
                
    timer.reset();
    for(int i=0; i<nodeArray.length-1; i++)
    {
      pth = ShortestPathAStar.shortestPath(nodeArray[i+0], 
                                           nodeArray[i+1], 
                                           p_constraint);
      if(pth != null)
      {
        if(returnPath == null)
        {
          returnPath = pth;
        }
        else
        {
          returnPath = ((PathImpl)returnPath).concatenate(pth); 
        }
      }
    }                      

    return returnPath;   
  }
  
  /**
   * Prices every ordered pair of the tour's nodes, one inner map per source node, and keys the
   * result by Node.
   */
  HashMap computeCostMap(boolean analyze) throws NetworkDataException
  {      
    Node[] nodeArray = p_nodeArray;
    HashMap mainCostMap = new HashMap();   
    Network net = nodeArray[0].getNetwork();

    for(int i=0;i<nodeArray.length;i++)
     {
      Node node = nodeArray[i];
      int  nodeID = node.getID();
      HashMap costMap = new HashMap();

      // Straight-line distance is used only when analysis is off and the network is not logical.
      // Otherwise costs come from shortest paths through the network under p_constraint.
      if(!analyze && !net.isLogical())
      {                
        for(int j=0; j<nodeArray.length; j++)
        {
          Node node1 = nodeArray[j];
          if(node == node1)
          {
            continue;
          }
                
          // Distance in the node's geometry. The node itself gets no entry, so every other node
          // gets exactly one.
          double calculatedCost = node.distance(node1);
          costMap.put( node1, new Double(calculatedCost) );
        }    
      }
      else
      {
        //calculate the shortest path otherwise.
        Hashtable distanceTable = 
          Dijkstra.findParentTable(net, nodeID, 
                                   getTargetIDArray(nodeArray, nodeID), 
                                   p_constraint);

        Hashtable nodeTable = null;   
        Hashtable costTable = null;
        // The Dijkstra result holds a "NODE" table of reached nodes and a "COST" table of their
        // costs, both keyed by Node. When either the result or its node table is null, this
        // source's inner map stays empty and every leg from it reads as infinite.
        if(distanceTable != null)
        {
          nodeTable = (Hashtable)distanceTable.get("NODE");
          costTable = (Hashtable)distanceTable.get("COST");     
        } 
        if(nodeTable != null)
        {
          for(int j=0; j<nodeArray.length; j++)
          {
            Node node1 = nodeArray[j];
            double cost = Double.POSITIVE_INFINITY;
            
            // The source is stored with cost 0, reached targets with their Dijkstra cost, and
            // unreached targets with positive infinity.
            if(node == node1)
            {
               cost = 0;          
            }
            else if(nodeTable.containsKey(node1))
            {
              cost = ((Double)costTable.get(node1)).doubleValue();               
            }
                        
            costMap.put( node1, new Double(cost) );          
          }
        }
      }
      // Every node gets an inner map, even an empty one, so the null checks in initOrder succeed
      // unless a node is missing from the map altogether.
      mainCostMap.put( node, costMap );
    }
    return mainCostMap;
  }  
  
  /**
   * Collects all node IDs except the source, for example IDs [7, 9, 4] with source 9 give [7, 4].
   * It expects the source ID to occur exactly once, so that n-1 IDs fill the n-1 slots.
   */
  static int[] getTargetIDArray(Node[] nodeArray, int sourceNodeID)
  {                        
    int[] targets = new int[nodeArray.length-1];
    int   index = 0;
    for(int i=0; i< nodeArray.length; i++)
    {
      Node node = nodeArray[i];
      int nodeID = node.getID();
      if(nodeID == sourceNodeID)
      {
        continue;
      }
      targets[index++] = nodeID;
    }
    
    return targets;
  }
  
  /**
   * Greedy nearest-neighbour ordering that keeps the cheapest result over several start choices.
   * It returns a new TspPath that shares this tour's cost map, or null.
   */
  TspPath initOrder()
  {
    Vector bestPath  = null;    
    NDMTimer timer   = new NDMTimer();

    Node[] nodeArray = p_nodeArray;
    HashMap costMap  = p_costMap;

    int numOfNodes   = nodeArray.length;
    double bestCost  = Double.MAX_VALUE;

    //TSP Algorithm is here.  
    if(p_isClosed)
    {
      // Closed tour: each node in turn starts a run that repeatedly moves to the cheapest node not
      // yet visited.
      for(int i=0; i<nodeArray.length; i++)   // for all nodes 
      {
        Vector pathVec    = new Vector();
        HashMap fromVec   = null;
        double totalCost  = 0;

        Node source       = nodeArray[i];       
        pathVec.addElement(source);
        
        while(pathVec.size() != numOfNodes)
        {
          Node minNode = null;
          fromVec = (HashMap)costMap.get(source);       
          if(fromVec == null)
          {
            return null;
          }
          double minCost = Double.POSITIVE_INFINITY;
          for( int j=0 ; j<nodeArray.length ; j++)
          {
            Node destination = nodeArray[j];
            if(pathVec.contains(destination))
            {
              continue;   
            }
                        
            double cost = getCost(costMap, source, destination); 
            // Infinite legs are never chosen. The strict comparison means a tie keeps the
            // candidate that appears earliest in nodeArray.
            if((Double.isInfinite(cost)) || (cost >= minCost)) 
            {
              continue;
            }
            if(cost < minCost) 
            {
              minCost  = cost;
              minNode  = destination;
            } 
          }
                    
          // A dead end, where no unvisited node is reachable, returns null from the whole method,
          // even if an earlier start had already produced a complete tour.
          if(minNode == null) 
          {
            return null;   
          }
          totalCost = totalCost + minCost;
          pathVec.addElement(minNode);
          source = minNode;        
        }
        
        // Adds the leg back to the start. If that leg is infinite the total is infinite and cannot
        // beat bestCost, which starts at Double.MAX_VALUE.
        totalCost = totalCost + getCost(costMap, source, nodeArray[i]);
        if(bestCost > totalCost)           
        {
          bestCost = totalCost;
          bestPath = pathVec;
        } 
      }
    }
    else //when isCLosed is false.
    {
      // Open tour: the first and last array entries stay fixed, and each inner node is tried as
      // the second stop. With fewer than three nodes no run is tried and null is returned.
      for(int i=1; i<nodeArray.length-1; i++)   // for all inner nodes 
      {
        Vector pathVec    = new Vector();
        HashMap fromVec   = null;
        double totalCost  = 0;

        Node source       = nodeArray[i];       
        pathVec.addElement(nodeArray[0]);
        // The total starts with the fixed leg from nodeArray[0] to the chosen second stop.
        totalCost = getCost(costMap, nodeArray[0], source);
        pathVec.addElement(source);
        
        // Grows the tour until every node but the fixed end is placed. Candidates come only from
        // indices 1 to n-2, so the end node is never picked early.
        while(pathVec.size() != numOfNodes-1)
        {
          Node minNode = null;
          fromVec = (HashMap)costMap.get(source);       
          if(fromVec == null)
          {
            return null;
          }
          double minCost = Double.POSITIVE_INFINITY;
          for( int j=1 ; j<nodeArray.length-1 ; j++)
          {
            Node destination = nodeArray[j];
            if(pathVec.contains(destination))
            {
              continue;   
            }
            
            double cost = getCost(costMap, source, destination); 
            if((Double.isInfinite(cost)) || (cost >= minCost)) 
            {
              continue;
            }
            if(cost < minCost) 
            {
              minCost  = cost;
              minNode  = destination;
            } 
          }
                    
          if(minNode == null) 
          {
            return null;   
          }
          totalCost = totalCost + minCost;
          pathVec.addElement(minNode);
          source = minNode;        
        }
        
        // Closes the run at the fixed end node and adds that leg's cost.
        totalCost = totalCost + getCost(costMap, source, nodeArray[numOfNodes-1]);
        pathVec.addElement(nodeArray[numOfNodes-1]);
        if(bestCost > totalCost)
        {
          bestCost = totalCost;
          bestPath = pathVec;
        } 
      }      
    }
    
    // Repeats the start node at the end so that summing consecutive legs includes the return leg;
    // this is why p_cost needs no separate closing term.
    if(p_isClosed && bestPath != null)
    {
      bestPath.addElement(bestPath.firstElement());
    }
    
    TspPath returnPath = null;
    // The new TspPath recomputes its cost from the shared map, using the order just found.
    if((bestPath != null) && (bestPath.size()>=2)) 
    {
      nodeArray = (Node[])bestPath.toArray(new Node[0]);
      returnPath = new TspPath(nodeArray, p_isClosed, p_costMap, p_constraint);
    }
    return returnPath;
  }

  /**
   * First stop, or null when no order is held.
   */
  Node getStartNode()
  {
    if(p_nodeArray != null)
    {
      return p_nodeArray[0];   
    }
    
    return null;
  }  

  /**
   * Last array entry; for closed tours from initOrder this is the start node again.
   */
  Node getEndNode()
  {
    if(p_nodeArray != null)
    {
      return p_nodeArray[p_nodeArray.length-1];   
    }
    
    return null;
  } 
  
  MBR findMBR(double buffer)
  {
    return findMBR(p_nodeArray, buffer);      
  }
  
  /**
   * Bounding box of the nodes' points, widened by buffer. It returns null as soon as any node is
   * logical, and it expects at least one node.
   */
  static MBR findMBR(Node[] nodeArray, double buffer)
  {
    MBR returnMBR = null;
    if(nodeArray==null)
    {
      return null;
    }
    
    for(int i=0; i<nodeArray.length; i++) 
    {
      Node node = nodeArray[i];
      if(node.isLogical())
      {
        return null;  
      }
      else
      {
        if(returnMBR == null)
        {
          returnMBR = new MBRImpl(node.getMDPoint());  
        }
        else
        {
          returnMBR = ((MBRImpl)(returnMBR)).extend(node.getMDPoint());  
        }                        
      }
    }
    // Grows the box once, after every point has been included.
    returnMBR = ((MBRImpl)(returnMBR)).grow(buffer);

    return returnMBR;        
  }
   
  /**
   * Static form of computeCostMap with the constraint passed in. It differs in that the Dijkstra
   * branch also skips the node itself, so a lookup from a node to itself is infinite in both
   * branches. It returns null for a null array.
   */
  static HashMap getCostMap(Node[] nodeArray, boolean analyze, 
                            NetworkConstraint networkConstraint)
   throws NetworkDataException
  {                                                  
    HashMap mainCostMap = new HashMap();
    if(nodeArray == null)
    {
      return null;
    }
    Network net = nodeArray[0].getNetwork();

    for(int i=0 ; i<nodeArray.length ; i++)
    {
      Node node = nodeArray[i];
      int nodeID = node.getID();
      HashMap costMap = new HashMap();

      // Same rule as computeCostMap: geometric distance only without analysis on a non-logical
      // network.
      if(!analyze && !net.isLogical())
      {                
        for(int j=0; j<nodeArray.length; j++)
        {
          Node node1 = nodeArray[j];
          if(node == node1)
          {
            continue;
          }
                
          double calculatedCost = node.distance(node1);
          costMap.put( node1, new Double(calculatedCost) );
        }    
      }
      else
      {
        //calculate the shortest path otherwise.
        Hashtable distanceTable = 
          Dijkstra.findParentTable(net, nodeID, 
                                   getTargetIDArray(nodeArray, nodeID), 
                                   networkConstraint);

        Hashtable nodeTable = null;   
        Hashtable costTable = null;
        if(distanceTable != null)
        {
          nodeTable = (Hashtable)distanceTable.get("NODE");
          costTable = (Hashtable)distanceTable.get("COST");     
        } 
        // A null Dijkstra result leaves the inner map empty, so every leg from this source reads
        // as infinite.
        if(nodeTable != null)
        {
          for(int j=0; j<nodeArray.length; j++)
          {
            Node node1 = nodeArray[j];
            double cost = Double.POSITIVE_INFINITY;
            
            if(node == node1)
            {
               continue;          
            }
            else if(nodeTable.containsKey(node1))
            {
              cost = ((Double)costTable.get(node1)).doubleValue();               
            }
                        
            costMap.put( node1, new Double(cost) );          
          }
        }
      }
      mainCostMap.put( node, costMap );
    }

    return mainCostMap;
  }  
  
  /**
   * Improves on the given order with nearest-neighbour runs and returns the better order as a new
   * array. Unlike the instance initOrder, a closed result does not repeat its start node; findPath
   * and getPathCost add the closing leg themselves.
   */
  static Node[] initOrder(Node[] nodeArray, boolean isClosed, 
                                   HashMap costMap,
                                   HashMap costPathMap, 
                                   NetworkConstraint networkConstraint)
  {                                                                     
    if((nodeArray == null)||(costMap==null))
    {
      return null;
    }
    
    Vector bestPath  = null;    
    NDMTimer timer   = new NDMTimer();

    int numOfNodes   = nodeArray.length;
    double bestCost  = Double.MAX_VALUE;

    // The given order is the baseline: a greedy run replaces it only if strictly cheaper, so the
    // input order survives when no run does better.
    double initCost = getPathCost(nodeArray, isClosed, costMap);

    double totalCost = 0;
    bestCost  = initCost;
    bestPath = new Vector();
    for(int i=0; i<nodeArray.length; i++)
    {
      bestPath.add(nodeArray[i]);  
    }

    //TSP Algorithm is here.  
    if(isClosed)
    {
      // Closed: one greedy run from every node. A dead end returns null instead of the baseline.
      for(int i=0; i<nodeArray.length; i++)   // for all nodes 
      {
        Vector pathVec    = new Vector();
        HashMap fromVec   = null;
        double totalCost1 = 0;

        Node source       = nodeArray[i];       
        pathVec.addElement(source);
        
        while(pathVec.size() != numOfNodes)
        {
          Node minNode = null;
          fromVec = (HashMap)costMap.get(source);       
          if(fromVec == null)
          {
            return null;
          }
          
          double minCost = Double.POSITIVE_INFINITY;
          for( int j=0 ; j<nodeArray.length ; j++)
          {
            Node destination = nodeArray[j];
            if(pathVec.contains(destination))
            {
              continue;   
            }

            double cost = getCost(costMap, source, destination); 
            if((Double.isInfinite(cost)) || (cost >= minCost)) 
            {
              continue;
            }
            if(cost < minCost) 
            {
              minCost  = cost;
              minNode  = destination;
            } 
          }
                    
          if(minNode == null) 
          {
            return null;   
          }

          source = minNode;        
          pathVec.addElement(source);
          totalCost1 = totalCost1 + minCost;
        }
        //we are done with one sequence and reached last node 
        // add the cost from the last node to the first node
        double toFirstCost = getCost(costMap, (Node)pathVec.lastElement(), 
                                               (Node)pathVec.firstElement());
        // A run whose last node cannot reach its first is dropped rather than priced as infinite.
        if(Double.isInfinite(toFirstCost))
        {
          continue;
        }            
          
        toFirstCost = toFirstCost + totalCost1;
        // Only a strictly cheaper run replaces the best, so on a tie the earlier run or the input
        // order is kept.
        if(bestCost > toFirstCost)           
        {
          bestCost = toFirstCost;
          bestPath  = pathVec;
        }
        else
        {
          pathVec.clear();
          pathVec = null;
        }
      }
    }
    else //when isCLosed is false.
    {
      // Open: a single greedy run from the fixed first node over the inner nodes, ending at the
      // fixed last node.
      Vector pathVec    = new Vector();
      HashMap fromVec   = null;
      double totalCost2 = 0;

      Node source       = nodeArray[0];       
      pathVec.addElement(source);
        
      // The run stops once n-1 nodes are placed. With two nodes the loop body never runs and the
      // result is just first then last.
      while(pathVec.size() != numOfNodes-1)
      {
        Node minNode = null;
        fromVec = (HashMap)costMap.get(source);       
        if(fromVec == null)
        {
          return null;
        }
          
        double minCost = Double.POSITIVE_INFINITY;
        for( int j=1 ; j<nodeArray.length-1 ; j++)
        {
          Node destination = nodeArray[j];
          if(pathVec.contains(destination))
          {
            continue;   
          }
            
          double cost = getCost(costMap, source, destination); 
          if((Double.isInfinite(cost)) || (cost >= minCost)) 
          {
            continue;
          }
            
          if(cost < minCost) 
          {
            minCost  = cost;
            minNode  = destination;
          } 
        }
                    
        if(minNode == null) 
        {
          return null;   
        }

        source = minNode;        
        pathVec.addElement(source);
        totalCost2 = totalCost2 + minCost;
     }
     // If the final leg is missing, the total becomes infinite and the baseline order is kept.
     double finalCost = getCost(costMap, (Node)pathVec.lastElement(), nodeArray[numOfNodes-1]);     
     totalCost2 = totalCost2 + finalCost;
     pathVec.addElement(nodeArray[numOfNodes-1]);
     
     if(bestCost > totalCost2)           
     {
        bestCost = totalCost2;
        bestPath   = pathVec;
     }
     else
     {
        pathVec.clear();
        pathVec = null;
     }
   }    
    
    Node[] bestOrder = null;
    // Any order with at least two nodes is returned as an array; a single-node input yields null.
    if((bestPath != null) && (bestPath.size()>=2)) 
    {
      bestOrder = (Node[])bestPath.toArray(new Node[0]);
    }
    return bestOrder;
  }
    
  /**
   * Local search over segment reversals. Each pass prices reversing every index range [i, j],
   * applies the single best improvement, and repeats until no reversal lowers the cost. A closed
   * tour is then rotated to begin at the node whose ID is ignoreStartNodeID.
   */
  static Node[] refineOrder(Node[] startOrder, boolean isClosed, HashMap costMap, HashMap costPathMap,
                            NetworkConstraint networkConstraint, int ignoreStartNodeID)
  {
    NDMTimer timer   = new NDMTimer();
    
    Node[] nodeArray     = null;
    double  localMinCost = 0;
    double  minCost      = 0;
    
    int  ni  = 0;
    int  nj  = 0;

    if((startOrder == null) || (costMap == null))
    {
      return null; 
    }

    // Works on a copy, so startOrder itself is not reordered.
    nodeArray = new Node[startOrder.length];
    System.arraycopy(startOrder, 0, nodeArray, 0, startOrder.length);          
    localMinCost  = getPathCost(startOrder, isClosed, costMap);
    minCost       = localMinCost;
    
    int numOfTrial = 0; 
    boolean refinePossible = true;

    while(refinePossible)
    {      
      if(isClosed)
      {
        // Closed: any range may be reversed, including ranges that contain the first position.
        for(int i=0;i<nodeArray.length;i++)
        {
          for(int j=i+1;j<nodeArray.length;j++)
          {
            numOfTrial++;
            double tmpCost = 0;
            tmpCost = getSwitchCost(nodeArray, i, j, isClosed, costMap);
            // localMinCost carries over from the previous pass, so a pair is recorded only if it
            // beats the cost reached so far.
            if(localMinCost > tmpCost)
            {
              localMinCost = tmpCost;
              ni = i;
              nj = j;
            }            
          }          
        }
      }
      else
      {
        
        // Open: only ranges of inner indices are reversed, so the first and last stops stay in
        // place.
        for(int i=1;i<nodeArray.length-1;i++)
        {
          for(int j=i+1;j<nodeArray.length-1;j++)
          {
            numOfTrial++;
            double tmpCost = 0;
            tmpCost = getSwitchCost(nodeArray, i, j, isClosed, costMap);
            if(localMinCost > tmpCost)
            {
              localMinCost = tmpCost;
              ni = i;
              nj = j;
            }            
          }          
        }          
      }
      
      //if still same exit.
      if(localMinCost<minCost)
      {
        // Applies the best reversal found in this pass. Every applied move strictly lowers
        // minCost, so the loop ends once a pass finds nothing cheaper.
        reverseArray(nodeArray, ni, nj);
        minCost = localMinCost;
      }
      else
      {
        refinePossible = false;
      }        
    }
    
    if(isClosed)
    {
      //rotate the tour so that it begins at the given start node
      Node[] newNodeArray = new Node[nodeArray.length];
      int startIdx = -1;
      for(int j=0; j<nodeArray.length; j++)
      {
        int nodeID = nodeArray[j].getID();
        if(nodeID == ignoreStartNodeID)
        {
          startIdx = j;  
        }
      }
      for(int i=startIdx; i<=nodeArray.length-1; i++)
      {
        int tmp = i-startIdx;
        newNodeArray[tmp] = nodeArray[i];  
      }
      for(int i=0;i<startIdx;i++)
      {
        int tmp = i+(nodeArray.length-startIdx);
        newNodeArray[tmp] = nodeArray[i];  
      }
          
      System.arraycopy(newNodeArray, 0, nodeArray, 0, newNodeArray.length);    
    }

    return nodeArray;
  }
  
  /**
   * Joins A* paths between consecutive stops, adds the return leg for closed tours, assigns a
   * fresh path ID, and returns null if the constraint rejects the result. A leg without a path is
   * skipped, not reported.
   */
  static Path findPath(Node[] nodeArray, boolean isClosed, 
                       NetworkConstraint networkConstraint)
  {
    NDMTimer timer   = new NDMTimer();
    
    Path totalPath = null;
    Path tmpPath = null;
    
    if((nodeArray==null)||(nodeArray.length==0))
    {
      return null;   
    }
    
                
    for(int i=0; i<nodeArray.length-1; i++)
    {
      tmpPath = ShortestPathAStar.shortestPath(nodeArray[i+0], 
                                               nodeArray[i+1], 
                                               networkConstraint);
      if(tmpPath != null)
      {
        if(totalPath == null)
        {
          totalPath = tmpPath;
        }
        else
        {
          totalPath = ((PathImpl)totalPath).concatenate(tmpPath); 
        }
      }
    }
    
    // The closing leg runs from the last stop back to the first, which matches the static orders
    // that do not repeat their start.
    if(isClosed)
    {
      tmpPath = ShortestPathAStar.shortestPath(nodeArray[nodeArray.length-1], 
                                               nodeArray[0], 
                                               networkConstraint);
      if(tmpPath != null)
      {
        if(totalPath == null)
        {
          totalPath = tmpPath;
        }
        else
        {
          totalPath = ((PathImpl)totalPath).concatenate(tmpPath); 
        }
      }
    }
    
    // The new ID is one more than the network's current maximum path ID. A failure while reading
    // it is printed, and the path keeps whatever ID concatenation gave it.
    Network net = nodeArray[0].getNetwork();
    if(net != null && totalPath != null)
    {
      try
      {
        int newPathID = net.getMaxPathID();
        totalPath.setID(newPathID+1); 
      }
      catch(Exception e) 
      {
        e.printStackTrace(); 
      }
    }
    
    // With a null constraint this is always true, so a null totalPath is returned as null without
    // further checks.
    boolean satisfied = isSatisfied(totalPath, networkConstraint);
    if(!satisfied)
    {
      totalPath = null;  
    }
    
    return totalPath;            
  }

  /**
   * Prices the order with range [ni, nj] reversed by reversing the array in place, pricing it, and
   * reversing it back. Reversing twice restores the array, so the caller sees it unchanged
   * afterwards.
   */
  static double getSwitchCost(Node[] nodeArray, int ni, int nj, 
                                                boolean isClosed, HashMap costMap)
  {      
    //reverse the order from ni to nj
    reverseArray(nodeArray, ni, nj);
        
    double cost = getPathCost(nodeArray, isClosed, costMap);
    //revert back.
    reverseArray(nodeArray, ni, nj);
    
    return cost;
  }
  
  /**
   * Example: legs A-B 3, B-C 4 and, for a closed tour, C-A 5 give 12. It returns infinity at the
   * first missing leg and 0 for a null array or map.
   */
  static double getPathCost(Node[] nodeArray, boolean isClosed, HashMap costMap)
  {
    if((nodeArray==null)||(costMap==null))
    {
      return 0;
    }
    double  totalCost = 0;
    double cost = 0;

    for(int i=0;i<nodeArray.length-1;i++)
    {
      cost = getCost(costMap, nodeArray[i], nodeArray[i+1]); 
      if(Double.isInfinite(cost))
      {
        return Double.POSITIVE_INFINITY;
      }
      else
      {
        totalCost = totalCost + cost;
      }                  
    }    
    if(isClosed)
    {
      cost = getCost(costMap, nodeArray[nodeArray.length-1], nodeArray[0]);        
      if(Double.isInfinite(cost))
      {
        return Double.POSITIVE_INFINITY;
      }
      else
      {
        totalCost = totalCost + cost;
      }                  
    }        
    return totalCost;     
  }
  
  /**
   * Mirrors the elements between ni and nj, both inclusive, using a snapshot so no value is
   * overwritten before it is read. For example [A, B, C, D, E] with ni 1 and nj 3 becomes [A, D,
   * C, B, E]; ni >= nj leaves the array as it is.
   */
  private static void reverseArray(Node[] nodeArray, int ni, int nj)
  {
    if(ni >= nj)   
    {
      return;   
    }    
    
    Node[] tmpNodeArray = new Node[nodeArray.length];
    System.arraycopy(nodeArray, 0, tmpNodeArray, 0, nodeArray.length);

    for(int i=ni; i<=nj; i++)
    {       
      nodeArray[i] = tmpNodeArray[ni+nj-i];     
    }
  }

  /**
   * Builds the tour's path leg by leg and checks the constraint on each growing prefix, so it
   * returns false at the first prefix that fails. A null prefix counts as failing, and a null
   * constraint accepts any order.
   */
  private boolean feasibleOrder(Node[] nodeArray, boolean isClosed, 
                                NetworkConstraint networkConstraint)
  {
    if(networkConstraint == null)
    {
      return true;     
    }

    Path totalPath = null;
    Path tmpPath = null;
    
    for(int i=0; i<nodeArray.length-1; i++)
    {
      tmpPath = ShortestPathAStar.shortestPath(nodeArray[i+0], 
                                               nodeArray[i+1], 
                                               networkConstraint);
      if(tmpPath != null)
      {
        if(totalPath == null)
        {
          totalPath = tmpPath;
        }
        else
        {
          totalPath = ((PathImpl)totalPath).concatenate(tmpPath); 
        }
      }

      // Checking after every leg catches the violation before later legs are computed.
      boolean satisfied = isSatisfied(totalPath, networkConstraint);
      if(!satisfied)
      {
        return false; 
      }  

    }
    
    if(isClosed)
    {
      tmpPath = ShortestPathAStar.shortestPath(nodeArray[nodeArray.length-1], 
                                               nodeArray[0], 
                                               networkConstraint);
      if(tmpPath != null)
      {
        if(totalPath == null)
        {
          totalPath = tmpPath;
        }
        else
        {
          totalPath = ((PathImpl)totalPath).concatenate(tmpPath); 
        }
      }
    }            
    boolean satisfied = isSatisfied(totalPath, networkConstraint);
    if(!satisfied)
    {
      return false; 
    }

    return true;          
  }      

  /**
   * Replays the path link by link, building an AnalysisInfoImpl for each step, and stops at the
   * first step the constraint rejects. A null constraint accepts, a null path fails, and a path
   * with no links passes.
   */
  private static boolean isSatisfied(Path path, 
                                     NetworkConstraint networkConstraint)
  {
    if(networkConstraint == null)
    {
      return true; 
    }
    if(path == null)
    {
      return false;
    }
    
    Node startNode = path.getStartNode();         
    Node endNode  = path.getEndNode();
    AnalysisInfoImpl info = null;
    int nolink = path.getNoOfLinks();
    
    Link prevLink = null;
    Link currentLink  = null;
    
    Node currentNode = null;
    Node nextNode = null;
    
    
    if(path.getNoOfLinks() == 0) //there is no link
    {
      return true; 
    }
   
    // Running totals start with the start node's own cost and duration, then each step adds the
    // next node's and the link's values. For example, a start of 1, a link of 2 and a node of 3
    // give 6 after step one.
    double currentCost1 = startNode.getCost();
    double currentDuration = startNode.getDuration();
    
    Vector pathNodeVec = new Vector();
    Vector pathLinkVec = new Vector();
    pathNodeVec.add(startNode);
    
   for( int i=0; i< nolink; i++)
    {
      currentNode = path.getNodeAt(i); 
      nextNode    = path.getNodeAt(i+1); 
      if(i==0)
      {
        prevLink = null;
      }
      else
      {
        prevLink = path.getLinkAt(i-1);
      }
      currentLink = path.getLinkAt(i); 
              
      currentCost1 += (nextNode.getCost() + currentLink.getCost());
      currentDuration = currentDuration +
                        (nextNode.getDuration() +
                        currentLink.getDuration());
      
      info = new AnalysisInfoImpl(startNode, currentNode, 
                                  nextNode,  prevLink,
                                  currentLink, i+1,currentCost1,
                                  null, null);
      info.setCurrentDuration(currentDuration);
          
      pathNodeVec.add(nextNode); 
      pathLinkVec.add(currentLink);
      // The node and link lists walked so far are handed over only when the constraint asks for
      // them.
      if(networkConstraint.requiresPathLinks())
      {
        info.setPathLinkVec(pathLinkVec);
        info.setPathNodeVec(pathNodeVec);
      }
                  
      if(!networkConstraint.isSatisfied((AnalysisInfo)info))
      {
        return false;
      }
    }                                
       
    return true;  
  }
  
 
  /**
   * Connection settings used only by main.
   */
  private static String dbUrl = "jdbc:oracle:thin:@db.example:1521:linux";
  private static String user = "netuser";
  private static String password = "PASSWORD_PLACEHOLDER";

  /**
   * Loads a network through the cache, runs a closed TSP over a fixed set of node IDs, and prints
   * the elapsed times and the path found.
   */
  public static void main(String[] args)
  {
      try
      {  
        Path  p  = null;
        
        Class.forName ("oracle.jdbc.driver.OracleDriver");
        OracleConnection con = (OracleConnection) DriverManager.getConnection(
          dbUrl,user,password);           
          
        Object[] arr = null;
       
        long t1 = System.currentTimeMillis();
        String networkName = "NYC_NET";
        // The network is read into the cache and fetched back, and the cache is then cleared; the
        // local reference remains usable afterwards.
        NetworkManager.putNetworkToCache(networkName, 
          NetworkManager.readNetwork(con, networkName)); 
        Network network = NetworkManager.getNetworkFromCache(networkName); 
        NetworkManager.clearNetworkCache();
        
        double sec = (System.currentTimeMillis()-t1)/1000.0;
        OraTst.print("Loading Network takes "+sec+" sec\n");
        
        t1 = System.currentTimeMillis();
        
        int[] nodeIds = {39974859,
          39975201,
          39974587,
          39974500,
          39974131,
          39973138,
          39969747,
          39968396};

        
          NetworkConstraint constraint = null;
          
          // Calls the public TSP entry point with both flags true and no constraint.
          p = NetworkManager.tspPath(network, nodeIds, 
                                     true, true, constraint);
          
          sec = (System.currentTimeMillis()-t1)/1000.0;
          OraTst.print("Tsp Test takes "+sec+" sec\n");


          if(p!=null)
          {
            OraTst.print("TSP Path: "+p+"\n");  
          }
          else
          {
            OraTst.print("NO Path Found...");  
          }
              
        
        network = NetworkManager.getNetworkFromCache(networkName);    
        con.close();  
        
        
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
  }  
}
