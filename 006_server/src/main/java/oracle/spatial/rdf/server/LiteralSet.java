/*
 * Maps parsed literal atoms to database value IDs kept as strings: set holds the main ID and
 * setExact a second ID for the same atom. put registers an atom with a null ID. resolve then fills
 * in the IDs of literals that already exist, and createUnresolved creates the ones still null
 * through create.
 */
package oracle.spatial.rdf.server;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class LiteralSet {

    protected HashMap set;
    protected HashMap setExact;

    public LiteralSet() {
	set = new HashMap();
	setExact = new HashMap();
    }

    public void clear() {
	set.clear();
	setExact.clear();
    }

    public void put(ASTTripleAtom atom) {
	// The atom is mutated before being used as a key, so numeric literals are stored and looked up
	// as xsd:decimal.
	if (atom.type == ASTTripleAtom.ATOM_TYPE_LITERAL_NUMERIC) {
	    atom.litType = "http://www.w3.org/2001/XMLSchema#decimal";
	}
	set.put(atom, null);
    }

    public String get(ASTTripleAtom atom) {
	return (String) set.get(atom);
    }

    public String getExact(ASTTripleAtom atom) {
	return (String) setExact.get(atom);
    }

    public void resolve(Connection conn) throws SQLException {
	String call = "{ call MDSYS.RDF_APIS_INTERNAL.LOOKUP_LITERAL(?, ?, ?, ?, ?) }";

	// With no atoms, no statement is prepared.
	if (set.size() == 0)
	    return;

	int id;
	CallableStatement store = null;
	try {
	    Set keys = set.keySet();
	    for (Iterator iter = keys.iterator(); iter.hasNext();) {
		ASTTripleAtom atom = (ASTTripleAtom) iter.next();
		// A fresh CallableStatement is prepared for each atom, and the previous one is closed
		// first; the finally block closes the last.
		if (store != null) store.close();
		store = conn.prepareCall(call);
		store.setString(1, atom.name);
		// Type and language are passed only when the atom has them, and null otherwise.
		store.setString(2, atom.literalHasType() ?
			      atom.litType : null);
		store.setString(3, atom.literalHasLang() ?
			      atom.litLang : null);
		store.registerOutParameter(4, Types.NUMERIC, 0);
		store.registerOutParameter(5, Types.NUMERIC, 0);
		store.execute();
		id = store.getInt(4);
		// A non-positive ID leaves the value null, so createUnresolved will create the literal
		// later. The exact ID is stored only when both IDs are positive.
		if (id > 0) {
		    // This replaces the value of an existing key, which does not change the map's
		    // structure, so iterating keySet goes on normally.
		    set.put(atom, Integer.toString(id));
		    id = store.getInt(5);
		    if (id > 0)
			setExact.put(atom, Integer.toString(id));
		}
	    }
	}
	finally {
	    if (store != null) store.close();
	}
    }

    public void create(Connection conn, ASTTripleAtom atom)
	    throws SQLException {
	String call = "{ call rdf_apis_internal.lookup_create_literal(?, ?, ?, ?, ?, ?) }";
	long id;
	long exactId;
	CallableStatement store = null;
	try {
	    store = conn.prepareCall(call);
	    store.setString(1, atom.name);
	    store.setString(2, atom.literalHasType() ?
			      atom.litType : null);
	    store.setString(3, atom.literalHasLang() ?
			      atom.litLang : null);
	    store.registerOutParameter(4, Types.NUMERIC, 0);
	    store.registerOutParameter(5, Types.NUMERIC, 0);
	    store.registerOutParameter(6, Types.NUMERIC, 0);
	    store.execute();

	    id = store.getLong(4);
	    exactId = store.getLong(5);
	    // Unlike resolve, both returned IDs are stored without checking their sign.
	    set.put(atom, Long.toString(id));
	    setExact.put(atom, Long.toString(exactId));
	}
	finally {
	    if (store != null) store.close();
	}
    }

    public void createUnresolved(Connection conn)
	    throws SQLException {

	for (Iterator iter = set.keySet().iterator(); iter.hasNext();) {
	    ASTTripleAtom atom = (ASTTripleAtom) iter.next();
	    if (set.get(atom) == null)
		create(conn, atom);
	}
    }

    public String toString() {
	String str = "";
	for (Iterator iter = set.keySet().iterator(); iter.hasNext();) {
	    Object name = iter.next();
	    String value = (String) set.get(name);
	    str += name + " -> " + value + "\n";
	}
	return str;
    }
}
