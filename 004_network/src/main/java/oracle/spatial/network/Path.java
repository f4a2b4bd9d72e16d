package oracle.spatial.network;

import java.io.Serializable;

import oracle.spatial.geometry.JGeometry;

/**
 * A sequence of links from a start node to an end node. Paths compare by cost.
 */
public interface Path extends Comparable, Serializable
{
  public int getID();

  public void setID(int id) throws NetworkDataException;

  public String getName();

  public void setName(String name);

  public String getType();

  public void setType(String type);

  /**
   * The costs of all links and of all nodes on the path, its end nodes included.
   */
  public double getCost();

  /**
   * The durations of all links and nodes on the path.
   */
  public double getDuration();

  public Node getStartNode();

  public Node getEndNode();

  public int getNoOfLinks();

  public Link getLinkAt(int index);

  /**
   * Node i and node i+1 are the ends of link i.
   */
  public Node getNodeAt(int index);

  public Link[] getLinkArray();

  /**
   * The nodes from start to end, one more than the links.
   */
  public Node[] getNodeArray();

  public boolean contains(Link link);

  public boolean contains(Node node);

  /**
   * The network the path was added to; null for an analysis result not added.
   */
  public Network getNetwork();

  public JGeometry getGeometry();

  public void setGeometry(JGeometry geometry);

  /**
   * Sets the geometry to the line through the link shapes, joining points closer than the
   * tolerance.
   */
  public void computeGeometry(double tolerance) throws NetworkDataException;

  /**
   * True where the path ends at its start node.
   */
  public boolean isClosed();

  /**
   * True where no node is visited twice, but for the start node closing the path.
   */
  public boolean isSimple();

  /**
   * True for an analysis result held in the network's temporary cache.
   */
  public boolean isTemporary();

  public boolean isLogical();

  /**
   * True while all links and nodes of the path are open.
   */
  public boolean isActive();

  /**
   * True where the two paths have a node in common.
   */
  public boolean isConnected(Path path);
}
