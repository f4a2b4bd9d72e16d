/*
 * NetNode wraps a network Node as one state in an A*-style search tree. Each state records the
 * node it reached, the link used to get there, its parent state, its accumulated g cost and its
 * total cost (g plus heuristic). expandToVector turns a state into child states. It walks the
 * node's next-link vector, skips closed links or nodes and steps straight back, and runs each
 * candidate through the constraints using an AnalysisInfoImpl that describes the step. Children
 * share the parent's constraint array and analysis info by reference. Closed-set bookkeeping,
 * equals and hashCode all use only the node ID, so two states at the same node with different
 * paths count as the same.
 */
package oracle.spatial.network;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

class NetNode implements AStarNode
{
  /**
   * Node this state stands on; expandToVector(Connection) may replace it with the same-ID node
   * loaded from its own partition.
   */
  private Node            p_node;
  /**
   * Link used to arrive from the parent; it stays null for states built from a bare node.
   */
  private Link            p_link;
  /**
   * Total cost g plus h, written only by the setGCost variants; compareTo orders states by it, and
   * it is 0 until setGCost is called.
   */
  private double          p_cost;
  private double          p_gCost;
  private NetNode         p_parent;
  private NetworkConstraint   p_constraints[];
  /**
   * Analysis state from an earlier search stage; its start node and its cost, depth and duration
   * offsets are added into every constraint check.
   */
  private AnalysisInfo    p_info = null;
  private Node            p_startNode = null;
  /**
   * Number of links from the root state; the root is 0 and each child is its parent plus one.
   */
  private int             p_depth = 0;

  public NetNode(Node node) 
  {
    this(node, (Node)null, (NetworkConstraint)null);
  }
  public NetNode(Node node, Node goalNode)
  {
    this(node, goalNode, (NetworkConstraint)null);
  }
  /**
   * The goal node is ignored. A null constraint leaves p_constraints null, so expansion then keeps
   * every open neighbour without checking.
   */
  public NetNode(Node node, Node goalNode, 
                 NetworkConstraint constraint)
  {
    p_node = node;
    p_startNode = node;
    if (constraint != null)
    {
      p_constraints = new NetworkConstraint[1];
      p_constraints[0] = constraint;
    }
  }

  /**
   * The array is stored as given, not copied, so later changes to its elements are seen by this
   * state and all its descendants.
   */
  public NetNode(Node node, Node goalNode, 
                 NetworkConstraint constraints[])
  {
    p_node = node;
    p_startNode = node;
    p_constraints = constraints;
  }

  public NetNode(Node node, Node goalNode, 
                 NetworkConstraint constraints[], 
                 AnalysisInfo info)
  {
    p_node = node;
    p_startNode = node;
    p_constraints = constraints;
    p_info = info;
  }

  public NetNode(Node sourceNode, NetworkConstraint constraint) 
  {
    this(sourceNode, (Node)null, constraint);
  }
  public NetNode(Node sourceNode, NetworkConstraint constraints[])
  {
    this(sourceNode, (Node)null, constraints);
  }
  public NetNode(Node sourceNode, NetworkConstraint constraints[], 
                 AnalysisInfo info)
  {
    this(sourceNode, (Node)null, constraints, info);
  }

  /**
   * Picks the far end of the link: if the link's end node is the parent's node (compared by
   * reference), the child stands on the start node; otherwise it stands on the end node.
   */
  public NetNode(NetNode parent, Link link)
  {
    p_node = (link.getEndNode() == parent.p_node) ? 
             link.getStartNode() : link.getEndNode();
    p_link = link;
    p_parent = parent;
    p_constraints = parent.p_constraints;
    p_info = parent.p_info;
    if( p_parent != null )
    {
      p_startNode = p_parent.getStartNode();
      p_depth = p_parent.getDepth() + 1;
    }
  }

  /**
   * Used by expandToVector, which already knows the far-end node, so no direction test is needed
   * here.
   */
  public NetNode(NetNode parent, Link link, Node node)
  {
    p_node = node;
    p_link = link;
    p_parent = parent;
    p_constraints = parent.p_constraints;
    p_info = parent.p_info;
    if( p_parent != null )
    {
     p_startNode = p_parent.getStartNode();
    }
    p_depth = p_parent.getDepth() + 1;
  }

