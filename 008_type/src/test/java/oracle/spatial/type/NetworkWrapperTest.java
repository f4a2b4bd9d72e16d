/*
 * Exercises NetworkWrapper's procedures only through SQL CALL statements, with each test on a
 * fresh in-memory H2 database loaded from three scripts. The call helper builds the CALL and
 * returns the first result column, and number and ids unwrap the NUMBER and SdoNumberArray
 * results. The wrapper keeps its maps across tests, so dropMaps drops every listed map after each
 * one. loadTestNet builds TESTNET, writes it to tables, drops it from memory and reads it back, so
 * the analyses run on a map loaded from the database and assertPath checks the paths they return.
 */
package oracle.spatial.type;

import static org.junit.Assert.*;

import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oracle.spatial.geometry.JGeometry;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;

import org.h2.tools.RunScript;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * NetworkWrapper's procedures called through SQL on H2, as the database calls them, after 004's schema and seed and
 * 008's alias script. The analyses run on TESTNET, written and read back through the wrapper: directed, nodes 1-6,
 * links (id: start->end cost) 1: 1->2 1, 2: 2->3 1, 3: 1->3 3, 4: 3->4 1, 5: 2->4 4, 6: 4->5 2; node 6 stands alone.
 */
public class NetworkWrapperTest {

    /**
     * Gives each test its own database name (type008_1, type008_2, ...): with DB_CLOSE_DELAY=-1 a
     * database outlives its connection, so a reused name would start with the tables an earlier
     * test left.
     */
    private static int db;
    private Connection conn;

    @Before
    public void database() throws Exception {
        // The property must be set before getConnection below, which asks for an Oracle-style URL.
        // DEFAULT_CONNECTION=TRUE lets Java code running inside H2 reach this session through
        // jdbc:default:connection.
        System.setProperty("stubs.db.url", "jdbc:h2:mem:type008_" + (++db)
                           + ";MODE=Oracle;DEFAULT_CONNECTION=TRUE;DB_CLOSE_DELAY=-1");
        conn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:net");
        // The order matters: the network tables, then their seed rows, then the type script, which
        // declares the NETWORK_WRAPPER procedures the tests call.
        for (String script : new String[] {"/oracle/spatial/network/schema.sql", "/oracle/spatial/network/data.sql",
                                           "/oracle/spatial/type/schema.sql"})
            RunScript.execute(conn, new InputStreamReader(NetworkWrapper.class.getResourceAsStream(script), "UTF-8"));
    }

    /** Drops the maps a test left: the wrapper's maps are shared by the whole VM. */
    @After
    public void dropMaps() throws SQLException {
        // listMaps joins the names with ", " or returns null when there are none. For example,
        // "SF_NET, TESTNET" gives two dropMap calls, while null gives none.
        String maps = (String) call("listMaps");
        for (String map : maps == null ? new String[0] : maps.split(", "))
            call("dropMap", map);
        // The connection is closed only after the drops, since they run through it.
        conn.close();
    }

