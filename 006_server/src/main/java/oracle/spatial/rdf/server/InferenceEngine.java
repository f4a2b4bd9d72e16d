/*
 * Runs forward-chaining inference over RDF models. It loads and parses the rules of one or more
 * rulebases, resolves their URIs and literals to database IDs, writes axiom triples into the
 * destination table, then runs each rule's generated SQL until a full pass adds nothing. Both run
 * and update follow one fixed order: loadRules, resolveNames, createTransientTable,
 * generateSource, runRules. That order matters because rules need resolved IDs and the srcQuery
 * string before they can generate SQL. The URI and literal sets, srcQuery and the rdfsCMPAxioms
 * flag are shared state across these steps, and closeRules always runs in a finally block.
 */
package oracle.spatial.rdf.server;

import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

public class InferenceEngine {
    String[] models;
    String[] rulebases;
    String dest;

    Connection conn;

    // rules
    LinkedList axioms;
    LinkedList rules;

    URIset URIs;
    LiteralSet literals;

    String srcQuery;

    boolean rdfsCMPAxioms;

    InferenceEngine(String[] _models,
		    String[] _rulebases,
		    String _dest) throws SQLException {
 
	models = _models;
	rulebases = _rulebases;
	dest = _dest;

	// Uses the in-database (server-side) JDBC connection, so no host or credentials are given.
	conn = DriverManager.getConnection("jdbc:oracle:kprb:");

	// dest is later concatenated into SQL text in generateSource and insertAxioms, so it is
	// validated here; a rejected name makes the constructor throw.
	checkSqlName("SYS.DBMS_ASSERT.QUALIFIED_SQL_NAME", dest);

	rules = new LinkedList();
	axioms = new LinkedList();
	rdfsCMPAxioms = false;
    }

    private void checkSqlName(String assertion, String name)
	    throws SQLException {
	PreparedStatement stmt = null;
	ResultSet rset = null;
	try {
	    // Only the name is bound; the assertion function name is concatenated. The selected value
	    // is never read, because running the function is the whole check.
	    stmt = conn.prepareStatement("SELECT " + assertion + "(?) FROM DUAL");
	    stmt.setString(1, name);
	    rset = stmt.executeQuery();
	    rset.next();
	}
	finally {
	    if (rset != null) rset.close();
	    if (stmt != null) stmt.close();
	}
    }

    public void run() throws SQLException, RDFException, ParseException {
	try {
	    loadRules();
	    resolveNames();
	    createTransientTable();
	    generateSource(null);
	    runRules();
	}
	finally {
	    closeRules();
	}
    }

    /**
     * Same sequence as run, except that idTableName is passed to GenerateQuery.resolveModels when
     * the source query is built.
     */
    public void update(String idTableName)
	    throws SQLException, RDFException,
		   ParseException
    {
	try {
	    loadRules();
	    resolveNames();
	    createTransientTable();
	    generateSource(idTableName);
	    runRules();
	}
	finally {
	    closeRules();
	}
    }

