/*
 * Records where a network traversal stands: the start, current and next nodes and links, the
 * depth, the running cost, the path so far and a duration. Pruning constraints read this state
 * through the AnalysisInfo getters. Search code either builds one per step with the nine-argument
 * constructor, as AStar's satisfies does for each child, or moves one forward with add.
 */
package oracle.spatial.network;

import java.util.Vector;

class AnalysisInfoImpl implements AnalysisInfo
{
  private Node p_startNode;
  private Node p_currentNode;
  private Node p_nextNode;
  private Link p_currentLink;
  private Link p_nextLink;
  private int p_currentDepth;
  private double p_currentCost;
  private Vector p_pathLinkVec;
  private Vector p_pathNodeVec;

  /**
   * Neither constructor sets this, so it stays 0.0 unless setCurrentDuration is called. That
   * setter is public, unlike the other setters.
   */
  private double p_currentDuration = 0.0;

  /**
   * Leaves the start node, next node, current link and both path vectors null, and depth and cost
   * at zero; toString prints "null" for each missing node or link.
   */
  AnalysisInfoImpl(Node currentNode, Link nextLink)
  {
    this.p_currentNode = currentNode;
    this.p_nextLink = nextLink;
  }

  AnalysisInfoImpl(Node startNode, Node currentNode, Node nextNode, Link currentLink, Link nextLink, int currentDepth, double currentCost, Vector pathLinkVec, Vector pathNodeVec)
  {
    this.p_startNode = startNode;
    this.p_currentNode = currentNode;
    this.p_nextNode = nextNode;
    this.p_currentLink = currentLink;
    this.p_nextLink = nextLink;
    this.p_currentDepth = currentDepth;
    this.p_currentCost = currentCost;
    this.p_pathLinkVec = pathLinkVec;
    this.p_pathNodeVec = pathNodeVec;
  }

  /**
   * The old next node and link become current, and the new ones become next. The cost added is
   * that of the new next node plus the new next link: for example, cost 3.0 with node cost 1 and
   * link cost 2 gives 6.0. The path vectors are created on first use, because the constructors may
   * store null.
   */
  void add(Node nextNode, Link nextLink)
  {
      this.p_currentNode = this.p_nextNode;
      this.p_currentLink = this.p_nextLink;
      this.p_currentDepth++;
      this.p_currentCost += nextNode.getCost() + nextLink.getCost();
      this.p_nextNode = nextNode;
      this.p_nextLink = nextLink;

      if(this.p_pathLinkVec == null)
        this.p_pathLinkVec = new Vector();

      this.p_pathLinkVec.add(nextLink);

      if(this.p_pathNodeVec == null)
        this.p_pathNodeVec = new Vector();

      this.p_pathNodeVec.add(nextNode);
  }

  void setStartNode(Node node)
  {
    this.p_startNode = node;
  }
  void setCurrentNode(Node node)
  {
    this.p_currentNode = node;
  }
  void setNextNode(Node node)
  {
    this.p_nextNode = node;
  }
  void setCurrentLink(Link link)
  {
    this.p_currentLink = link;
  }
  void setNextLink(Link link)
  {
    this.p_nextLink = link;
  }
  void setCurrentDepth(int currentDepth)
  {
    this.p_currentDepth = currentDepth;
  }
  void setCurrentCost(double currentCost)
  {
    this.p_currentCost = currentCost;
  }
  void setPathLinkVec(Vector linkVec)
  {
    this.p_pathLinkVec = linkVec;
  }
  void setPathNodeVec(Vector nodeVec)
  {
    this.p_pathNodeVec = nodeVec;
  }

  public Node getStartNode()
  {
    return p_startNode;
  }
  public Node getCurrentNode()
  {
    return p_currentNode;
  }
  public Node getNextNode()
  {
    return p_nextNode;
  }
  public Link getCurrentLink()
  {
    return p_currentLink;
  }
  public Link getNextLink()
  {
    return p_nextLink;
  }
  public int getCurrentDepth()
  {
    return p_currentDepth;
  }
  public double getCurrentCost()
  {
    return p_currentCost;
  }
  /**
   * Returns the stored Vector itself, so a caller's changes alter this object's path. It may be
   * null until add runs.
   */
  public Vector getPathLinkVec()
  {
    return p_pathLinkVec;
  }
  public Vector getPathNodeVec()
  {
    return p_pathNodeVec;
  }

  /**
   * Prints only the node and link IDs, cost and depth; the path vectors and duration are left out.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("\nAnalysis Info:");
    sb.append("\n\tStart Node:");
    if(p_startNode != null)
      sb.append(p_startNode.getID());
    else
      sb.append("null");
    sb.append("\n\tCurrent Node:");
    if(p_currentNode != null)
      sb.append(p_currentNode.getID());
    else
      sb.append("null");
    sb.append("\n\tNext Node:");
    if(p_nextNode != null)
      sb.append(p_nextNode.getID());
    else
      sb.append("null");
    sb.append("\n\tCurrent Link:");
    if(p_currentLink != null)
      sb.append(p_currentLink.getID());
    else
      sb.append("null");
    sb.append("\n\tNext Link:");
    if(p_nextLink != null)
      sb.append(p_nextLink.getID());
    else
      sb.append("null");
    sb.append("\n\tCurrent Cost: " + p_currentCost);
    sb.append("\n\tCurrent Depth: " + p_currentDepth);
    return sb.toString();
  }


  public void setCurrentDuration(double currentDuration)
  {
    this.p_currentDuration = currentDuration;
  }
  public double getCurrentDuration()
  {
      return this.p_currentDuration;
  }

}
