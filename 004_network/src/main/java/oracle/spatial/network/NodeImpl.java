/*
 * Holds one node's attributes and its wiring to links and to a parent/child hierarchy. The network
 * hands links to addLink and removeLink, which file each one into out, in and incident lists by
 * comparing its end nodes with this object by identity. Setters of stored attributes call
 * modified() to flag the owning NetworkImpl as changed, while state, component, partition, user
 * data and path values do not. Traversal reads getNextLinkVector and getPrevLinkVector, which
 * choose lists by whether the network is directed, and compareTo orders nodes by the path cost set
 * through setPathCost.
 */
package oracle.spatial.network;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Vector;

import oracle.spatial.geometry.JGeometry;

/**
 * Every node of a network. A node keeps the links starting at it (out), ending at it (in) and
 * both (incident), as the network wires them; it compares by the path cost of the running search.
 * Equality is identity: one object per node ID.
 */
class NodeImpl implements Node
{
  private int p_id;
  private String p_name;
  private String p_type;
  private double p_cost;
  private double p_duration;
  private boolean p_state = true;
  private boolean p_temporary = false;
  private Network p_network;
  private MDPoint p_point;
  private JGeometry p_geometry;
  private int p_geomID;
  private double p_measure;
  /**
   * Defaults: hierarchy level 1, and partition and component -1 until setPartitionID or
   * setComponentNo assigns one.
   */
  private int p_hierarchyLevel = 1;
  private int p_partitionID = -1;
  private int p_componentNo = -1;
  private Node p_parent;
  private Vector<Node> p_children = new Vector<Node>();
  /**
   * Stays 0 unless set, and isExternalNode counts only a positive value as external.
   */
  private int p_externalNetworkID;
  private int p_externalNodeID;
  private Object p_userData;
  private HashMap<String,Object> p_userDataMap = new HashMap<String,Object>();
  /**
   * A self-loop, starting and ending here, is held in both the in and the out list but once in the
   * incident list, so it adds one to in-degree, out-degree and degree each.
   */
  private Vector<Link> p_inLinks = new Vector<Link>();
  private Vector<Link> p_outLinks = new Vector<Link>();
  private Vector<Link> p_incidentLinks = new Vector<Link>();
  /**
   * Working values for a search; setting them does not mark the network modified.
   */
  private double p_pathCost;
  private double p_pathDuration;

  NodeImpl(int id, String name, MDPoint point)
  {
    p_id = id;
    p_name = name;
    p_point = point;
  }

  public int getID()
  {
    return p_id;
  }

  public String getName()
  {
    return p_name;
  }

  public void setName(String value)
  {
    p_name = value;
    modified();
  }

  public String getType()
  {
    return p_type;
  }

  public void setType(String value)
  {
    p_type = value;
    modified();
  }

  public double getCost()
  {
    return p_cost;
  }

  public void setCost(double value)
  {
    p_cost = value;
    // Only a non-zero cost sets the network's node-cost flag; setting zero later leaves the flag
    // as it was.
    if (value != 0 && p_network instanceof NetworkImpl)
      ((NetworkImpl)p_network).p_hasNodeCost = true;
    modified();
  }

  public double getDuration()
  {
    return p_duration;
  }

  public void setDuration(double value)
  {
    p_duration = value;
    modified();
  }

  public boolean getState()
  {
    return p_state;
  }

  public void setState(boolean state)
  {
    // Opening or closing a node does not call modified(), so the network is not flagged as
    // changed.
    p_state = state;
  }

  public boolean isActive()
  {
    return p_state;
  }

  public boolean isTemporary()
  {
    return p_temporary;
  }

  public void makeTemporary()
  {
    p_temporary = true;
  }

  /**
   * This object holds no traversal mark: the analyses keep their marks apart.
   */
  public boolean isMarked()
  {
    return false;
  }

  public Network getNetwork()
  {
    return p_network;
  }

  void setNetwork(Network network)
  {
    p_network = network;
  }

  void modified()
  {
    // Does nothing for a node not yet in a network or in a network that is not a NetworkImpl.
    if (p_network instanceof NetworkImpl)
      ((NetworkImpl)p_network).p_modified = true;
  }

  /**
   * True for a node without a point.
   */
  public boolean isLogical()
  {
    return p_point == null;
  }

  public MDPoint getMDPoint()
  {
    return p_point;
  }

  public void setMDPoint(MDPoint point)
  {
    p_point = point;
    modified();
  }

