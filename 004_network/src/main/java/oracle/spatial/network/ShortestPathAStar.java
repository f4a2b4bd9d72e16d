/*
 * Finds lowest-cost routes between two nodes of a network with an A* search, and lists several of
 * the cheapest routes using a spur-path (deviation) method. The shortestPath overloads turn node
 * IDs into Node objects and wrap them with constraints in NetNode. They call AStar.search and
 * rebuild a Path from the link carried by each solution entry; the database variant first loads
 * the partitions that hold the two nodes. The k-path variant starts from a Dijkstra path and
 * branches off each accepted path, disabling its root nodes while each spur search runs. Finished
 * paths are numbered upward from the network's largest path ID.
 */
package oracle.spatial.network;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import oracle.jdbc.driver.OracleConnection;

/**
 * Shortest path and k shortest paths searches on a network
**/

class ShortestPathAStar
{
  private static final double INFINITY = Double.POSITIVE_INFINITY;

  /**
   * Loads the needed partitions through the connection and searches with no constraints, the
   * default cost function and a heuristic divisor of 1.0.
   */
  public static Path shortestPath(Connection conn, String networkName,
                                  int startNodePK, int endNodePK)
                                  throws SQLException,
                                         NetworkDataException
  {
    return shortestPath(conn, networkName,
                        startNodePK, endNodePK,
                        (NetworkConstraint[])null,
                        (AStarCostFunction)null, 1.0, null);
  }

  /**
   * Returns null when either node is null or A* finds no route; a non-null cf selects the search
   * that uses cf and heuristicDivisor, otherwise the default search is used.
   */
  protected static Path shortestPath(Node startNode, Node endNode,
                              NetworkConstraint[] constraints,
                              AStarCostFunction cf,
                              double heuristicDivisor,
                              AnalysisInfo ai)
  {
    if (startNode == null || endNode == null)
      return null;

    NetNode startNetNode = new NetNode(startNode, constraints,ai);
    NetNode endNetNode = new NetNode(endNode, constraints,ai);

    AStarSolution asol = null;

    if (cf != null)
      asol = AStar.search(startNetNode, endNetNode,cf,heuristicDivisor);
    else
      asol = AStar.search(startNetNode, endNetNode);

    if (asol == null)
      return null;

    // Every solution entry after the first supplies the link that reached it, so appending them in
    // array order rebuilds the route from start to end.
    Path solution = NetworkFactory.createPath(startNode, endNode);
    NetNode goalNode = (NetNode)(asol.getGoalNode());
    AStarNode[] nodeArray = asol.getNodeArray();

    for (int i = 1; i < nodeArray.length; i++)
    {
      Link link = ((NetNode)nodeArray[i]).getLink();
      ((PathImpl)solution).appendLink(link);
    }

    Network network = startNode.getNetwork();
    // The ID is one above the network's current largest path ID; if setting it throws, the trace
    // is printed and the path is still returned.
    if (network != null)
    {
      try { solution.setID(network.getMaxPathID()+1); } catch (Exception ex) {ex.printStackTrace();}
    }

    return solution;
   }

  
  /**
   * Partition IDs are looked up for both node keys, and the partition holding each node is fetched
   * before its Node is resolved; the connection is also passed to AStar.search.
   */
  protected static Path shortestPath(Connection conn, String networkName,
                                     int startNodePK, int endNodePK,
                                     NetworkConstraint[] constraints, 
                                     AStarCostFunction cf,
                                     double heuristicDivisor, 
                                     AnalysisInfo ai)
                                     throws SQLException,
                                     NetworkDataException
  {
    Node startNode     = null;
    Node endNode       = null;
    NetNode startNetNode = null;
    NetNode endNetNode   = null;
    
    // find the partitions holding the start and end nodes
    int  startNodePartitionID = NetworkPartition.getNodePartitionID(conn, networkName, startNodePK);
    int  endNodePartitionID = NetworkPartition.getNodePartitionID(conn, networkName, endNodePK);

    Network startNetwork = PartitionManager.getNetworkPartition(conn,networkName,startNodePartitionID); 
    startNode = startNetwork.getNode(startNodePK);

    Network endNetwork=null;
    
    // A second partition is fetched only when the end node lives in a different one from the start
    // node.
    if(startNodePartitionID != endNodePartitionID)
      endNetwork = PartitionManager.getNetworkPartition(conn,networkName,endNodePartitionID); 
    else 
      endNetwork = startNetwork;

     endNode = endNetwork.getNode(endNodePK);

  AStarSolution asol = AStar.search(conn,
                                    new NetNode(startNode,constraints,ai),
                                    new NetNode(endNode,constraints,ai),
                                    cf,heuristicDivisor);

  if (asol == null)
    return null;

  Path solution = NetworkFactory.createPath(startNode, endNode);
  NetNode goalNode = (NetNode)(asol.getGoalNode());
  AStarNode[] nodeArray = asol.getNodeArray();

  for (int i = 1; i < nodeArray.length; i++)
  {
    Link link = ((NetNode)nodeArray[i]).getLink();
    ((PathImpl)solution).appendLink(link);
  }

   Network network = startNode.getNetwork();
    if (network != null)
    {
      try { solution.setID(network.getMaxPathID()+1); } catch (Exception ex) {ex.printStackTrace();}
    }
  return solution;
  }


  
  /**
   * Wraps a single constraint in a one-element array, or passes null when there is none, then
   * searches with the default cost function.
   */
  protected static Path shortestPath(Node startNode, Node endNode,
                                     NetworkConstraint constraint)
  {
    NetworkConstraint[] constraints = null;
    if (constraint != null)
    {
      constraints = new NetworkConstraint[1];
      constraints[0] = constraint;
    }


    return shortestPath(startNode, endNode,
                        constraints,
                        (AStarCostFunction)null, 1.0, (AnalysisInfo)null);
  }

