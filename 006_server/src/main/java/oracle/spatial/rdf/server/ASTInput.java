package oracle.spatial.rdf.server;

import java.util.Vector;

/**
 * Root of a parsed pattern: holds its triples, each an ASTTripleAtom[3] of subject, predicate
 * and object, in the order they were written.
 */
public class ASTInput extends SimpleNode {

    /** Triples as ASTTripleAtom[3] */
    Vector tripleVec = new Vector();

    /** Number of distinct variables in the pattern */
    int nVars;

    public ASTInput(sparqlParse p, int id) {
        super(p, id);
    }

    public int getNVars() {
        return nVars;
    }

    public int getNTriples() {
        return tripleVec.size();
    }

    public Vector getTriples() {
        return tripleVec;
    }
}
