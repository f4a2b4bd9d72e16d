package oracle.spatial.type;

import static org.junit.Assert.*;

import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.spatial.geometry.JGeometry;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;

import org.h2.tools.RunScript;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** NetworkWrapper's procedures called through SQL on H2, as the database calls them, after 008's alias script. */
public class NetworkWrapperTest {

    private static int db;
    private Connection conn;

    @Before
    public void database() throws Exception {
        System.setProperty("stubs.db.url", "jdbc:h2:mem:type008_" + (++db)
                           + ";MODE=Oracle;DEFAULT_CONNECTION=TRUE;DB_CLOSE_DELAY=-1");
        conn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:net");
        RunScript.execute(conn, new InputStreamReader(NetworkWrapper.class.getResourceAsStream("schema.sql"), "UTF-8"));
    }

    /** Drops the maps a test left: the wrapper's maps are shared by the whole VM. */
    @After
    public void dropMaps() throws SQLException {
        String maps = (String) call("listMaps");
        for (String map : maps == null ? new String[0] : maps.split(", "))
            call("dropMap", map);
        conn.close();
    }

    /** CALL NETWORK_WRAPPER.procedure(args), Integers and Doubles bound as NUMBER; the result or null. */
    private Object call(String procedure, Object... args) throws SQLException {
        StringBuilder sql = new StringBuilder("CALL NETWORK_WRAPPER.").append(procedure).append('(');
        for (int i = 0; i < args.length; i++)
            sql.append(i == 0 ? "?" : ", ?");
        try (PreparedStatement ps = conn.prepareStatement(sql.append(')').toString())) {
            for (int i = 0; i < args.length; i++)
                ps.setObject(i + 1, args[i] instanceof Integer ? new NUMBER((Integer) args[i])
                                    : args[i] instanceof Double ? new NUMBER((Double) args[i]) : args[i]);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    private int number(String procedure, Object... args) throws SQLException {
        return ((NUMBER) call(procedure, args)).intValue();
    }

    private int[] ids(String procedure, Object... args) throws SQLException {
        SdoNumberArray a = (SdoNumberArray) call(procedure, args);
        int[] ids = new int[a == null ? 0 : a.length()];
        for (int i = 0; i < ids.length; i++)
            ids[i] = a.getElement(i).intValue();
        return ids;
    }

    private void createLogicalMap(String name, String directed) throws SQLException {
        call("createLogicalNetwork", name, 1, directed, null, null, null, null, null, null, "FALSE");
    }

    @Test
    public void nodesAreAddedReadSetAndDeleted() throws SQLException {
        createLogicalMap("nodes", "TRUE");
        call("addNode", "NODES", 1);
        call("addNode", "nodes", 2, "B", 7, 70);
        call("addNode", "nodes", 3, 1.5, 2.5);
        assertEquals(3, number("getMaxNodeId", "nodes"));
        assertEquals("B", call("getNodeName", "nodes", 2));
        assertEquals(70, number("getNodeExternalNodeId", "nodes", 2));
        assertEquals(7, number("getNodeExternalNetworkId", "nodes", 2));
        assertNull(call("getNodeParentNodeId", "nodes", 2));
        call("setNodeParentNode", "nodes", 2, 1);
        assertEquals(1, number("getNodeParentNodeId", "nodes", 2));
        call("setNodeName", "nodes", 1, "A");
        call("setNodeCost", "nodes", 1, 4.5);
        call("setNodeState", "nodes", 1, "FALSE");
        assertEquals("A", call("getNodeName", "nodes", 1));
        assertEquals(4.5, ((NUMBER) call("getNodeCost", "nodes", 1)).doubleValue(), 0);
        assertEquals("FALSE", call("nodeIsActive", "nodes", 1));
        call("addLink", "nodes", 1, null, 1, 2, 1.0);
        assertArrayEquals(new int[] {2}, ids("getNodeAdjacentNodeIds", "nodes", 1));
        call("deleteNode", "nodes", 3);
        try {
            call("getNodeName", "nodes", 3);
            fail("node 3 was deleted");
        } catch (SQLException expected) {
        }
    }

    @Test
    public void linksAreAddedReadSetAndDeleted() throws Exception {
        call("createSDONetwork", "links", 1, "FALSE", 0, 2, null, null, null, null, null, null, null, null, null, "FALSE");
        assertEquals("LINKS", call("listMaps"));
        call("addNode", "links", 1, 0.0, 0.0);
        call("addNode", "links", 2, 3.0, 4.0);
        call("addNode", "links", 3, 3.0, 0.0);
        JGeometry line = JGeometry.createLinearLineString(new double[] {0, 0, 3, 4}, 2, 0);
        call("addLink", "links", 1, "L1", 1, 2, new SdoGeometry().create(JGeometry.store(line, conn), 0), 5.0);
        call("addLink", "links", 2, "L2", 2, 3, 4.0);
        assertEquals(5.0, ((NUMBER) call("getLinkCost", "links", 1)).doubleValue(), 0);
        assertEquals(2, number("getLinkEndNodeId", "links", 1));
        SdoGeometry g = (SdoGeometry) call("getLinkGeometry", "links", 1);
        assertArrayEquals(new double[] {0, 0, 3, 4}, JGeometry.load((STRUCT) g.toDatum(conn)).getOrdinatesArray(), 0);
        assertNull(call("getLinkParentLinkId", "links", 2));
        call("setLinkParentLink", "links", 2, 1);
        assertEquals(1, number("getLinkParentLinkId", "links", 2));
        call("setLinkCost", "links", 2, 6.0);
        call("setLinkName", "links", 2, "second");
        call("setLinkEndNode", "links", 2, 1);
        assertEquals(6.0, ((NUMBER) call("getLinkCost", "links", 2)).doubleValue(), 0);
        assertEquals("second", call("getLinkName", "links", 2));
        assertEquals(1, number("getLinkEndNodeId", "links", 2));
        assertArrayEquals(new int[] {1, 2}, ids("getNodeIncidentLinkIds", "links", 1));
        call("deleteLink", "links", 1);
        assertArrayEquals(new int[] {2}, ids("getNodeIncidentLinkIds", "links", 1));
    }
}