    /** CALL NETWORK_WRAPPER.procedure(args), Integers and Doubles bound as NUMBER; the result or null. */
    private Object call(String procedure, Object... args) throws SQLException {
        // For call("dropMap", "testnet") this builds "CALL NETWORK_WRAPPER.dropMap(?)". With no
        // arguments it builds "CALL NETWORK_WRAPPER.listMaps()".
        StringBuilder sql = new StringBuilder("CALL NETWORK_WRAPPER.").append(procedure).append('(');
        for (int i = 0; i < args.length; i++)
            sql.append(i == 0 ? "?" : ", ?");
        try (PreparedStatement ps = conn.prepareStatement(sql.append(')').toString())) {
            // Parameters are 1-based. Only Integer and Double become NUMBER; null, String,
            // SdoNumberArray and SdoGeometry are bound as they are.
            for (int i = 0; i < args.length; i++)
                ps.setObject(i + 1, args[i] instanceof Integer ? new NUMBER((Integer) args[i])
                                    : args[i] instanceof Double ? new NUMBER((Double) args[i]) : args[i]);
            try (ResultSet rs = ps.executeQuery()) {
                // No row gives null; only the first column of the first row is read.
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    private int number(String procedure, Object... args) throws SQLException {
        // A procedure that returns null makes intValue throw NullPointerException here, so use
        // call directly where null is possible.
        return ((NUMBER) call(procedure, args)).intValue();
    }

    private int[] ids(String procedure, Object... args) throws SQLException {
        SdoNumberArray a = (SdoNumberArray) call(procedure, args);
        // A null array is read as no ids rather than failing.
        int[] ids = new int[a == null ? 0 : a.length()];
        for (int i = 0; i < ids.length; i++)
            ids[i] = a.getElement(i).intValue();
        return ids;
    }

    private void createLogicalMap(String name, String directed) throws SQLException {
        call("createLogicalNetwork", name, 1, directed, null, null, null, null, null, null, "FALSE");
    }

    /**
     * Each row is {link id, start node, end node, cost}, so {5, 2, 4, 4} is link 5 from node 2 to
     * node 4 at cost 4.
     */
    private static final int[][] TESTNET_LINKS = {{1, 1, 2, 1}, {2, 2, 3, 1}, {3, 1, 3, 3}, {4, 3, 4, 1}, {5, 2, 4, 4}, {6, 4, 5, 2}};

    /** TESTNET created, written, dropped and read back updatable, as a map is loaded for analysis. */
    private void loadTestNet() throws SQLException {
        createLogicalMap("testnet", "TRUE");
        // Node 6 gets no link, which makes it the second component and the unreachable node in the
        // tests below.
        for (int node = 1; node <= 6; node++)
            call("addNode", "testnet", node);
        for (int[] link : TESTNET_LINKS)
            call("addLink", "testnet", link[0], null, link[1], link[2], (double) link[3]);
        // Writing and then dropping means readMap must rebuild TESTNET from its tables; the "TRUE"
        // passed to readMap asks for an updatable map.
        call("writeMap", "testnet");
        call("dropMap", "testnet");
        call("readMap", "testnet", "TRUE");
    }

    /**
     * Expects a query that returns one row whose first column is a number, such as COUNT(*).
     */
    private int count(String sql, Object... binds) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < binds.length; i++)
                ps.setObject(i + 1, binds[i]);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    /** The path reads back from the map with these ends, links in order and cost. */
    private void assertPath(int pathId, int start, int end, int[] links, double cost) throws SQLException {
        // Cost is compared within 1e-9; ids and link order must match exactly.
        assertEquals(start, number("getPathStartNodeId", "testnet", pathId));
        assertEquals(end, number("getPathEndNodeId", "testnet", pathId));
        assertArrayEquals(links, ids("getPathLinkIds", "testnet", pathId));
        assertEquals(cost, ((NUMBER) call("getPathCost", "testnet", pathId)).doubleValue(), 1e-9);
    }

    @Test
    public void mapsAreCreatedWrittenListedDroppedAndRead() throws SQLException {
        loadTestNet();
        assertEquals(6, count("SELECT COUNT(*) FROM TESTNET_NODE"));
        assertEquals(6, count("SELECT COUNT(*) FROM TESTNET_LINK"));
        // The new cost reaches TESTNET_LINK only after the next writeMap, as the count three lines
        // down shows.
        call("setLinkCost", "testnet", 5, 2.5);
        call("writeMap", "testnet");
        assertEquals(1, count("SELECT COUNT(*) FROM TESTNET_LINK WHERE LINK_ID = 5 AND COST = 2.5"));
        call("readMap", "sf_net", "FALSE");
        try {
            // The test expects the padded, mixed-case name to clash with the loaded sf_net, so map
            // names are matched after trimming and ignoring case.
            call("readMap", " SF_Net ", "FALSE");
            fail("a loaded map was read again");
        } catch (SQLException expected) {
            assertTrue(expected.getMessage().contains("a map by the same name already exists"));
        }
        // The order of listMaps is not asserted, so the names are sorted first.
        assertEquals(Arrays.asList("SF_NET", "TESTNET"), sorted((String) call("listMaps")));
        assertEquals(48530441, number("getMaxNodeId", "sf_net"));
        call("dropMap", "testnet");
        // With one map there is no separator, just the name.
        assertEquals("SF_NET", call("listMaps"));
        // TESTNET reads back with link 5 at cost 2.5, the value written above, not the seed cost
        // of 4.
        call("readMap", "testnet", 1, "FALSE");
        assertEquals(6, number("getMaxLinkId", "testnet"));
        assertEquals(2.5, ((NUMBER) call("getLinkCost", "testnet", 5)).doubleValue(), 0);
    }

    @Test
    public void aSecondMapIsNotReadUpdatable() throws SQLException {
        loadTestNet();
        try {
            // The test expects the rejection message to name TESTNET, the map already loaded
            // updatable.
            call("readMap", "sf_net", "TRUE");
            fail("a second map was read updatable");
        } catch (SQLException expected) {
            assertTrue(expected.getMessage().contains("TESTNET"));
        }
        // Shows that the failed read left TESTNET usable.
        call("writeMap", "testnet");
    }

    private static List<String> sorted(String maps) {
        // Arrays.asList is fixed-size, but sorting it in place is allowed.
        List<String> list = Arrays.asList(maps.split(", "));
        Collections.sort(list);
        return list;
    }

    @Test
    public void schemaIsValidatedAndReferenceConstraintsSwitched() throws SQLException {
        // A valid schema gives the string "TRUE"; after the column drop below, the result is a
        // message that names DURATION.
        assertEquals("TRUE", call("validateNetworkSchema", "sf_net"));
        conn.createStatement().execute("ALTER TABLE NYC_NET_LINK DROP COLUMN DURATION");
        assertTrue(((String) call("validateNetworkSchema", "nyc_net")).contains("DURATION"));
        String orphan = "INSERT INTO SF_NET_LINK (LINK_ID, START_NODE_ID, END_NODE_ID) VALUES (?, 1, 2)";
        // Each insert below uses a new LINK_ID (1, 2, 3), so only the reference constraints can
        // refuse it.
        call("createRefConstraints", "sf_net");
        try (PreparedStatement ps = conn.prepareStatement(orphan)) {
            ps.setInt(1, 1);
            ps.executeUpdate();
            fail("a link to no node was let in");
        } catch (SQLException expected) {
        }
        // While the constraints are disabled the orphan row goes in. enableRefConstraints is then
        // expected to succeed even with link 2 still present, and to block new orphans again.
        call("disableRefConstraints", "sf_net");
        try (PreparedStatement ps = conn.prepareStatement(orphan)) {
            ps.setInt(1, 2);
            assertEquals(1, ps.executeUpdate());
        }
        call("enableRefConstraints", "sf_net");
        try (PreparedStatement ps = conn.prepareStatement(orphan)) {
            ps.setInt(1, 3);
            ps.executeUpdate();
            fail("a link to no node was let in");
        } catch (SQLException expected) {
        }
    }

    @Test
    public void pathsAreAddedReadSetWrittenAndDeleted() throws SQLException {
        loadTestNet();
        // TESTNET is directed, so from node 1 the path ends at node 4 by links 1, 2 and 4.
        int astar = number("shortestPath", "testnet", 1, 4, null);
        int[] nearest = ids("nearestNeighbors", "testnet", 1, 2, null);
        call("addPath", "testnet", astar);
        // addPaths takes the two nearest-neighbor paths as one SdoNumberArray.
        call("addPaths", "testnet", new SdoNumberArray(new NUMBER[] {new NUMBER(nearest[0]), new NUMBER(nearest[1])}));
        call("setPathName", "testnet", astar, "one to four");
        assertEquals("one to four", call("getPathName", "testnet", astar));
        // Links 1 (1->2), 2 (2->3) and 4 (3->4) visit nodes 1, 2, 3 and 4.
        assertArrayEquals(new int[] {1, 2, 3, 4}, ids("getPathNodeIds", "testnet", astar));
        call("writeMap", "testnet");
        // There are three paths (astar plus two neighbors), and astar's three links give three
        // TESTNET_PLINK rows.
        assertEquals(3, count("SELECT COUNT(*) FROM TESTNET_PATH"));
        assertEquals(3, count("SELECT COUNT(*) FROM TESTNET_PLINK WHERE PATH_ID = ?", astar));
        call("deletePath", "testnet", astar);
        call("writeMap", "testnet");
        assertEquals(2, count("SELECT COUNT(*) FROM TESTNET_PATH"));
    }

    @Test
    public void shortestPathByAStarAndDijkstraReadsBack() throws SQLException {
        loadTestNet();
        int astar = number("shortestPath", "testnet", 1, 4, null);
        int dijkstra = number("shortestPathDijkstra", "testnet", 1, 4, null);
        assertNotEquals(astar, dijkstra);
        // The cost is 1+1+1=3, which beats 1->3->4 at 3+1=4 and 1->2->4 at 1+4=5. The two
        // algorithms return the same route under different path ids.
        assertPath(astar, 1, 4, new int[] {1, 2, 4}, 3);
        assertPath(dijkstra, 1, 4, new int[] {1, 2, 4}, 3);
        // No link leaves node 5, so there is no path and the result is null.
        assertNull(call("shortestPath", "testnet", 5, 1, null));
    }

    @Test
    public void pathSetsReadBack() throws SQLException {
        loadTestNet();
        // Three paths are expected in order of rising cost: 3 (links 1, 2, 4), 4 (links 3, 4) and
        // 5 (links 1, 5).
        int[] all = ids("allPaths", "testnet", 1, 4, 10, 100.0, 3, null);
        assertPath(all[0], 1, 4, new int[] {1, 2, 4}, 3);
        assertPath(all[1], 1, 4, new int[] {3, 4}, 4);
        assertPath(all[2], 1, 4, new int[] {1, 5}, 5);
        // There is one path to each node reachable from node 1 (2, 3, 4 and 5). The fourth path
        // ends at node 5 at a cost of 3+2=5.
        int[] fromOne = ids("shortestPaths", "testnet", 1);
        assertEquals(4, fromOne.length);
        assertPath(fromOne[3], 1, 5, new int[] {1, 2, 4, 6}, 5);
        // Nodes 2, 3 and 4 cost 1, 2 and 3, so a cost limit of 3.0 includes node 4 and excludes
        // node 5, which costs 5.
        int[] within = ids("withinCost", "testnet", 1, 3.0, null);
        assertEquals(3, within.length);
        assertPath(within[2], 1, 4, new int[] {1, 2, 4}, 3);
        // The two nearest are node 2 at cost 1 and node 3 at cost 2.
        int[] nearest = ids("nearestNeighbors", "testnet", 1, 2, null);
        assertPath(nearest[0], 1, 2, new int[] {1}, 1);
        assertPath(nearest[1], 1, 3, new int[] {1, 2}, 2);
    }

    @Test
    public void reachabilityFollowsLinkDirection() throws SQLException {
        loadTestNet();
        assertEquals("TRUE", call("isReachable", "testnet", 1, 5, null));
        // The links only lead away from node 1, so node 5 cannot reach it.
        assertEquals("FALSE", call("isReachable", "testnet", 5, 1, null));
        int[] reachable = ids("findReachableNodes", "testnet", 2, null);
        Arrays.sort(reachable);
        assertArrayEquals(new int[] {3, 4, 5}, reachable);
        int[] reaching = ids("findReachingNodes", "testnet", 3, null);
        Arrays.sort(reaching);
        assertArrayEquals(new int[] {1, 2}, reaching);
        // An isolated node gives null, not an empty array, so ids reads that as no ids.
        assertNull(call("findReachableNodes", "testnet", 6, null));
    }

    @Test
    public void tspPathVisitsTheNodes() throws SQLException {
        loadTestNet();
        SdoNumberArray stops = new SdoNumberArray(new NUMBER[] {new NUMBER(1), new NUMBER(5), new NUMBER(3)});
        // The stops are 1, 5 and 3. The expected tour 1->2->3->4->5 passes node 3 on its way to
        // node 5, at a cost of 5.
        int tour = number("tspPath", "testnet", stops, "FALSE", "TRUE", null);
        assertPath(tour, 1, 5, new int[] {1, 2, 4, 6}, 5);
    }

    @Test
    public void componentsAndSpanningTree() throws SQLException {
        loadTestNet();
        // Nodes 1 to 5 form one component and node 6 forms the other.
        assertEquals(2, number("findConnectedComponents", "testnet"));
        assertNotEquals(number("getNodeComponentNo", "testnet", 1), number("getNodeComponentNo", "testnet", 6));
        // Links 1, 2, 4 and 6 (costs 1, 1, 1, 2) join nodes 1 to 5. Link 3 (cost 3) and link 5
        // (cost 4) would each close a cycle.
        int[] tree = ids("mcstLinkArray", "testnet");
        Arrays.sort(tree);
        assertArrayEquals(new int[] {1, 2, 4, 6}, tree);
    }

    @Test
    public void nodesAreAddedReadAndDeleted() throws SQLException {
        createLogicalMap("nodes", "TRUE");
        // The map was created as "nodes"; using "NODES" here relies on case-free map names.
        call("addNode", "NODES", 1);
        // Judging by the asserts below, the extra arguments are the name "B", external network id
        // 7 and external node id 70.
        call("addNode", "nodes", 2, "B", 7, 70);
        call("addNode", "nodes", 3, 1.5, 2.5);
        assertEquals(3, number("getMaxNodeId", "nodes"));
        assertEquals("B", call("getNodeName", "nodes", 2));
        assertEquals(70, number("getNodeExternalNodeId", "nodes", 2));
        assertEquals(7, number("getNodeExternalNetworkId", "nodes", 2));
        assertNull(call("getNodeParentNodeId", "nodes", 2));
        call("addLink", "nodes", 1, null, 1, 2, 1.0);
        assertArrayEquals(new int[] {2}, ids("getNodeAdjacentNodeIds", "nodes", 1));
        // After the delete, any lookup of node 3 is expected to throw.
        call("deleteNode", "nodes", 3);
        try {
            call("getNodeName", "nodes", 3);
            fail("node 3 was deleted");
        } catch (SQLException expected) {
        }
    }

    @Test
    public void linksAreAddedReadSetAndDeleted() throws Exception {
        // Map names come back in upper case from listMaps, as with "LINKS" here.
        call("createSDONetwork", "links", 1, "FALSE", 0, 2, null, null, null, null, null, null, null, null, null, "FALSE");
        assertEquals("LINKS", call("listMaps"));
        call("addNode", "links", 1, 0.0, 0.0);
        call("addNode", "links", 2, 3.0, 4.0);
        call("addNode", "links", 3, 3.0, 0.0);
        JGeometry line = JGeometry.createLinearLineString(new double[] {0, 0, 3, 4}, 2, 0);
        // create is an instance method, so a throwaway SdoGeometry wraps the STRUCT that
        // JGeometry.store makes.
        call("addLink", "links", 1, "L1", 1, 2, new SdoGeometry().create(JGeometry.store(line, conn), 0), 5.0);
        call("addLink", "links", 2, "L2", 2, 3, 4.0);
        assertEquals(5.0, ((NUMBER) call("getLinkCost", "links", 1)).doubleValue(), 0);
        assertEquals(2, number("getLinkEndNodeId", "links", 1));
        SdoGeometry g = (SdoGeometry) call("getLinkGeometry", "links", 1);
        // The stored line's ordinates must round-trip unchanged through the wrapper.
        assertArrayEquals(new double[] {0, 0, 3, 4}, JGeometry.load((STRUCT) g.toDatum(conn)).getOrdinatesArray(), 0);
        assertNull(call("getLinkParentLinkId", "links", 2));
        // Link 2 now runs from node 2 to node 1, so node 1 touches links 1 and 2 until link 1 is
        // deleted.
        call("setLinkEndNode", "links", 2, 1);
        assertArrayEquals(new int[] {1, 2}, ids("getNodeIncidentLinkIds", "links", 1));
        call("deleteLink", "links", 1);
        assertArrayEquals(new int[] {2}, ids("getNodeIncidentLinkIds", "links", 1));
    }
}
