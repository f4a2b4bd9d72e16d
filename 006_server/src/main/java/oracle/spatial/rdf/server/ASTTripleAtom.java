/*
 * Represents one subject, predicate or object slot of a triple pattern, tagged with one of seven
 * kind codes and carrying a name plus, for literals, a language and a datatype. literalHasLang and
 * literalHasType decide which extra fields take part in equals, hashCode and toString.
 */
package oracle.spatial.rdf.server;

public class ASTTripleAtom extends SimpleNode {

    /**
     * One of the ATOM_TYPE_* codes below; numeric literals count as typed but never as having a
     * language.
     */
    public int type;

    public String name;
    
    // used only if type is ATOM_TYPE_LITERAL_*
    public String litLang ;
    public String litType ;

    public static final int ATOM_TYPE_VAR = 0;

    public static final int ATOM_TYPE_URI = 1;

    public static final int ATOM_TYPE_LITERAL_NUMERIC = 2;

    public static final int ATOM_TYPE_LITERAL_TEXT_PLAIN = 3;

    public static final int ATOM_TYPE_LITERAL_TEXT_LANG = 4;

    public static final int ATOM_TYPE_LITERAL_TEXT_TYPED = 5;

    public static final int ATOM_TYPE_LITERAL_TEXT_LANG_TYPED = 6;

    public ASTTripleAtom(int id) {
        super(id);
        this.type = ATOM_TYPE_VAR ;
        this.name = null ;
        this.litLang = null ;
        this.litType = null ;
    }

    /**
     * Fields keep Java defaults, so type is 0 (ATOM_TYPE_VAR) and the strings are null.
     */
    public ASTTripleAtom(sparqlParse sp, int id) {
        super(sp, id);
    }

    public boolean literalHasLang() {
        return type == ATOM_TYPE_LITERAL_TEXT_LANG || type == ATOM_TYPE_LITERAL_TEXT_LANG_TYPED;
    }

    public boolean literalHasType() {
        return type == ATOM_TYPE_LITERAL_TEXT_TYPED ||
               type == ATOM_TYPE_LITERAL_TEXT_LANG_TYPED ||
               type == ATOM_TYPE_LITERAL_NUMERIC;
    }

    /**
     * For example, lang true and typed false gives ATOM_TYPE_LITERAL_TEXT_LANG (4), and both false
     * gives ATOM_TYPE_LITERAL_TEXT_PLAIN (3).
     */
    public static int getTextLiteralType(boolean lang, boolean typed) {

        return (lang && typed) ? ATOM_TYPE_LITERAL_TEXT_LANG_TYPED :
               (lang ? ATOM_TYPE_LITERAL_TEXT_LANG :
               (typed ? ATOM_TYPE_LITERAL_TEXT_TYPED : ATOM_TYPE_LITERAL_TEXT_PLAIN));
    }

    public boolean equals(Object o) {
        if (!(o instanceof ASTTripleAtom)) {
            return false;
        }

        ASTTripleAtom ta = (ASTTripleAtom) o;
        if (type == ta.type && name.equals(ta.name)) {
            if (literalHasType()) {
                if (!litType.equals(ta.litType)) {
                    return false;
                }
            }
            if (literalHasLang()) {
                if (!litLang.equals(ta.litLang)) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    public int hashCode() {
        // XORs exactly the fields equals compares, so equal atoms hash alike.
        int hash = type ^ name.hashCode();
        if (literalHasType()) { hash ^= litType.hashCode(); }
        if (literalHasLang()) { hash ^= litLang.hashCode(); }
        return hash;
    }

    public String toString() {
        String ret = sparqlParseTreeConstants.jjtNodeName[this.id] + ": " + type + " \"" + name + "\"" ;
        if (literalHasLang()) { ret = ret + " (lang: " + litLang + ")"; }
        if (literalHasType()) { ret = ret + " (type: " + litType + ")"; }
        return ret ;
    }
    
}