  protected static Path shortestPath(Node startNode, Node endNode,
                                     NetworkConstraint[] constraints)
  {
    return shortestPath(startNode, endNode,
                        constraints,
                        (AStarCostFunction)null, 1.0, (AnalysisInfo)null);
  }
   
  protected static Path shortestPath(Node startNode, Node endNode,
                                     NetworkConstraint[] constraints, 
                                     AnalysisInfo ai)
  {
    return shortestPath(startNode, endNode,
                        constraints,
                        (AStarCostFunction)null, 1.0, ai);
  }

  protected static Path shortestPath(Node startNode, Node endNode)
  {
    return shortestPath(startNode, endNode, (NetworkConstraint)null);
  }

  /**
   * Returns null for a null network; if either ID lookup yields null, the Node-based overload also
   * returns null.
   */
  protected static Path shortestPath(Network network,
                                     int startNodeID, int endNodeID,
                                     NetworkConstraint constraint)
                                     throws NetworkDataException
  {
    if (network == null)
      return null;

    Node startNode = network.getNode(startNodeID);  
    Node endNode = network.getNode(endNodeID);

    return shortestPath(startNode, endNode, constraint);
  }

  /**
   * Same lookup as above, but the search uses the given cost function and heuristic divisor, with
   * no analysis info.
   */
  protected static Path shortestPath(Network network,
                                     int startNodeID, int endNodeID,
                                     NetworkConstraint constraint,
                                     AStarCostFunction cf,
                                     double heuristicDivisor)
                                     throws NetworkDataException
  {
    if (network == null)
      return null;

    Node startNode = network.getNode(startNodeID);  
    Node endNode = network.getNode(endNodeID);

    NetworkConstraint[] constraints = null;
    if (constraint != null)
    {
      constraints = new NetworkConstraint[1];
      constraints[0] = constraint;
    }
    return shortestPath(startNode, endNode, constraints, cf,
                        heuristicDivisor, null);
  }

  protected static Path shortestPath(Network network,
                                     int startNodeID, int endNodeID)
                                     throws NetworkDataException
  {
    if (network == null)
      return null;

    Node startNode = network.getNode(startNodeID);  
    Node endNode = network.getNode(endNodeID);

    return shortestPath(startNode, endNode);
  }

  /**
   * Lets AStar.searchAll produce up to count solutions and converts each one into a Path the same
   * way shortestPath does; returns null when there are no solutions or no paths were built.
   */
  protected static Path[] allPaths(Network network,
                                   int startNodeID, int endNodeID,
                                   NetworkConstraint constraint,
                                   int count,
                                   AStarCostFunction cf,
                                   double heuristicDivisor)
                                   throws NetworkDataException
  {
    Node startNode = network.getNode(startNodeID);  
    Node endNode = network.getNode(endNodeID);

    if (startNode == null || endNode == null)
      return null;

    NetNode startNetNode = new NetNode(startNode, constraint);
    NetNode endNetNode = new NetNode(endNode, constraint);

    Path solution = null;
    Vector paths = new Vector();

    AStarSolution[] asols = AStar.searchAll(startNetNode, endNetNode, 
                                            constraint, count,
                                            cf,heuristicDivisor);
    if (asols == null)
      return null;

    for (int j = 0; j < asols.length; j++)
    {
      AStarSolution asol = asols[j];
      solution = NetworkFactory.createPath(startNode, endNode);

      NetNode goalNode = (NetNode)(asol.getGoalNode());
      AStarNode[] nodeArray = asol.getNodeArray();

      for (int i = 1; i < nodeArray.length; i++)
      {
        Link link = ((NetNode)nodeArray[i]).getLink();
        ((PathImpl)solution).appendLink(link);
      }
      paths.addElement(solution);
      solution = null;
    }

    if (paths.size() > 0)
    {
      Path[] listOfPaths = (Path[])paths.toArray(new Path[0]);
      // Paths are numbered in array order from max+1, e.g. with a largest ID of 7, three paths get
      // IDs 8, 9 and 10.
      int max = network.getMaxPathID();
      for (int i = 0; i < listOfPaths.length; i++)
      {
        try { listOfPaths[i].setID(max+i+1); } catch (Exception ex) { ex.printStackTrace(); }
      }
      return listOfPaths;
    }
    else
      return null;
  }