  /**
   * Only the parent pointer changes; depth and start node keep the values set at construction.
   */
  public void setParent(AStarNode parent)
  {
    p_parent = (NetNode)parent;
  }

  public AStarNode getParent()
  {
    return p_parent;
  }

  /**
   * Always false; the real goal test is isGoal(AStarNode), which compares node IDs.
   */
  public boolean isGoal()
  {
    return false;
  }

  public boolean isGoal(AStarNode goalNode)
  {
    if (p_node.getID() != ((NetNode)goalNode).getNode().getID() )
      return false;
    else
      return true;
  } 

  public double getCost()
  {
    return(p_cost);
  }

  // Given a node, expand links/nodes to vector
  public Vector expandToVector()
  {
    int i;
    AnalysisInfo info = null;
    Node parentNode = null;
    Node endNode;
    NetNode resultNode;
    Vector linkVect;

    // Null is returned when the node has no link vector, which differs from an empty vector
    // returned when every link is filtered out.
    linkVect = ((NodeImpl)p_node).getNextLinkVector();
    if (linkVect == null)
      return(null);

    Vector result = new Vector();
    NetworkConstraint constraint = null;
    boolean keep = true;
    double gcost;
    int depth;
    Node startNode;
    Link link;

    NetNode parent = null;
    // The node being expanded; excluding it as an end node skips loop links that return to the
    // same node.
    Node sourceNode = p_node;
    Link sourceLink = p_link;
    Vector pathNodes = null;
    Vector pathLinks = null;

    if( getParent() != null )
    {
      parent = (NetNode)getParent();
      parentNode  = parent.getNode();
    }

    for (i = 0; i < linkVect.size(); i++)
    {
      link = (Link)linkVect.get(i);
      // Direction is decided by ID: if this node is the link's start, the neighbour is the end
      // node, otherwise the start node, so a link can be followed either way.
      if (link.getStartNode().getID() == p_node.getID())
        endNode = link.getEndNode();
      else
        endNode = link.getStartNode();

      // A link or neighbour whose state is false (closed) is never expanded.
      if (link.getState() && endNode.getState())
      {
        // don't traverse to the same parentNode or sourceNode
        if( (sourceNode != null && endNode.getID() == sourceNode.getID()) ||
             (sourceLink != null && sourceLink.getID() == link.getID()) ||
             (parentNode != null && endNode.getID() == parentNode.getID()) )
          ;/* do nothing */
        else
        { 
          // Reset for each link so that one rejected candidate does not drop the ones after it.
          keep = true;
          if (p_constraints != null)
          {
            startNode = getStartNode();
            depth = getDepth() + 1;

            // Tentative cost at the child, for example g 10 plus link 3 plus node 1 gives 14; with
            // a p_info current cost of 5 the constraint sees 19.
            gcost = gCost() + link.getCost() + endNode.getCost();
            double linkDuration = link.getDuration() + endNode.getDuration();
            // With earlier-stage info, the start node comes from that info and the cost, depth and
            // duration become totals across both stages.
            if (p_info != null)
            {
              startNode = p_info.getStartNode();
              gcost += p_info.getCurrentCost();
              depth += p_info.getCurrentDepth();
              linkDuration += p_info.getCurrentDuration();
            }

            info = new AnalysisInfoImpl(startNode, sourceNode, endNode,
                                        sourceLink, link, 
                                        depth, gcost, null, null);

            ((AnalysisInfoImpl)info).setCurrentDuration(linkDuration);

            // Constraints run in array order and null entries are skipped; the first one that
            // fails rejects the link and the rest are not checked.
            for (int j = 0; j < p_constraints.length; j ++)
            {
              constraint = p_constraints[j];
              if (constraint != null)
              {
                // Path vectors are built only on demand, because getPathLinkVec and getPathNodeVec
                // walk the whole parent chain.
                if( constraint.requiresPathLinks() )
                {
                  if( p_info != null )
                  {
                      // Copies are made so that appending this stage's path does not change the
                      // vectors held by p_info; the result lists the earlier-stage path first.
                      pathLinks = new Vector(p_info.getPathLinkVec());
                      pathNodes = new Vector(p_info.getPathNodeVec());
                  }
                  else
                  {
                      pathLinks = new Vector();
                      pathNodes =  new Vector();
                  }
                  pathLinks.addAll( getPathLinkVec(this) );
                  pathNodes.addAll( getPathNodeVec(this) );
                  ((AnalysisInfoImpl)info).setPathLinkVec( pathLinks );
                  ((AnalysisInfoImpl)info).setPathNodeVec( pathNodes );
                }
                if( !constraint.isSatisfied(info) )
                {
                  // constraint not satisfied, set keep to false, and break
                  keep = false;
                  break;
                }
              }
            }
          }
      
          // new node
          if (keep == true)
          {
            resultNode = new NetNode(this, link, endNode);
            if (p_info != null)
              resultNode.setInfo(p_info);
            result.addElement(resultNode);
          }
        }
      }
    }
    return(result);
  }

