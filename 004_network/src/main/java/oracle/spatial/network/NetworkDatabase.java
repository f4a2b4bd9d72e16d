/*
 * Moves networks between the database tables and NetworkImpl objects, and reads them from XML.
 * Reading starts from the metadata row, which names the tables. load then reads the nodes and the
 * links, fetching any missing end nodes one by one, and links parents only after every node and
 * link is in. After that it reads the paths and records the stored IDs. write compares the network
 * with those stored ID sets to choose between DELETE, UPDATE and INSERT, and creates the tables
 * first for a network that was never stored. Every step shares its state through package fields of
 * NetworkImpl.
 */
package oracle.spatial.network;

import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Networks in the database, and in the network XML file.
 *
 * A network is a row of the table NETWORK_METADATA (schema.sql beside this class): its category,
 * link direction, hierarchy levels, and the names of its node, link, path, path-link and
 * partition tables and of their geometry, cost, duration and partition columns. The tables have
 * fixed columns for the rest (NODE_ID, NODE_NAME, NODE_TYPE, ACTIVE 'Y'/'N', HIERARCHY_LEVEL,
 * PARENT_NODE_ID, ...); a column a table lacks is not read or written. The partition table maps
 * NODE_ID to PARTITION_ID.
 */
class NetworkDatabase
{
  /**
   * Name of the metadata table, prefixed by the owner whenever one is given.
   */
  static final String METADATA_TABLE = "NETWORK_METADATA";

  /**
   * The network's metadata row as an empty network (a partition for partitionID >= 0), its
   * table names qualified by the owner.
   */
  private static NetworkImpl metadata(Connection conn, String owner, String networkName,
                                      int partitionID)
    throws SQLException, NetworkDataException
  {
    // Table names are joined into the SQL text, while the network name is bound. The name is
    // trimmed and upper-cased first, so " roads " looks up ROADS.
    PreparedStatement ps = conn.prepareStatement("SELECT * FROM " + qualified(owner, METADATA_TABLE)
                                                 + " WHERE NETWORK = ?");
    try
    {
      ps.setString(1, networkName.trim().toUpperCase());
      ResultSet rs = ps.executeQuery();
      // An unknown network name ends here, before any table is read.
      if (!rs.next())
        throw new NetworkDataException("no network " + networkName);
      String name = rs.getString("NETWORK");
      String category = rs.getString("NETWORK_CATEGORY").toUpperCase();
      boolean directed = "DIRECTED".equalsIgnoreCase(rs.getString("LINK_DIRECTION"));
      // A level count of 0, or NULL (which getInt reads as 0), still gives one level.
      int levels = Math.max(1, rs.getInt("NO_OF_HIERARCHY_LEVELS"));
      // A partition ID of 0 or more makes the object a NetworkPartition instead of a whole
      // network.
      NetworkImpl net = (partitionID < 0) ? new NetworkImpl(name, category, directed, levels)
                        : new NetworkPartition(name, category, directed, levels, partitionID);
      net.p_nodeTableName = qualified(owner, rs.getString("NODE_TABLE_NAME"));
      net.p_nodeGeomColumn = rs.getString("NODE_GEOM_COLUMN");
      net.p_nodeCostColumn = rs.getString("NODE_COST_COLUMN");
      net.p_nodeDurationColumn = rs.getString("NODE_DURATION_COLUMN");
      net.p_linkTableName = qualified(owner, rs.getString("LINK_TABLE_NAME"));
      net.p_linkGeomColumn = rs.getString("LINK_GEOM_COLUMN");
      net.p_linkCostColumn = rs.getString("LINK_COST_COLUMN");
      net.p_linkDurationColumn = rs.getString("LINK_DURATION_COLUMN");
      net.p_linkPartitionColumn = rs.getString("LINK_PARTITION_COLUMN");
      net.p_pathTableName = qualified(owner, rs.getString("PATH_TABLE_NAME"));
      net.p_pathGeomColumn = rs.getString("PATH_GEOM_COLUMN");
      net.p_pathLinkTableName = qualified(owner, rs.getString("PATH_LINK_TABLE_NAME"));
      net.p_partitionTableName = qualified(owner, rs.getString("PARTITION_TABLE_NAME"));
      net.p_lrsTableName = qualified(owner, rs.getString("LRS_TABLE_NAME"));
      // The network counts as partitioned exactly when a partition table is named, and that
      // table's column is always PARTITION_ID.
      net.p_partitioned = net.p_partitionTableName != null;
      if (net.p_partitioned)
        net.p_nodePartitionColumn = "PARTITION_ID";
      // Node cost exists only where the metadata names a node cost column.
      net.p_hasNodeCost = net.p_nodeCostColumn != null;
      return net;
    }
    finally
    {
      // The statement is closed even when a read fails, which also closes its result set.
      ps.close();
    }
  }

  private static String qualified(String owner, String table)
  {
    // With owner GIS, ROADS_NODE becomes GIS.ROADS_NODE. A name that already has a dot, a null
    // name or a null owner is returned as it is.
    return (owner == null || table == null || table.indexOf('.') >= 0) ? table : owner + "." + table;
  }

  static NetworkImpl read(Connection conn, String networkName, boolean updatable, String tableOwner,
                          String nodeFilter, String linkFilter, String pathFilter,
                          boolean linksWithinNodeSet)
    throws SQLException, NetworkDataException
  {
    // Reads the whole network, limited only by the caller's filters, with nothing bound.
    NetworkImpl net = metadata(conn, tableOwner, networkName, -1);
    return load(conn, net, updatable, where(nodeFilter), where(linkFilter), where(pathFilter),
                linksWithinNodeSet, null);
  }

  static NetworkImpl readLevel(Connection conn, String networkName, int level, boolean updatable)
    throws SQLException, NetworkDataException
  {
    NetworkImpl net = metadata(conn, null, networkName, -1);
    // The node and link clauses each hold one ?, both bound to the level. Paths are unfiltered,
    // and links are kept only where both end nodes are on that level.
    return load(conn, net, updatable, " WHERE HIERARCHY_LEVEL = ?", " WHERE LINK_LEVEL = ?", "", true, level);
  }

