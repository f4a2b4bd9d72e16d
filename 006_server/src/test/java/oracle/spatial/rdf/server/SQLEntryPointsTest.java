/*
 * Calls the RDF_APIS_INTERNAL procedures and functions through JDBC on an in-memory H2 database in
 * Oracle mode. Each test gets its own database loaded from schema.sql and data.sql, plus an empty
 * index table, RDFI_FAM, shaped like the FAMILY model. It also gets a TEST rulebase and a CHECK
 * rulebase holding one rule. The inference tests go through infer and read the results back
 * through triples. The pattern tests pass namespaces() as prefix aliases and join the returned SQL
 * pieces before running them.
 */
package oracle.spatial.rdf.server;

import static org.junit.Assert.*;

import java.io.InputStreamReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.CLOB;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

import org.h2.tools.RunScript;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The entry points called through SQL on H2, over the shipped schema, RDFS rulebase and FAMILY model. */
public class SQLEntryPointsTest {

    private static final String EX = "<http://example.org/family#";
    /**
     * The counter gives each test a new database name, so rows from one test never reach another;
     * DB_CLOSE_DELAY=-1 keeps an in-memory H2 database alive after its connections close.
     */
    private static int db;
    private Connection conn;

    @Before
    public void database() throws Exception {
        // The H2 URL is set in the stubs.db.url property before connecting, and the Oracle thin
        // URL below is opened after it.
        System.setProperty("stubs.db.url", "jdbc:h2:mem:rdf006_" + (++db)
                           + ";MODE=Oracle;DEFAULT_CONNECTION=TRUE;DB_CLOSE_DELAY=-1");
        conn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:rdf");
        for (String script : new String[] { "schema.sql", "data.sql" })
            RunScript.execute(conn, new InputStreamReader(
                SQLEntryPoints.class.getResourceAsStream(script), "UTF-8"));
        Statement s = conn.createStatement();
        // The condition 0 = 1 copies the columns of the source table but none of its rows, which
        // gives an empty table of the same shape.
        s.execute("CREATE TABLE MDSYS.RDFI_FAM AS SELECT * FROM \"MDSYS\".\"RDFM_FAMILY\" WHERE 0 = 1");
        s.execute("CREATE TABLE MDSYS.RDFR_TEST AS SELECT * FROM MDSYS.RDFR_RDFS WHERE 0 = 1");
        PreparedStatement rule = conn.prepareStatement("INSERT INTO MDSYS.RDFR_TEST VALUES (?, ?, ?, ?)");
        // Each row holds a rule name, antecedents, filter and consequents, in that order, matching
        // the insert's four placeholders.
        String[][] rules = {
            // no variable in the consequent: one-shot
            { "ONCE", "(?S " + EX + "hasChild> ?O)", null, "(" + EX + "hasChild> rdf:type rdf:Property)" },
            // two consequents
            { "BOTH", "(?S " + EX + "hasChild> ?O)", null,
              "(?O " + EX + "hasParent> ?S) (?S rdf:type " + EX + "Adult>)" },
            // a filter over the variables' values
            { "AGE", "(?S " + EX + "age> ?A)", "CAST(A AS INT) < 18", "(?S rdf:type " + EX + "Minor>)" },
            // ?O may be a literal, and would be a subject
            { "LIT", "(?S ?P ?O)", null, "(?O rdf:type rdfs:Resource)" } };
        for (String[] r : rules) {
            for (int i = 0; i < 4; i++)
                rule.setString(i + 1, r[i]);
            rule.executeUpdate();
        }
        // The LIT rule is moved into its own rulebase, CHECK, and deleted from TEST. Its ?O can
        // match the literal 12, which would make every inference over TEST fail, as
        // literalAsSubjectRaises shows.
        s.execute("CREATE TABLE MDSYS.RDFR_CHECK AS SELECT * FROM MDSYS.RDFR_TEST WHERE RULE_NAME = 'LIT'");
        s.execute("DELETE FROM MDSYS.RDFR_TEST WHERE RULE_NAME = 'LIT'");
    }

    @After
    public void close() throws SQLException {
        conn.close();
    }

    private ARRAY strings(String... s) throws SQLException {
        return new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.RDF_VARCHARARRAY", conn), conn, s);
    }

