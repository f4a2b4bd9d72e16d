package oracle.spatial.network;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * One partition of a network kept in the database: the nodes of the partition with all their
 * links, so a link that leaves the partition reaches a node of another partition, whose partition
 * ID tells where to read on.
 */
class NetworkPartition extends NetworkImpl
{
  private int p_partitionID;

  NetworkPartition(String name, String category, boolean directed, int noOfHierarchyLevels,
                   int partitionID)
  {
    super(name, category, directed, noOfHierarchyLevels);
    p_partitionID = partitionID;
  }

  public boolean isPartition()
  {
    return true;
  }

  public int getPartitionID()
  {
    return p_partitionID;
  }

  /**
   * The partition of the node in the named database network.
   */
  static int getNodePartitionID(Connection conn, String networkName, int nodeID)
    throws SQLException, NetworkDataException
  {
    return NetworkDatabase.nodePartitionID(conn, networkName, nodeID);
  }
}
