package oracle.spatial.rdf.server;

/**
 * State shared by the SQL builders of GenerateQuery while one pattern is translated.
 */
public class SQLGenContext {
    /** Name (alias) of the source of triples */
    String srcTabName;
    /** URI to value id */
    URIset URImap;
    /** Literal to value id */
    LiteralSet litMap;
    /** Variables of the pattern and their columns */
    VariableSet varMap;
    /** Number of triple patterns joined so far, which names the next alias */
    int nTriples;
}