    private void infer(String dest, String index, String... rulebases) throws SQLException {
        // With no index, DO_INFERENCE takes three arguments; otherwise UPDATE_INFERENCE also
        // receives the index name. The model is always FAMILY.
        CallableStatement cs = conn.prepareCall(index == null
            ? "{ call RDF_APIS_INTERNAL.DO_INFERENCE(?, ?, ?) }"
            : "{ call RDF_APIS_INTERNAL.UPDATE_INFERENCE(?, ?, ?, ?) }");
        cs.setObject(1, strings("family"));
        cs.setObject(2, strings(rulebases));
        cs.setString(3, dest);
        if (index != null)
            cs.setString(4, index);
        cs.execute();
        cs.close();
    }

    /** Rows of a rules index as "s p o" with local names (after '#'), literals as they are */
    private List<String> triples(String table) throws SQLException {
        // These are inner joins, so a row whose start, predicate or end id has no RDF_VALUE$ entry
        // is left out.
        ResultSet rs = conn.createStatement().executeQuery(
            "SELECT s.VALUE_NAME, p.VALUE_NAME, o.VALUE_NAME FROM " + table + " t, MDSYS.RDF_VALUE$ s,"
            + " MDSYS.RDF_VALUE$ p, MDSYS.RDF_VALUE$ o WHERE s.VALUE_ID = t.START_NODE_ID"
            + " AND p.VALUE_ID = t.P_VALUE_ID AND o.VALUE_ID = t.END_NODE_ID");
        List<String> rows = new ArrayList<String>();
        while (rs.next())
            rows.add(local(rs.getString(1)) + " " + local(rs.getString(2)) + " " + local(rs.getString(3)));
        return rows;
    }

    private static String local(String name) {
        // When there is no '#', indexOf gives -1 and the substring starts at 0. For example, "12"
        // stays "12", while "...family#bob" becomes "bob".
        return name.substring(name.indexOf('#') + 1);
    }

