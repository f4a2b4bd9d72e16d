// Stand-in for the database package SDO_ROUTER_PARTITION that 007_router's RouteResponseGenerator calls: its
// functions get_geometry_info and get_edge_info, answered for SqlTranslator from 007's table edge_info
// (007_router/src/main/resources/oracle/spatial/router/schema.sql; stubs/README.md).
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

/**
 * edge_info holds one row per edge in its digitised direction (positive id); a negative id reads the row of its
 * positive edge, with the ordinates in reverse order.
 */
final class SdoRouterPartition {
    private SdoRouterPartition() {}

    /**
     * { ? = call SDO_ROUTER_PARTITION.get_geometry_info(?, ?) }: IN 2 the edge ids in route order; OUT 3
     * (MDSYS.SDO_LIST_TYPE) per edge its ordinate count and then its ordinates x,y in travel direction; OUT 1 the
     * length of that list.
     */
    static ResultSet getGeometryInfo(Connection conn, Object[] binds) throws SQLException {
        List<Double> list = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement("SELECT ordinates FROM edge_info WHERE edge_id = ?")) {
            for (int id : ((ARRAY) binds[2]).getIntArray()) {
                String[] ords = row(ps, id).getString(1).split(",");
                list.add((double) ords.length);
                for (int i = 0; i < ords.length; i += 2) {
                    int at = id < 0 ? ords.length - 2 - i : i;
                    list.add(Double.valueOf(ords[at].trim()));
                    list.add(Double.valueOf(ords[at + 1].trim()));
                }
            }
        }
        binds[1] = list.size();
        binds[3] = new ARRAY(new ArrayDescriptor("MDSYS.SDO_LIST_TYPE", conn), conn, list.toArray());
        return null;
    }

    /**
     * { ? = call SDO_ROUTER_PARTITION.get_edge_info(?, ?, ?) }: IN 2 the edge ids; parallel to them OUT 1
     * (MDSYS.STRING_ARRAY) the street names, OUT 3 (MDSYS.SDO_LIST_TYPE) the id of the edge where a ramp run ends
     * (0 = none), OUT 4 (MDSYS.STRING_ARRAY) the exit infos "number:name:destination" (null = none).
     */
    static ResultSet getEdgeInfo(Connection conn, Object[] binds) throws SQLException {
        int[] ids = ((ARRAY) binds[2]).getIntArray();
        String[] names = new String[ids.length];
        long[] rampEndLinks = new long[ids.length];
        String[] exitInfos = new String[ids.length];
        try (PreparedStatement ps =
                 conn.prepareStatement("SELECT name, ramp_end_link, exit_info FROM edge_info WHERE edge_id = ?")) {
            for (int i = 0; i < ids.length; i++) {
                ResultSet rs = row(ps, ids[i]);
                names[i] = rs.getString(1);
                rampEndLinks[i] = rs.getLong(2);
                exitInfos[i] = rs.getString(3);
            }
        }
        binds[1] = new ARRAY(new ArrayDescriptor("MDSYS.STRING_ARRAY", conn), conn, names);
        binds[3] = new ARRAY(new ArrayDescriptor("MDSYS.SDO_LIST_TYPE", conn), conn, rampEndLinks);
        binds[4] = new ARRAY(new ArrayDescriptor("MDSYS.STRING_ARRAY", conn), conn, exitInfos);
        return null;
    }

    /** The edge_info row of the edge (its positive id), positioned; an SQLException when there is none. */
    private static ResultSet row(PreparedStatement ps, int edgeId) throws SQLException {
        ps.setInt(1, Math.abs(edgeId));
        ResultSet rs = ps.executeQuery();
        if (!rs.next())
            throw new SQLException("SDO_ROUTER_PARTITION: no edge_info row for edge " + edgeId);
        return rs;
    }
}