  private static String where(String filter)
  {
    // A blank filter adds no clause. Any other filter is parenthesised, so "a = 1 OR b = 2"
    // becomes " WHERE (a = 1 OR b = 2)".
    return (filter == null || filter.trim().length() == 0) ? "" : " WHERE (" + filter + ")";
  }

  /**
   * By node: the partition's nodes, all their links and the other ends of those. By link: the
   * links whose link partition column holds the ID, and their end nodes.
   */
  static NetworkImpl readPartition(Connection conn, String networkName, int partitionID,
                                   boolean byNode, boolean updatable, String tableOwner)
    throws SQLException, NetworkDataException
  {
    NetworkImpl net = metadata(conn, tableOwner, networkName, partitionID);
    if (byNode)
    {
      // Reading by node needs the partition table.
      if (net.p_partitionTableName == null)
        throw new NetworkDataException("network " + net.getName() + " has no partitions");
      // The same subquery is used three times below, and prepare binds every one of its ? to the
      // partition ID.
      String inPartition = " IN (SELECT NODE_ID FROM " + net.p_partitionTableName
                           + " WHERE PARTITION_ID = ?)";
      // n is the alias that readNodes gives the node table. Links touching the partition at either
      // end are read, and because linksWithinNodeSet is false, their outside end nodes are fetched
      // one by one.
      return load(conn, net, updatable, " WHERE n.NODE_ID" + inPartition,
                  " WHERE START_NODE_ID" + inPartition + " OR END_NODE_ID" + inPartition, "", false,
                  partitionID);
    }
    if (net.p_linkPartitionColumn == null)
      throw new NetworkDataException("network " + net.getName() + " has no link partitions");
    // WHERE 1 = 0 reads no nodes up front. Each selected link then pulls in its own end nodes
    // through node().
    return load(conn, net, updatable, " WHERE 1 = 0", " WHERE " + net.p_linkPartitionColumn + " = ?",
                "", false, partitionID);
  }

  static int nodePartitionID(Connection conn, String networkName, int nodeID)
    throws SQLException, NetworkDataException
  {
    NetworkImpl net = metadata(conn, null, networkName, -1);
    if (net.p_partitionTableName == null)
      throw new NetworkDataException("network " + net.getName() + " has no partitions");
    PreparedStatement ps = conn.prepareStatement("SELECT PARTITION_ID FROM " + net.p_partitionTableName
                                                 + " WHERE NODE_ID = ?");
    try
    {
      ps.setInt(1, nodeID);
      ResultSet rs = ps.executeQuery();
      // A node with no row in the partition table is an error here, not partition -1.
      if (!rs.next())
        throw new NetworkDataException("node " + nodeID + " of network " + net.getName()
                                       + " is in no partition");
      return rs.getInt(1);
    }
    finally
    {
      ps.close();
    }
  }

  /**
   * Reads the nodes, links and paths that pass the WHERE clauses; bind, when given, goes to each
   * of their parameters.
   */
  private static NetworkImpl load(Connection conn, NetworkImpl net, boolean updatable,
                                  String nodeWhere, String linkWhere, String pathWhere,
                                  boolean linksWithinNodeSet, Integer bind)
    throws SQLException, NetworkDataException
  {
    // Parent IDs are kept aside and linked only after every node and link has been read, since a
    // parent row may come after its child.
    HashMap<Node,Integer> nodeParents = new HashMap<Node,Integer>();
    readNodes(conn, net, nodeWhere, bind, nodeParents);

    HashMap<Link,Integer> linkParents = new HashMap<Link,Integer>();
    PreparedStatement ps = prepare(conn, "SELECT * FROM " + net.p_linkTableName + linkWhere, bind);
    try
    {
      ResultSet rs = ps.executeQuery();
      // The upper-cased column labels tell which optional columns this table has, so each read
      // below is skipped when its column is absent.
      HashSet<String> columns = columns(rs);
      while (rs.next())
      {
        // node() may read an end node that the node filter left out, or return null.
        Node start = node(conn, net, rs.getInt("START_NODE_ID"), linksWithinNodeSet, nodeParents);
        Node end = node(conn, net, rs.getInt("END_NODE_ID"), linksWithinNodeSet, nodeParents);
        // A link with an end node outside the node set, or missing from the node table, is
        // dropped.
        if (start == null || end == null)
          continue;
        LinkImpl link = new LinkImpl(rs.getInt("LINK_ID"), string(rs, columns, "LINK_NAME"), start,
                                     end, number(rs, columns, net.p_linkCostColumn),
                                     geometry(rs, columns, net.p_linkGeomColumn));
        link.setType(string(rs, columns, "LINK_TYPE"));
        // Anything other than N or n, including NULL or a missing ACTIVE column, counts as active.
        link.setState(!"N".equalsIgnoreCase(string(rs, columns, "ACTIVE")));
        // A level of 0 or less, or a missing level, keeps the default level 1.
        if (columns.contains("LINK_LEVEL") && rs.getInt("LINK_LEVEL") > 0)
          link.setLinkLevel(rs.getInt("LINK_LEVEL"));
        // Duration and partition are written into the fields directly, because Link has no setters
        // for them.
        link.p_duration = number(rs, columns, net.p_linkDurationColumn);
        // The partition stays -1 unless the column is named, present in the table and not NULL for
        // this row.
        if (net.p_linkPartitionColumn != null && columns.contains(net.p_linkPartitionColumn.toUpperCase())
            && rs.getObject(net.p_linkPartitionColumn) != null)
          link.p_partitionID = rs.getInt(net.p_linkPartitionColumn);
        // GEOM_ID is read as a double and cast, so an absent column gives 0.
        link.setGeomID((int)number(rs, columns, "GEOM_ID"));
        link.setMeasure(number(rs, columns, "START_MEASURE"), number(rs, columns, "END_MEASURE"));
        if (columns.contains("PARENT_LINK_ID") && rs.getObject("PARENT_LINK_ID") != null)
          linkParents.put(link, rs.getInt("PARENT_LINK_ID"));
        net.addLink(link);
      }
    }
    finally
    {
      ps.close();
    }
    // A parent ID that is not among the nodes read leaves the child without a parent, instead of
    // failing.
    for (Map.Entry<Node,Integer> e : nodeParents.entrySet())
      if (has(net, "node", e.getValue()))
        e.getKey().setParentNode(net.getNode(e.getValue()));
    for (Map.Entry<Link,Integer> e : linkParents.entrySet())
      if (has(net, "link", e.getValue()))
        e.getKey().setParentLink(net.getLink(e.getValue()));

    // Paths are read only when the metadata names a path table.
    if (net.p_pathTableName != null)
      readPaths(conn, net, pathWhere, bind);

    // The maximum IDs take the whole tables into account, rows left out by filters included, so
    // IDs given later do not collide with stored rows.
    net.p_maxNodeID = Math.max(net.p_maxNodeID, maxID(conn, net.p_nodeTableName, "NODE_ID"));
    net.p_maxLinkID = Math.max(net.p_maxLinkID, maxID(conn, net.p_linkTableName, "LINK_ID"));
    if (net.p_pathTableName != null)
      net.p_maxPathID = Math.max(net.p_maxPathID, maxID(conn, net.p_pathTableName, "PATH_ID"));
    // The IDs now held are recorded as stored, and the modified flag is cleared.
    stored(net);
    // updatable is set last; write refuses a network without it.
    net.p_updatable = updatable;
    return net;
  }