    @Test
    public void fullInference() throws SQLException {
        infer("MDSYS.RDFI_FAM", null, "RDFS", "TEST");
        List<String> rows = triples("MDSYS.RDFI_FAM");

        // rule chains: RDFS11 then RDFS9; RDFS2 then RDFS9; the filter rule
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList(
            "Mother subClassOf Person", "cathy type Person", "alice type Parent", "alice type Person",
            "bob type Person", "bob type Minor", "bob hasParent alice", "alice type Adult")));
        // axioms and the one-shot rule: once each; no triple twice
        assertEquals(1, rows.stream().filter("type range Class"::equals).count());
        // This checks that the one-shot rule's consequent, which has no variables, is written only
        // once.
        assertEquals(1, rows.stream().filter("hasChild type Property"::equals).count());
        assertEquals(rows.size(), rows.stream().distinct().count());
        // the container-membership axioms of rdf:_1 feed RDFS12 and then RDFS7
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList(
            "_1 type ContainerMembershipProperty", "_1 subPropertyOf member", "children member alice")));
        // RDFS3 and RDFS4B give types to URI objects only, not to the literal 12
        assertTrue(rows.contains("Person type Resource"));
        // The literal 12 must never appear as a subject.
        assertFalse(rows.toString(), rows.stream().anyMatch(r -> r.startsWith("12 ")));

        // a second run finds nothing new
        int n = rows.size();
        // Rerunning the same rulebases over the filled index must add no rows.
        infer("MDSYS.RDFI_FAM", null, "RDFS", "TEST");
        assertEquals(n, triples("MDSYS.RDFI_FAM").size());
    }

    @Test
    public void onlyNumberedContainerPropertiesGetAxioms() throws SQLException {
        Statement s = conn.createStatement();
        s.execute("INSERT INTO MDSYS.RDF_VALUE$ (VALUE_ID, VALUE_NAME, VALUE_TYPE) VALUES"
                  + " (21, 'http://www.w3.org/1999/02/22-rdf-syntax-ns#_first', 'UR')");
        // This triple uses rdf:_first as a container property. The assertions then show that only
        // the numbered property _1 gets the ContainerMembershipProperty axiom.
        s.execute("INSERT INTO \"MDSYS\".\"RDFM_FAMILY\" VALUES (18, 21, 17, 17)"); // children rdf:_first cathy
        infer("MDSYS.RDFI_FAM", null, "RDFS");
        List<String> rows = triples("MDSYS.RDFI_FAM");
        assertTrue(rows.toString(), rows.contains("_1 type ContainerMembershipProperty"));
        assertFalse(rows.toString(), rows.contains("_first type ContainerMembershipProperty"));
    }

    @Test
    public void literalAsSubjectRaises() throws SQLException {
        try {
            // CHECK holds only the LIT rule, so inference must fail with a message that names both
            // the rulebase and the rule.
            infer("MDSYS.RDFI_FAM", null, "CHECK");
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Rule CHECK-LIT infers a triple with a literal as its subject"));
        }
    }

    @Test
    public void badNamesAreRefused() throws SQLException {
        // One destination name has a statement appended to it and one rulebase name contains a
        // space. Both must be refused with a message containing "invalid".
        for (String[] args : new String[][] { { "MDSYS.RDFI_FAM; DROP TABLE X", "RDFS" }, { "MDSYS.RDFI_FAM", "RDFS X" } }) {
            try {
                infer(args[0], null, args[1]);
                fail();
            } catch (SQLException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("invalid"));
            }
        }
    }

    @Test
    public void incrementalInference() throws SQLException {
        // A full run fills RDFI_FAM first. The new triple, bob type Mother, is then the only thing
        // the incremental run has left to infer from.
        infer("MDSYS.RDFI_FAM", null, "RDFS");
        Statement s = conn.createStatement();
        s.execute("INSERT INTO \"MDSYS\".\"RDFM_FAMILY\" VALUES (16, 1, 10, 10)"); // bob type Mother
        s.execute("CREATE TABLE MDSYS.RDFI_NEW AS SELECT * FROM MDSYS.RDFI_FAM WHERE 0 = 1");

        // With "fam" given as the existing index, only one row comes back: what the index already
        // holds is not written to RDFI_NEW again.
        infer("MDSYS.RDFI_NEW", "fam", "RDFS");
        List<String> rows = triples("MDSYS.RDFI_NEW");
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("bob type Parent")));
        // what the index holds already (bob type Person, the axioms) is not inferred again
        assertEquals(rows.toString(), 1, rows.size());
    }

    private ARRAY namespaces() throws SQLException {
        StructDescriptor ns = StructDescriptor.createDescriptor("MDSYS.RDF_ALIAS", conn);
        // A null prefix and "fam" both map to the family namespace, so both ":age" and
        // "fam:Parent" expand.
        return new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.RDF_ALIASES", conn), conn, new STRUCT[] {
            new STRUCT(ns, conn, new Object[] { null, "http://example.org/family#" }),
            new STRUCT(ns, conn, new Object[] { "fam", "http://example.org/family#" }) });
    }

    /** TRANSLATE_QUERY_PATTERN(index, pattern, models, options, namespaces, limit, OUT sql, OUT vars) */
    private String[][] translate(ARRAY index, String pattern, int limit) throws SQLException {
        CallableStatement cs = conn.prepareCall(
            "{ call RDF_APIS_INTERNAL.TRANSLATE_QUERY_PATTERN(?, ?, ?, ?, ?, ?, ?, ?) }");
        // The options argument is passed as null; the limit is passed as given.
        Object[] args = { index, pattern, strings("FAMILY"), null, namespaces(), limit };
        for (int i = 0; i < args.length; i++)
            cs.setObject(i + 1, args[i]);
        cs.registerOutParameter(7, Types.ARRAY, "MDSYS.RDF_LONGVARCHARARRAY");
        cs.registerOutParameter(8, Types.ARRAY, "MDSYS.RDF_VARCHARARRAY");
        cs.execute();
        return new String[][] { (String[]) cs.getArray(7).getArray(), (String[]) cs.getArray(8).getArray() };
    }

    @Test
    public void translateQueryPattern() throws Exception {
        String pattern = "(?x rdf:type ?c) (?c rdfs:subClassOf fam:Parent) (?x :age ?a)";
        String[][] out = translate(null, pattern, 0);
        // Variable names come back without '?' and in order of first appearance.
        assertArrayEquals(new String[] { "x", "c", "a" }, out[1]);
        // the model has no cathy age: no match
        ResultSet rs = conn.createStatement().executeQuery(String.join("", out[0]));
        assertTrue(rs.next());
        assertEquals(0, rs.getInt(1));

        // value, kind of ?x; value and literal type of ?a (positions: x 0-1, c 2-3, a 4-8)
        conn.createStatement().execute("INSERT INTO \"MDSYS\".\"RDFM_FAMILY\" VALUES (17, 14, 20, 20)");
        ARRAY index = new ARRAY(ArrayDescriptor.createDescriptor("SYS.ODCINUMBERLIST", conn), conn,
                                new int[] { 1, 2, 5, 8 });
        // A limit of 5 still lets only the one matching row come back.
        rs = conn.createStatement().executeQuery(String.join("", translate(index, pattern, 5)[0]));
        assertTrue(rs.next());
        assertEquals("http://example.org/family#cathy", rs.getString("x"));
        assertEquals("URI", rs.getString("x$RDFVTYP"));
        assertEquals("12", rs.getString("a"));
        assertEquals("http://www.w3.org/2001/XMLSchema#decimal", rs.getString("a$RDFLTYP"));
        assertFalse(rs.next());
    }

    /** SQL of a whole number of 3990-character pieces comes back whole */
    @Test
    public void translatedSqlOfWholePieces() throws SQLException {
        // 7980 is exactly 2 × 3990, so the split ends on a piece boundary, and joining the pieces
        // must give back the same text with no piece lost or added.
        String sql = "x".repeat(7980);
        assertEquals(sql, String.join("", (String[]) SQLEntryPoints.chunkString(sql).getArray()));
    }

    @Test
    public void patternVariables() throws SQLException {
        ResultSet rs = conn.createStatement().executeQuery(
            "SELECT RDF_APIS_INTERNAL.GET_PATTERN_VARIABLES('(?s rdf:type ?c) (?c ?p ?s)') FROM DUAL");
        assertTrue(rs.next());
        assertArrayEquals(new String[] { "s", "c", "p" }, (Object[]) rs.getArray(1).getArray());
    }

    @Test
    public void expandPattern() throws Exception {
        // EXPAND_PATTERN(IN OUT pattern, IN OUT models, namespaces, OUT ids, OUT triples, OUT variables)
        CallableStatement cs = conn.prepareCall("{ call RDF_APIS_INTERNAL.EXPAND_PATTERN(?, ?, ?, ?, ?, ?) }");
        // The third triple's predicate and literal are not in the store. The ":" prefix resolves
        // through the null alias.
        cs.setString(1, "(?x rdf:type :Mother) (?x fam:age \"12\"^^xsd:decimal) (?x :name \"Cathy\"@en)");
        cs.registerOutParameter(1, Types.VARCHAR);
        cs.setString(2, "FAMILY");
        cs.registerOutParameter(2, Types.VARCHAR);
        cs.setObject(3, namespaces());
        cs.registerOutParameter(4, Types.ARRAY, "SYS.ODCINUMBERLIST");
        cs.registerOutParameter(5, Types.INTEGER);
        cs.registerOutParameter(6, Types.INTEGER);
        cs.execute();
        assertEquals("(?x <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://example.org/family#Mother>)"
                     + " (?x <http://example.org/family#age> \"12\"^^<http://www.w3.org/2001/XMLSchema#decimal>)"
                     + " (?x <http://example.org/family#name> \"Cathy\"@en)", cs.getString(1));
        // There are three ids per triple, in pattern order: 0 for each ?x, 1 for rdf:type, 10 for
        // Mother, 14 for age, 20 for the decimal 12, and -1 for name and "Cathy"@en.
        assertArrayEquals(new long[] { 0, 1, 10, 0, 14, 20, 0, -1, -1 }, ((ARRAY) cs.getArray(4)).getLongArray());
        assertEquals(3, cs.getInt(5));
        // There are 3 triples but only one distinct variable, ?x.
        assertEquals(1, cs.getInt(6));
    }

    @Test
    public void hashCLOB() throws SQLException {
        StringBuilder text = new StringBuilder();
        // Appends numbers until the text has at least 10000 characters, so it splits into three
        // pieces.
        for (int i = 0; text.length() < 10000; i++)
            text.append(i).append(' ');
        String t = text.toString();
        // The expected value starts from the constant seed and XORs in the String.hashCode of each
        // 4096-character piece: 0 to 4096, 4096 to 8192, and 8192 to the end, which is the shorter
        // last piece.
        int expected = 0x9e3779b9 ^ t.substring(0, 4096).hashCode() ^ t.substring(4096, 8192).hashCode()
                       ^ t.substring(8192).hashCode();

        PreparedStatement ps = conn.prepareStatement("SELECT RDF_APIS_INTERNAL.HASH_CLOB(?) FROM DUAL");
        ps.setObject(1, new CLOB(t));
        ResultSet rs = ps.executeQuery();
        assertTrue(rs.next());
        assertEquals(expected, rs.getInt(1));
    }
}
