package oracle.spatial.network;

import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

/**
 * The analyses of networks in memory and the cache of networks by name. Result paths take new
 * IDs above the network's highest path ID; with the network's temporary caching on they are kept
 * there, so getPath finds them and the next analysis numbers on.
 */
public class NetworkManager
{
  private static Hashtable p_networkCache = new Hashtable();

  /**
   * The whole network of that name from the database, read only.
   */
  public static Network readNetwork(Connection conn, String networkName)
    throws SQLException, NetworkDataException
  {
    return readNetwork(conn, networkName, false);
  }

  /**
   * The whole network; an updatable one can be written back with writeNetwork.
   */
  public static Network readNetwork(Connection conn, String networkName, boolean updatable)
    throws SQLException, NetworkDataException
  {
    return readNetwork(conn, networkName, updatable, null, null, null, null, true);
  }

  /**
   * The nodes and links of one hierarchy level, and the paths over those links.
   */
  public static Network readNetwork(Connection conn, String networkName, int hierarchyLevel,
                                    boolean updatable)
    throws SQLException, NetworkDataException
  {
    return NetworkDatabase.readLevel(conn, networkName, hierarchyLevel, updatable);
  }

  /**
   * The network with the rows that pass the filters, SQL conditions on the node, link and path
   * tables (null: all rows); the paths whose links were all read. With linksWithinNodeSet only the
   * links between nodes read, else also the other end nodes of the links read. The tables are the
   * table owner's (null: the connection's schema).
   */
  public static Network readNetwork(Connection conn, String networkName, boolean updatable,
                                    String tableOwner, String nodeFilter, String linkFilter,
                                    String pathFilter, boolean linksWithinNodeSet)
    throws SQLException, NetworkDataException
  {
    return NetworkDatabase.read(conn, networkName, updatable, tableOwner, nodeFilter, linkFilter,
                                pathFilter, linksWithinNodeSet);
  }

  /**
   * The nodes of one partition, all their links and the other end nodes of those links.
   */
  public static Network readNetworkByNodePartition(Connection conn, String networkName,
                                                   int partitionID, boolean updatable,
                                                   String tableOwner)
    throws SQLException, NetworkDataException
  {
    return NetworkDatabase.readPartition(conn, networkName, partitionID, true, updatable, tableOwner);
  }

  /**
   * The links of one link partition and their end nodes.
   */
  public static Network readNetworkByLinkPartition(Connection conn, String networkName,
                                                   int partitionID, boolean updatable,
                                                   String tableOwner)
    throws SQLException, NetworkDataException
  {
    return NetworkDatabase.readPartition(conn, networkName, partitionID, false, updatable, tableOwner);
  }

  /**
   * Writes the changes of a network read updatable: rows of elements deleted are deleted, of
   * elements added inserted, the others updated. A network made in memory gets its tables and
   * its metadata row. Nothing is committed.
   */
  public static void writeNetwork(Connection conn, Network network)
    throws SQLException, NetworkDataException
  {
    NetworkDatabase.write(conn, network);
  }

  /**
   * "TRUE" when the network's metadata, tables and columns are there, else what is missing.
   */
  public static String validateNetworkSchema(Connection conn, String networkName)
  {
    return NetworkDatabase.validate(conn, networkName);
  }

  /**
   * Foreign keys from the links' and paths' end nodes to the node table and from the path links
   * to the path and link tables.
   */
  public static void createRefConstraints(Connection conn, String networkName) throws SQLException
  {
    NetworkDatabase.refConstraints(conn, networkName, "ADD");
  }

  public static void enableRefConstraints(Connection conn, String networkName) throws SQLException
  {
    NetworkDatabase.refConstraints(conn, networkName, "ENABLE");
  }

  public static void disableRefConstraints(Connection conn, String networkName) throws SQLException
  {
    NetworkDatabase.refConstraints(conn, networkName, "DISABLE");
  }

  /**
   * A network from the XML format of the sample file oracle/spatial/network/sample_network.xml.
   */
  public static Network readNetworkFromXML(Reader reader) throws IOException, NetworkDataException
  {
    return NetworkDatabase.readXML(reader);
  }

  public static void putNetworkToCache(String name, Network network)
  {
    p_networkCache.put(name, network);
  }

  /**
   * The network cached under the name, or null.
   */
  public static Network getNetworkFromCache(String name)
  {
    return (Network)p_networkCache.get(name);
  }

  public static void clearNetworkCache()
  {
    p_networkCache.clear();
  }

  private static Path[] cached(Network network, Path[] paths)
  {
    if (network instanceof NetworkImpl)
      ((NetworkImpl)network).cacheTemporaryPaths(paths);
    return paths;
  }

