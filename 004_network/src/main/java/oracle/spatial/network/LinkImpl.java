/*
 * Holds one link's state in fields that are set by its constructor, its setters and, for duration,
 * partition and flow, by package code that writes the fields directly. Setters that change stored
 * data call modified(), which raises the owning NetworkImpl's modified flag. Moving an end node
 * also moves the link between the nodes' link lists, and setting a parent keeps the parent's child
 * list in step. Because of the casts, the nodes and parent links used here must be NodeImpl and
 * LinkImpl objects.
 */
package oracle.spatial.network;

import java.util.Iterator;
import java.util.Vector;

import oracle.spatial.geometry.JGeometry;

/**
 * Every link of a network. Equality is identity: one object per link ID.
 */
class LinkImpl implements Link
{
  private int p_id;
  private String p_name;
  private String p_type;
  private Node p_startNode;
  private Node p_endNode;
  private double p_cost;
  /**
   * Package-visible so that readers such as NetworkDatabase can set it, since Link offers no
   * setter for it.
   */
  double p_duration;
  /**
   * Links start active, and getState and isActive both read this field.
   */
  private boolean p_state = true;
  private boolean p_temporary = false;
  private Network p_network;
  /**
   * The level is 1 unless a reader sets another.
   */
  private int p_linkLevel = 1;
  private Link p_parent;
  /**
   * Child links register themselves here through setParentLink. The list is never null and is
   * empty when there are no children.
   */
  private Vector<Link> p_children = new Vector<Link>();
  private JGeometry p_geometry;
  private int p_geomID;
  private double p_startMeasure;
  private double p_endMeasure;
  /**
   * -1 stands for no partition, as getPartitionID reports it.
   */
  int p_partitionID = -1;
  double p_flow;

  LinkImpl(int id, String name, Node startNode, Node endNode, double cost, JGeometry geometry)
  {
    p_id = id;
    p_name = name;
    p_startNode = startNode;
    p_endNode = endNode;
    p_cost = cost;
    p_geometry = geometry;
  }

  public int getID()
  {
    return p_id;
  }

  public String getName()
  {
    return p_name;
  }

  public void setName(String name)
  {
    p_name = name;
    modified();
  }

  public String getType()
  {
    return p_type;
  }

  public void setType(String type)
  {
    p_type = type;
    modified();
  }

  public double getCost()
  {
    return p_cost;
  }

  public void setCost(double cost)
  {
    p_cost = cost;
    modified();
  }

  public double getDuration()
  {
    return p_duration;
  }

  public Node getStartNode()
  {
    return p_startNode;
  }

  public Node getEndNode()
  {
    return p_endNode;
  }

  public void setStartNode(Node node)
  {
    rewire(node, p_endNode);
  }

  public void setEndNode(Node node)
  {
    rewire(p_startNode, node);
  }

  private void rewire(Node startNode, Node endNode)
  {
    // Only a link that is in a network is on its nodes' link lists, so only then is it taken off
    // and put back.
    boolean wired = p_network != null;
    if (wired)
    {
      ((NodeImpl)p_startNode).removeLink(this);
      ((NodeImpl)p_endNode).removeLink(this);
    }
    p_startNode = startNode;
    p_endNode = endNode;
    if (wired)
    {
      ((NodeImpl)p_startNode).addLink(this);
      // A loop link, with the same node at both ends, is added to that node once.
      if (p_endNode != p_startNode)
        ((NodeImpl)p_endNode).addLink(this);
    }
    modified();
  }

  public boolean getState()
  {
    return p_state;
  }

  public void setState(boolean state)
  {
    p_state = state;
  }

  public boolean isActive()
  {
    return p_state;
  }

  public Network getNetwork()
  {
    return p_network;
  }

  void setNetwork(Network network)
  {
    p_network = network;
  }

  private void modified()
  {
    // A link outside any network, or in a Network of another class, marks nothing.
    if (p_network instanceof NetworkImpl)
      ((NetworkImpl)p_network).p_modified = true;
  }

  public int getLinkLevel()
  {
    return p_linkLevel;
  }

  public void setLinkLevel(int level)
  {
    p_linkLevel = level;
    modified();
  }

  public Link getParentLink()
  {
    return p_parent;
  }

  public void setParentLink(Link parent)
  {
    // The link leaves the old parent's child list before joining the new one, so it never stays in
    // two parents' lists.
    if (p_parent != null)
      ((LinkImpl)p_parent).p_children.remove(this);
    p_parent = parent;
    if (parent != null)
      ((LinkImpl)parent).p_children.add(this);
    modified();
  }

  public Link[] getChildLinkArray()
  {
    // No children gives null, not an empty array; the same holds for getChildLinks.
    return p_children.isEmpty() ? null : p_children.toArray(new Link[0]);
  }

  public Iterator getChildLinks()
  {
    return p_children.isEmpty() ? null : p_children.iterator();
  }

  public int getNoOfChildLinks()
  {
    return p_children.size();
  }

  public Link[] getSiblingLinkArray()
  {
    if (p_parent == null)
      return null;
    // Copies the parent's list so that removing this link leaves the parent's own list untouched.
    Vector<Link> siblings = new Vector<Link>(((LinkImpl)p_parent).p_children);
    siblings.remove(this);
    return siblings.isEmpty() ? null : siblings.toArray(new Link[0]);
  }

  public Link[] getCoLinks()
  {
    Vector<Link> coLinks = new Vector<Link>();
    // Scans the end node's outgoing links for those that end at this link's start node. For a link
    // 3→7, a link 7→3 is a co-link. The link itself is skipped, so a loop link is not its own
    // co-link.
    Link[] outLinks = p_endNode.getOutLinks();
    for (int i = 0; outLinks != null && i < outLinks.length; i++)
      if (outLinks[i] != this && outLinks[i].getEndNode() == p_startNode)
        coLinks.add(outLinks[i]);
    return coLinks.isEmpty() ? null : coLinks.toArray(new Link[0]);
  }

  public boolean isBidirected()
  {
    // A link outside any network counts as one-way.
    return p_network != null && !p_network.isDirected();
  }

  public JGeometry getGeometry()
  {
    return p_geometry;
  }

  public void setGeometry(JGeometry geometry)
  {
    p_geometry = geometry;
    modified();
  }

  public int getGeomID()
  {
    return p_geomID;
  }

  public void setGeomID(int geomID)
  {
    p_geomID = geomID;
    modified();
  }

  public double getStartMeasure()
  {
    return p_startMeasure;
  }

  public double getEndMeasure()
  {
    return p_endMeasure;
  }

  public void setMeasure(double startMeasure, double endMeasure)
  {
    p_startMeasure = startMeasure;
    p_endMeasure = endMeasure;
    modified();
  }

  public double getFlow()
  {
    return p_flow;
  }

  public int getPartitionID()
  {
    return p_partitionID;
  }

  public boolean isTemporary()
  {
    return p_temporary;
  }

  public void makeTemporary()
  {
    p_temporary = true;
  }

  public boolean isLogical()
  {
    // Both end nodes must be logical; one spatial end is enough to make the link non-logical.
    return p_startNode.isLogical() && p_endNode.isLogical();
  }

  public boolean isExternalLink()
  {
    return p_startNode.isExternalNode() || p_endNode.isExternalNode();
  }
}