  /**
   * Builds a SystemConstraint that caps total cost and depth, then runs the spur-path search below
   * with it.
   */
  protected static Path[] allPaths(Network network,
                                   int startNodeID, int endNodeID,
                                   int maxDepth, double maxCost,
                                   int numberOfPaths)
                                   throws NetworkDataException
  {
    SystemConstraint constraint = new SystemConstraint(network);

    constraint.setMaxCost(maxCost);
    constraint.setMaxDepth(maxDepth);
    return allPaths(network, startNodeID, endNodeID, constraint, numberOfPaths);
  }

 
  /**
   * Accepts the cheapest queued candidate on each round, then branches from each node of that
   * path: the route up to the node is kept, an unused link leaves it, and a constrained shortest
   * search completes the path to the end node. Candidates go into a queue keyed by their link
   * sequence. A running cost bound, taken from the k-th lowest candidate cost seen, discards
   * branches that cost more. Returns null when no first path exists.
   */
  protected static Path[] allPaths(Network network,
                                   int startNodeID, int endNodeID,
                                   NetworkConstraint constraint,
                                   int numberOfPaths)
                                   throws NetworkDataException
  {
    Node node1 = network.getNode(startNodeID);
    Node node2 = network.getNode(endNodeID);
    // paths holds candidate Path objects; pathCost holds their costs as Doubles and is used only
    // to derive the bound.
    PriorityQueue paths = new PriorityQueue();
    PriorityQueue pathCost = new PriorityQueue();
    Vector kPaths = new Vector();
    HashMap map = new HashMap();

    Path shortPath = Dijkstra.shortestPath(node1, node2, constraint);
    
    if (shortPath == null) return null;
    paths.insert(shortPath);
    pathCost.insert(new Double(shortPath.getCost()));
    // Holds the key of every path ever queued, so a route found again from a different spur is not
    // queued twice.
    Set id = new HashSet();
    id.add(getPathKey(shortPath));
    
    // Maps a root key (the link IDs before a node) to a map from that node to the set of link IDs
    // already taken out of it by accepted paths sharing that root; spur searches skip those links.
    HashMap rootPathIndex   = new HashMap();
    HashMap subPathTree     = new HashMap();

    // Keys of the paths accepted so far, consulted by findDeviationNodeIndex to choose where
    // branching starts.
    Vector  inheritDeviateNodes = new Vector();
    int     deviateNodeIndex = 0;
    double  preShortestPathCost = -1.0;
    
    boolean verbose = true; 
    boolean namedPath = false;
    int policy = 0;   
    Path prePath = null;

    // Upper cost limit for useful candidates; it starts at the largest double and only decreases
    // as more than k costs become known.
    double bound = Double.MAX_VALUE;
    Vector  conSubPaths = new Vector();

    int s1 = 1;
    int s2 = 0;
    int s3 = 0;
    int s4 = 0;
    int s5 = 0;
    int s6 = 0;
    int s7 = 0;
    int s8 = 0;

    boolean pruneByBound = true;
    Node preControlNode = null;

    // lowest known cost from a node to the end node
    HashMap sources = new HashMap();
    double[] timing = {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};

    // Stops once numberOfPaths paths are accepted or no candidates remain.
    while(kPaths.size() <numberOfPaths && paths.size() > 0)
    {
      Path curPath = (Path)paths.deleteMin();
      Node   curPathMin = null;

      if(curPath == null)
        continue;

      kPaths.add(curPath);
      // Records, for the nodes of the accepted path, the cost that remains along it, for use in
      // pruning spur links.
      addMinPathCost(sources,curPath,true);
         
      String curPathKey = getPathKey(curPath);
      Node[] pNodes = curPath.getNodeArray();
      Link[] pLinks = curPath.getLinkArray();

      if (pNodes==null || pLinks==null)
         continue;

      Node n1 = null;
      String subPathKey = null;
      
      // Registers each link of the accepted path under its root key and departure node, e.g. links
      // 5, 9, 3 are filed under keys with no IDs, "5:" and "5:9:" at nodes 0, 1 and 2; the key
      // grows by one link ID per step.
      for(int indexPath = 0; indexPath < pLinks.length; indexPath++)
      {
         n1 = pNodes[indexPath];
         Link l1 = pLinks[indexPath];

         if(subPathKey == null)
           subPathKey = getRootPathKey(pNodes,pLinks,indexPath);
         else
         {
           int linkID = pLinks[indexPath-1].getID();
           subPathKey = subPathKey.concat(linkID+":");
         }

        
        // get the link map with subPath
        HashMap subPathLinkMap = (HashMap) rootPathIndex.get(subPathKey);
        HashSet linkSet = null;

        if(subPathLinkMap == null)
          subPathLinkMap = new HashMap();                
        else 
           linkSet = (HashSet)subPathLinkMap.get(n1);                
 
        if(linkSet == null)
          linkSet = new HashSet();

        linkSet.add(new Integer(l1.getID()));
        subPathLinkMap.put(n1, linkSet);
        rootPathIndex.put(subPathKey, subPathLinkMap);
       }
            
      // Branching starts at the index returned here; the current key is added only afterwards, so
      // the path does not match itself.
      deviateNodeIndex = findDeviationNodeIndex(inheritDeviateNodes, pNodes , pLinks);
      inheritDeviateNodes.add(curPathKey);
      
      subPathKey = null;
      double lowestShortestDevPathCost = Double.MAX_VALUE;
      Path preControlPath = null;

      // Every node except the last can be a spur node, since the last one is the end node.
      for (int indexNodeID = deviateNodeIndex; indexNodeID < pNodes.length-1; indexNodeID++)
      {
         Node preNode = pNodes[indexNodeID];
         Link preLink = pLinks[indexNodeID]; 

         if (preNode == null)  continue;
         double rootPathCost = 0.0;
         double rootPathTime = 0.0;
         int lastIndex = indexNodeID;
         

         // The root cost sums every link and node before the spur node and then adds the spur
         // node's own cost, e.g. node costs 1, 0, 2 and link costs 3, 4 give 1+3+0+4+2 = 10 at
         // index 2; durations are summed the same way.
         for(int indexPath=0; indexPath < indexNodeID; indexPath++)
         {
            rootPathCost += pLinks[indexPath].getCost() + pNodes[indexPath].getCost();
            rootPathTime += pLinks[indexPath].getDuration() + pNodes[indexPath].getDuration();
         }

         rootPathCost += pNodes[indexNodeID].getCost();
         rootPathTime += pNodes[indexNodeID].getDuration();

         Vector pathLinks = null;
         Vector pathNodes = null;
         
         // The root's nodes (indices 0 to the spur) and links (before the spur) are collected only
         // when the constraint asks for path links.
         if (constraint != null && constraint.requiresPathLinks())
         {
            pathNodes = new Vector();
            pathLinks = new Vector();
            
            for (int i=0; i<=indexNodeID; i++)
            pathNodes.add(pNodes[i]);
            
            for (int i=0; i<indexNodeID; i++)
            pathLinks.add(pLinks[i]);
         }

         // The key is extended one link ID at a time exactly as in the registration loop, so that
         // lookups in rootPathIndex match what was stored.
         if(subPathKey == null)
         {
           subPathKey = getRootPathKey(pNodes, pLinks, indexNodeID);
         }
         else
         {
         
          int linkID = pLinks[indexNodeID-1].getID();

          subPathKey = subPathKey.concat(linkID+":");                
         }

         
         HashMap subPathLinkMap = (HashMap)rootPathIndex.get(subPathKey);
      
         // links already used at the deviation node
         HashSet linkSet = null;   
         
         if(subPathLinkMap != null)
           linkSet = (HashSet)subPathLinkMap.get(preNode);
            
         if(linkSet == null)
           linkSet = new HashSet();
          
         if (linkSet == null)
           linkSet = new HashSet();
         
         Link currentLink = null;
         Node startNode     = null;
         Vector vecLinks = null;
         
         // Candidate deviation links are those from the spur node's getNextLinkVector.
         vecLinks = ((NodeImpl)preNode).getNextLinkVector();
         
         if(vecLinks != null)
         {
          startNode =  preNode;
          Link  preShortestConPathLink = null;
          
          // The link entering the spur node is passed to the constraint as the previous link.
          // It is null when the spur node is the start node.
          if (indexNodeID > 0)
          {
            preShortestConPathLink = pLinks[indexNodeID-1];
          }
           
          // IDs of the root nodes including the spur node; a deviation link whose far end is one
          // of them would make the path revisit a node, so it is skipped.
          HashSet companyConPathsNodeSet = new HashSet();
          for (int i=0; i<=indexNodeID; i++)
          {
            companyConPathsNodeSet.add(new Integer(pNodes[i].getID()));
          }

          for(int i=0; i < vecLinks.size(); i++)
          {  
             Link vpLinkCurrent = (Link)vecLinks.get(i);
             Node curLinkStartNode = null;

             if(vpLinkCurrent == null)
                continue;

             // Skips links already used after this root by an accepted path, and the link the
             // current path itself takes here.
             if(linkSet.contains(new Integer(vpLinkCurrent.getID())))
               continue;
                  
             if(vpLinkCurrent.getID() == preLink.getID()) 
               continue;
    
             // The far end of the link is whichever endpoint is not the spur node, so links stored
             // in either direction are handled.
             curLinkStartNode = vpLinkCurrent.getStartNode();
             if (curLinkStartNode == preNode)
             {
               curLinkStartNode = vpLinkCurrent.getEndNode();
             }

             // skip nodes already on the root path
             if(companyConPathsNodeSet.contains(new Integer(curLinkStartNode.getID())))
             { 
               continue;
             }

             // skip when the best known cost from the next node already exceeds the bound
             Double minCost = (Double)sources.get(new Integer(curLinkStartNode.getID()));
             // e.g. root cost 10, link cost 2 and a recorded cost of 15 give 27, which is skipped
             // when the bound is 25.
             if (minCost != null && rootPathCost + minCost.doubleValue() + vpLinkCurrent.getCost() > bound)
             {
               s3++;
               continue;
             }
          
             AnalysisInfoImpl subPathAanalysisInfo = null;
             // With a constraint, an AnalysisInfoImpl describes the step from the spur node over
             // this link, with the root's depth, cost and duration, and a rejected step is dropped
             // before any search runs.
             if (constraint == null)
             {
                subPathAanalysisInfo = null;
             }
             else
             {
               subPathAanalysisInfo = new AnalysisInfoImpl(node1, startNode, curLinkStartNode, preShortestConPathLink, vpLinkCurrent, lastIndex,
               rootPathCost,(Vector)null,(Vector)null);
               subPathAanalysisInfo.setCurrentDuration(rootPathTime);

               if (constraint.requiresPathLinks())
               {
                 subPathAanalysisInfo.setPathLinkVec(pathLinks);
                 subPathAanalysisInfo.setPathNodeVec(pathNodes);
               }
               if (!constraint.isSatisfied(subPathAanalysisInfo))
               continue; 
              }

             // The spur search gets the constraint as a one-element array together with the step
             // info built above.
             NetworkConstraint[] constraints = new NetworkConstraint[1];
             constraints[0] = constraint;

             // block the root path while searching the spur path
             for (int j=0; j<=indexNodeID; j++)
               pNodes[j].setState(false);
             preLink.setState(false);

             Path subShortestConPath =
               shortestPath(curLinkStartNode, node2,
               constraints,
               subPathAanalysisInfo);

             // A found spur path also contributes its remaining costs to sources for later
             // pruning.
             if (subShortestConPath != null)
               addMinPathCost(sources,subShortestConPath,true);

             for (int j=0; j<=indexNodeID; j++)
               pNodes[j].setState(true);
             preLink.setState(true);
            
            if (subShortestConPath==null)
            {
              s8++;
              continue;
            }

            s2++;
            if (subShortestConPath==null)
              continue;

            // The spur path is checked against the constraint on its own here, and the combined
            // path is checked again after it is built.
            if (constraint != null)
            {
              if (!isSatisfied(constraint,subShortestConPath))
                continue;
            }

            // Drops the branch when the root, the deviation link and the spur path together cost
            // more than the bound.
            if (rootPathCost+vpLinkCurrent.getCost()+subShortestConPath.getCost() > bound)
            {
               s5++;
               continue;
            }
            
            currentLink = vpLinkCurrent;
          
            // The new candidate is the root links, then the deviation link, then the spur path's
            // links.
            Path newKPath = createNextShortestPath(curPath, startNode, lastIndex,
            currentLink,subShortestConPath);
      
            s1++;
            if (constraint != null)
            {
                if (!isSatisfied(constraint,newKPath))
                  continue;
            }

            // A candidate is queued only if its key is not in id, which holds the keys of the
            // paths queued so far.
            if(newKPath != null && id.add(getPathKey(newKPath)))
            {
               paths.insert(newKPath);
               pathCost.insert(new Double(newKPath.getCost()));
               newKPath = null;
            }

            if(paths.isEmpty())
               break;

            int kBound = numberOfPaths;
            // Once at least k costs are queued, the k lowest are kept and the k-th becomes the
            // bound if it is lower, e.g. k=3 with costs 4, 6, 7, 9 keeps 4, 6, 7 and sets the
            // bound to 7; higher costs are dropped.
            if (pruneByBound && pathCost != null && pathCost.size() >= kBound)
            {
               // keep the k lowest costs; the k-th one becomes the bound
               PriorityQueue newPathCost = new PriorityQueue();

               
               for(int iNode=1; iNode <= kBound; iNode++)
               {
                  double currentPathCst = ((Double)pathCost.deleteMin()).doubleValue();
                  if (iNode == kBound && bound > currentPathCst)
                    bound = currentPathCst;

                  newPathCost.insert(new Double(currentPathCst));
               }

               pathCost.clear();
               pathCost = newPathCost;
            }
         }
      }
    }
    }
    
    // Accepted paths are returned in the order they were accepted and numbered from one above the
    // network's largest path ID.
    if(kPaths.size() > 0)
    {
       Path[] listOfPaths = new Path[kPaths.size()];
       for(int i=0; i<listOfPaths.length; i++)
        listOfPaths[i] = (Path)kPaths.elementAt(i);

       int max = network.getMaxPathID();
       for(int i=0; i<listOfPaths.length; i++)
       {
         try { listOfPaths[i].setID(max+i+1); } catch (Exception ex) { ex.printStackTrace(); }
       }
       return listOfPaths;
    }
    else
      return null;
  }