  private static Path cached(Network network, Path path)
  {
    if (path != null)
      cached(network, new Path[] {path});
    return path;
  }

  /**
   * The cheapest path by A* search, or null.
   */
  public static Path shortestPath(Network network, int startNodeID, int endNodeID)
    throws NetworkDataException
  {
    return shortestPath(network, startNodeID, endNodeID, null);
  }

  public static Path shortestPath(Network network, int startNodeID, int endNodeID,
                                  NetworkConstraint constraint)
    throws NetworkDataException
  {
    return cached(network, ShortestPathAStar.shortestPath(network, startNodeID, endNodeID, constraint));
  }

  public static Path shortestPathAStar(Network network, int startNodeID, int endNodeID,
                                       NetworkConstraint constraint)
    throws NetworkDataException
  {
    return shortestPath(network, startNodeID, endNodeID, constraint);
  }

  /**
   * The cheapest path by Dijkstra's algorithm, or null.
   */
  public static Path shortestPathDijkstra(Network network, int startNodeID, int endNodeID)
    throws NetworkDataException
  {
    return shortestPathDijkstra(network, startNodeID, endNodeID, null);
  }

  public static Path shortestPathDijkstra(Network network, int startNodeID, int endNodeID,
                                          NetworkConstraint constraint)
    throws NetworkDataException
  {
    return cached(network, Dijkstra.shortestPath(network, startNodeID, endNodeID, constraint));
  }

  /**
   * The cheapest path to every node reached from the start node, by cost.
   */
  public static Path[] shortestPaths(Network network, int startNodeID)
    throws NetworkDataException
  {
    return cached(network, Dijkstra.shortestPaths(network, startNodeID));
  }

  /**
   * The k cheapest paths without loops, by cost.
   */
  public static Path[] allPaths(Network network, int startNodeID, int endNodeID,
                                NetworkConstraint constraint, int noOfPaths)
    throws NetworkDataException
  {
    return cached(network, ShortestPathAStar.allPaths(network, startNodeID, endNodeID, constraint,
                                                      noOfPaths));
  }

  /**
   * The k cheapest paths without loops of at most maxDepth links and maxCost.
   */
  public static Path[] allPaths(Network network, int startNodeID, int endNodeID, int maxDepth,
                                double maxCost, int noOfPaths)
    throws NetworkDataException
  {
    return cached(network, ShortestPathAStar.allPaths(network, startNodeID, endNodeID, maxDepth,
                                                      maxCost, noOfPaths));
  }

  /**
   * The cheapest paths from the start node to the nodes it reaches within the cost.
   */
  public static Path[] withinCost(Network network, int startNodeID, double maxCost)
    throws NetworkDataException
  {
    return withinCost(network, startNodeID, maxCost, null);
  }

  public static Path[] withinCost(Network network, int startNodeID, double maxCost,
                                  NetworkConstraint constraint)
    throws NetworkDataException
  {
    return cached(network, Dijkstra.withinCost(network, startNodeID, maxCost, constraint));
  }

  /**
   * The cheapest paths to the node from the nodes that reach it within the cost.
   */
  public static Path[] withinReachingCost(Network network, int nodeID, double maxCost)
    throws NetworkDataException
  {
    return cached(network, Dijkstra.withinReachingCost(network, nodeID, maxCost));
  }

  /**
   * The cheapest paths to the n nearest nodes, nearest first.
   */
  public static Path[] nearestNeighbors(Network network, int startNodeID, int noOfNeighbors)
    throws NetworkDataException
  {
    return nearestNeighbors(network, startNodeID, noOfNeighbors, null);
  }

  public static Path[] nearestNeighbors(Network network, int startNodeID, int noOfNeighbors,
                                        NetworkConstraint constraint)
    throws NetworkDataException
  {
    return cached(network, Dijkstra.nearestNeighbors(network, startNodeID, noOfNeighbors,
                                                     constraint));
  }

  /**
   * The cheapest paths to the node from the n nearest nodes that reach it.
   */
  public static Path[] nearestReachingNeighbors(Network network, int nodeID, int noOfNeighbors)
    throws NetworkDataException
  {
    return cached(network, Dijkstra.nearestReachingNeighbors(network, nodeID, noOfNeighbors));
  }

  public static boolean isReachable(Network network, int startNodeID, int endNodeID)
    throws NetworkDataException
  {
    return Bfs.isReachable(network, startNodeID, endNodeID);
  }

