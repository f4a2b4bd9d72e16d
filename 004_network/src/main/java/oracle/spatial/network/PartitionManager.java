package oracle.spatial.network;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads the partitions of database networks on demand and keeps them per connection, so a
 * search reads each partition once.
 */
class PartitionManager
{
  private static Map<Connection,HashMap<String,NetworkPartition>> p_partitions =
    new WeakHashMap<Connection,HashMap<String,NetworkPartition>>();

  static synchronized NetworkPartition getNetworkPartition(Connection conn, String networkName,
                                                           int partitionID)
    throws SQLException, NetworkDataException
  {
    HashMap<String,NetworkPartition> partitions = p_partitions.get(conn);
    if (partitions == null)
      p_partitions.put(conn, partitions = new HashMap<String,NetworkPartition>());
    String key = networkName.trim().toUpperCase() + "/" + partitionID;
    NetworkPartition partition = partitions.get(key);
    if (partition == null)
    {
      partition = (NetworkPartition)NetworkDatabase.readPartition(conn, networkName, partitionID, true,
                                                                  false, null);
      partitions.put(key, partition);
    }
    return partition;
  }

  /**
   * Drops the partitions kept of the network, after it was written.
   */
  static synchronized void forget(String networkName)
  {
    String prefix = networkName.trim().toUpperCase() + "/";
    for (HashMap<String,NetworkPartition> partitions : p_partitions.values())
      partitions.keySet().removeIf(key -> key.startsWith(prefix));
  }
}
