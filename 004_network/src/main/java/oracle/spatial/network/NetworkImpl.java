/*
 * Keeps a network's nodes, links and paths in maps keyed by ID that keep the order elements were
 * added, and keeps the elements wired to it: adding sets an element's network, deleting clears it,
 * and a link is registered with its end nodes on add and removed from them on delete. Deleting a
 * node first deletes each of its incident links. Paths live in two maps, permanent ones and cached
 * analysis results; getPath and deletePath search both, while counts, arrays and containsPath see
 * only permanent ones. Array getters return null rather than an empty array, and the nearest-node
 * and nearest-link searches scan every element and return all ties.
 */
package oracle.spatial.network;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
 * A network in memory: nodes, links and paths by ID in the order they were added, the links wired
 * into their nodes, and the temporary cache of analysis results. The names of tables and columns
 * are set where the network is read from the database.
 */
class NetworkImpl implements Network
{
  /**
   * The is... methods compare the category with equals, and anything other than LOGICAL counts as
   * spatial, TOPO included.
   */
  static final String LOGICAL = "LOGICAL";
  static final String SDO = "SDO";
  static final String LRS = "LRS";
  static final String TOPO = "TOPO";

  String p_name;
  String p_category;
  boolean p_directed;
  int p_noOfHierarchyLevels;
  /**
   * Set true as soon as any added node has a nonzero cost; neither deleting that node nor clear
   * resets it.
   */
  boolean p_hasNodeCost = false;
  boolean p_partitioned = false;
  boolean p_modified = false;
  /**
   * Highest IDs ever added, never lowered by deletes or clear: after adding nodes 3 and 7 and
   * deleting 7, getMaxNodeID still returns 7. p_maxPathID also counts cached temporary paths, so
   * new result IDs stay above them.
   */
  int p_maxNodeID = 0;
  int p_maxLinkID = 0;
  int p_maxPathID = 0;
  String p_nodeTableName, p_linkTableName, p_pathTableName, p_pathLinkTableName, p_lrsTableName;
  String p_nodeGeomColumn, p_linkGeomColumn, p_pathGeomColumn;
  String p_nodeCostColumn, p_linkCostColumn, p_nodeDurationColumn, p_linkDurationColumn;
  String p_nodePartitionColumn, p_linkPartitionColumn, p_partitionTableName;
  // what the database holds of this network: the IDs read or written (null: nothing yet), and
  // whether it may be written back
  HashSet<Integer> p_storedNodeIDs, p_storedLinkIDs, p_storedPathIDs;
  boolean p_updatable = true;
  String p_tableOwner;

  /**
   * LinkedHashMap keeps insertion order, so getNodes, the array getters and the nearest searches
   * all visit elements in the order they were added.
   */
  private LinkedHashMap<Integer,Node> p_nodes = new LinkedHashMap<Integer,Node>();
  private LinkedHashMap<Integer,Link> p_links = new LinkedHashMap<Integer,Link>();
  private LinkedHashMap<Integer,Path> p_paths = new LinkedHashMap<Integer,Path>();
  /**
   * Analysis results held apart from p_paths; they are not written as stored paths, counted by
   * getNoOfPaths or returned by getPathArray.
   */
  private LinkedHashMap<Integer,Path> p_temporaryPaths = new LinkedHashMap<Integer,Path>();
  private boolean p_temporaryCaching = false;

  NetworkImpl(String name, String category, boolean directed, int noOfHierarchyLevels)
  {
    p_name = name;
    p_category = category;
    p_directed = directed;
    p_noOfHierarchyLevels = noOfHierarchyLevels;
  }

  public String getName()
  {
    return p_name;
  }

  public boolean isDirected()
  {
    return p_directed;
  }

  public boolean isUndirected()
  {
    return !p_directed;
  }

  public boolean isLogical()
  {
    return LOGICAL.equals(p_category);
  }

  public boolean isSpatial()
  {
    return !isLogical();
  }

  public boolean isSDOGeometry()
  {
    return SDO.equals(p_category);
  }

  public boolean isLRSGeometry()
  {
    return LRS.equals(p_category);
  }

  public boolean isTopoGeometry()
  {
    return TOPO.equals(p_category);
  }

  public boolean hasNodeCost()
  {
    return p_hasNodeCost;
  }

  public boolean isHierarchical()
  {
    return p_noOfHierarchyLevels > 1;
  }

  public int getNoOfHierarchyLevels()
  {
    return p_noOfHierarchyLevels;
  }

