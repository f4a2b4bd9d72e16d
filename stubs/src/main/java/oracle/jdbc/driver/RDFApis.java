// Stand-in for the database's own RDF packages RDF_APIS and RDF_APIS_INTERNAL that 006_server's rules engine
// calls through SQL, over H2's API (stubs/README.md).
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.h2.tools.SimpleResultSet;

/**
 * The database side of the RDF store on H2: the routines the engine calls through SQL
 * (RDF_APIS, RDF_APIS_INTERNAL), declared with CREATE ALIAS in 006's schema.sql. Values are the rows
 * of MDSYS.RDF_VALUE$: URIs have VALUE_TYPE 'UR', literals 'PL' (plain), 'PL@' (with a
 * language) or 'TL' (typed). A literal is its own canonical form, so both ids are the same.
 * A procedure gives its OUT parameter k as column k of the one row it returns (H2's form).
 */
public class RDFApis {

    /** RDF_APIS.raiseURIError: a rule would infer a triple with a literal as subject or predicate */
    public static long raiseURIError(String rule, int pos) throws SQLException {
	throw new SQLException("Rule " + rule + " infers a triple with a literal as its " +
			       (pos == 0 ? "subject" : "predicate") + ".");
    }

    /** RDF_APIS_INTERNAL.LOOKUP_URI(uri, OUT id): id 0 when the URI is not there */
    public static ResultSet lookupURI(Connection conn, String uri, Object id) throws SQLException {
	return outs(conn, uri, valueId(conn, uri, "UR", null, null, false));
    }

    /** RDF_APIS_INTERNAL.LOOKUP_CREATE_URI(uri, OUT id): creates the URI when it is not there */
    public static ResultSet lookupCreateURI(Connection conn, String uri, Object id) throws SQLException {
	return outs(conn, uri, valueId(conn, uri, "UR", null, null, true));
    }

    /** RDF_APIS_INTERNAL.LOOKUP_LITERAL(value, type, lang, OUT id, OUT exact_id): 0 when not there */
    public static ResultSet lookupLiteral(Connection conn, String value, String type, String lang,
					  Object id, Object exactId) throws SQLException {
	long v = valueId(conn, value, literalKind(type, lang), type, lang, false);
	return outs(conn, value, type, lang, v, v);
    }

    /** RDF_APIS_INTERNAL.LOOKUP_CREATE_LITERAL(value, type, lang, OUT id, OUT exact_id, OUT unused) */
    public static ResultSet lookupCreateLiteral(Connection conn, String value, String type, String lang,
						Object id, Object exactId, Object unused) throws SQLException {
	long v = valueId(conn, value, literalKind(type, lang), type, lang, true);
	return outs(conn, value, type, lang, v, v, 0L);
    }

    private static String literalKind(String type, String lang) {
	return type != null ? "TL" : lang != null ? "PL@" : "PL";
    }

    /** Id of the value (0: not there); create: insert it first when it is not there */
    private static long valueId(Connection conn, String name, String kind, String type, String lang,
				boolean create) throws SQLException {
	if (columnList(conn))
	    return 0;
	PreparedStatement find = conn.prepareStatement(
	    "SELECT VALUE_ID FROM MDSYS.RDF_VALUE$ WHERE VALUE_NAME = ? AND VALUE_TYPE = ?" +
	    " AND LITERAL_TYPE IS NOT DISTINCT FROM ? AND LANGUAGE_TYPE IS NOT DISTINCT FROM ?");
	try {
	    String[] row = { name, kind, type, lang };
	    for (int i = 0; i < 4; i++)
		find.setString(i + 1, row[i]);
	    ResultSet rs = find.executeQuery();
	    if (rs.next())
		return rs.getLong(1);
	    if (!create)
		return 0;
	    PreparedStatement insert = conn.prepareStatement(
		"INSERT INTO MDSYS.RDF_VALUE$ (VALUE_ID, VALUE_NAME, VALUE_TYPE, LITERAL_TYPE, LANGUAGE_TYPE)" +
		" VALUES (NEXT VALUE FOR MDSYS.RDF_VALUE_SEQ, ?, ?, ?, ?)");
	    for (int i = 0; i < 4; i++)
		insert.setString(i + 1, row[i]);
	    insert.executeUpdate();
	    insert.close();
	    return valueId(conn, name, kind, type, lang, false);
	}
	finally {
	    find.close();
	}
    }

    /** H2 calls a routine once with this connection to learn its result's columns */
    private static boolean columnList(Connection conn) throws SQLException {
	return conn.getMetaData().getURL().startsWith("jdbc:columnlist:");
    }

    /** One row of the given values, numbers as BIGINT columns */
    private static ResultSet outs(Connection conn, Object... values) throws SQLException {
	SimpleResultSet rs = new SimpleResultSet();
	for (int i = 0; i < values.length; i++)
	    rs.addColumn("P" + (i + 1), values[i] instanceof Long ? Types.BIGINT : Types.VARCHAR, 4000, 0);
	if (!columnList(conn))
	    rs.addRow(values);
	return rs;
    }
}
