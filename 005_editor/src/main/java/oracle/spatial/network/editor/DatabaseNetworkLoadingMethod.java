package oracle.spatial.network.editor;

import java.sql.Connection;

import oracle.spatial.network.Network;
import oracle.spatial.network.NetworkManager;

/**
 * An implementation of the NetworkLoadingMethod which loads the network from a database.
 */
class DatabaseNetworkLoadingMethod implements NetworkLoadingMethod {
    /**
     * The database connection used for loading the network.
     */
    Connection connection;

    /**
     * The network's internal name.
     */
    String networkName;

    /**
     * Denotes if the loaded network should be a node partition or a link partition. Ignored if partitionID is not specified.
     */
    boolean partitionByNode = true;

    /**
     * The partition's ID, or Integer.MAX_VALUE if the network doesn't have any partitions.
     */
    int partitionID = Integer.MAX_VALUE;

    /**
     * Each filter is null unless a non-empty string was given. All three stay null in the
     * partition constructors.
     */
    String sqlNodeFilter = null;

    String sqlLinkFilter = null;

    String sqlPathFilter = null;

    boolean linksWithinNodeSet = true;


    /**
     * Default constructor for a database network loading method.
     * @param conn The database connection which will be used for loading the network.
     * @param networkName The network's internal name.
     * @param partitionIDString The partition's ID, or null if the network is non-partitioned.
     * @param partitionByNode Denotes if the loaded network should be a node partition or a link partition. Ignored if partitionIDString is null.
     */
    public DatabaseNetworkLoadingMethod(Connection conn, String networkName, String partitionIDString, boolean partitionByNode) {
        this.connection = conn;
        this.networkName = networkName;
        // The ID string is trimmed both for the emptiness check and for the parse.
        // partitionByNode is kept only when a partition ID is given.
        if (partitionIDString != null && !partitionIDString.trim().equals("")) {
            partitionID = Integer.parseInt(partitionIDString.trim());
            this.partitionByNode = partitionByNode;
        }
    }

    /**
     * This leaves partitionID at Integer.MAX_VALUE and the filters null, so the whole network is
     * loaded.
     */
    public DatabaseNetworkLoadingMethod(Connection conn, String networkName) {
        connection = conn;
        this.networkName = networkName;
    }

    public DatabaseNetworkLoadingMethod(Connection conn, String networkName,
                                        String sqlNodeFilter, String sqlLinkFilter, String sqlPathFilter,
                                        boolean linksWithinNodeSet) {
        this.connection = conn;
        this.networkName = networkName;
        if(sqlNodeFilter != null && sqlNodeFilter.length() > 0)
            this.sqlNodeFilter = new String(sqlNodeFilter);
        if(sqlLinkFilter != null && sqlLinkFilter.length() > 0)
            this.sqlLinkFilter = new String(sqlLinkFilter);
        if(sqlPathFilter != null && sqlPathFilter.length() > 0)
            this.sqlPathFilter = new String(sqlPathFilter);
        // This constructor never sets partitionID, so loading always goes through the filtered
        // readNetwork call.
        this.linksWithinNodeSet = linksWithinNodeSet;
    }




    /**
     * Loads the network.
     * @throws Exception If an error occurs.
     */
    public Network loadNetwork() throws Exception {
        // The SQL filters and linksWithinNodeSet apply only to a non-partition load; partition
        // loads ignore them.
        if (!isPartition())
            return NetworkManager.readNetwork(connection, networkName, true,
                                              null, sqlNodeFilter,          
                                              sqlLinkFilter, sqlPathFilter, linksWithinNodeSet);
        else if (partitionByNode)
            return NetworkManager.readNetworkByNodePartition(connection, networkName, partitionID, true, null);
        else return NetworkManager.readNetworkByLinkPartition(connection, networkName, partitionID, true, null);
    }

    /**
     * Gets the network's internal name.
     * @return The network's internal name.
     */
    public String getNetworkName() {
        return networkName;
    }

    /**
     * Determines if the loaded network will be a partition or not.
     * @return True if the loaded network will be a partition, false otherwise.
     */
    public boolean isPartition() {
        // Integer.MAX_VALUE is the marker for "no partition", so a partition with that ID cannot
        // be loaded as a partition.
        return (partitionID != Integer.MAX_VALUE);
    }

    /**
     * Gets the loaded network's partition ID, or Integer.MAX_VALUE, if the loaded network is not a partition.
     * @return The loaded network's partition ID, or Integer.MAX_VALUE, if the loaded network is not a partition.
     */
    public int getPartitionID() {
        return partitionID;
    }

    /**
     * Sets the loaded network's partition ID.
     * @param partitionID The loaded network's partition ID.
     */
    public void setPartitionID(int partitionID) {
        this.partitionID = partitionID;
    }


    public boolean linksWithinNodeSet() {
        return linksWithinNodeSet;
    }




    /**
     * Gets an SQL filter: 1 for the node filter, 2 for the link filter, 3 for the path filter.
     */
    public String getSQLFilter(int filterType) {
        // Any filterType other than 1, 2 or 3 yields null, the same as a filter that is not set.
        String filter = null;

        if(filterType == 1) {
            if(sqlNodeFilter != null)
                return sqlNodeFilter;
            else return null;
        }
        else if(filterType == 2) {
            if(sqlLinkFilter != null)

                return sqlLinkFilter;
            else return null;
        } else if(filterType == 3) {
            if(sqlPathFilter != null)
                return sqlPathFilter;
            else return null;
        }
        return null;
    }
}