  public JGeometry getGeometry()
  {
    return p_geometry;
  }

  /**
   * A point geometry also moves the node's point.
   */
  public void setGeometry(JGeometry value)
  {
    p_geometry = value;
    // A non-point geometry leaves the point unchanged; a point geometry takes its SRID into the
    // new point.
    if (value != null && value.isPoint())
      p_point = new MDPointImpl(value.getPoint(), value.getSRID());
    modified();
  }

  public double getOrd(int dim)
  {
    // Dereferences the point, so on a logical node this and distance throw NullPointerException,
    // unlike getNoOfDims and getSrid, which return 0.
    return p_point.getOrd(dim);
  }

  public int getNoOfDims()
  {
    return (p_point == null) ? 0 : p_point.getNoOfDims();
  }

  public int getSrid()
  {
    return (p_point == null) ? 0 : p_point.getSrid();
  }

  public double distance(MDPoint point)
  {
    return p_point.distance(point);
  }

  public int getGeomID()
  {
    return p_geomID;
  }

  public void setGeomID(int value)
  {
    p_geomID = value;
    modified();
  }

  public double getMeasure()
  {
    return p_measure;
  }

  public void setMeasure(double value)
  {
    p_measure = value;
    modified();
  }

  public int getComponentNo()
  {
    return p_componentNo;
  }

  public void setComponentNo(int value)
  {
    p_componentNo = value;
  }

  public int getHierarchyLevel()
  {
    return p_hierarchyLevel;
  }

  public void setHierarchyLevel(int value)
  {
    p_hierarchyLevel = value;
    modified();
  }

  public int getPartitionID()
  {
    return p_partitionID;
  }

  public void setPartitionID(int value)
  {
    p_partitionID = value;
  }

  public Node getParentNode()
  {
    return p_parent;
  }

  public void setParentNode(Node value)
  {
    // Removes this node from the old parent's children first, so it is listed under one parent at
    // most; setting the same parent again moves it to the end of that parent's children. The
    // parent must be a NodeImpl, or the cast fails.
    if (p_parent != null)
      ((NodeImpl)p_parent).p_children.remove(this);
    p_parent = value;
    if (value != null)
      ((NodeImpl)value).p_children.add(this);
    modified();
  }

  public Node[] getChildNodeArray()
  {
    // Returns null, not an empty array, when there are no children; callers must test for null.
    return p_children.isEmpty() ? null : p_children.toArray(new Node[0]);
  }

  public Iterator getChildNodes()
  {
    return p_children.isEmpty() ? null : p_children.iterator();
  }

  public int getNoOfChildNodes()
  {
    return p_children.size();
  }

  public Node[] getSiblingNodeArray()
  {
    Vector<Node> siblings = siblings();
    return siblings.isEmpty() ? null : siblings.toArray(new Node[0]);
  }

  public Iterator getSiblings()
  {
    Vector<Node> siblings = siblings();
    return siblings.isEmpty() ? null : siblings.iterator();
  }

  public int getNoOfSibilingNodes()
  {
    return siblings().size();
  }

  private Vector<Node> siblings()
  {
    // Copies the parent's children and drops this node, so a node without a parent, or an only
    // child, gets an empty vector and the public sibling methods return null.
    Vector<Node> siblings = new Vector<Node>();
    if (p_parent != null)
      siblings.addAll(((NodeImpl)p_parent).p_children);
    siblings.remove(this);
    return siblings;
  }

  public boolean isExternalNode()
  {
    return p_externalNetworkID > 0;
  }

  public int getExternalNetworkID()
  {
    return p_externalNetworkID;
  }

  public void setExternalNetworkID(int id)
  {
    p_externalNetworkID = id;
    modified();
  }

  public int getExternalNodeID()
  {
    return p_externalNodeID;
  }

  public void setExternalNodeID(int id)
  {
    p_externalNodeID = id;
    modified();
  }

  /**
   * The name of an external network is kept in the database only: null here.
   */
  public String getExternalNetworkName()
  {
    return null;
  }

  public Object getUserData()
  {
    return p_userData;
  }

  public void setUserData(Object obj)
  {
    p_userData = obj;
  }

  public Object getUserData(String id)
  {
    return p_userDataMap.get(id);
  }

  public void setUserData(String id, Object data)
  {
    p_userDataMap.put(id, data);
  }