  public int[] getNodeHierarchyLevelArray()
  {
    // TreeSet both drops duplicates and sorts, so nodes at levels 2, 1, 2 give {1, 2}; an empty
    // network gives an empty array, not null.
    TreeSet<Integer> levels = new TreeSet<Integer>();
    for (Node node : p_nodes.values())
      levels.add(node.getHierarchyLevel());
    return levels.stream().mapToInt(Integer::intValue).toArray();
  }

  public boolean isPartitioned()
  {
    return p_partitioned;
  }

  public boolean isPartition()
  {
    return false;
  }

  public int getPartitionID()
  {
    return -1;
  }

  public int getNoOfPartitions()
  {
    TreeSet<Integer> partitions = new TreeSet<Integer>();
    // Negative partition IDs are left out, so nodes in partitions 0, 0, 3 and -1 count as 2
    // partitions.
    for (Node node : p_nodes.values())
      if (node.getPartitionID() >= 0)
        partitions.add(node.getPartitionID());
    return partitions.size();
  }

  public Set getNodesByPartitionID(int partitionID)
  {
    // Returns an empty set, never null, when no node is in the partition.
    LinkedHashSet<Node> nodes = new LinkedHashSet<Node>();
    for (Node node : p_nodes.values())
      if (node.getPartitionID() == partitionID)
        nodes.add(node);
    return nodes;
  }

  public boolean isModified()
  {
    return p_modified;
  }

  public void addNode(Node node) throws NetworkDataException
  {
    // The duplicate check comes before any change, so a rejected node leaves the network and the
    // node untouched.
    if (p_nodes.containsKey(node.getID()))
      throw new NetworkDataException("node " + node.getID() + " exists in network " + p_name);
    p_nodes.put(node.getID(), node);
    ((NodeImpl)node).setNetwork(this);
    p_maxNodeID = Math.max(p_maxNodeID, node.getID());
    if (node.getCost() != 0)
      p_hasNodeCost = true;
    p_modified = true;
  }

  /**
   * The link's nodes must be nodes of this network.
   */
  public void addLink(Link link) throws NetworkDataException
  {
    if (p_links.containsKey(link.getID()))
      throw new NetworkDataException("link " + link.getID() + " exists in network " + p_name);
    Node start = link.getStartNode();
    Node end = link.getEndNode();
    // Compares objects, not just IDs: a link built from another node object that has the same ID
    // as a stored node is rejected.
    if (p_nodes.get(start.getID()) != start || p_nodes.get(end.getID()) != end)
      throw new NetworkDataException("a node of link " + link.getID() + " is not in network " + p_name);
    p_links.put(link.getID(), link);
    ((LinkImpl)link).setNetwork(this);
    ((NodeImpl)start).addLink(link);
    // A self-loop is registered only once with its single node.
    if (end != start)
      ((NodeImpl)end).addLink(link);
    p_maxLinkID = Math.max(p_maxLinkID, link.getID());
    p_modified = true;
  }

  public void addPath(Path path) throws NetworkDataException
  {
    // Only permanent paths count as duplicates; a path with the ID of a cached result is accepted
    // and replaces it.
    if (p_paths.containsKey(path.getID()))
      throw new NetworkDataException("path " + path.getID() + " exists in network " + p_name);
    // Dropping the cached entry and clearing p_temporary promotes an analysis result to a
    // permanent path.
    p_temporaryPaths.remove(path.getID());
    p_paths.put(path.getID(), path);
    ((PathImpl)path).setNetwork(this);
    ((PathImpl)path).p_temporary = false;
    p_maxPathID = Math.max(p_maxPathID, path.getID());
    p_modified = true;
  }

  public void addPaths(Path[] paths) throws NetworkDataException
  {
    for (int i = 0; paths != null && i < paths.length; i++)
      addPath(paths[i]);
  }

  /**
   * Keeps analysis results in the temporary cache when it is on; their IDs count as given.
   */
  void cacheTemporaryPaths(Path[] paths)
  {
    // With caching off the loop never runs, so results are not kept. Caching neither sets
    // p_modified nor sets the path's network.
    for (int i = 0; p_temporaryCaching && paths != null && i < paths.length; i++)
    {
      p_temporaryPaths.put(paths[i].getID(), paths[i]);
      ((PathImpl)paths[i]).p_temporary = true;
      p_maxPathID = Math.max(p_maxPathID, paths[i].getID());
    }
  }

  public void setTemporaryCachingEnabled(boolean enabled)
  {
    p_temporaryCaching = enabled;
  }

  public void clearTemporaryCache()
  {
    p_temporaryPaths.clear();
  }

  public Node getNode(int id) throws NetworkDataException
  {
    return found(p_nodes.get(id), "node", id);
  }