  // Given a node, expand links/nodes to vector
  // handles node partitioning.
  public Vector expandToVector(Connection conn)
    throws SQLException, NetworkDataException
  {
    int i;
    AnalysisInfo info = null;

    // When the node belongs to a partition other than the one loaded, it is swapped for the
    // same-ID node from its own partition.
    if (p_node.getNetwork().isPartitioned() &&
        p_node.getPartitionID() != p_node.getNetwork().getPartitionID())
    {
      // Path cost and duration are read before the swap and written onto the replacement node,
      // because that node is a different object.
      double pathCost = ((NodeImpl)p_node).getPathCost();
      double pathDuration = ((NodeImpl)p_node).getPathDuration();
      p_node = PartitionManager.getNetworkPartition(conn,
                               p_node.getNetwork().getName(),
                               p_node.getPartitionID()).
                               getNode(p_node.getID());
      ((NodeImpl)p_node).setPathCost(pathCost);
      ((NodeImpl)p_node).setPathDuration(pathDuration);
    }

    Node parentNode = null;
    Node endNode;
    NetNode resultNode;
    Vector linkVect;

    // From here on, the filtering and constraint checks match expandToVector() exactly.
    linkVect = ((NodeImpl)p_node).getNextLinkVector();
    if (linkVect == null)
      return (null);

    Vector result = new Vector();
    NetworkConstraint constraint = null;
    boolean keep = true;
    double gcost;
    int depth;
    Node startNode;
    Link link;

    NetNode parent = null;
    Node sourceNode = p_node;
    Link sourceLink = p_link;
    Vector pathNodes = null;
    Vector pathLinks = null;

    if( getParent() != null )
    {
      parent = (NetNode)getParent();
      parentNode  = parent.getNode();
    }

    for (i = 0; i < linkVect.size(); i++)
    {
      link = (Link)linkVect.get(i);
      if (link.getStartNode().getID() == p_node.getID())
        endNode = link.getEndNode();
      else
        endNode = link.getStartNode();

      if (link.getState() && endNode.getState())
      {
        // don't traverse to the same parentNode or sourceNode
        if( (sourceNode != null && endNode.getID() == sourceNode.getID()) ||
             (sourceLink != null && sourceLink.getID() == link.getID()) ||
             (parentNode != null && endNode.getID() == parentNode.getID()) )
          ;
          /* do nothing */
        else
        {
          keep = true;
          if (p_constraints != null)
          {
            startNode = getStartNode();
            depth = getDepth() + 1;

            gcost = gCost() + link.getCost() + endNode.getCost();
            double linkDuration = link.getDuration() + endNode.getDuration();

            if (p_info != null)
            {
              startNode = p_info.getStartNode();
              gcost += p_info.getCurrentCost();
              depth += p_info.getCurrentDepth();
              linkDuration += p_info.getCurrentDuration();
            }

            info = new AnalysisInfoImpl(startNode, sourceNode, endNode,
                                        sourceLink, link,
                                        depth, gcost, null, null);

            ((AnalysisInfoImpl)info).setCurrentDuration(linkDuration);

            for (int j = 0; j < p_constraints.length; j ++)
            {
              constraint = p_constraints[j];
              if (constraint != null)
              {
                if( constraint.requiresPathLinks() )
                {
                  if( p_info != null )
                  {
                    pathLinks = new Vector(p_info.getPathLinkVec());
                    pathNodes = new Vector(p_info.getPathNodeVec());
                  }
                  else
                  {
                    pathLinks = new Vector();
                    pathNodes =  new Vector();
                  }
                  pathLinks.addAll( getPathLinkVec(this) );
                  pathNodes.addAll( getPathNodeVec(this) );
                  ((AnalysisInfoImpl)info).setPathLinkVec( pathLinks );
                  ((AnalysisInfoImpl)info).setPathNodeVec( pathNodes );
                }
                if( !constraint.isSatisfied(info) )
                {
                  // constraint not satisfied, set keep to false, and break
                  keep = false;
                  break;
                }
              }
            }
          }

          // new node
          if (keep == true)
          {
            resultNode = new NetNode(this, link, endNode);
            if (p_info != null)
              resultNode.setInfo(p_info);
            result.addElement(resultNode);
          }
        }
      }
    }
    return(result);
  }