  /**
   * Scans the vector with samePaths; a null vector contains nothing.
   */
  private static boolean pathExists(Vector paths, Path path)
  {
    if (paths == null) return false;

    for (int i = 0; i < paths.size(); i++)
    {
      if (samePaths(path, (Path)paths.elementAt(i)))
        return true;
    }
    return false;
  }

  /**
   * A null constraint passes and a null path fails; a path with no links passes without consulting
   * the constraint. Otherwise the whole path is described with its last link as the current link,
   * no next node or link, its link count as depth, and its total cost and duration.
   */
  private static boolean isSatisfied(NetworkConstraint constraint, Path path)
  {
    if (constraint == null) return true;
    if (path == null)       return false;

    path.getEndNode();
    Node nextNode = null;

    if (path.getNoOfLinks() == 0)
      return true;

    Link currentLink = path.getLinkAt(path.getNoOfLinks() - 1);
    Link nextLink = null;
    double totalCost = path.getCost();
    int depth = path.getNoOfLinks();

    AnalysisInfoImpl analysisInfo = new
       AnalysisInfoImpl(path.getStartNode(), path.getEndNode(),
                        nextNode, currentLink, nextLink,
                        depth, totalCost,(Vector)null,(Vector)null);
    analysisInfo.setCurrentDuration(path.getDuration());               

    if (constraint.requiresPathLinks())
    {
       analysisInfo.setPathLinkVec(((PathImpl)path).toLinkVector());
       analysisInfo.setPathNodeVec(((PathImpl)path).toNodeVector());
    }

    if (!constraint.isSatisfied(analysisInfo))
    {
       return false;
    }
    return true;
  }

