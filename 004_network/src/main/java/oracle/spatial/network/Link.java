package oracle.spatial.network;

import java.io.Serializable;
import java.util.Iterator;

import oracle.spatial.geometry.JGeometry;

/**
 * A link of a network, from its start node to its end node. In an undirected network it is
 * travelled both ways.
 */
public interface Link extends Serializable
{
  public int getID();

  public String getName();

  public void setName(String name);

  public String getType();

  public void setType(String type);

  /**
   * 0 where the network has no cost.
   */
  public double getCost();

  public void setCost(double cost);

  /**
   * 0 where the network has no duration.
   */
  public double getDuration();

  public Node getStartNode();

  public Node getEndNode();

  /**
   * Moves the link's start to another node of the network.
   */
  public void setStartNode(Node node);

  public void setEndNode(Node node);

  /**
   * False while the link is closed: analyses do not use it.
   */
  public boolean getState();

  public void setState(boolean state);

  public boolean isActive();

  /**
   * The network the link was added to, or null.
   */
  public Network getNetwork();

  public int getLinkLevel();

  public void setLinkLevel(int level);

  public Link getParentLink();

  public void setParentLink(Link parent);

  /**
   * The links whose parent this link is, or null.
   */
  public Link[] getChildLinkArray();

  public Iterator getChildLinks();

  public int getNoOfChildLinks();

  /**
   * The other links of the same parent, or null.
   */
  public Link[] getSiblingLinkArray();

  /**
   * The links from this link's end node to its start node, or null.
   */
  public Link[] getCoLinks();

  /**
   * True where the link is travelled both ways, as in an undirected network.
   */
  public boolean isBidirected();

  /**
   * The shape of the link, or null for a straight line between its nodes.
   */
  public JGeometry getGeometry();

  public void setGeometry(JGeometry geometry);

  public int getGeomID();

  public void setGeomID(int geomID);

  public double getStartMeasure();

  public double getEndMeasure();

  public void setMeasure(double startMeasure, double endMeasure);

  /**
   * The flow the last max flow analysis sent from the start to the end node (negative the other
   * way).
   */
  public double getFlow();

  /**
   * -1 where the network is not partitioned.
   */
  public int getPartitionID();

  public boolean isTemporary();

  public void makeTemporary();

  /**
   * True where neither node has a point.
   */
  public boolean isLogical();

  /**
   * True where a node of the link belongs to another network.
   */
  public boolean isExternalLink();
}