  /**
   * Returns null rather than an empty array when the link vector is null or no child passes the
   * filters.
   */
  public AStarNode[] expand()
  {
    Vector expandedNodes = expandToVector();
    NetNode[] nodeArr = null;

    if (expandedNodes != null && expandedNodes.size() > 0)
    {
      nodeArr = (NetNode[])expandedNodes.toArray( new NetNode[] {} );
    }
    return ((AStarNode[])nodeArr);
  }    

  public double hCost()
  {
    return 0.0;
  }

  /**
   * Uses straight-line distance to the goal only for a spatial network with a link cost column;
   * otherwise it returns 0 and the search becomes uniform-cost. The factor network_cost is fixed
   * at 1.0.
   */
  public double hCost(AStarNode goalNode)
  {
    double hcost = 0.0;

    double network_cost = 1.0;

    if (p_node.getNetwork().isSpatial() &&
        p_node.getNetwork().getLinkCostColumn() != null)
    {
      hcost = p_node.distance(((NetNode)goalNode).getNode());
    }
    return(hcost * network_cost);
  }

  /**
   * A supplied cost function takes precedence over geometry. For example, a heuristic of 200 with
   * weight 0.5 gives 100; a non-spatial network with no cost function gives 0.
   */
  public double hCost(AStarNode goalNode,
                      AStarCostFunction costFunction,
                      double weight)
  {
    double hcost = 0.0;

    if (costFunction != null)
    {
      hcost = costFunction.getHeuristicCost(getNodeObject(),
                        ((NetNode)goalNode).getNodeObject());
      hcost *= weight;
    }
    else if (p_node.getNetwork().isSpatial() &&
        p_node.getNetwork().getLinkCostColumn() != null)
    {
      hcost = weight * p_node.distance(((NetNode)goalNode).getNode());
    }
    return hcost;
  }

  public double gCost()
  {
    return (p_gCost);
  }

  /**
   * hCost() is always 0, so the total cost here equals g.
   */
  public void setGCost(double gcost)
  {
    p_gCost = gcost;
    p_cost = p_gCost + hCost();
  }

  public void setGCost(double gcost, AStarNode goalNode)
  {
    p_gCost = gcost;
    p_cost = p_gCost + hCost(goalNode);
  }

  public void setGCost(double gcost, AStarNode goalNode,
                       AStarCostFunction costFunction,
                       double weight)
  {
    p_gCost = gcost;
    p_cost = p_gCost + hCost(goalNode, costFunction, weight);
  }

  /**
   * Step cost from this state to the child: the child's link cost, plus the child node's cost only
   * when the network has node costs. A child with no link costs 0.
   */
  public double kCost(AStarNode child)
  {
    // link cost
    Link link = ((NetNode)child).getLink();
    if (link == null) return 0.0;
    Network net = 
      link.getNetwork();
    if (net != null && net.hasNodeCost())
    {
      Node node = ((NetNode)child).getNode();
      return(link.getCost() + node.getCost()); 
    }
    else
    {  
      return(link.getCost());
    }
  }

  /**
   * Equality uses only the node ID, matching hashCode and the closed-table key.
   */
  public boolean equals(Object obj)
  {
    if( !(obj instanceof NetNode) )
    {
      return false;
    }
    Node rhsNode = ((NetNode)obj).getNode();
    if (p_node.getID() == rhsNode.getID() )
      return true;
    else
      return false;

  } 
 