  /**
   * Wires a link of the network to this node.
   */
  void addLink(Link link)
  {
    // Two separate tests rather than if/else, so a self-loop is filed as both out-link and
    // in-link.
    if (link.getStartNode() == this)
      p_outLinks.add(link);
    if (link.getEndNode() == this)
      p_inLinks.add(link);
    p_incidentLinks.add(link);
  }

  void removeLink(Link link)
  {
    // Vector.remove drops the first equal entry; addLink stores a link once per list, so one call
    // undoes one addLink.
    p_outLinks.remove(link);
    p_inLinks.remove(link);
    p_incidentLinks.remove(link);
  }

  private static Link[] toArray(Vector<Link> links)
  {
    return (links == null || links.isEmpty()) ? null : links.toArray(new Link[0]);
  }

  public Link[] getInLinks()
  {
    return toArray(p_inLinks);
  }

  public Link[] getOutLinks()
  {
    return toArray(p_outLinks);
  }

  public Link[] getIncidentLinks()
  {
    return toArray(p_incidentLinks);
  }

  public int getInDegree()
  {
    return p_inLinks.size();
  }

  public int getOutDegree()
  {
    return p_outLinks.size();
  }

  public int getDegree()
  {
    return p_incidentLinks.size();
  }

  private boolean directed()
  {
    // A node not yet in a network is treated as in a directed one.
    return p_network == null || p_network.isDirected();
  }

  /**
   * The links to leave this node by: the out-links in a directed network, else all incident
   * links; null if none.
   */
  Vector getNextLinkVector()
  {
    Vector<Link> links = directed() ? p_outLinks : p_incidentLinks;
    // Returns the node's own vector, not a copy, so a caller that changes it changes this node's
    // wiring.
    return links.isEmpty() ? null : links;
  }

  /**
   * The links to arrive by: the in-links in a directed network, else all incident links.
   */
  Vector getPrevLinkVector()
  {
    Vector<Link> links = directed() ? p_inLinks : p_incidentLinks;
    return links.isEmpty() ? null : links;
  }

  Link[] getNextLinks()
  {
    return toArray(getNextLinkVector());
  }

  Link[] getPrevLinks()
  {
    return toArray(getPrevLinkVector());
  }

  /**
   * The links to leave this node by that reach the given node, or null.
   */
  public Link[] findLinks(Node toNode)
  {
    Vector<Link> found = new Vector<Link>();
    // In a directed network only out-links are checked; otherwise every incident link counts
    // whichever end is this node. Example: link 5 runs from A to B; A.findLinks(B) returns it, and
    // B.findLinks(A) returns it only when the network is undirected.
    Vector next = getNextLinkVector();
    for (int i = 0; next != null && i < next.size(); i++)
    {
      Link link = (Link)next.get(i);
      if (otherEnd(link) == toNode)
        found.add(link);
    }
    return toArray(found);
  }

  private Node otherEnd(Link link)
  {
    // For a self-loop both ends are this node, so it returns this node.
    return (link.getStartNode() == this) ? link.getEndNode() : link.getStartNode();
  }

  public boolean linkExists(Node node)
  {
    return findLinks(node) != null;
  }

  public Node[] getAdjacentNodeArray()
  {
    // The set drops a node reached by parallel links and keeps first-seen order; all incident
    // links are used, whatever the direction.
    LinkedHashSet<Node> nodes = new LinkedHashSet<Node>();
    for (Link link : p_incidentLinks)
      nodes.add(otherEnd(link));
    return nodes.isEmpty() ? null : nodes.toArray(new Node[0]);
  }

  public Iterator getAdjacentNodes()
  {
    Node[] nodes = getAdjacentNodeArray();
    return (nodes == null) ? null : Arrays.asList(nodes).iterator();
  }

  double getPathCost()
  {
    return p_pathCost;
  }

  void setPathCost(double cost)
  {
    p_pathCost = cost;
  }

  double getPathDuration()
  {
    return p_pathDuration;
  }

  void setPathDuration(double duration)
  {
    p_pathDuration = duration;
  }

  public int compareTo(Object other)
  {
    // Orders by path cost only, so two different nodes at equal cost compare as 0 though equality
    // is identity; the argument must be a NodeImpl.
    return Double.compare(p_pathCost, ((NodeImpl)other).p_pathCost);
  }

  public Object clone()
  {
    try
    {
      // Object.clone copies fields shallowly, so a copy shares the link, child and user data
      // collections with this node.
      return super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      throw new InternalError(e);
    }
  }
}
