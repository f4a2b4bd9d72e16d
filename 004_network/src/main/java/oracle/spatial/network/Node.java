package oracle.spatial.network;

import java.io.Serializable;
import java.util.Iterator;

import oracle.spatial.geometry.JGeometry;

/**
 * This interface represents a logical node of an Oracle Spatial Network
 * model. A node is a connection point in a Spatial Network. A node by
 * itself can exist in a Network if:
 * <ol>
 *  <li>It can be directly accessed.</li>
 *  <li>It represents a loop link in an Undirected Network. Although
 *      this scenario is never possible in case of a Directed Network,
 *      here the InLinks and OutLinks will reference the same set of
 *      links.</li>
 * </ol>
 */
public interface Node extends MDPoint, Cloneable, Serializable, Comparable 
{
  /**
   * Returns a Unique ID representing the Node.
   */
  public int getID();

  /**
   * Returns Name of the Node. Usually a short description of the
   * Node, can contain road-name / building-number or simply a block description
   * of the Node.
   */
  public String getName();

  /**
   * Returns a String indicating the Type of the Node. A Network may
   * define different Types of Nodes so as to differentiate between two
   * Nodes. Depending on the application, a Type may represent a Single
   * Block-Number, or a Street Name, or a Service Type.
   */
  public String getType();

  /**
   * Returns Cost associated with the Node. This will be set 
   * for a Network if it has a NodeCost Column defined to indicate the
   * misc cost of the Node.
   */
  public double getCost();

  /**
   * Returns the Component ID of this Node. The Component ID of a
   * Node is the Component ID of the Component the Node belongs to.
   * If the Node Network Data itself is not analyzed for Connected
   * Component Analysis then -1 will be returned.
   */
  public int getComponentNo();

  /**
   * Returns an Array of Links entering the Node. 
   * Returns null if the Node belongs to an Undirected Graph (use: [E]inks)
   * or no InLinks exist for this Node.
   *
   */
  public Link[] getInLinks();

  /**
   * Returns an Array of Links Outgoing from this Node.
   * Returns null if the Node belongs to an Undirected Graph (use: [E]inks)
   * or no OutLinks exist for this Node.
   */
  public Link[] getOutLinks();

  /**
   * Returns an Array of Links Incident on this Node.
   * Returns null if no Links are Incident to this Node. Return value will 
   * not be null for Nodes belonging to an UnDirected Graph (Symmetric 
   * In / Out Links), unless Loop Links are seen.
   */
  public Link[] getIncidentLinks();

  /**
   * Returns the state of the installation of the Node. Returns false,
   * if any one of the Link coming in to the Node or Link Outgoing 
   * from node or the Node itself has its state as Closed.
   */
  public boolean getState();

  /**
   * Returns the Network the Node is a part of. 
   */
  public Network getNetwork();

  /**
   * Returns the MDPoint geometry associated with the node in the
   * Spatial layer. Returns null if the Network Data does not include 
   * Spatial Information.
   */
  public MDPoint getMDPoint();

  /**
   * Returns the Geometry object associated with the node in the 
   * Spatial Layer. Returns null if the Network Data does not include
   * Spatial Information.
   */
  public JGeometry getGeometry();

  /**
   * The level of this object in the Hierarchy (recursive containment). 
   * If a Node is part of another Node then this method will return a +ve 
   * value indicating the level. 0 indicates the Node is not a child Node.
   */
  public int getHierarchyLevel();

  /**
   * Returns the Partition ID of this Node. If the Node Data itself is 
   * not initialized to be partitioned then -1 will be returned.
   */
  public int getPartitionID();

  /**
   * Returns the Direct Children of this node in an Array. Returns null
   * if this Node does not have any Direct children.
   */
  public Node[] getChildNodeArray();

  /**
   * Returns an iterator to all the direct Children of this Node 
   * or null if this Node has no Children Nodes.
   */
  public Iterator getChildNodes();

  /**
   * Returns the Parent Node of this NOde. The Returns Null if
   * the Node is not a Child Node of any Node.
   */
  public Node getParentNode();

  /*
   * For internal use only
   */
  public int getGeomID();

  /*
   * For internal use only
   */
  public void setGeomID(int value);

  /**
   * Pairs with getComponentNo, whose contract uses -1 when no component analysis has been run.
   */
  public void setComponentNo(int value);

  public void setName(String value);
  
  public void setType(String value);

  public double getMeasure();

  public void setMeasure(double value);

  /**
   * This will set the Cost if there is a NodeCost Column Specified
   * for this Network. If a valid Cost is given for a Node in a Network
   * where there is no COST column specified, then an Exception is 
   * raised.
   * @param value the Cost
   */
  public void setCost(double value);

  public void setMDPoint(MDPoint mdPoint);

  public void setGeometry(JGeometry value);

  /**
   * Used as a part of Loading methods.
   *
   * @internal
   */
  public void setHierarchyLevel(int value);

  /**
   * Used as a part of Partitioning methods.
   *
   * @internal
   */
  public void setPartitionID(int value);

  public void setParentNode(Node value);

  /**
   * Returns true if the Node is marked when traversing the graph. 
   * Used in Algorithms. 
   *
   * @internal
   */
  public boolean isMarked();

  /**
   * Returns true if a Link from this Node exist to the
   * given Node in the Network.
   * @param node Node to search for.
   */
  public boolean linkExists(Node node);

  /**
   * findLinks ignores link direction to support temporary nodes and links.
   */
  public boolean isTemporary();

  public void makeTemporary();

  /**
   * For a Partitioned Network, indicates whether the Node represents a
   * parent logical Node or a child physical node.
   */
  public boolean isLogical();

  /**
   * For a Partitioned Network, indicates whether the node should
   * participate in Route Analysis.
   */
  public boolean isActive();

  /**
   * Unkeyed user data; the keyed form below takes a string id.
   */
  public Object getUserData();
  public void   setUserData(Object obj);

  /**
   * @param State : a boolean to set
   * @stereotype set
   */
  public void setState(boolean State);
  
  /**
   * <p>Returns an Array of Links that are between this Node & the specified
   * Node.
   * </p>
   * <p><b>
   * getInLinks/getOutLinks/getIncidentLinks methods with link directions 
   * ignored for Temporary Node/Link support
   * </b></p>
   *
   *@param toNode the Other end of the Link
   */
  public Link[] findLinks(Node toNode);

  public Node[] getAdjacentNodeArray();
  
  public Iterator getAdjacentNodes();
  
  /**
   * Redeclared public so callers can clone through the interface, since Object.clone is protected.
   */
  public Object clone();

  public Iterator getSiblings();

  public Node[] getSiblingNodeArray();
  
  public boolean isExternalNode();

  public int getExternalNodeID();

  public void setExternalNodeID(int id);

  public int getExternalNetworkID();

  public void setExternalNetworkID(int id);

  public String getExternalNetworkName();

  /**
   * Route analysis adds this duration to the arriving link's duration in the running total that
   * constraints check.
   */
  public double getDuration();
  public void setDuration(double value);

  /**
   * Sets a user data with an id associated with this object
   * @param id : key for this user data object
   * @param data : user data object
   */
  public void setUserData(String id, Object data);
  /**
   * Gets a user data object associated with an id for this object
   * @param id : key for getting user data object
   * @return the user data object
   */
  public Object getUserData(String id);
  
  public int getNoOfChildNodes();
  /**
   * The name is spelled as declared, and implementations and callers must use that exact spelling.
   */
  public int getNoOfSibilingNodes();
  
  public int getInDegree();
  public int getOutDegree();
  public int getDegree();

}
