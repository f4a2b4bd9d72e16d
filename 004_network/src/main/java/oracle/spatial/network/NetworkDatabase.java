package oracle.spatial.network;

import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Networks in the database: read, written, their schema checked and constrained.
 */
class NetworkDatabase
{
  static NetworkImpl read(Connection conn, String networkName, boolean updatable, String tableOwner,
                          String nodeFilter, String linkFilter, String pathFilter,
                          boolean linksWithinNodeSet)
    throws SQLException, NetworkDataException
  {
    throw new NetworkDataException("not yet");
  }

  static NetworkImpl readPartition(Connection conn, String networkName, int partitionID,
                                   boolean byNode, boolean updatable, String tableOwner)
    throws SQLException, NetworkDataException
  {
    throw new NetworkDataException("not yet");
  }

  static int nodePartitionID(Connection conn, String networkName, int nodeID)
    throws SQLException, NetworkDataException
  {
    throw new NetworkDataException("not yet");
  }

  static void write(Connection conn, Network network) throws SQLException, NetworkDataException
  {
    throw new NetworkDataException("not yet");
  }

  static String validate(Connection conn, String networkName)
  {
    return "not yet";
  }

  static void refConstraints(Connection conn, String networkName, String action) throws SQLException
  {
    throw new SQLException("not yet");
  }

  static Network readXML(Reader reader) throws IOException, NetworkDataException
  {
    throw new NetworkDataException("not yet");
  }
}