  public static boolean isReachable(Network network, int startNodeID, int endNodeID,
                                    NetworkConstraint constraint)
    throws NetworkDataException
  {
    return Bfs.isReachable(network.getNode(startNodeID), network.getNode(endNodeID), constraint);
  }

  /**
   * The nodes the start node reaches, or null.
   */
  public static Node[] findReachableNodes(Network network, int startNodeID)
    throws NetworkDataException
  {
    return Bfs.findReachableNodes(network, startNodeID);
  }

  public static Node[] findReachableNodes(Network network, int startNodeID,
                                          NetworkConstraint constraint)
    throws NetworkDataException
  {
    return Bfs.findReachableNodes(network.getNode(startNodeID), constraint);
  }

  /**
   * The nodes that reach the node, or null.
   */
  public static Node[] findReachingNodes(Network network, int nodeID)
    throws NetworkDataException
  {
    return Bfs.findReachingNodes(network, nodeID);
  }

  public static Node[] findReachingNodes(Network network, int nodeID, NetworkConstraint constraint)
    throws NetworkDataException
  {
    return Bfs.findReachingNodes(network.getNode(nodeID), constraint);
  }

  /**
   * A tour through the nodes of the IDs, starting at the first; a closed tour returns to it, an
   * open one ends at the last. Legs are costed by the network (analyze) or by straight lines.
   */
  public static Path tspPath(Network network, int[] nodeIDs, boolean isClosed, boolean analyze,
                             NetworkConstraint constraint)
    throws NetworkDataException
  {
    Node[] nodes = new Node[nodeIDs.length];
    for (int i = 0; i < nodes.length; i++)
      nodes[i] = network.getNode(nodeIDs[i]);
    return tspPath(nodes, isClosed, analyze, constraint);
  }

  public static Path tspPath(Node[] nodes, boolean isClosed, boolean analyze,
                             NetworkConstraint constraint)
    throws NetworkDataException
  {
    HashMap costMap = TspPath.getCostMap(nodes, analyze, constraint);
    HashMap costPathMap = new HashMap();
    Node[] order = TspPath.initOrder(nodes, isClosed, costMap, costPathMap, constraint);
    order = TspPath.refineOrder(order, isClosed, costMap, costPathMap, constraint, nodes[0].getID());
    return cached(nodes[0].getNetwork(), TspPath.findPath(order, isClosed, constraint));
  }

  /**
   * Numbers the connected components 1, 2, ... on their nodes, links taken both ways, and
   * returns how many there are. Closed links and nodes connect nothing.
   */
  public static int findConnectedComponents(Network network) throws NetworkDataException
  {
    for (Iterator it = network.getNodes(); it.hasNext(); )
      ((Node)it.next()).setComponentNo(-1);
    int count = 0;
    for (Iterator it = network.getNodes(); it.hasNext(); )
    {
      Node node = (Node)it.next();
      if (node.getComponentNo() != -1)
        continue;
      node.setComponentNo(++count);
      LinkedList<Node> queue = new LinkedList<Node>();
      queue.add(node);
      while (!queue.isEmpty())
      {
        Node current = queue.removeFirst();
        Link[] links = current.getState() ? current.getIncidentLinks() : null;
        for (int i = 0; links != null && i < links.length; i++)
        {
          Node other = otherEnd(links[i], current);
          if (links[i].getState() && other.getState() && other.getComponentNo() == -1)
          {
            other.setComponentNo(count);
            queue.add(other);
          }
        }
      }
    }
    return count;
  }

  private static Node otherEnd(Link link, Node node)
  {
    return (link.getStartNode() == node) ? link.getEndNode() : link.getStartNode();
  }

  /**
   * The links of a minimum cost spanning tree (a forest where the network falls apart), links
   * taken both ways, cheapest first; null for none. Closed links and nodes are left out.
   */
  public static Link[] mcstLinkArray(Network network) throws NetworkDataException
  {
    Link[] links = network.getLinkArray();
    if (links == null)
      return null;
    links = links.clone();
    Arrays.sort(links, Comparator.comparingDouble(Link::getCost));
    HashMap<Node,Node> parent = new HashMap<Node,Node>();
    Vector<Link> tree = new Vector<Link>();
    for (Link link : links)
    {
      if (!link.getState() || !link.getStartNode().getState() || !link.getEndNode().getState())
        continue;
      Node a = root(parent, link.getStartNode());
      Node b = root(parent, link.getEndNode());
      if (a != b)
      {
        parent.put(a, b);
        tree.add(link);
      }
    }
    return tree.isEmpty() ? null : tree.toArray(new Link[0]);
  }

