package oracle.spatial.router.engine;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import oracle.jdbc.pool.OracleConnectionCacheImpl;
import oracle.spatial.geocoder.common.GeocoderAddress;

/** A Network provides access to the Partitions of a routing network
    and computes loci for geocoded addresses. <p>

 */
public class Network {
  /**
   * The highway partition is held from construction on and never released.
   */
  private PartitionCache partitionCache;
  private OracleConnectionCacheImpl conn_cache;
  private Partition highwayPartition;

  /**
    cacheSize and partition_table_name are passed on to the
    PartitionCache. <p>
  */
  public Network (OracleConnectionCacheImpl conn_cache, int cacheSize,
                  String partition_table_name)
  {
    this.conn_cache = conn_cache;
  // The cache must exist before partition 0 is obtained from it just below.
  this.partitionCache = new PartitionCache(conn_cache, cacheSize,
                  partition_table_name);

  // Obtain reference on highway Partition; it is instantiated on
  // creation of the Network and its reference is never released.
  this.highwayPartition = this.partitionCache.obtainPartitionReference(0);
  }

  /**
    Returns the highway Partition, which is held for the lifetime of
    this Network; releasing it has no effect.
  */
  public Partition obtainHighwayPartitionReference() {
  return this.highwayPartition;
  }

  /**
    <em>User must call releasePartitionReference()</em> on the
    regular (non-highway) Partition. Returns null for partition 0.
  */
  public Partition obtainPartitionReference(int partitionID) {
  if (partitionID == 0) {
    // Partition 0 is the highway partition already held; callers reach it through
    // obtainHighwayPartitionReference instead.
    return null; // Guard against inadvertent requests to load Partition 0!
  }
  return this.partitionCache.obtainPartitionReference(partitionID);
  }

  /**
    A call to this method must be eventually made for each call to
    obtainPartitionReference(). Calls for the highway Partition are
    ignored. <p>
  */
  public void releasePartitionReference(Partition partition) {
  // Identity comparison; the highway reference taken in the constructor stays counted for the
  // Network's lifetime.
  if (partition == this.highwayPartition) {
    return; // Don't manage reference count for highway PARTITION.
  }
  this.partitionCache.releasePartitionReference(partition);
  }

  /** Looks up the partition of an edge; requires a database query. <p>

      @param edgeID id of the router edge */
  public int getPartitionIDOfEdge(int edgeID) {
    Connection conn = null;
    ResultSet rs = null;
    PreparedStatement ps = null;

    try {
      // The finally block closes result set, statement and connection on every path, including
      // both exceptions below.
      conn = this.conn_cache.getConnection();

      String stmt = "SELECT partition_id FROM Edge WHERE edge_id = ?";
      ps = conn.prepareStatement(stmt);
      ps.setInt(1, edgeID);
      rs = ps.executeQuery();
      if (rs.next()) {
  return rs.getInt(1);
      }
      else {
        // RoutingEngineException is unchecked, since this method declares no exceptions.
        throw new RoutingEngineException(
          "[REE-0109: Could not find row corresponding to edge_id " + edgeID + " in database]");
      }
    } catch(SQLException sqlE) {
      throw new RoutingEngineException(
        "[REE-0110: SQLException caught while trying to getPartitionIDOfEdge(" + edgeID + "): [" +
        sqlE.getMessage() + "]]");
    } finally {
      try { if (rs != null) rs.close(); } catch ( Exception ignore) { }
      try { if (ps != null) ps.close(); } catch ( Exception ignore) { }
      try { if (conn != null) conn.close(); } catch ( Exception ignore) { }
    }
  }