  private static PreparedStatement prepare(Connection conn, String sql, Integer bind)
    throws SQLException
  {
    PreparedStatement ps = conn.prepareStatement(sql);
    // The same integer goes to every parameter the SQL has. For example, the by-node link clause
    // has two subqueries, so both ? get the partition ID. With bind null, nothing is bound.
    for (int i = 1; bind != null && i <= ps.getParameterMetaData().getParameterCount(); i++)
      ps.setInt(i, bind);
    return ps;
  }

  private static boolean has(NetworkImpl net, String kind, int id)
  {
    try
    {
      // The cast to Object gives both branches of the conditional the same type, and the
      // unknown-ID exception becomes false.
      return (kind.equals("node") ? (Object)net.getNode(id) : net.getLink(id)) != null;
    }
    catch (NetworkDataException e)
    {
      return false;
    }
  }

  /**
   * The node of the network, read from the database when it is not there yet and withinNodeSet
   * is false; else null.
   */
  private static Node node(Connection conn, NetworkImpl net, int id, boolean withinNodeSet,
                           HashMap<Node,Integer> nodeParents)
    throws SQLException, NetworkDataException
  {
    // A node that is already in the network is returned without a query.
    if (has(net, "node", id))
      return net.getNode(id);
    if (withinNodeSet)
      return null;
    // Reads just this node. Its parent ID goes into the same map, so it is linked with the others
    // later.
    readNodes(conn, net, " WHERE n.NODE_ID = ?", id, nodeParents);
    // Still null when the table has no row for the ID.
    return has(net, "node", id) ? net.getNode(id) : null;
  }

  private static void readNodes(Connection conn, NetworkImpl net, String where, Integer bind,
                                HashMap<Node,Integer> parents)
    throws SQLException, NetworkDataException
  {
    // When a partition table exists, a scalar subquery adds each node's partition as the extra
    // column NODE_PARTITION_ID.
    String partition = (net.p_partitionTableName == null) ? ""
                       : ", (SELECT p.PARTITION_ID FROM " + net.p_partitionTableName
                         + " p WHERE p.NODE_ID = n.NODE_ID) NODE_PARTITION_ID";
    PreparedStatement ps = prepare(conn, "SELECT n.*" + partition + " FROM " + net.p_nodeTableName
                                         + " n" + where, bind);
    try
    {
      ResultSet rs = ps.executeQuery();
      HashSet<String> columns = columns(rs);
      while (rs.next())
      {
        NodeImpl node = new NodeImpl(rs.getInt("NODE_ID"), string(rs, columns, "NODE_NAME"), null);
        node.setType(string(rs, columns, "NODE_TYPE"));
        // As with links, only N or n marks a node inactive.
        node.setState(!"N".equalsIgnoreCase(string(rs, columns, "ACTIVE")));
        // Cost and duration are 0 where the metadata names no column or the table lacks it.
        node.setCost(number(rs, columns, net.p_nodeCostColumn));
        node.setDuration(number(rs, columns, net.p_nodeDurationColumn));
        node.setGeometry(geometry(rs, columns, net.p_nodeGeomColumn));
        node.setGeomID((int)number(rs, columns, "GEOM_ID"));
        node.setMeasure(number(rs, columns, "MEASURE"));
        // A level of 0 or less keeps the node's default level.
        if (columns.contains("HIERARCHY_LEVEL") && rs.getInt("HIERARCHY_LEVEL") > 0)
          node.setHierarchyLevel(rs.getInt("HIERARCHY_LEVEL"));
        // External IDs are 0 where the columns are absent.
        node.setExternalNetworkID((int)number(rs, columns, "EXTERNAL_NETWORK_ID"));
        node.setExternalNodeID((int)number(rs, columns, "EXTERNAL_NODE_ID"));
        // The partition is set only for a node that has a row in the partition table.
        if (columns.contains("NODE_PARTITION_ID") && rs.getObject("NODE_PARTITION_ID") != null)
          node.setPartitionID(rs.getInt("NODE_PARTITION_ID"));
        if (columns.contains("PARENT_NODE_ID") && rs.getObject("PARENT_NODE_ID") != null)
          parents.put(node, rs.getInt("PARENT_NODE_ID"));
        net.addNode(node);
      }
    }
    finally
    {
      ps.close();
    }
  }