  public Link getLink(int id) throws NetworkDataException
  {
    return found(p_links.get(id), "link", id);
  }

  public Path getPath(int id) throws NetworkDataException
  {
    Path path = p_paths.get(id);
    // A permanent path wins over a cached one of the same ID.
    return found((path != null) ? path : p_temporaryPaths.get(id), "path", id);
  }

  /**
   * Shared lookup check: returns the element, or throws naming its kind and ID when it is null.
   */
  private <T> T found(T element, String kind, int id) throws NetworkDataException
  {
    if (element == null)
      throw new NetworkDataException("no " + kind + " " + id + " in network " + p_name);
    return element;
  }

  public boolean containsPath(int id)
  {
    return p_paths.containsKey(id);
  }

  public void deleteNode(int id) throws NetworkDataException
  {
    deleteNode(getNode(id));
  }

  public void deleteNode(Node node) throws NetworkDataException
  {
    // As in addLink, the node must be the very object stored under its ID, not only one with the
    // same ID.
    found(p_nodes.get(node.getID()) == node ? node : null, "node", node.getID());
    // Incident links go first, each removed from both its end nodes, so no link in the network is
    // left referring to the removed node.
    Link[] links = node.getIncidentLinks();
    for (int i = 0; links != null && i < links.length; i++)
      deleteLink(links[i]);
    p_nodes.remove(node.getID());
    ((NodeImpl)node).setNetwork(null);
    p_modified = true;
  }

  public void deleteLink(int id) throws NetworkDataException
  {
    deleteLink(getLink(id));
  }

  public void deleteLink(Link link) throws NetworkDataException
  {
    found(p_links.get(link.getID()) == link ? link : null, "link", link.getID());
    p_links.remove(link.getID());
    ((NodeImpl)link.getStartNode()).removeLink(link);
    ((NodeImpl)link.getEndNode()).removeLink(link);
    ((LinkImpl)link).setNetwork(null);
    p_modified = true;
  }

  public void deletePath(int id) throws NetworkDataException
  {
    deletePath(getPath(id));
  }

  public void deletePath(Path path) throws NetworkDataException
  {
    // Looks in the permanent map first, then in the cache, matching by identity; a path in neither
    // throws.
    if (p_paths.get(path.getID()) == path)
      p_paths.remove(path.getID());
    else if (p_temporaryPaths.get(path.getID()) == path)
      p_temporaryPaths.remove(path.getID());
    else
      found(null, "path", path.getID());
    ((PathImpl)path).setNetwork(null);
    p_modified = true;
  }

  public void clear()
  {
    // Only the three element maps are emptied: cached paths, the max IDs and p_hasNodeCost stay,
    // and the removed elements keep their network reference.
    p_nodes.clear();
    p_links.clear();
    p_paths.clear();
    p_modified = true;
  }

  public int getNoOfNodes()
  {
    return p_nodes.size();
  }

  public int getNoOfLinks()
  {
    return p_links.size();
  }

  public int getNoOfPaths()
  {
    return p_paths.size();
  }

  public Iterator getNodes()
  {
    return p_nodes.values().iterator();
  }

  private static <T> T[] toArray(Collection<T> elements, T[] type)
  {
    // Empty collections become null, so callers must check for null rather than a zero length.
    return elements.isEmpty() ? null : elements.toArray(type);
  }

  public Node[] getNodeArray()
  {
    return toArray(p_nodes.values(), new Node[0]);
  }

  public Node[] getNodeArray(int hierarchyLevel)
  {
    Vector<Node> nodes = new Vector<Node>();
    for (Node node : p_nodes.values())
      if (node.getHierarchyLevel() == hierarchyLevel)
        nodes.add(node);
    return toArray(nodes, new Node[0]);
  }

  public Link[] getLinkArray()
  {
    return toArray(p_links.values(), new Link[0]);
  }

  public Path[] getPathArray()
  {
    return toArray(p_paths.values(), new Path[0]);
  }

  public Iterator getExternalNodes()
  {
    Vector<Node> nodes = new Vector<Node>();
    for (Node node : p_nodes.values())
      if (node.isExternalNode())
        nodes.add(node);
    return nodes.iterator();
  }

  public Iterator getExternalLinks()
  {
    Vector<Link> links = new Vector<Link>();
    for (Link link : p_links.values())
      if (link.isExternalLink())
        links.add(link);
    return links.iterator();
  }

  public int getMaxNodeID()
  {
    return p_maxNodeID;
  }

  public int getMaxLinkID()
  {
    return p_maxLinkID;
  }

  public int getMaxPathID()
  {
    return p_maxPathID;
  }

