package oracle.spatial.network;

import oracle.spatial.geometry.JGeometry;

/**
 * Creates networks, nodes, links and paths in memory. A node or link belongs to a network once
 * it is added to it.
 */
public class NetworkFactory
{
  /**
   * An empty logical network. Written to the database (NetworkManager.writeNetwork), its tables
   * go into the table owner's schema (null or blank: the connection's). The ID limits, flags and
   * partition setting do not shape it.
   */
  public static Network createLogicalNetwork(String name, int noOfHierarchyLevels, boolean isDirected,
                                             String maxNodeID, String maxLinkID, String maxPathID,
                                             String saveMaxValues, String ignoreCoordinates,
                                             String tableOwner, boolean memoryPartitions)
    throws NetworkDataException
  {
    return owned(new NetworkImpl(name, NetworkImpl.LOGICAL, isDirected, noOfHierarchyLevels), tableOwner);
  }

  private static NetworkImpl owned(NetworkImpl network, String tableOwner)
  {
    if (tableOwner != null && tableOwner.trim().length() > 0)
      network.p_tableOwner = tableOwner.trim();
    return network;
  }

  /**
   * An empty network of LRS geometry, its LRS geometry table networkLRSTable; the other strings
   * and the last flag as for a logical network.
   */
  public static Network createLRSNetwork(String name, int noOfHierarchyLevels, boolean isDirected,
                                         int srid, int noOfDims, String maxNodeID, String maxLinkID,
                                         String maxPathID, String saveMaxValues,
                                         String ignoreCoordinates, String tableOwner,
                                         String memoryPartitions, String networkLRSTable,
                                         String nodeLRSTable, boolean saveInMemory)
    throws NetworkDataException
  {
    NetworkImpl network = owned(new NetworkImpl(name, NetworkImpl.LRS, isDirected, noOfHierarchyLevels),
                                tableOwner);
    network.p_lrsTableName = networkLRSTable;
    return network;
  }

  /**
   * An empty network of SDO geometry; the strings and the last flag as for a logical network.
   */
  public static Network createSDONetwork(String name, int noOfHierarchyLevels, boolean isDirected,
                                         int srid, int noOfDims, String maxNodeID, String maxLinkID,
                                         String maxPathID, String saveMaxValues,
                                         String ignoreCoordinates, String tableOwner,
                                         String memoryPartitions, String geometryTable,
                                         String saveInMemory, boolean initMeasures)
    throws NetworkDataException
  {
    return owned((NetworkImpl)createSDONetwork(name, noOfHierarchyLevels, isDirected, srid, noOfDims),
                 tableOwner);
  }

  public static Network createSDONetwork(String name, int noOfHierarchyLevels, boolean isDirected,
                                         int srid, int noOfDims)
    throws NetworkDataException
  {
    return new NetworkImpl(name, NetworkImpl.SDO, isDirected, noOfHierarchyLevels);
  }

  public static MDPoint createMDPoint(double x, double y)
  {
    return new MDPointImpl(new double[] {x, y}, 0);
  }

  public static Node createNode(int id) throws NetworkDataException
  {
    return new NodeImpl(id, null, null);
  }

  public static Node createNode(int id, String name) throws NetworkDataException
  {
    return new NodeImpl(id, name, null);
  }

  public static Node createNode(int id, String name, int externalNetworkID, int externalNodeID)
    throws NetworkDataException
  {
    return external(createNode(id, name), externalNetworkID, externalNodeID);
  }

  public static Node createNode(int id, double x, double y) throws NetworkDataException
  {
    return createSDONode(id, null, x, y);
  }

  public static Node createNode(int id, double x, double y, int externalNetworkID, int externalNodeID)
    throws NetworkDataException
  {
    return external(createSDONode(id, null, x, y), externalNetworkID, externalNodeID);
  }

  private static Node external(Node node, int externalNetworkID, int externalNodeID)
  {
    node.setExternalNetworkID(externalNetworkID);
    node.setExternalNodeID(externalNodeID);
    return node;
  }

  /**
   * A node with a point and the point's geometry.
   */
  public static Node createSDONode(int id, String name, double x, double y)
    throws NetworkDataException
  {
    Node node = new NodeImpl(id, name, null);
    node.setGeometry(JGeometry.createPoint(new double[] {x, y}, 2, 0));
    return node;
  }

  /**
   * A node at a measure of an LRS geometry.
   */
  public static Node createLRSNode(int id, String name, int geomID, double measure, JGeometry geometry)
    throws NetworkDataException
  {
    Node node = new NodeImpl(id, name, null);
    node.setGeometry(geometry);
    node.setGeomID(geomID);
    node.setMeasure(measure);
    return node;
  }

  public static Node createLRSNode(int id, String name, int geomID, double measure, JGeometry geometry,
                                   int externalNetworkID, int externalNodeID)
    throws NetworkDataException
  {
    return external(createLRSNode(id, name, geomID, measure, geometry), externalNetworkID, externalNodeID);
  }

  public static Link createLogicalLink(int id, String name, Node startNode, Node endNode, double cost)
    throws NetworkDataException
  {
    return createSDOLink(id, name, startNode, endNode, cost, null);
  }

  /**
   * A link; a null geometry stands for the straight line between its nodes.
   */
  public static Link createSDOLink(int id, String name, Node startNode, Node endNode, double cost,
                                   JGeometry geometry)
    throws NetworkDataException
  {
    if (startNode == null || endNode == null)
      throw new NetworkDataException("link " + id + " needs a start and an end node");
    return new LinkImpl(id, name, startNode, endNode, cost, geometry);
  }

  public static Link createLRSLink(int id, String name, Node startNode, Node endNode, double cost,
                                   int geomID, double startMeasure, double endMeasure,
                                   JGeometry geometry)
    throws NetworkDataException
  {
    Link link = createSDOLink(id, name, startNode, endNode, cost, geometry);
    link.setGeomID(geomID);
    link.setMeasure(startMeasure, endMeasure);
    return link;
  }

  /**
   * An empty path.
   */
  public static Path createPath(Node startNode, Node endNode)
  {
    return new PathImpl(startNode, endNode);
  }

  /**
   * The path of the given links, which must lead from the start to the end node.
   */
  public static Path createPath(Node startNode, Node endNode, Link[] links)
    throws NetworkDataException
  {
    PathImpl path = new PathImpl(startNode, endNode);
    for (int i = 0; i < links.length; i++)
      path.appendLink(links[i]);
    Node[] nodes = path.getNodeArray();
    for (int i = 0; i < links.length; i++)
      if (nodes[i] != links[i].getStartNode() && nodes[i] != links[i].getEndNode())
        throw new NetworkDataException("link " + links[i].getID() + " does not follow on the path");
    if (nodes[nodes.length - 1] != endNode)
      throw new NetworkDataException("the links do not end at node " + endNode.getID());
    return path;
  }
}
