/*
 * Builds one SQL query from a SPARQL parse tree by collecting WITH, SELECT, FROM and WHERE
 * fragments in four vectors and joining them in buildSQLQuery. buildJoin_LINK walks the tree and
 * records each variable's column in the shared SQLGenContext. buildJoin_VALUE reads those mappings
 * to add output columns and value-table joins, so it must run after the link pass. Static helpers
 * build the model union and a subquery of RDF-namespace _n value IDs.
 */
package oracle.spatial.rdf.server;

import java.util.Vector;

/*
* This class generates a SQL query from a parse tree
*/

public class GenerateQuery {

    /**
     * Fragments stay in call order; buildSQLQuery joins them without reordering, and the add*
     * methods append to the same vectors.
     */
    Vector withVec ;
    Vector selectVec ;
    Vector fromVec ;
    Vector whereVec ;
    /**
     * When true the query starts with SELECT DISTINCT.
     */
    protected boolean distinct;

    GenerateQuery() {
        withVec = new Vector() ;
        selectVec = new Vector() ;
        fromVec = new Vector() ;
        whereVec = new Vector() ;
        distinct = false;
    }

    // Adds a source table alias and its join conditions for each triple pattern in the tree
    public void buildJoin_LINK(SQLGenContext sc, SimpleNode node) {
        
        // node id 2 is a triple pattern
        if (node.id == sparqlParseTreeConstants.JJTTRIPLE) {

            // Aliases follow triple order in the tree, t0, t1 and so on; the counter lives in the
            // context, so repeated calls keep counting.
            int tnum = (sc.nTriples++);
            String t = "t" + tnum ;
            String qnodes[] = { "START_NODE_ID", "P_VALUE_ID", "CANON_END_NODE_ID" } ;

            for (int i = 0 ; i < 3 ; i++) {
                ASTTripleAtom a = (ASTTripleAtom) node.jjtGetChild(i);
                switch (a.type) {
                case ASTTripleAtom.ATOM_TYPE_VAR:
                    // The first occurrence of a variable defines its column, and each later
                    // occurrence becomes an equality join; for example, ?x as subject of t0 and
                    // then of t1 adds t1.START_NODE_ID = t0.START_NODE_ID.
                    String joinedWith = sc.varMap.getMappingByName(a.name) ;
                    if (joinedWith == null) {
                        // Joins go through the canonical object column, while the exact mapping
                        // records END_NODE_ID, which buildJoin_VALUE uses for variables that may
                        // be literals.
                        String mapping = t + "." + qnodes[i] ;
                        sc.varMap.addMapping(a.name, mapping);
                        if (i==2) { // i.e. object
                            sc.varMap.addExactMapping(a.name, t + ".END_NODE_ID");
                        } else {
                            sc.varMap.addExactMapping(a.name, mapping);
                        }
                    } else {
                        whereVec.add(t + "." + qnodes[i] + " = " + joinedWith) ;
                    }
                    break;
                case ASTTripleAtom.ATOM_TYPE_URI:
                    // URIs and literals are bound to value IDs already held in the context maps;
                    // the literal map is keyed by the atom itself, so it relies on ASTTripleAtom
                    // equality.
                    String vid = sc.URImap.get(a.name);
                    whereVec.add(t + "." + qnodes[i] + " = " + vid);
                    break;
                case ASTTripleAtom.ATOM_TYPE_LITERAL_NUMERIC:
                case ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_PLAIN:
                case ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_LANG:
                case ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_TYPED:
                case ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_LANG_TYPED:
                    String vid2 = sc.litMap.get(a);
                    whereVec.add(t + "." + qnodes[i] + " = " + vid2);
                    break;
                }
            }

            ASTTripleAtom ncg = (ASTTripleAtom) node.jjtGetChild(1);
            fromVec.add(sc.srcTabName + " " + t) ;

        } else {
            int n = node.jjtGetNumChildren();
            for (int i = 0; i < n; i++) {
                buildJoin_LINK(sc, (SimpleNode) (node.jjtGetChild(i)));
            }
        }
    }