  public MBR getMBR()
  {
    // Grows from the first node that has a point; stays null when no node has one.
    MBRImpl mbr = null;
    for (Node node : p_nodes.values())
      if (node.getMDPoint() != null)
      {
        if (mbr == null)
          mbr = new MBRImpl(node.getMDPoint());
        else
          mbr.extend(node.getMDPoint());
      }
    return mbr;
  }

  public Node[] nearestNode(double x, double y)
  {
    Vector<Node> nearest = new Vector<Node>();
    double min = Double.POSITIVE_INFINITY;
    for (Node node : p_nodes.values())
    {
      if (node.getMDPoint() == null)
        continue;
      // Plain Euclidean distance on the first two ordinates.
      double d = Math.hypot(node.getOrd(0) - x, node.getOrd(1) - y);
      // Strictly nearer clears earlier ties; equal keeps them. Distances 2, 1, 1 give [A] at 2,
      // then [B] at 1, then [B, C].
      if (d < min)
        nearest.clear();
      if (d <= min)
      {
        min = d;
        nearest.add(node);
      }
    }
    return toArray(nearest, new Node[0]);
  }

  /**
   * Measures to the link's shape, or to the straight line between its nodes.
   */
  public Link[] nearestLink(double x, double y)
  {
    Vector<Link> nearest = new Vector<Link>();
    double min = Double.POSITIVE_INFINITY;
    for (Link link : p_links.values())
    {
      double[] ords;
      int dims = 2;
      // Uses the link's own ordinates when present, else the segment between two non-logical end
      // nodes; links with neither are skipped.
      if (link.getGeometry() != null && link.getGeometry().getOrdinatesArray() != null)
      {
        ords = link.getGeometry().getOrdinatesArray();
        // The geometry's dimension count is the stride between vertices, so only the first two
        // ordinates of each vertex enter the distance.
        dims = link.getGeometry().getDimensions();
      }
      else if (!link.getStartNode().isLogical() && !link.getEndNode().isLogical())
        ords = new double[] {link.getStartNode().getOrd(0), link.getStartNode().getOrd(1),
                             link.getEndNode().getOrd(0), link.getEndNode().getOrd(1)};
      else
        continue;
      double d = Double.POSITIVE_INFINITY;
      // p + dims < length keeps a following vertex in range: 3 two-dimensional vertices (6
      // ordinates) give p = 0 and 2, two segments.
      for (int p = 0; p + dims < ords.length; p += dims)
        d = Math.min(d, segmentDistance(x, y, ords[p], ords[p + 1], ords[p + dims], ords[p + dims + 1]));
      if (d < min)
        nearest.clear();
      if (d <= min)
      {
        min = d;
        nearest.add(link);
      }
    }
    return toArray(nearest, new Link[0]);
  }

  private static double segmentDistance(double x, double y, double x1, double y1, double x2, double y2)
  {
    double dx = x2 - x1, dy = y2 - y1;
    double len2 = dx * dx + dy * dy;
    // Projects the point onto the segment and clamps t to [0, 1] so the nearest point stays on it;
    // a zero-length segment uses its start. Point (1,1) with segment (0,0)-(2,0): len2 = 4, t =
    // 2/4 = 0.5, nearest point (1,0), distance 1.
    double t = (len2 == 0) ? 0 : Math.max(0, Math.min(1, ((x - x1) * dx + (y - y1) * dy) / len2));
    return Math.hypot(x - (x1 + t * dx), y - (y1 + t * dy));
  }

  public String getNodeTableName()
  {
    return p_nodeTableName;
  }

  public String getLinkTableName()
  {
    return p_linkTableName;
  }

  public String getPathTableName()
  {
    return p_pathTableName;
  }

  public String getPathLinkTableName()
  {
    return p_pathLinkTableName;
  }

  public String getLRSTableName()
  {
    return p_lrsTableName;
  }

  public String getNodeGeomColumn()
  {
    return p_nodeGeomColumn;
  }

  public String getLinkGeomColumn()
  {
    return p_linkGeomColumn;
  }

  public String getPathGeomColumn()
  {
    return p_pathGeomColumn;
  }

  public String getNodeCostColumn()
  {
    return p_nodeCostColumn;
  }

  public String getLinkCostColumn()
  {
    return p_linkCostColumn;
  }

  public String getNodeDurationColumn()
  {
    return p_nodeDurationColumn;
  }

  public String getLinkDurationColumn()
  {
    return p_linkDurationColumn;
  }

  public String getNodePartitionColumn()
  {
    return p_nodePartitionColumn;
  }

  public String getLinkPartitionColumn()
  {
    return p_linkPartitionColumn;
  }
}