  /**
   * Two paths match when both are null, or when they have the same link count, the same start and
   * end node IDs and the same link IDs in the same order.
   */
  protected static boolean samePaths(Path p1, Path p2)
  {
    if (p1 == null || p2 == null)
      return (p1 == p2);

    if (p1.getNoOfLinks() != p2.getNoOfLinks())
      return false;


    if (p1.getStartNode().getID() != p2.getStartNode().getID() ||
        p1.getEndNode().getID() != p2.getEndNode().getID())
      return false;

    Link[] plinks1 = p1.getLinkArray();
    Link[] plinks2 = p2.getLinkArray();

    for (int i = 0; i < plinks1.length ; i++)
    {
      if (plinks1[i].getID() != plinks2[i].getID())
        return false;
    }
    return true;
  }

  /**
   * Joins the IDs of the first deviateIndex links, each followed by ':', e.g. links 5, 9, 3 with
   * index 2 give "5:9:"; the node array is not read.
   */
  protected static String getRootPathKey(Node[] nodes, Link[] links, int deviateIndex)
  {
    StringBuffer key= new StringBuffer();
    for(int i=0;i<deviateIndex;i++)
    {
       key.append(links[i].getID()+":");
    }
    return key.toString();
  }
  
  /**
   * The key covers all links of the path, so two paths with the same link sequence get the same
   * key.
   */
  protected static String getPathKey(Path path)
  {
    Node[] vecNode = path.getNodeArray();
    Link[] vecLink = path.getLinkArray();
    return getRootPathKey(vecNode, vecLink, vecLink.length);
  }