  /**
   * The paths that pass the WHERE clause and whose links were all read.
   */
  private static void readPaths(Connection conn, NetworkImpl net, String where, Integer bind)
    throws SQLException, NetworkDataException
  {
    // All path-link rows of the table are read, whatever the path filter. The ORDER BY keeps each
    // path's link IDs in SEQ_NO order.
    HashMap<Integer,Vector<Integer>> pathLinks = new HashMap<Integer,Vector<Integer>>();
    Statement st = conn.createStatement();
    try
    {
      ResultSet rs = st.executeQuery("SELECT PATH_ID, LINK_ID FROM " + net.p_pathLinkTableName
                                     + " ORDER BY PATH_ID, SEQ_NO");
      while (rs.next())
        pathLinks.computeIfAbsent(rs.getInt(1), k -> new Vector<Integer>()).add(rs.getInt(2));
    }
    finally
    {
      st.close();
    }
    PreparedStatement ps = prepare(conn, "SELECT * FROM " + net.p_pathTableName + where, bind);
    try
    {
      ResultSet rs = ps.executeQuery();
      HashSet<String> columns = columns(rs);
      rows:
      while (rs.next())
      {
        Vector<Integer> linkIDs = pathLinks.get(rs.getInt("PATH_ID"));
        // A path with no link rows, or whose start or end node was not read, is skipped.
        if (linkIDs == null || !has(net, "node", rs.getInt("START_NODE_ID"))
            || !has(net, "node", rs.getInt("END_NODE_ID")))
          continue;
        PathImpl path = new PathImpl(net.getNode(rs.getInt("START_NODE_ID")),
                                     net.getNode(rs.getInt("END_NODE_ID")));
        for (Integer id : linkIDs)
        {
          // One missing link drops the whole path, because the labelled continue moves on to the
          // next row.
          if (!has(net, "link", id))
            continue rows;
          path.appendLink(net.getLink(id));
        }
        // The ID is set from the row, so the path keeps its stored ID.
        path.setID(rs.getInt("PATH_ID"));
        path.setName(string(rs, columns, "PATH_NAME"));
        path.setType(string(rs, columns, "PATH_TYPE"));
        path.setGeometry(geometry(rs, columns, net.p_pathGeomColumn));
        net.addPath(path);
      }
    }
    finally
    {
      ps.close();
    }
  }

  private static HashSet<String> columns(ResultSet rs) throws SQLException
  {
    ResultSetMetaData md = rs.getMetaData();
    HashSet<String> columns = new HashSet<String>();
    // Labels are upper-cased so that the lookups in string, number and geometry ignore case.
    for (int i = 1; i <= md.getColumnCount(); i++)
      columns.add(md.getColumnLabel(i).toUpperCase());
    return columns;
  }

  private static String string(ResultSet rs, HashSet<String> columns, String column)
    throws SQLException
  {
    // Null where no column is named or the table lacks it.
    return (column != null && columns.contains(column.toUpperCase())) ? rs.getString(column) : null;
  }

  /**
   * The column's number, 0 for null or no such column.
   */
  private static double number(ResultSet rs, HashSet<String> columns, String column)
    throws SQLException
  {
    // getDouble reads SQL NULL as 0, so NULL and an absent column both give 0.
    return (column != null && columns.contains(column.toUpperCase())) ? rs.getDouble(column) : 0;
  }

  private static JGeometry geometry(ResultSet rs, HashSet<String> columns, String column)
    throws SQLException
  {
    if (column == null || !columns.contains(column.toUpperCase()))
      return null;
    // JGeometry.load turns a NULL geometry into null.
    return JGeometry.load((STRUCT)rs.getObject(column));
  }

  private static int maxID(Connection conn, String table, String column) throws SQLException
  {
    Statement st = conn.createStatement();
    try
    {
      ResultSet rs = st.executeQuery("SELECT MAX(" + column + ") FROM " + table);
      // MAX over an empty table is NULL, which getInt reads as 0.
      return rs.next() ? rs.getInt(1) : 0;
    }
    finally
    {
      st.close();
    }
  }

  /**
   * Takes what the network holds now as what the database holds.
   */
  private static void stored(NetworkImpl net)
  {
    // These sets are what write later compares against, to choose UPDATE or INSERT and to find
    // rows to delete.
    net.p_storedNodeIDs = new HashSet<Integer>();
    for (Iterator it = net.getNodes(); it.hasNext(); )
      net.p_storedNodeIDs.add(((Node)it.next()).getID());
    net.p_storedLinkIDs = ids(net.getLinkArray());
    net.p_storedPathIDs = ids(net.getPathArray());
    net.p_modified = false;
  }

  private static HashSet<Integer> ids(Object[] elements)
  {
    HashSet<Integer> ids = new HashSet<Integer>();
    for (int i = 0; elements != null && i < elements.length; i++)
      ids.add((elements[i] instanceof Link) ? ((Link)elements[i]).getID() : ((Path)elements[i]).getID());
    return ids;
  }