  public Node getNode()
  {
    return(p_node);
  }

  public Link getLink()
  {
    return(p_link);
  }

  public Node getGoal()
  {
    return(null);
  }

  public Node getStartNode()
  {
    return(p_startNode);
  }

  public int getDepth()
  {
    return(p_depth);
  }
  /**
   * Walks the parent chain and inserts at the front, so nodes come out in root-to-here order but
   * the root's node is left out. For example, the chain A, B, C gives [B, C].
   */
  public Vector getPathNodeVec(NetNode node)
  {
    if(node == null )
    {
      return null;
    }
    Vector pathNodes = new Vector();
    NetNode netNode = node;
    Node pNode;
    while( (netNode.getParent()) != null)
    {
      pNode = netNode.getNode();
      pathNodes.add(0, pNode);
      netNode = (NetNode)netNode.getParent();
    }
    return(pathNodes);
  }
  /**
   * Gives one link per non-root state, in root-to-here order; for the chain A, B, C that is [A-B,
   * B-C].
   */
  public Vector getPathLinkVec(NetNode node)
  {
    if(node == null )
    {
      return null;
    }
    Vector pathEdges =  new Vector();
    NetNode netNode = node;
    Link pEdge;
    while( (netNode.getParent()) != null)
    {
      pEdge = netNode.getLink();
      pathEdges.add(0, pEdge);
      netNode = (NetNode)netNode.getParent();
    }
    return(pathEdges);
  }

  /**
   * The root's node is never in the path vector, so the start node is not reported as visited
   * here.
   */
  public boolean nodeInPath(Node childNode)
  {
    Vector pathVec = getPathNodeVec(this);
    if(pathVec.contains(childNode))
    {
      return true;
    }
    return false;
  }

  /**
   * @param constraint : a NetworkConstraint to set
   * @stereotype set
   */
  public void setConstraint(NetworkConstraint constraint) 
  {
    // A null argument is ignored, so this setter cannot clear existing constraints.
    if (constraint != null)
    {
      p_constraints = new NetworkConstraint[1];
      p_constraints[0] = constraint;
    }
  }

  /**
   * @param constraints : a NetworkConstraint[] to set
   * @stereotype set
   */
  public void setConstraints(NetworkConstraint constraints[]) 
  {
    if (constraints != null)
    {
      p_constraints = constraints;
    }
  }

  public NetworkConstraint[] getConstraints() 
  {
    return(p_constraints);
  }

  public int hashCode()
  {
    return(p_node.getID());
  }

  /**
   * Ties in total cost return 0, so the order among equal-cost states depends on the container
   * that sorts them.
   */
  public int compareTo(Object inpt)
  {
    NetNode input = (NetNode)inpt;
    if (getCost() < input.getCost())
      return -1;
    else if (getCost() > input.getCost())
      return 1;
    return 0;
  }

  /**
   * The h shown is hCost(), which is always 0, even when the total cost was set with a goal
   * heuristic.
   */
  public String toString()
  {
    StringBuffer buff = new StringBuffer();
    buff.append( ( (p_link == null) ? " " :
                  ("E[ " + p_link.getID() + "] ")) +
                " V[" + p_node.getID() + "] " );
    buff.append( "  Cost : " + getCost() +
                 " (g: " + gCost() + ", h: " + hCost() + ")\n" );
    return(buff.toString());
  }

  /**
   * Keyed by node ID, so marking a second state at the same node replaces the first entry.
   */
  public void markNode(Hashtable closedTable)
  {
    closedTable.put(new Integer(p_node.getID()), this);
  }

  public boolean isMarked(Hashtable closedTable)
  {
    Integer key = new Integer(p_node.getID());
      return(closedTable.containsKey(key));
  }

  /**
   * Returns the stored state for this node ID, whose cost and path may differ from this one.
   */
  public AStarNode getMarkedNode(Hashtable closedTable)
  {
    Integer key = new Integer(p_node.getID());
      return((AStarNode)closedTable.get(key));
  }

  /**
   * Passes the raw Node to AStarCostFunction.getHeuristicCost.
   */
  public Object getNodeObject()
  {
    return p_node;
  }

  public void setInfo(AnalysisInfo info)
  {
    p_info = info;
  }
}
