package oracle.spatial.network;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * One partition of a network kept in the database: the nodes of the partition with all their
 * links, so a link that leaves the partition reaches a node of another partition.
 * Partitions are not read from the database yet: that comes with the database side of the
 * network, and until then the lookup refuses.
 */
abstract class NetworkPartition implements Network
{
  /**
   * The partition of the node in the named database network.
   */
  static int getNodePartitionID(Connection conn, String networkName, int nodeID)
    throws SQLException, NetworkDataException
  {
    throw new NetworkDataException("partitions of network " + networkName
                                   + " cannot be read: the database side is not there yet");
  }
}
