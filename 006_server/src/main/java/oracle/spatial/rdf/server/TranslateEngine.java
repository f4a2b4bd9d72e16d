package oracle.spatial.rdf.server;

import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

/**
 * Translates triple patterns into SQL over the models' triples (through the builders of
 * GenerateQuery), and lists and expands a pattern's terms.
 */
public class TranslateEngine {

    /** Most rows a translated query returns; 0 or less: no limit */
    int limit;

    public TranslateEngine() {
        this(0);
    }

    public TranslateEngine(int limit) {
        this.limit = limit;
    }

    /** Names of the pattern's variables (without '?'), in order of first appearance */
    public String[] getPatternVariables(String pattern) throws ParseException {
        new sparqlParse((Reader) null).parse(pattern, null);
        return names(sparqlParse.variables);
    }

    /**
     * Translates a pattern into one SQL query over the models' triples.
     * @param outPositions 0-based output columns wanted, ascending (see
     *        GenerateQuery.buildJoin_VALUE); empty: the query counts the matches
     * @param models model names
     * @param options not read
     * @param ns namespace prefix to IRI map
     * @param varsOut the variable names are put in the first element
     * @return SQL text
     */
    public String translateQueryPattern(int[] outPositions, String pattern, String[] models,
                                        String options, HashMap ns, String[][] varsOut)
        throws ParseException, SQLException, RDFException
    {
        String src = GenerateQuery.resolveModels(models, null);
        if ("".equals(src))
            throw new RDFException("No model given for the query pattern.");

        SQLGenContext ctx = new SQLGenContext();
        ASTInput tree = resolve(pattern, ns, ctx);
        GenerateQuery qb = new GenerateQuery();
        qb.addWith(ctx.srcTabName + " AS (\n" + src + ")\n");
        qb.buildJoin_LINK(ctx, tree);
        qb.buildJoin_VALUE(ctx, outPositions);
        if (limit > 0)
            qb.addWhere("ROWNUM <= " + limit);

        varsOut[0] = names(ctx.varMap);
        return qb.buildSQLQuery();
    }

    /**
     * Expands a pattern: its prefixed names become full IRIs.
     * @param pattern IN OUT: the pattern; on return the expanded pattern
     * @param objectName model name, not changed
     * @param ns namespace prefix to IRI map
     * @param nTriples the number of triples is put in the first element
     * @param size the number of variables is put in the first element
     * @return value id of each term, three per triple in pattern order: 0 for a variable,
     *         -1 for a constant not in the store
     */
    public long[] expandPattern(String[] pattern, String[] objectName, HashMap ns,
                                int[] nTriples, int[] size)
        throws ParseException, SQLException
    {
        SQLGenContext ctx = new SQLGenContext();
        Vector triples = resolve(pattern[0], ns, ctx).getTriples();
        long[] ids = new long[3 * triples.size()];
        String text = "";

        for (int i = 0; i < triples.size(); i++) {
            ASTTripleAtom[] atoms = (ASTTripleAtom[]) triples.elementAt(i);
            text += i > 0 ? " (" : "(";
            for (int j = 0; j < 3; j++) {
                ASTTripleAtom a = atoms[j];
                String id = null;
                if (a.type == ASTTripleAtom.ATOM_TYPE_VAR) {
                    text += "?" + a.name;
                    id = "0";
                } else if (a.type == ASTTripleAtom.ATOM_TYPE_URI) {
                    text += "<" + a.name + ">";
                    id = ctx.URImap.get(a.name);
                } else {
                    text += a.type == ASTTripleAtom.ATOM_TYPE_LITERAL_NUMERIC ? a.name :
                        "\"" + a.name.replace("\\", "\\\\").replace("\"", "\\\"") + "\"" +
                        (a.literalHasLang() ? "@" + a.litLang : "") +
                        (a.literalHasType() ? "^^<" + a.litType + ">" : "");
                    id = ctx.litMap.get(a);
                }
                text += j < 2 ? " " : ")";
                ids[3 * i + j] = id == null ? -1 : Long.parseLong(id);
            }
        }

        pattern[0] = text;
        nTriples[0] = triples.size();
        size[0] = ctx.varMap.size();
        return ids;
    }

    /** Parses the pattern into ctx and looks up the ids of its URIs and literals */
    private ASTInput resolve(String pattern, HashMap ns, SQLGenContext ctx)
        throws ParseException, SQLException
    {
        ASTInput tree = (ASTInput) new sparqlParse((Reader) null).parse(pattern, ns);
        ctx.srcTabName = "BASIC_TRIPLES";
        ctx.URImap = sparqlParse.URIs;
        ctx.litMap = sparqlParse.literals;
        ctx.varMap = sparqlParse.variables;

        Connection conn = DriverManager.getConnection("jdbc:oracle:kprb:");
        ctx.URImap.resolve(conn);
        ctx.litMap.resolve(conn);
        return tree;
    }

    private static String[] names(VariableSet vars) {
        String[] names = new String[vars.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = vars.getNameByIndex(i);
        return names;
    }
}