    // Adds the VALUE$ columns of the requested variable positions to the query
    public void buildJoin_VALUE(SQLGenContext sc, int srcVars[]) {
        // An empty wanted list, or no variables at all, gives a count query; a null list with no
        // variables selects the single constant null.
        if (srcVars!=null && (srcVars.length == 0 || sc.varMap.size() == 0)) {
            selectVec.add("COUNT(*)");
            return;
        }

        if (sc.varMap.size() == 0) {
            selectVec.add("null");
            return;
        }
        
        // srcVars lists wanted column positions in ascending order, and null means all. Each
        // variable spans two positions (value and kind) or five when it may be a literal; for
        // example, srcVars {0,3} on one maybe-literal variable selects its value at 0 and its
        // literal type at 3.
        int wantPos = 0;
        int actPos = 0;
        for (int v = 0; v < sc.varMap.size(); v++) {
            // Stops once every wanted position is used, so later variables get no join.
            if (srcVars!=null && wantPos >= srcVars.length) break;

            boolean any = false;
            String valAlias = "v" + v;
            // Maybe-literal variables join on their exact column, all others on their join column.
            String valID = sc.varMap.getMaybeLiteralByIndex(v) ?
                           sc.varMap.getExactMappingByIndex(v) :
                           sc.varMap.getMappingByIndex(v);

            if (srcVars==null || (wantPos < srcVars.length && (actPos == srcVars[wantPos]))) {
                selectVec.add(valAlias + ".VALUE_NAME.getURL()" + " \"" + sc.varMap.getNameByIndex(v) + "\"");
                any = true;
                wantPos++;
            }
            actPos++;
            if (srcVars==null || (wantPos < srcVars.length && (actPos == srcVars[wantPos]))) {
                String vn$RDFVTYP = sc.varMap.getNameByIndex(v) + "$RDFVTYP";
                String vtyp = valAlias + ".VALUE_TYPE";

                // Any VALUE_TYPE code other than UR or BN is reported as LIT.
                selectVec.add("CASE WHEN " + vtyp + " = 'UR' THEN '" + "URI" +
                        "'\n WHEN " + vtyp + " = 'BN' THEN '" + "BLN" +
                        "'\n ELSE '" + "LIT" + "'\nEND" + "\"" + vn$RDFVTYP + "\"");
                any = true;
                wantPos++;
            }
            actPos++;

            if (sc.varMap.getMaybeLiteralByIndex(v)) {
                if (srcVars==null || (wantPos < srcVars.length && (actPos == srcVars[wantPos]))) {
                    String vn$RDFCLOB = sc.varMap.getNameByIndex(v) + "$RDFCLOB";
                    selectVec.add(valAlias + ".LONG_VALUE " + "\"" + vn$RDFCLOB + "\"");
                    any = true;
                    wantPos++;
                }
                actPos++;
                if (srcVars==null || (wantPos < srcVars.length && (actPos == srcVars[wantPos]))) {
                    String vn$RDFLTYP = sc.varMap.getNameByIndex(v) + "$RDFLTYP";
                    selectVec.add(valAlias + ".LITERAL_TYPE " + " \"" + vn$RDFLTYP + "\"");
                    any = true;
                    wantPos++;
                }
                actPos++;
                if (srcVars==null || (wantPos < srcVars.length && (actPos == srcVars[wantPos]))) {
                    String vn$RDFLANG = sc.varMap.getNameByIndex(v) + "$RDFLANG";
                    selectVec.add(valAlias + ".LANGUAGE_TYPE " + "\"" + vn$RDFLANG + "\"");
                    any = true;
                    wantPos++;
                }
                actPos++;
            }

            // The value table is joined only for variables with at least one selected column,
            // using one alias v<index> each.
            if (any) {
                fromVec.add("MDSYS.RDF_VALUE$ " + valAlias);
                whereVec.add(valAlias + ".VALUE_ID = " + valID);
            }
        }
    }


    public String buildSQLQuery() {

        String query = "";

        if (withVec.size() > 0) {
            query += "WITH " + concatVec(withVec, ", ") + "\n" ;
        }

        if (distinct) {
            query += "SELECT DISTINCT " + concatVec(selectVec, ", ") + "\n";
        } else {
            query += "SELECT " + concatVec(selectVec, ", ") + "\n";
        }
        
        // FROM is always written, even when no source was added.
        query += "FROM " + concatVec(fromVec, ", ") + "\n" ;
        if (whereVec.size() > 0) {
            query += "WHERE " + concatVec(whereVec, " AND ") + "\n" ;
        }

        return query ;
    }

