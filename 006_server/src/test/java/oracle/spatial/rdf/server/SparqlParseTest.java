package oracle.spatial.rdf.server;

import static org.junit.Assert.*;

import java.io.Reader;
import java.util.HashMap;

import org.junit.Test;

public class SparqlParseTest {

    private static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    private static final String XSD = "http://www.w3.org/2001/XMLSchema#";

    private static ASTTripleAtom atom(ASTInput in, int triple, int pos) {
        return ((ASTTripleAtom[]) in.getTriples().elementAt(triple))[pos];
    }

    @Test
    public void atomForms() throws ParseException {
        sparqlParse p = new sparqlParse((Reader) null);
        HashMap ns = new HashMap();
        ns.put("", "http://example.org/");
        ns.put("rdf", RDF);
        ns.put("xsd", XSD);
        ASTInput in = (ASTInput) p.parse(
            "(?s rdf:type :Person) (?s <http://example.org/age> -4.50)"
            + " (?s :name \"Ann \\\"A\\\"\") (?s :name \"Anna\"@de-AT)"
            + " (?s :code \"7\"^^xsd:int) (?s :nick \"An\"@en^^<http://example.org/t>)", ns);

        assertEquals(6, in.getNTriples());
        assertEquals(1, in.getNVars());
        // the triple nodes are the ones GenerateQuery joins (id 2), each with its three atoms
        assertEquals(2, ((SimpleNode) in.jjtGetChild(0)).id);
        assertEquals(3, in.jjtGetChild(0).jjtGetNumChildren());

        assertEquals(ASTTripleAtom.ATOM_TYPE_VAR, atom(in, 0, 0).type);
        assertEquals("s", atom(in, 0, 0).name);
        assertEquals(ASTTripleAtom.ATOM_TYPE_URI, atom(in, 0, 1).type);
        assertEquals(RDF + "type", atom(in, 0, 1).name);
        assertEquals("http://example.org/Person", atom(in, 0, 2).name);
        assertEquals("http://example.org/age", atom(in, 1, 1).name);

        ASTTripleAtom num = atom(in, 1, 2);
        assertEquals(ASTTripleAtom.ATOM_TYPE_LITERAL_NUMERIC, num.type);
        assertEquals("-4.50", num.name);
        assertEquals(XSD + "decimal", num.litType);

        assertEquals(ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_PLAIN, atom(in, 2, 2).type);
        assertEquals("Ann \"A\"", atom(in, 2, 2).name);
        assertEquals(ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_LANG, atom(in, 3, 2).type);
        assertEquals("de-AT", atom(in, 3, 2).litLang);
        assertEquals(ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_TYPED, atom(in, 4, 2).type);
        assertEquals(XSD + "int", atom(in, 4, 2).litType);
        assertEquals(ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_LANG_TYPED, atom(in, 5, 2).type);

        assertTrue(sparqlParse.URIs.set.containsKey("http://example.org/nick"));
        assertTrue(sparqlParse.literals.set.containsKey(num));
    }

    @Test
    public void variablesAndTheirPositions() throws ParseException {
        sparqlParse p = new sparqlParse((Reader) null);
        p.parse("(?x rdfs:subClassOf ?y) (?y ?p ?z)", null);
        VariableSet v = sparqlParse.variables;
        assertEquals(4, v.size());
        assertEquals("x", v.getNameByIndex(0));
        assertEquals("p", v.getNameByIndex(2));
        // ?y is an object first, then a subject; only ?z is never subject nor predicate
        assertFalse(v.getMaybeLiteralByName("y"));
        assertFalse(v.getMaybeLiteralByName("p"));
        assertTrue(v.getMaybeLiteralByIndex(3));

        // each parse starts a new variable set; the URIs accumulate per parser
        ASTInput c = (ASTInput) p.parse("(rdf:type rdf:type rdf:Property)", null);
        assertEquals(0, c.getNVars());
        assertEquals(0, sparqlParse.variables.size());
        assertTrue(sparqlParse.URIs.set.containsKey("http://www.w3.org/2000/01/rdf-schema#subClassOf"));
        new sparqlParse((Reader) null);
        assertTrue(sparqlParse.URIs.set.isEmpty());
    }

    @Test
    public void errors() {
        sparqlParse p = new sparqlParse((Reader) null);
        try {
            p.parse("(?x foaf:name ?n)", null);
            fail();
        } catch (ParseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("'foaf'"));
        }
        try {
            p.parse("(?x rdf:type)", null);
            fail();
        } catch (ParseException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Encountered \")\" at line 1, column 13."));
        }
    }
}