  /**
   * Returns null without an old path or changed node; otherwise the new path keeps the old
   * endpoints and takes the first changedNodeIndex links, then replaceLink, then the links of
   * subShortestPath if any.
   */
  protected static Path createNextShortestPath(Path oldKthPath, Node changedNode, int changedNodeIndex, Link replaceLink, Path subShortestPath)
  {
    Path kPath = null;
    if (oldKthPath == null || changedNode == null)
       return null;

    kPath = new PathImpl(oldKthPath.getStartNode(),oldKthPath.getEndNode());
    
    Link[] links = oldKthPath.getLinkArray();
   
    for(int i=0; i<changedNodeIndex; i++)
    {
       Link link = links[i];
       ((PathImpl)kPath).appendLink(link);
    }

    ((PathImpl)kPath).appendLink(replaceLink);

    if (subShortestPath != null )
    {
       Link[] links1 = subShortestPath.getLinkArray();
       if (links1 != null )
       {
          for (int i=0; i< links1.length; i++)
             ((PathImpl)kPath).appendLink(links1[i]);
       }
    }
    return kPath;
  }

  /**
   * Indices are clamped to 0 and the link count, e.g. 4 links with indices 1 and 10 give a path
   * from node 1 to node 4 over links 1, 2 and 3.
   */
  protected static Path partialPath(Path path, int startNodeIndex, int endNodeIndex)
  {
    Path solution = null;
      
    if (path == null)  return null;

    Link[] links = path.getLinkArray();
    if(startNodeIndex<0)
      startNodeIndex = 0;

    if(endNodeIndex>links.length)
      endNodeIndex = links.length;
    
    solution = new PathImpl(path.getNodeAt(startNodeIndex),path.getNodeAt(endNodeIndex));
    
    for (int i=startNodeIndex; i<endNodeIndex; i++) 
    {
      Link link = links[i];
      ((PathImpl)solution).appendLink(link);
    }
 
   return solution;
  }