    public void loadRules() throws SQLException,
				    RDFException,
				    ParseException
    {
	PreparedStatement stmt = null;
	ResultSet rset = null;
	Rule rule;

	sparqlParse parser = new sparqlParse((Reader) null);
	String query = "";

	try {
	    for (int i = 0; i < rulebases.length; i++) {
		checkSqlName("SYS.DBMS_ASSERT.SIMPLE_SQL_NAME", rulebases[i]);
		if (i > 0)
		    query += "\nUNION ALL\n";
		// Each rulebase adds one SELECT that prefixes its rule names with the bound rulebase name.
		// For example, rule RDFS12 of rulebase RDFS becomes "RDFS-RDFS12", which is the name
		// tested below.
		query += "SELECT ? || '-' || rule_name name, " +
		    "consequents, antecedents, filter\n" +
		    "FROM MDSYS.RDFR_" + rulebases[i];
	    }

	    // filter out duplicate rules
	    query = "SELECT MIN(NAME) NAME, consequents, antecedents, filter\n" +
		"FROM (" + query + ")\n" +
		"GROUP BY consequents, antecedents, filter";

	    stmt = conn.prepareStatement(query);
	    // Placeholders appear once per rulebase in loop order, so parameter i+1 is the name of
	    // rulebase i.
	    for (int i = 0; i < rulebases.length; i++) {
		stmt.setString(i + 1, rulebases[i]);
	    }
	    rset = stmt.executeQuery();


	    while (rset.next()) {
		rule = new Rule(rset);
		rule.parse(parser);
		if (rule.type == Rule.TYPE_AXIOM) {
		    axioms.add(rule);
		} else {
		    rules.add(rule);
		}
		// Rule RDFS12 of rulebase RDFS turns on the container-membership (liN) axioms.
		if (rule.name.equals("RDFS-RDFS12"))
		    rdfsCMPAxioms = true;
	    }
	    // Read from sparqlParse's static fields once every rule has been parsed.
	    URIs = sparqlParse.URIs;
	    literals = sparqlParse.literals;
	}
	finally {
	    if (rset != null) rset.close();
	    if (stmt != null) stmt.close();
	}  
    }

    public void resolveNames() throws SQLException {
	ListIterator iter;

	// Registers the five URIs that addCMPAxioms looks up, so they are resolved together with the
	// rest.
	if (rdfsCMPAxioms) {
	    URIs.put("http://www.w3.org/1999/02/22-rdf-syntax-ns#type");
	    URIs.put("http://www.w3.org/2000/01/rdf-schema#domain");
	    URIs.put("http://www.w3.org/2000/01/rdf-schema#range");
	    URIs.put("http://www.w3.org/2000/01/rdf-schema#Resource");
	    URIs.put("http://www.w3.org/2000/01/rdf-schema#ContainerMembershipProperty");
	}

	// The sets are resolved before the rules, because each rule resolves against these same sets.
	URIs.resolve(conn);
	literals.resolve(conn);

	iter = rules.listIterator();
	while (iter.hasNext())
	    ((Rule) iter.next()).resolve(conn, URIs, literals);

	iter = axioms.listIterator();
	while (iter.hasNext())
	    ((Rule) iter.next()).resolve(conn, URIs, literals);
    }

    public void runRules() throws SQLException, RDFException {
	SQLGenContext context = new SQLGenContext();
	ListIterator iterRules;

	// Axioms go into dest first; srcQuery reads from dest, so the rules see them.
	runAxioms();

	context.srcTabName = "BASIC_TRIPLES";
	context.URImap = URIs;
	context.litMap = literals;

	iterRules = rules.listIterator();
	while (iterRules.hasNext()) {
	    Rule rule = (Rule) iterRules.next();

	    // Ignored rules are removed for good, so they are neither run nor closed later.
	    if (rule.ignore) {
		iterRules.remove();
		continue;
	    }

	    rule.generateSQL(context, conn, srcQuery, dest);
	}

	// repeat until a full pass infers nothing new
	int n = 0;
	int i = 0;
	// i forces at least one pass; after that the loop repeats only while the previous pass
	// inserted rows (n > 0).
	while (i == 0 || n > 0) {
	    n = 0;
	    iterRules = rules.listIterator();
	    while (iterRules.hasNext()) {
		Rule rule = (Rule) iterRules.next();
		int n1;

		n1 = rule.run();
		conn.commit();
		n += n1;

		if (n1 > 0) {
		    // When a productive rule has liN references, the matching container-membership axioms
		    // are built, filtered against the source and inserted. has_liN is then cleared so
		    // later passes do not rebuild them.
		    if (rdfsCMPAxioms && rule.has_liN) {
			// This local set shadows the axioms field and holds IDTriple rows only.
			HashSet axioms = new HashSet();
			addCMPAxioms(axioms, rule.liN_refs);
			filterAxioms(axioms);
			insertAxioms(axioms);
			rule.has_liN = false;
		    }
		    // A one-shot rule is closed and dropped after its first run that inserts rows; a run
		    // that inserts nothing keeps it in the list.
		    if (rule.type == Rule.TYPE_ONESHOT) {
			rule.close();
			iterRules.remove();
		    }
		}
	    }
	    i = 1;
	}
    }

