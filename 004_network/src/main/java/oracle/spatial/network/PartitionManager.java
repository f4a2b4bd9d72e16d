package oracle.spatial.network;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Loads the partitions of database networks on demand. Partitions are not read from the database
 * yet (see NetworkPartition): until then this refuses.
 */
class PartitionManager
{
  static NetworkPartition getNetworkPartition(Connection conn, String networkName, int partitionID)
    throws SQLException, NetworkDataException
  {
    throw new NetworkDataException("partition " + partitionID + " of network " + networkName
                                   + " cannot be read: the database side is not there yet");
  }
}