  static void write(Connection conn, Network network) throws SQLException, NetworkDataException
  {
    NetworkImpl net = (NetworkImpl)network;
    // A network read without updatable cannot be written.
    if (!net.p_updatable)
      throw new NetworkDataException("network " + net.getName() + " was read read-only");
    // A network never stored, such as one built in memory or read from XML, gets new tables first.
    // createTables leaves the stored sets empty, so every row is inserted.
    if (net.p_storedNodeIDs == null)
      createTables(conn, net);
    Node[] nodes = net.getNodeArray();
    Link[] links = net.getLinkArray();
    Path[] paths = net.getPathArray();
    HashSet<Integer> nodeIDs = new HashSet<Integer>();
    for (int i = 0; nodes != null && i < nodes.length; i++)
      nodeIDs.add(nodes[i].getID());
    HashSet<Integer> linkIDs = ids(links);
    HashSet<Integer> pathIDs = ids(paths);

    // Deletes run from paths through links to nodes, so no row is removed while another still
    // refers to it. Path-link rows go before their path.
    for (Integer id : net.p_storedPathIDs)
      if (!pathIDs.contains(id))
      {
        delete(conn, net.p_pathLinkTableName, "PATH_ID", id);
        delete(conn, net.p_pathTableName, "PATH_ID", id);
      }
    for (Integer id : net.p_storedLinkIDs)
      if (!linkIDs.contains(id))
        delete(conn, net.p_linkTableName, "LINK_ID", id);
    for (Integer id : net.p_storedNodeIDs)
      if (!nodeIDs.contains(id))
      {
        delete(conn, net.p_nodeTableName, "NODE_ID", id);
        // A partition of -1 removes the deleted node's partition row.
        partition(conn, net, id, -1);
      }

    // put keeps only the entries whose key is a column of this table.
    HashSet<String> columns = tableColumns(conn, net.p_nodeTableName);
    for (int i = 0; nodes != null && i < nodes.length; i++)
    {
      Node node = nodes[i];
      // SQL columns follow the insertion order, which keeps the statements the same from write to
      // write.
      LinkedHashMap<String,Object> row = new LinkedHashMap<String,Object>();
      row.put("NODE_NAME", node.getName());
      row.put("NODE_TYPE", node.getType());
      row.put("ACTIVE", node.getState() ? "Y" : "N");
      row.put("HIERARCHY_LEVEL", node.getHierarchyLevel());
      row.put("PARENT_NODE_ID", (node.getParentNode() == null) ? null : node.getParentNode().getID());
      // The key is null where the metadata names no such column, and put skips null keys.
      row.put(net.p_nodeCostColumn, node.getCost());
      row.put(net.p_nodeDurationColumn, node.getDuration());
      row.put(net.p_nodeGeomColumn, store(conn, node.getGeometry()));
      row.put("GEOM_ID", node.getGeomID());
      row.put("MEASURE", node.getMeasure());
      row.put("EXTERNAL_NETWORK_ID", node.getExternalNetworkID());
      row.put("EXTERNAL_NODE_ID", node.getExternalNodeID());
      // A node whose ID was stored is updated, and any other node is inserted.
      put(conn, net.p_nodeTableName, columns, "NODE_ID", node.getID(), row,
          net.p_storedNodeIDs.contains(node.getID()));
      // The partition row is replaced on every write, and deleted for partition -1.
      partition(conn, net, node.getID(), node.getPartitionID());
    }
    columns = tableColumns(conn, net.p_linkTableName);
    for (int i = 0; links != null && i < links.length; i++)
    {
      Link link = links[i];
      LinkedHashMap<String,Object> row = new LinkedHashMap<String,Object>();
      row.put("LINK_NAME", link.getName());
      row.put("LINK_TYPE", link.getType());
      row.put("START_NODE_ID", link.getStartNode().getID());
      row.put("END_NODE_ID", link.getEndNode().getID());
      row.put("ACTIVE", link.getState() ? "Y" : "N");
      row.put("LINK_LEVEL", link.getLinkLevel());
      row.put("PARENT_LINK_ID", (link.getParentLink() == null) ? null : link.getParentLink().getID());
      row.put(net.p_linkCostColumn, link.getCost());
      row.put(net.p_linkDurationColumn, link.getDuration());
      // Partition -1 is written as NULL.
      row.put(net.p_linkPartitionColumn, (link.getPartitionID() < 0) ? null : link.getPartitionID());
      row.put(net.p_linkGeomColumn, store(conn, link.getGeometry()));
      row.put("GEOM_ID", link.getGeomID());
      row.put("START_MEASURE", link.getStartMeasure());
      row.put("END_MEASURE", link.getEndMeasure());
      put(conn, net.p_linkTableName, columns, "LINK_ID", link.getID(), row,
          net.p_storedLinkIDs.contains(link.getID()));
    }
    // Without a path table no paths are written; paths = null ends the loop at once.
    if (net.p_pathTableName == null)
      paths = null;
    else
      columns = tableColumns(conn, net.p_pathTableName);
    for (int i = 0; paths != null && i < paths.length; i++)
    {
      Path path = paths[i];
      LinkedHashMap<String,Object> row = new LinkedHashMap<String,Object>();
      row.put("PATH_NAME", path.getName());
      row.put("PATH_TYPE", path.getType());
      row.put("START_NODE_ID", path.getStartNode().getID());
      row.put("END_NODE_ID", path.getEndNode().getID());
      row.put("COST", path.getCost());
      row.put("SIMPLE", path.isSimple() ? "Y" : "N");
      row.put(net.p_pathGeomColumn, store(conn, path.getGeometry()));
      put(conn, net.p_pathTableName, columns, "PATH_ID", path.getID(), row,
          net.p_storedPathIDs.contains(path.getID()));
      // The path's link rows are replaced: the old rows are deleted, then each link is inserted in
      // order.
      delete(conn, net.p_pathLinkTableName, "PATH_ID", path.getID());
      PreparedStatement ps = conn.prepareStatement("INSERT INTO " + net.p_pathLinkTableName
                                                   + " (PATH_ID, LINK_ID, SEQ_NO) VALUES (?, ?, ?)");
      try
      {
        for (int j = 0; j < path.getNoOfLinks(); j++)
        {
          ps.setInt(1, path.getID());
          ps.setInt(2, path.getLinkAt(j).getID());
          // SEQ_NO counts from 1, so the ORDER BY in readPaths restores the link order.
          ps.setInt(3, j + 1);
          ps.executeUpdate();
        }
      }
      finally
      {
        ps.close();
      }
    }
    // The database now matches memory, so the stored sets are refreshed and the modified flag is
    // cleared.
    stored(net);
    PartitionManager.forget(net.getName());
  }

  /**
   * The node's row of the partition table, none for a partition below 0.
   */
  private static void partition(Connection conn, NetworkImpl net, int nodeID, int partitionID)
    throws SQLException
  {
    if (net.p_partitionTableName == null)
      return;
    // Delete then insert acts as a replace. A partition below 0 stops after the delete.
    delete(conn, net.p_partitionTableName, "NODE_ID", nodeID);
    if (partitionID < 0)
      return;
    PreparedStatement ps = conn.prepareStatement("INSERT INTO " + net.p_partitionTableName
                                                 + " (NODE_ID, PARTITION_ID) VALUES (?, ?)");
    try
    {
      ps.setInt(1, nodeID);
      ps.setInt(2, partitionID);
      ps.executeUpdate();
    }
    finally
    {
      ps.close();
    }
  }

  private static STRUCT store(Connection conn, JGeometry geometry) throws SQLException
  {
    return (geometry == null) ? null : JGeometry.store(geometry, conn);
  }