    void closeRules() throws SQLException {
	ListIterator iterRules;

	if (rules == null)
	    return;

	iterRules = rules.listIterator();
	while (iterRules.hasNext()) {
	    Rule rule = (Rule) iterRules.next();

	    rule.close();
	}
    }

    void generateSource(String idTableName)
	    throws SQLException, RDFException {
	// Example: if resolveModels returns Q, srcQuery becomes Q, then "UNION ALL", then the SELECT
	// from dest. If it returns an empty string, srcQuery reads dest alone.
	srcQuery = GenerateQuery.resolveModels(models, idTableName);
	if (!"".equals(srcQuery)) {
	    srcQuery += "UNION ALL\n";
	}
	srcQuery += "SELECT start_node_id, p_value_id, canon_end_node_id, end_node_id\n" +
	    "FROM " + dest;
    }

    /**
     * Example: n = 3 gives "?, ?, ?"; any n of 1 or less gives "?".
     */
    String makeInList(int n) {
	String inList = "?";
	int i;
 
	for (i = 1; i < n; i++) {
	    inList += ", ?";
	}
 
	return inList;
    }   
 
    /**
     * Example: n = 2 and arity = 3 give "(?, ?, ?), (?, ?, ?)".
     */
    String makeInList(int n, int arity) {
	int i;
	String row = "(?";
 
	for (i = 1; i < arity; i++) {
	    row += ", ?";
	}
	row += ")";
	String inList = row;
	for (i = 1; i < n; i++) {
	    inList += ", " + row;
	}
 
	return inList;
    }

    void runAxioms() throws SQLException {
	// A HashSet collapses rows that IDTriple considers equal, so shared axioms are inserted once.
	HashSet rows = new HashSet();
	ListIterator iterRules = axioms.listIterator();
	while (iterRules.hasNext()) {
	    Rule rule = (Rule) iterRules.next();

	    IDTriple[] axioms = rule.getAxiomTriples(URIs, literals);
	    for (int i = 0; i < axioms.length; i++)
		rows.add(axioms[i]);

	    if (rdfsCMPAxioms && rule.has_liN) {
		addCMPAxioms(rows, rule.liN_refs);
		rule.has_liN = false;
	    }
	}

	// Each VALUE_ID returned by GenerateQuery.selectCMP(models) adds its three
	// container-membership axioms.
	if (rdfsCMPAxioms) {
	    Statement stmt = null;
	    ResultSet rset = null;
	    try {
		stmt = conn.createStatement();
		rset = stmt.executeQuery(GenerateQuery.selectCMP(models));
		while (rset.next())
		    addCMPAxioms(rows, rset.getString("VALUE_ID"));
	    }
	    finally {
		if (rset != null) rset.close();
		if (stmt != null) stmt.close();
	    }
	}
	filterAxioms(rows);
	insertAxioms(rows);
    }

    void filterAxioms(HashSet rows) throws SQLException {
	String query =
	    "SELECT start_node_id s, p_value_id p, canon_end_node_id co\n" +
	    "FROM (" + srcQuery + ")\n" +
	    "WHERE (start_node_id, p_value_id, canon_end_node_id) IN\n" +
		"(" + makeInList(rows.size(), 3) + ")";
 
	PreparedStatement stmt = null;
	ResultSet rset = null;
	int i;

	// Returns before preparing the statement, since an empty IN list cannot be bound.
	if (rows.isEmpty())
	    return;

	try {
	    stmt = conn.prepareStatement(query);
	    Iterator iter = rows.iterator();
	    IDTriple row;
	    i = 1;
	    // Binds three values per row in iteration order, matching the tuples built by
	    // makeInList(rows.size(), 3).
	    while (iter.hasNext()) {
		row = (IDTriple) iter.next();
		stmt.setLong(i++, row.s);
		stmt.setLong(i++, row.p);
		stmt.setLong(i++, row.co);
	    }
 
	    // drop triples that already exist in the source
	    row = new IDTriple();
	    rset = stmt.executeQuery();
	    while (rset.next()) {
		row.s = rset.getLong("S");
		row.p = rset.getLong("P");
		row.co = rset.getLong("CO");
		if (!rows.remove(row)) {
		}
	    }
	}
	finally {
	    if (rset != null) rset.close();
	    if (stmt != null) stmt.close();
	}
    }