  /** Maps geocoded addresses to loci on router edges. <p>

      If only one of the positive and negative edge exists, that one
      is used. If both exist, the negative edge is used when the
      geocoded side differs from zSide and the edge's divider is not
      'N'. If neither exists, an exception is thrown. <p>

      @param addresses list of GeocoderAddress objects
      @param zSide side of the line for which the positive edge is used */
    public Locus[] computeLoci (ArrayList addresses, char zSide) {
    int nLocations = addresses.size();
    int nAlterns = 2 * nLocations;

      Connection conn = null;
      ResultSet rs = null;
      Statement stmt = null;

    // Maps edge id to its EdgeEntry.
      Map enMap = new HashMap((int) java.lang.Math.ceil(nAlterns / 0.5), 0.5f);

    StringBuffer sb = new StringBuffer();
    sb.append("SELECT edge_id, partition_id, divider");
    sb.append(" FROM Edge WHERE edge_id IN (");
      for (int i = 0; i < nLocations; i++) {
        GeocoderAddress gA = (GeocoderAddress) addresses.get(i);
      // Both the id and its negation are queried, since the opposite direction of an edge has the
      // negated id.
      sb.append(gA.edgeId).append(", ").append(-gA.edgeId).append(", ");
      }
    // Turns the last comma into the closing parenthesis: ids 5 and 7 give "IN (5, -5, 7, -7) ".
    // Needs at least one address.
    sb.setCharAt(sb.length() - 2, ')');
    final String query = sb.toString();
      try {
        conn = this.conn_cache.getConnection();
        stmt = conn.createStatement();

        // Obtain actual values for edge_ids corresponding to geocoded results.
        // Make a hash map out of the results.
        rs = stmt.executeQuery(query);
        while (rs.next()) {
      final int edge_id = rs.getInt(1);
      // The divider column must be non-null and non-empty, or this line throws.
      EdgeEntry entry = EdgeEntry.readEdgeEntry(rs.getInt(2), rs.getString(3).charAt(0));
      enMap.put(new Integer(edge_id), entry);
        }
      }
      catch (SQLException sqlE) {
        throw new RoutingEngineException(
        "[REE-0111: SQLException caught while trying to query database for router edges corresponding to geocoder edges: [" +
          sqlE.getMessage() + "]]");
      }
      finally {
        try { if (rs != null) rs.close(); } catch ( Exception ignore) { }
        try { if (stmt != null) stmt.close(); } catch ( Exception ignore) { }
        try { if (conn != null) conn.close(); } catch ( Exception ignore) { }
      }


    Locus[] ret = new Locus[nLocations];

      for (int i = 0; i < nLocations; i++) {
        final GeocoderAddress gA = (GeocoderAddress) addresses.get(i);
        int edgeID = (int) gA.edgeId;
      float percent = (float) gA.percent;
      char side = gA.side;

      // If either the positive or the negative edge may be
      // referenced, but not both, then it's simple.  Otherwise,
      // which of the two to use depends on the geocoded side and
      // the divider direction flag stored in the Edge DB.
      final boolean posEdgeCanBeUsed = enMap.containsKey(new Integer(edgeID));
      final boolean negEdgeCanBeUsed = enMap.containsKey(new Integer(-edgeID));
      if (posEdgeCanBeUsed && !negEdgeCanBeUsed) {
        // edgeID and percent values are fine.
      }
      else if (!posEdgeCanBeUsed && negEdgeCanBeUsed) {
        edgeID = -edgeID;
        // The negated edge runs the other way, so 0.3 along the positive edge is 0.7 along it.
        percent = 1.0f - percent;
      }
      else if (posEdgeCanBeUsed && negEdgeCanBeUsed) {
        final char divider = ((EdgeEntry) enMap.get(new Integer(edgeID))).getdivider();
        // The positive edge is kept when the address is on zSide or the divider is 'N'.
        if (side != zSide && divider != 'N') {
          edgeID = -edgeID;
          percent = 1.0f - percent;
        }
      }
    else {
      throw new RoutingEngineException(
            "[REE-0112: For location " + gA.id + "," +
            "neither positive nor negative edge exists in router " +
            "schema for geocoder edge_id " + edgeID + "!!!]"
      );
    }

    // Read from whichever edge was chosen, which the checks above guarantee is in enMap.
    int partitionID = ((EdgeEntry) enMap.get(new Integer(edgeID))).getpartitionID();
        ret[i] = new Locus(edgeID, percent, partitionID);
      }

      return ret;
  }

}