  /**
   * The root of the node's tree in the union-find forest, halving the path on the way.
   */
  private static Node root(HashMap<Node,Node> parent, Node node)
  {
    Node up;
    while ((up = parent.get(node)) != null)
    {
      Node upper = parent.get(up);
      if (upper != null)
        parent.put(node, upper);
      node = up;
    }
    return node;
  }

  /**
   * The maximum flow from source to sink, each link's cost its capacity (both ways in an
   * undirected network), by shortest augmenting paths. Sets every link's flow and puts the links
   * that carry flow into linkFlows. Closed links and nodes carry nothing.
   */
  public static double getMaxFlow(Network network, int sourceID, int sinkID, Vector linkFlows)
    throws NetworkDataException
  {
    Node source = network.getNode(sourceID);
    Node sink = network.getNode(sinkID);
    if (source == sink)
      throw new NetworkDataException("source and sink are the same node " + sourceID);
    Link[] links = network.getLinkArray();
    for (int i = 0; links != null && i < links.length; i++)
      ((LinkImpl)links[i]).p_flow = 0;
    double total = 0;
    while (true)
    {
      HashMap<Node,Link> arrivedBy = new HashMap<Node,Link>();
      LinkedList<Node> queue = new LinkedList<Node>();
      queue.add(source);
      while (!queue.isEmpty() && !arrivedBy.containsKey(sink))
      {
        Node node = queue.removeFirst();
        Link[] incident = node.getIncidentLinks();
        for (int i = 0; incident != null && i < incident.length; i++)
        {
          Node other = otherEnd(incident[i], node);
          if (other != source && !arrivedBy.containsKey(other) && other.getState()
              && residual(network, incident[i], node) > 0)
          {
            arrivedBy.put(other, incident[i]);
            queue.add(other);
          }
        }
      }
      if (!arrivedBy.containsKey(sink))
        break;
      double bottleneck = Double.POSITIVE_INFINITY;
      for (Node node = sink; node != source; )
      {
        Link link = arrivedBy.get(node);
        Node from = otherEnd(link, node);
        bottleneck = Math.min(bottleneck, residual(network, link, from));
        node = from;
      }
      for (Node node = sink; node != source; )
      {
        LinkImpl link = (LinkImpl)arrivedBy.get(node);
        Node from = otherEnd(link, node);
        link.p_flow += (link.getStartNode() == from) ? bottleneck : -bottleneck;
        node = from;
      }
      total += bottleneck;
    }
    for (int i = 0; links != null && linkFlows != null && i < links.length; i++)
      if (links[i].getFlow() != 0)
        linkFlows.add(links[i]);
    return total;
  }

  /**
   * How much more flow the link takes leaving the given end.
   */
  private static double residual(Network network, Link link, Node from)
  {
    if (!link.getState() || link.getStartNode() == link.getEndNode())
      return 0;
    if (link.getStartNode() == from)
      return link.getCost() - link.getFlow();
    return network.isDirected() ? link.getFlow() : link.getCost() + link.getFlow();
  }

  /**
   * The in-degree for type -1, the out-degree for 1, else the number of incident links.
   */
  private static int degree(Node node, int type)
  {
    return (type < 0) ? node.getInDegree() : (type > 0) ? node.getOutDegree() : node.getDegree();
  }

  /**
   * The highest degree of the given type (see findNodesWithinDegreeBounds) of any node; 0 for no
   * nodes.
   */
  public static int findMaxNodeDegree(Network network, int type)
  {
    int max = 0;
    for (Iterator it = network.getNodes(); it.hasNext(); )
      max = Math.max(max, degree((Node)it.next(), type));
    return max;
  }

  /**
   * The lowest degree of the given type of any node; 0 for no nodes.
   */
  public static int findMinNodeDegree(Network network, int type)
  {
    int min = Integer.MAX_VALUE;
    for (Iterator it = network.getNodes(); it.hasNext(); )
      min = Math.min(min, degree((Node)it.next(), type));
    return (min == Integer.MAX_VALUE) ? 0 : min;
  }

  /**
   * The nodes whose degree lies between min and max, both included; type -1 counts in-links, 1
   * out-links, 0 all links. Null for none.
   */
  public static Node[] findNodesWithinDegreeBounds(Network network, int type, int min, int max)
    throws NetworkDataException
  {
    Vector<Node> nodes = new Vector<Node>();
    for (Iterator it = network.getNodes(); it.hasNext(); )
    {
      Node node = (Node)it.next();
      int degree = degree(node, type);
      if (degree >= min && degree <= max)
        nodes.add(node);
    }
    return nodes.isEmpty() ? null : nodes.toArray(new Node[0]);
  }
}