  private static HashSet<String> tableColumns(Connection conn, String table) throws SQLException
  {
    Statement st = conn.createStatement();
    try
    {
      // WHERE 1 = 0 returns no rows, but the result set's metadata still lists every column.
      return columns(st.executeQuery("SELECT * FROM " + table + " WHERE 1 = 0"));
    }
    finally
    {
      st.close();
    }
  }

  private static void delete(Connection conn, String table, String key, int id) throws SQLException
  {
    PreparedStatement ps = conn.prepareStatement("DELETE FROM " + table + " WHERE " + key + " = ?");
    try
    {
      ps.setInt(1, id);
      ps.executeUpdate();
    }
    finally
    {
      ps.close();
    }
  }

  /**
   * Updates (stored) or inserts the row of the key, in the columns the table has.
   */
  private static void put(Connection conn, String table, HashSet<String> columns, String key, int id,
                          LinkedHashMap<String,Object> row, boolean stored)
    throws SQLException
  {
    Vector<String> names = new Vector<String>();
    Vector<Object> values = new Vector<Object>();
    // Entries with a null key, or naming a column the table lacks, are dropped.
    for (Map.Entry<String,Object> e : row.entrySet())
      if (e.getKey() != null && columns.contains(e.getKey().toUpperCase()))
      {
        names.add(e.getKey());
        values.add(e.getValue());
      }
    String sql;
    // For names NODE_NAME and COST, UPDATE gives "UPDATE t SET NODE_NAME = ?, COST = ? WHERE
    // NODE_ID = ?", and INSERT gives "INSERT INTO t (NODE_NAME, COST, NODE_ID) VALUES (?, ?, ?)".
    if (stored)
      sql = "UPDATE " + table + " SET " + String.join(" = ?, ", names) + " = ? WHERE " + key + " = ?";
    else
      sql = "INSERT INTO " + table + " (" + String.join(", ", names) + ", " + key + ") VALUES ("
            + "?, ".repeat(names.size()) + "?)";
    // In both forms the key is the last parameter, so the ID is appended after the column values.
    values.add(id);
    PreparedStatement ps = conn.prepareStatement(sql);
    try
    {
      for (int i = 0; i < values.size(); i++)
        ps.setObject(i + 1, values.get(i));
      ps.executeUpdate();
    }
    finally
    {
      ps.close();
    }
  }