  /**
   * The set size is checked after each add, so the first repeated node or link, by HashSet
   * equality, returns false.
   */
  private static boolean isElementaryPath(Path kPath)
  {
    Node[] nodes = kPath.getNodeArray();
    Link[] links = kPath.getLinkArray();

    Set set = new HashSet();
    for (int i=0; i<nodes.length; i++)
    {
      set.add(nodes[i]);
      if (set.size() != i+1)
        return false;
    }

    set.clear();
    for (int i=0; i<links.length; i++)
    {
      set.add(links[i]);
      if (set.size() != i+1)
        return false;
    }

    return true;
  }

  /**
   * Returns str1 when str2 starts with it; otherwise retries with str1 shortened at its colons
   * from the right, returning the first prefix that str2 starts with, or null.
   */
  private static String maxCommonSubString(String str1, String str2)
  {
    if (str1 == null || str2 == null)
       return null;

    if (str2.startsWith(str1))
      return str1;

    int preIndex = 0;
    while (preIndex != -1)
    {
      preIndex = str1.lastIndexOf(':',str1.length()-2);
      if (preIndex == -1)
        break;
      if (str2.startsWith(str1))
        return str1;
      str1 = str1.substring(0,preIndex);
    }       

    return null;
  }

  /**
   * With no accepted paths, returns 0. Otherwise it starts from the key of all links but the last
   * and walks back one link at a time; the first index whose prefix starts an accepted path's key
   * is returned. E.g. links 5, 9, 3 against an accepted "5:4:" fail on "5:9:", match on "5:" and
   * return 1.
   */
  private static int findDeviationNodeIndex(Vector inheritDeviateNodes, Node[] nodes , Link[] links)
  {
    if ((inheritDeviateNodes.size() == 0)) return 0;
    
    int index = 0;
    String rootPathKey	  = getRootPathKey(nodes, links,links.length-1);

    for(int i=links.length-1; i>0; i--)
    {
       for (int j=0; j<inheritDeviateNodes.size();j++)
       {
         String b = (String)inheritDeviateNodes.elementAt(j);
         if(b.startsWith(rootPathKey))
         return i;
        }

        index = rootPathKey.lastIndexOf(':',rootPathKey.length()-2);
        if( index == -1)
        {
           return 0;
        }
       
        rootPathKey = rootPathKey.substring(0,index+1);
     }
     return 0;
  }

