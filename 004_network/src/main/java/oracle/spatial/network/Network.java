package oracle.spatial.network;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Set;

/**
 * A network of nodes, links and paths held in memory. There is one object per node, link and
 * path ID; the getters by ID throw NetworkDataException for an unknown ID.
 */
public interface Network extends Serializable
{
  public String getName();

  public boolean isDirected();

  public boolean isUndirected();

  /**
   * True for a network without coordinates.
   */
  public boolean isLogical();

  /**
   * True for a network whose nodes have points (SDO, LRS or topology geometry).
   */
  public boolean isSpatial();

  public boolean isSDOGeometry();

  public boolean isLRSGeometry();

  public boolean isTopoGeometry();

  public boolean hasNodeCost();

  public boolean isHierarchical();

  public int getNoOfHierarchyLevels();

  /**
   * The hierarchy levels the nodes are on, ascending.
   */
  public int[] getNodeHierarchyLevelArray();

  /**
   * True where the network is read partition by partition.
   */
  public boolean isPartitioned();

  /**
   * True where this object holds one partition of a network.
   */
  public boolean isPartition();

  /**
   * The partition this object holds, or -1.
   */
  public int getPartitionID();

  public int getNoOfPartitions();

  public Set getNodesByPartitionID(int partitionID);

  /**
   * True once a node, link or path was added, deleted or changed.
   */
  public boolean isModified();

  public void addNode(Node node) throws NetworkDataException;

  public void addLink(Link link) throws NetworkDataException;

  /**
   * Adds a path, taking an analysis result out of the temporary cache.
   */
  public void addPath(Path path) throws NetworkDataException;

  public void addPaths(Path[] paths) throws NetworkDataException;

  public Node getNode(int id) throws NetworkDataException;

  public Link getLink(int id) throws NetworkDataException;

  /**
   * A path of the network or of the temporary cache.
   */
  public Path getPath(int id) throws NetworkDataException;

  public boolean containsPath(int id);

  /**
   * Deletes the node with its links.
   */
  public void deleteNode(int id) throws NetworkDataException;

  public void deleteNode(Node node) throws NetworkDataException;

  public void deleteLink(int id) throws NetworkDataException;

  public void deleteLink(Link link) throws NetworkDataException;

  public void deletePath(int id) throws NetworkDataException;

  public void deletePath(Path path) throws NetworkDataException;

  /**
   * Removes all nodes, links and paths.
   */
  public void clear();

  public int getNoOfNodes();

  public int getNoOfLinks();

  public int getNoOfPaths();

  public Iterator getNodes();

  /**
   * The nodes, links and paths in the order they were added; null where there are none.
   */
  public Node[] getNodeArray();

  public Node[] getNodeArray(int hierarchyLevel);

  public Link[] getLinkArray();

  public Path[] getPathArray();

  public Iterator getExternalNodes();

  public Iterator getExternalLinks();

  public int getMaxNodeID();

  public int getMaxLinkID();

  /**
   * The highest path ID given, temporary analysis results included.
   */
  public int getMaxPathID();

  /**
   * With temporary caching on, analyses keep their result paths here, under new IDs.
   */
  public void setTemporaryCachingEnabled(boolean enabled);

  public void clearTemporaryCache();

  /**
   * The box of the node points, or null.
   */
  public MBR getMBR();

  /**
   * The nodes nearest to the point (more than one at equal distance), or null.
   */
  public Node[] nearestNode(double x, double y);

  /**
   * The links nearest to the point, or null.
   */
  public Link[] nearestLink(double x, double y);

  /**
   * Names of the tables and columns a database network is kept in; null where there are none.
   */
  public String getNodeTableName();

  public String getLinkTableName();

  public String getPathTableName();

  public String getPathLinkTableName();

  public String getLRSTableName();

  public String getNodeGeomColumn();

  public String getLinkGeomColumn();

  public String getPathGeomColumn();

  public String getNodeCostColumn();

  public String getLinkCostColumn();

  public String getNodeDurationColumn();

  public String getLinkDurationColumn();

  public String getNodePartitionColumn();

  public String getLinkPartitionColumn();
}