  /**
   * The tables and metadata row of a network made in memory, named after it (NAME_NODE, ...), in
   * the schema of its table owner.
   */
  private static void createTables(Connection conn, NetworkImpl net) throws SQLException
  {
    // The table names are the upper-cased network name plus _NODE, _LINK, _PATH and _PLINK,
    // prefixed by p_tableOwner when set.
    String name = net.getName().trim().toUpperCase();
    // Logical networks get no GEOMETRY column, and their geometry column names stay null.
    String geometry = net.isLogical() ? "" : ", GEOMETRY SDO_GEOMETRY";
    net.p_nodeTableName = qualified(net.p_tableOwner, name + "_NODE");
    net.p_linkTableName = qualified(net.p_tableOwner, name + "_LINK");
    net.p_pathTableName = qualified(net.p_tableOwner, name + "_PATH");
    net.p_pathLinkTableName = qualified(net.p_tableOwner, name + "_PLINK");
    net.p_nodeGeomColumn = net.p_linkGeomColumn = net.p_pathGeomColumn
      = net.isLogical() ? null : "GEOMETRY";
    // The node table always has a COST column, but it is recorded only when the network has node
    // cost. Otherwise reads ignore it and writes skip it.
    net.p_nodeCostColumn = net.hasNodeCost() ? "COST" : null;
    net.p_linkCostColumn = "COST";
    net.p_nodeDurationColumn = net.p_linkDurationColumn = "DURATION";
    Statement st = conn.createStatement();
    try
    {
      st.executeUpdate("CREATE TABLE " + net.p_nodeTableName + " (NODE_ID NUMBER PRIMARY KEY, "
                       + "NODE_NAME VARCHAR2(128), NODE_TYPE VARCHAR2(64), ACTIVE VARCHAR2(1), "
                       + "HIERARCHY_LEVEL NUMBER, PARENT_NODE_ID NUMBER, COST NUMBER, DURATION NUMBER"
                       + geometry + ", GEOM_ID NUMBER, MEASURE NUMBER, EXTERNAL_NETWORK_ID NUMBER, "
                       + "EXTERNAL_NODE_ID NUMBER)");
      st.executeUpdate("CREATE TABLE " + net.p_linkTableName + " (LINK_ID NUMBER PRIMARY KEY, "
                       + "LINK_NAME VARCHAR2(128), LINK_TYPE VARCHAR2(64), START_NODE_ID NUMBER NOT NULL, "
                       + "END_NODE_ID NUMBER NOT NULL, ACTIVE VARCHAR2(1), LINK_LEVEL NUMBER, "
                       + "PARENT_LINK_ID NUMBER, COST NUMBER, DURATION NUMBER" + geometry
                       + ", GEOM_ID NUMBER, START_MEASURE NUMBER, END_MEASURE NUMBER)");
      st.executeUpdate("CREATE TABLE " + net.p_pathTableName + " (PATH_ID NUMBER PRIMARY KEY, "
                       + "PATH_NAME VARCHAR2(128), PATH_TYPE VARCHAR2(64), START_NODE_ID NUMBER NOT NULL, "
                       + "END_NODE_ID NUMBER NOT NULL, COST NUMBER, SIMPLE VARCHAR2(1)" + geometry + ")");
      // The path-link key (PATH_ID, SEQ_NO) allows one link per position of a path.
      st.executeUpdate("CREATE TABLE " + net.p_pathLinkTableName + " (PATH_ID NUMBER NOT NULL, "
                       + "LINK_ID NUMBER NOT NULL, SEQ_NO NUMBER NOT NULL, PRIMARY KEY (PATH_ID, SEQ_NO))");
    }
    finally
    {
      st.close();
    }
    // The new tables are recorded in the metadata row. No partition table or link partition column
    // is recorded.
    PreparedStatement ps = conn.prepareStatement(
      "INSERT INTO " + qualified(net.p_tableOwner, METADATA_TABLE)
      + " (NETWORK, NETWORK_CATEGORY, LINK_DIRECTION, NO_OF_HIERARCHY_LEVELS, NODE_TABLE_NAME, NODE_GEOM_COLUMN, NODE_COST_COLUMN, "
      + "NODE_DURATION_COLUMN, LINK_TABLE_NAME, LINK_GEOM_COLUMN, LINK_COST_COLUMN, "
      + "LINK_DURATION_COLUMN, PATH_TABLE_NAME, PATH_GEOM_COLUMN, PATH_LINK_TABLE_NAME, "
      + "LRS_TABLE_NAME) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
    try
    {
      Object[] values = {name, net.p_category, net.isDirected() ? "DIRECTED" : "UNDIRECTED",
                         net.getNoOfHierarchyLevels(), net.p_nodeTableName, net.p_nodeGeomColumn,
                         net.p_nodeCostColumn, net.p_nodeDurationColumn, net.p_linkTableName,
                         net.p_linkGeomColumn, net.p_linkCostColumn, net.p_linkDurationColumn,
                         net.p_pathTableName, net.p_pathGeomColumn, net.p_pathLinkTableName,
                         net.p_lrsTableName};
      for (int i = 0; i < values.length; i++)
        ps.setObject(i + 1, values[i]);
      ps.executeUpdate();
    }
    finally
    {
      ps.close();
    }
    // Empty stored sets make write insert every node, link and path.
    net.p_storedNodeIDs = new HashSet<Integer>();
    net.p_storedLinkIDs = new HashSet<Integer>();
    net.p_storedPathIDs = new HashSet<Integer>();
  }

  /**
   * "TRUE", or the first table or column of the network that is missing.
   */
  static String validate(Connection conn, String networkName)
  {
    // Problems come back as text instead of an exception. An unknown network returns the
    // exception's message.
    try
    {
      NetworkImpl net = metadata(conn, null, networkName, -1);
      // Each row lists a table followed by the columns it must have. Null entries, meaning unnamed
      // tables or columns, are skipped.
      String[][] required = {
        {net.p_nodeTableName, "NODE_ID", net.p_nodeGeomColumn, net.p_nodeCostColumn,
         net.p_nodeDurationColumn},
        {net.p_linkTableName, "LINK_ID", "START_NODE_ID", "END_NODE_ID", net.p_linkGeomColumn,
         net.p_linkCostColumn, net.p_linkDurationColumn, net.p_linkPartitionColumn},
        {net.p_pathTableName, "PATH_ID", "START_NODE_ID", "END_NODE_ID", net.p_pathGeomColumn},
        {net.p_pathLinkTableName, "PATH_ID", "LINK_ID", "SEQ_NO"},
        {net.p_partitionTableName, "NODE_ID", "PARTITION_ID"}};
      for (String[] table : required)
      {
        if (table[0] == null)
          continue;
        HashSet<String> columns;
        try
        {
          columns = tableColumns(conn, table[0]);
        }
        catch (SQLException e)
        {
          // Any SQL error while reading a table counts as that table being missing.
          return "network " + net.getName() + ": no table " + table[0];
        }
        for (int i = 1; i < table.length; i++)
          if (table[i] != null && !columns.contains(table[i].toUpperCase()))
            return "network " + net.getName() + ": table " + table[0] + " has no column " + table[i];
      }
      // "TRUE" means every named table exists with every named column.
      return "TRUE";
    }
    catch (Exception e)
    {
      return e.getMessage();
    }
  }

  /**
   * Adds (action ADD), enables or disables the foreign keys of the network's tables.
   */
  static void refConstraints(Connection conn, String networkName, String action) throws SQLException
  {
    NetworkImpl net;
    try
    {
      net = metadata(conn, null, networkName, -1);
    }
    catch (NetworkDataException e)
    {
      // A missing network is reported as an SQLException, the only checked exception this method
      // declares.
      throw new SQLException(e.getMessage());
    }
    // Each row lists the child table, its column, the parent table and the parent's key column.
    String[][] keys = {
      {net.p_linkTableName, "START_NODE_ID", net.p_nodeTableName, "NODE_ID"},
      {net.p_linkTableName, "END_NODE_ID", net.p_nodeTableName, "NODE_ID"},
      {net.p_pathTableName, "START_NODE_ID", net.p_nodeTableName, "NODE_ID"},
      {net.p_pathTableName, "END_NODE_ID", net.p_nodeTableName, "NODE_ID"},
      {net.p_pathLinkTableName, "PATH_ID", net.p_pathTableName, "PATH_ID"},
      {net.p_pathLinkTableName, "LINK_ID", net.p_linkTableName, "LINK_ID"}};
    Statement st = conn.createStatement();
    try
    {
      for (String[] key : keys)
      {
        // A row whose child or parent table is not named is skipped.
        if (key[0] == null || key[2] == null)
          continue;
        // The constraint name is the table name without its owner, then the first word of the
        // column, then _FK. For example, GIS.ROADS_LINK with START_NODE_ID gives
        // ROADS_LINK_START_FK.
        String constraint = key[0].substring(key[0].lastIndexOf('.') + 1) + "_"
                            + key[1].substring(0, key[1].indexOf('_')) + "_FK";
        // Only the exact text ADD adds the constraint. Any other action is placed between the
        // table and CONSTRAINT as it is given.
        if (action.equals("ADD"))
          st.executeUpdate("ALTER TABLE " + key[0] + " ADD CONSTRAINT " + constraint + " FOREIGN KEY ("
                           + key[1] + ") REFERENCES " + key[2] + " (" + key[3] + ")");
        else
          st.executeUpdate("ALTER TABLE " + key[0] + " " + action + " CONSTRAINT " + constraint);
      }
    }
    finally
    {
      st.close();
    }
  }

  /**
   * A network from its XML file: a network element (name, category LOGICAL, SDO or LRS,
   * directed, levels, srid) holding node elements (id, name, type, active, cost, duration, x, y,
   * partition, level, parent), link elements (id, name, type, start, end, cost, duration, active,
   * level, parent, partition, shape: the line's ordinates "x1 y1 x2 y2 ...") and path elements
   * (id, name, type, start, end, links: link IDs in order). Absent attributes take the defaults
   * of NetworkFactory.
   */
  static Network readXML(Reader reader) throws IOException, NetworkDataException
  {
    Element root;
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // External general and parameter entities and the loading of external DTDs are turned off,
      // so the parse does not fetch outside resources for them.
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      root = factory.newDocumentBuilder()
               .parse(new InputSource(reader)).getDocumentElement();
    }
    catch (Exception e)
    {
      // Every parse failure is reported as a NetworkDataException.
      throw new NetworkDataException("not a network XML file: " + e.getMessage());
    }
    if (!root.getTagName().equals("network"))
      throw new NetworkDataException("not a network XML file: root element " + root.getTagName());
    // The srid defaults to 0 and applies to every node point and link shape.
    int srid = (int)attribute(root, "srid", 0);
    // Category defaults to NetworkImpl.SDO and is upper-cased. The network is directed only for
    // exactly "true".
    NetworkImpl net = new NetworkImpl(root.getAttribute("name"), text(root, "category", NetworkImpl.SDO)
                                      .toUpperCase(), "true".equals(root.getAttribute("directed")),
                                      (int)attribute(root, "levels", 1));
    // getElementsByTagName finds node elements at any depth under the root, in document order.
    NodeList list = root.getElementsByTagName("node");
    for (int i = 0; i < list.getLength(); i++)
    {
      Element e = (Element)list.item(i);
      NodeImpl node = new NodeImpl((int)attribute(e, "id", 0), text(e, "name", null), null);
      // A node gets a point only when it has an x attribute, and a missing y is then 0.
      if (e.hasAttribute("x"))
        node.setGeometry(JGeometry.createPoint(new double[] {attribute(e, "x", 0), attribute(e, "y", 0)},
                                               2, srid));
      node.setType(text(e, "type", null));
      // A node is active unless active is exactly "false".
      node.setState(!"false".equals(e.getAttribute("active")));
      node.setCost(attribute(e, "cost", 0));
      node.setDuration(attribute(e, "duration", 0));
      node.setPartitionID((int)attribute(e, "partition", -1));
      node.setHierarchyLevel((int)attribute(e, "level", 1));
      net.addNode(node);
    }
    // Parents are set in a second pass, once every node exists, since a parent may come later in
    // the file. An unknown parent ID throws.
    for (int i = 0; i < list.getLength(); i++)
    {
      Element e = (Element)list.item(i);
      if (e.hasAttribute("parent"))
        net.getNode((int)attribute(e, "id", 0)).setParentNode(net.getNode((int)attribute(e, "parent", 0)));
    }
    list = root.getElementsByTagName("link");
    for (int i = 0; i < list.getLength(); i++)
    {
      Element e = (Element)list.item(i);
      JGeometry shape = null;
      if (e.hasAttribute("shape"))
      {
        // The shape is split on whitespace into a 2-D line, so "0 0 10 5" gives the points (0, 0)
        // and (10, 5).
        String[] ords = e.getAttribute("shape").trim().split("\\s+");
        double[] coords = new double[ords.length];
        for (int j = 0; j < ords.length; j++)
          coords[j] = Double.parseDouble(ords[j]);
        shape = JGeometry.createLinearLineString(coords, 2, srid);
      }
      // getNode throws for an unknown start or end ID, so a link must name nodes read above.
      LinkImpl link = new LinkImpl((int)attribute(e, "id", 0), text(e, "name", null),
                                   net.getNode((int)attribute(e, "start", 0)),
                                   net.getNode((int)attribute(e, "end", 0)), attribute(e, "cost", 0),
                                   shape);
      link.setType(text(e, "type", null));
      link.setState(!"false".equals(e.getAttribute("active")));
      link.setLinkLevel((int)attribute(e, "level", 1));
      link.p_duration = attribute(e, "duration", 0);
      link.p_partitionID = (int)attribute(e, "partition", -1);
      net.addLink(link);
    }
    // Link parents are set in a second pass as well, for the same reason as node parents.
    for (int i = 0; i < list.getLength(); i++)
    {
      Element e = (Element)list.item(i);
      if (e.hasAttribute("parent"))
        net.getLink((int)attribute(e, "id", 0)).setParentLink(net.getLink((int)attribute(e, "parent", 0)));
    }
    list = root.getElementsByTagName("path");
    for (int i = 0; i < list.getLength(); i++)
    {
      Element e = (Element)list.item(i);
      // The link IDs of the path are split on whitespace and looked up in the order given.
      String[] ids = e.getAttribute("links").trim().split("\\s+");
      Link[] links = new Link[ids.length];
      for (int j = 0; j < ids.length; j++)
        links[j] = net.getLink(Integer.parseInt(ids[j]));
      Path path = NetworkFactory.createPath(net.getNode((int)attribute(e, "start", 0)),
                                            net.getNode((int)attribute(e, "end", 0)), links);
      path.setID((int)attribute(e, "id", 0));
      path.setName(text(e, "name", null));
      path.setType(text(e, "type", null));
      net.addPath(path);
    }
    // A network just read counts as unmodified. Its stored ID sets stay null, so a later write
    // creates tables for it.
    net.p_modified = false;
    return net;
  }

  private static String text(Element e, String name, String absent)
  {
    // The attribute's text, or the given default when the attribute is absent.
    return e.hasAttribute(name) ? e.getAttribute(name) : absent;
  }

  private static double attribute(Element e, String name, double absent) throws NetworkDataException
  {
    try
    {
      // The number is parsed as a double and callers cast it to int where needed, so "3.7" as an
      // ID becomes 3. A non-number such as level="two" ends the read with a NetworkDataException
      // that names the element and attribute.
      return e.hasAttribute(name) ? Double.parseDouble(e.getAttribute(name)) : absent;
    }
    catch (NumberFormatException ex)
    {
      throw new NetworkDataException("element " + e.getTagName() + ": " + name + " is not a number");
    }
  }
}