  /**
   * Keeps the lower value per node ID. With tree false, only the start node gets the path's full
   * cost. With tree true, each node except the last gets the cost left after subtracting its own
   * and its outgoing link's cost. E.g. total 10 with node costs 1, 0 and link costs 3, 6 stores 6
   * for node 0 and 0 for node 1.
   */
  private static void addMinPathCost(HashMap map, Path kPath,boolean tree)
  {
    if(map == null||kPath == null)
      return;
    
    
    double cost = kPath.getCost();
    Integer  nodeID;
    
    if(!tree)
    {
      nodeID = new Integer(kPath.getStartNode().getID());

      Double existedCost = (Double)map.get(nodeID);
      
      if(existedCost == null)
      {
        map.put(nodeID,new Double(cost));
      }
      else  if(existedCost > cost)
      {
        map.put(nodeID,new Double(cost));
      }
    }
    else
    {
      Node nodes[]  = kPath.getNodeArray();
      Link links[] =  kPath.getLinkArray();

      if( nodes == null || links == null)
      return;
      
      for(int i=0;i < nodes.length-1;i++)
      {
        Node   node  = nodes[i];
        nodeID = new Integer(node.getID());
        cost   = cost - node.getCost() - links[i].getCost();
        
        Double existedCost = (Double)map.get(nodeID);
        if(existedCost == null)
        {
          map.put(nodeID,new Double(cost));
        }
        else  if(existedCost > cost)
        {
          map.put(nodeID,new Double(cost));
        }

      }
    }
  }
  
  /**
   * Keeps, per start-node ID, a list of paths sorted by their natural ordering, and prints the
   * costs of that list to standard output each time one is added.
   */
  private static void addToSubPathTree(HashMap map, Path bestPath)
  {
    if (bestPath == null) return;

    Node startNode = bestPath.getStartNode();
    Integer key = new Integer(startNode.getID());
    List sps = (List)map.get(key);

    if (sps == null)
    {
       sps = new LinkedList();
    }

    sps.add(bestPath);
    if (sps.size()>1)
      Collections.sort(sps);

    for(int i=0; i<sps.size(); i++)
      System.out.print("pc: " + ((Path)sps.get(i)).getCost() + " ");
    System.out.println("\n");

    map.put(key,sps);
  }

  private static List getSubPathList(HashMap map, Node node)
  {
    return (List)map.get(new Integer(node.getID()));
  }

  private static Path getSubPath(HashMap map, Node node)
  {
    if (!map.containsKey(new Integer(node.getID())))
      return null;
    return (Path)map.get(new Integer(node.getID()));
  }

  /**
   * Connection settings read only by main.
   */
  private static String dbUrl = "jdbc:oracle:thin:@db.example:1521:linux";
  private static String user = "sampleuser";
  private static String password = "<password>";

  /**
   * Loads a network, times the load, asks NetworkManager.allPaths for ten paths between two fixed
   * node IDs with no constraint, and prints each path's ID, endpoints, link count and cost; any
   * exception is printed.
   */
  public static void main(String[] args)
  {
    try {
      Connection conn = null;
      Class.forName("oracle.jdbc.driver.OracleDriver");

      conn = (oracle.jdbc.driver.OracleConnection)DriverManager.getConnection(dbUrl, user, password);
 
      
      long  sTime	= 0;
      sTime = System.currentTimeMillis();

      Network network = NetworkManager.readNetwork((OracleConnection) conn, "SF_NET");
      
      OraTst.print("Loading Network takes " + ((double)(System.currentTimeMillis() - sTime))/1000.0
        + " sec\n");

      long stTime = System.currentTimeMillis();
      
      int start = 48519488;
      int end = 48530441;
      int kPaths = 10;
      
      stTime = System.currentTimeMillis();

      Path[] list = NetworkManager.allPaths(network, start, end, null, kPaths);

      OraTst.print("AllPaths Test takes " + ((double)(System.currentTimeMillis() - stTime))/1000.0
        + " sec\n");

      if (list != null)
      {
        OraTst.print("All Paths: "  + list.length + "\n");

        for (int i = 0; i < list.length; i++)
        System.out.println("[" + list[i].getID() + "]: (" +
        list[i].getStartNode().getID() + "->" + 
        list[i].getEndNode().getID() + ") (" + list[i].getNoOfLinks() +
        " Links, Cost: " + list[i].getCost() + ")");
      }
      else
        OraTst.print("NO Path Found...");
      
      conn.close();
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
  }
}