    void insertAxioms(HashSet rows) throws SQLException {
	PreparedStatement stmt = null;

	if (rows.isEmpty())
	    return;

	try {
	    // Inserts one row per executeUpdate, writing o as well as the canonical object co.
	    stmt = conn.prepareStatement(
		"INSERT INTO " + dest +
		"(start_node_id, p_value_id, canon_end_node_id, end_node_id)" +
		" VALUES(?, ?, ?, ?)");
 
	    Iterator iter = rows.iterator();
	    IDTriple row;
	    while (iter.hasNext()) {
		row = (IDTriple) iter.next();
		stmt.setLong(1, row.s);
		stmt.setLong(2, row.p);
		stmt.setLong(3, row.co);
		stmt.setLong(4, row.o);
		stmt.executeUpdate();
	    }
	}
	finally {
	    if (stmt != null) stmt.close();
	}
    }

    void createTransientTable() throws SQLException { }

    /**
     * For the property liN, adds three triples: liN rdf:type rdfs:ContainerMembershipProperty, liN
     * rdfs:domain rdfs:Resource and liN rdfs:range rdfs:Resource. Positions 0 to 3 are filled with
     * IDs from URIs.getOrCreate, and positions 2 and 3 get the same ID.
     */
    public void addCMPAxioms(HashSet rows, String liN)
	    throws SQLException  
    {
	IDTriple row1 = new IDTriple();
	IDTriple row2 = new IDTriple();
	IDTriple row3 = new IDTriple();
	row1.set(0, liN);
	row2.set(0, liN);
	row3.set(0, liN);

	row1.set(1, URIs.getOrCreate(conn, "http://www.w3.org/1999/02/22-rdf-syntax-ns#type"));

	String cmpURI = URIs.getOrCreate(conn, "http://www.w3.org/2000/01/rdf-schema#ContainerMembershipProperty");
	row1.set(2, cmpURI);
	row1.set(3, cmpURI);

	row2.set(1, URIs.getOrCreate(conn, "http://www.w3.org/2000/01/rdf-schema#domain"));
	row3.set(1, URIs.getOrCreate(conn, "http://www.w3.org/2000/01/rdf-schema#range"));

	String resourceURI = URIs.getOrCreate(conn, "http://www.w3.org/2000/01/rdf-schema#Resource");
	row2.set(2, resourceURI);
	row2.set(3, resourceURI);
	row3.set(2, resourceURI);
	row3.set(3, resourceURI);

	rows.add(row1);
	rows.add(row2);
	rows.add(row3);
    }

    /**
     * Each element of v is cast to String and expanded by the single-name overload.
     */
    public void addCMPAxioms(HashSet rows, Vector v) throws SQLException {
	Iterator iter = v.iterator();
	String liN;
	while (iter.hasNext()) {
	    liN = (String) iter.next();
	    addCMPAxioms(rows, liN);
	}
    }

    public String toString() {
	String str = URIs.toString();

	for (int j = 0; j < 3; j++) {
	    str += "Axioms:\n";
	    ListIterator iter = axioms.listIterator();
	    while (iter.hasNext()) {
		Rule rule = (Rule) iter.next();
		str += rule.toString() + "\n";
	    }

	    str += "Rules:\n";
	    iter = rules.listIterator();
	    while (iter.hasNext()) {
		Rule rule = (Rule) iter.next();
		str += rule.toString() + "\n";
	    }
	}

	return str;
    }
}