    /**
     * Elements must be Strings; an empty vector yields the empty string.
     */
    public static String concatVec(Vector vec, String separ) {
        String str = "";
        for (int i = 0; i < vec.size(); i++) {
            if (i > 0) { str = str + separ; }
            str = str + (String) vec.elementAt(i);
        }
        return str;
    }

    /**
     * Model tables are combined with UNION, which drops duplicate rows, and the index table is
     * then appended with UNION ALL. For example, models a, b and index i give (RDFM_A UNION
     * RDFM_B) UNION ALL RDFI_I, while both null give an empty string.
     */
    public static String resolveModels(String[] modNames, String indexName) {
        String ret = "";
        if (modNames!=null) {
            for (int i=0 ; i<modNames.length ; i++) {
                if (i>0) { ret += "UNION\n" ; }
                ret += "SELECT START_NODE_ID, P_VALUE_ID, CANON_END_NODE_ID, END_NODE_ID FROM \"MDSYS\".\"RDFM_" + identifierPart(modNames[i]) + "\"\n" ;
            }
        }
        if (indexName!=null) {
            if (modNames!=null && modNames.length>0) {
                ret = "(\n" + ret + ")\n" + "UNION ALL\n" ;
            }
            ret += "SELECT START_NODE_ID, P_VALUE_ID, CANON_END_NODE_ID, END_NODE_ID\n "
                  +"FROM  \"MDSYS\".\"RDFI_" + identifierPart(indexName) + "\"\n" ;
        }
        return ret ;
    }
    
    public static String selectCMP(String[] modNames) {
        String ret = "";
        
        // modNames must be non-null; an empty array gives a subquery that returns no rows.
        if (modNames.length == 0) {
            ret = ret + "SELECT VALUE_ID FROM MDSYS.RDF_VALUE$ WHERE 0 = 1";
        } else {
            // LIKE escapes the underscore, which would otherwise be a wildcard, as a prefix
            // filter; REGEXP_LIKE then requires only digits after it. The INTERSECT keeps IDs that
            // appear in any column of any listed model.
            ret = ret + "SELECT v.VALUE_ID FROM MDSYS.RDF_VALUE$ v\n"
                  + " WHERE v.VALUE_NAME.getURL() LIKE 'http://www.w3.org/1999/02/22-rdf-syntax-ns#\\_%' ESCAPE '\\'\n"
                  + " AND REGEXP_LIKE(v.VALUE_NAME.getURL(), '^http://www.w3.org/1999/02/22-rdf-syntax-ns#_[0-9]+$')\n"
                  + "INTERSECT\n"
                  + "(\n";
    
            for (int q = 0; q < modNames.length; q++) {
                String t = "\"MDSYS\".\"RDFM_" + identifierPart(modNames[q]) + "\"" ;
    
                if (q > 0) { ret += "UNION ALL\n"; }
                ret += "SELECT start_node_id FROM " + t + "\n"
                       + "UNION ALL\n"
                       + "SELECT p_value_id FROM " + t + "\n"
                       + "UNION ALL\n"
                       + "SELECT end_node_id FROM " + t + "\n";
            }
            ret += ")";
        }
        
        ret = ret + "\n";
        return ret ;
    }
    
    // Upper-cases a model or index name for use inside a quoted identifier;
    // quoted identifiers cannot contain double quotation marks or the null character
    private static String identifierPart(String name) {
        String upper = name.toUpperCase();
        if (upper.indexOf('"') >= 0 || upper.indexOf('\0') >= 0) {
            throw new IllegalArgumentException("Invalid model or index name: " + name);
        }
        return upper;
    }

    public void addWith(String s) {
        withVec.add(s);
    }
    
    public void addSelect(String s) {
        selectVec.add(s);
    }

    public void addFrom(String s) {
        fromVec.add(s);
    }
    
    public void addWhere(String s) {
        whereVec.add(s);
    }
}
