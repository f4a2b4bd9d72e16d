package oracle.spatial.rdf.server;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Maps URIs to value ids held as strings. A null value means the URI is not resolved yet.
 */
public class URIset {

    protected HashMap set = new HashMap();

    public void put(String uri) {
	if (!set.containsKey(uri))
	    set.put(uri, null);
    }

    public String get(String uri) {
	return (String) set.get(uri);
    }

    /** Looks up the id of every unresolved URI; unknown URIs stay unresolved. */
    public void resolve(Connection conn) throws SQLException {
	for (Iterator iter = set.keySet().iterator(); iter.hasNext();) {
	    String uri = (String) iter.next();
	    if (set.get(uri) == null)
		set.put(uri, call(conn, "{ call rdf_apis_internal.lookup_uri(?, ?) }", uri));
	}
    }

    /** Looks up the URI, creating its value when it is not there yet. */
    public void create(Connection conn, String uri) throws SQLException {
	set.put(uri, call(conn, "{ call rdf_apis_internal.lookup_create_uri(?, ?) }", uri));
    }

    public String getOrCreate(Connection conn, String uri) throws SQLException {
	if (get(uri) == null)
	    create(conn, uri);
	return get(uri);
    }

    /** Runs a lookup procedure; its OUT id (0 or less: not found) as a string, or null */
    private static String call(Connection conn, String sql, String uri) throws SQLException {
	CallableStatement store = conn.prepareCall(sql);
	try {
	    store.setString(1, uri);
	    store.registerOutParameter(2, Types.NUMERIC, 0);
	    store.execute();
	    long id = store.getLong(2);
	    return id > 0 ? Long.toString(id) : null;
	}
	finally {
	    store.close();
	}
    }

    public String toString() {
	String str = "";
	for (Iterator iter = set.keySet().iterator(); iter.hasNext();) {
	    Object name = iter.next();
	    str += name + " -> " + set.get(name) + "\n";
	}
	return str;
    }
}
