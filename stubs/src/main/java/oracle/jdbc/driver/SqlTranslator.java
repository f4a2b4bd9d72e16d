// Part of the stand-in JDBC driver (see OracleDriver; stubs/README.md): the one place where SQL the project issues
// and H2 cannot run as written is translated for H2, or answered in Java. Every SQL text the driver's connections
// and statements receive (prepareStatement, prepareCall, nativeSQL, execute*, addBatch) passes through here first.
package oracle.jdbc.driver;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Rules, each part's in a static block of its own below. Rewrites run in the order they are added, each over the
 * text the previous one left. Answers are looked up on the statement's text as the project wrote it, before any
 * rewrite; the first that matches answers the statement and H2 never sees it. Patterns are case-insensitive and
 * DOTALL. List each rule in stubs/README.md.
 */
public final class SqlTranslator {
    /** Runs a statement in Java instead of H2. */
    public interface Answer {
        /**
         * @param conn  the statement's connection (the stand-in's proxy over H2)
         * @param binds the values set on the statement, by bind index (1-based; element 0 unused); an answer puts
         *              OUT values (oracle.sql classes or plain Java values) into the slots of their index
         * @return the rows of a query, or null
         */
        ResultSet answer(Connection conn, Object[] binds) throws SQLException;
    }

    /** An answer that also reads the statement's text: the match of its rule's pattern (its groups). */
    public interface TextAnswer {
        ResultSet answer(MatchResult statement, Connection conn, Object[] binds) throws SQLException;
    }

    private static final List<Function<String, String>> REWRITES = new ArrayList<>();
    private static final List<Pattern> ANSWER_PATTERNS = new ArrayList<>();
    private static final List<TextAnswer> ANSWERS = new ArrayList<>();

    private SqlTranslator() {}

    /** Replaces every match of {@code regex} by {@code replacement} ($1 for groups, as Matcher.replaceAll). */
    static void rewrite(String regex, String replacement) {
        Pattern p = compile(regex);
        REWRITES.add(sql -> p.matcher(sql).replaceAll(replacement));
    }

    /** Replaces every match of {@code regex} by what {@code replacer} makes of it. */
    static void rewrite(String regex, Function<MatchResult, String> replacer) {
        Pattern p = compile(regex);
        REWRITES.add(sql -> p.matcher(sql).replaceAll(r -> Matcher.quoteReplacement(replacer.apply(r))));
    }

    /** Statements whose whole text (trimmed) matches {@code regex} are run by {@code answer}. */
    static void answer(String regex, Answer answer) {
        answer(regex, (statement, conn, binds) -> answer.answer(conn, binds));
    }

    /** Statements whose whole text (trimmed) matches {@code regex} are run by {@code answer}, which sees the match. */
    static void answer(String regex, TextAnswer answer) {
        ANSWER_PATTERNS.add(compile(regex));
        ANSWERS.add(answer);
    }

    private static Pattern compile(String regex) {
        return Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    /** The text H2 runs for {@code sql}. */
    public static String translate(String sql) {
        for (Function<String, String> r : REWRITES)
            sql = r.apply(sql);
        return sql;
    }

    /** The answer for {@code sql}, or null when H2 runs it. */
    public static Answer answerFor(String sql) {
        for (int i = 0; i < ANSWERS.size(); i++) {
            Matcher m = ANSWER_PATTERNS.get(i).matcher(sql.trim());
            if (m.matches()) {
                TextAnswer answer = ANSWERS.get(i);
                MatchResult statement = m.toMatchResult();
                return (conn, binds) -> answer.answer(statement, conn, binds);
            }
        }
        return null;
    }

    /**
     * For the parts' blocks: {@code { [? =] call <name>(?, ...) }} for the function aliases whose names match
     * {@code name} runs the alias's Java method (its EXTERNAL_NAME in INFORMATION_SCHEMA.ROUTINES) as the database
     * runs a Java stored procedure with OUT parameters: an array parameter gets a one-element array holding its bind,
     * and element 0 comes back as that bind's OUT value; a result is bind 1. H2's CALL hands back neither. As in a call
     * H2 runs, the method's default connection is the caller's.
     */
    static void javaCall(String name) {
        answer("\\{?\\s*(\\?\\s*=\\s*)?call\\s+(" + name + ")\\s*\\(([\\s?,]*)\\)\\s*\\}?", SqlTranslator::callJava);
    }

    private static ResultSet callJava(MatchResult statement, Connection conn, Object[] binds) throws SQLException {
        String[] alias = statement.group(2).toUpperCase().split("\\.");
        String external;
        try (PreparedStatement ps = conn.prepareStatement("SELECT EXTERNAL_NAME FROM INFORMATION_SCHEMA.ROUTINES"
                + " WHERE ROUTINE_NAME = ? AND ROUTINE_SCHEMA = COALESCE(?, CURRENT_SCHEMA)")) {
            ps.setString(1, alias[alias.length - 1]);
            ps.setString(2, alias.length > 1 ? alias[alias.length - 2] : null);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next())
                    throw new SQLException("No function " + statement.group(2));
                external = rs.getString(1);
            }
        }
        int paren = external.indexOf('(') < 0 ? external.length() : external.indexOf('(');
        int dot = external.lastIndexOf('.', paren);
        String signature = external.substring(dot + 1);
        int first = statement.group(1) == null ? 1 : 2, argc = statement.group(3).replaceAll("[^?]", "").length();
        try {
            for (Method m : Class.forName(external.substring(0, dot)).getMethods()) {
                String params = Arrays.stream(m.getParameterTypes()).map(t -> t.isArray()
                    ? t.getComponentType().getName() + "[]" : t.getName()).collect(Collectors.joining(","));
                if (m.getParameterCount() != argc || !signature.equals(m.getName()) && !signature.equals(m.getName() + "(" + params + ")"))
                    continue;
                Object[] args = new Object[argc];
                Class<?>[] types = m.getParameterTypes();
                for (int i = 0; i < argc; i++) {
                    args[i] = binds[first + i];
                    if (types[i].isArray()) {
                        args[i] = Array.newInstance(types[i].getComponentType(), 1);
                        if (binds[first + i] != null)
                            Array.set(args[i], 0, binds[first + i]);
                    }
                }
                // the method's default connection is the caller's, as inside a call H2 runs
                Connection previous = org.h2.Driver.load().connect("jdbc:default:connection", new Properties());
                org.h2.Driver.setDefaultConnection(conn.unwrap(Connection.class));
                Object result;
                try {
                    result = m.invoke(null, args);
                } finally {
                    org.h2.Driver.setDefaultConnection(previous);
                }
                if (first == 2)
                    binds[1] = result;
                for (int i = 0; i < argc; i++)
                    if (types[i].isArray())
                        binds[first + i] = Array.get(args[i], 0);
                return null;
            }
        } catch (ClassNotFoundException | IllegalAccessException e) {
            throw new SQLException(e);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof SQLException ? (SQLException) e.getCause() : new SQLException(e.getCause());
        }
        throw new SQLException("No method " + external + " with " + argc + " parameters");
    }

    // ---- 002_geocoder ----
    // Geometry functions: SpatialFunctions, declared by 002's schema.sql.
    static {
        // :n binds of the road, POI and batch geocode statements (Road, POI, ThinClientGeocoder) as ? in order.
        rewrite("^.*\\b(?:GC_ROAD|GC_POI|sdo_gcdr\\.).*$", m -> m.group().replaceAll(":\\d+", "?"));
        // ReverseGeocoder: SDO_NN(g, point(x, y), 'SDO_NUM_RES=n', k)='TRUE' with SDO_NN_DISTANCE(k) as the
        // distance to the nearest n geometries, nearest first.
        rewrite("^(.*)mdsys\\.SDO_NN_DISTANCE\\((\\d+)\\)(.*)SDO_NN\\((\\w+\\.geometry),\\s*mdsys\\.sdo_geometry\\(\\s*2001\\s*,"
                + "[^,]*,\\s*mdsys\\.sdo_point_type\\(([^,]+),([^,]+),\\s*null\\s*\\)\\s*,\\s*null\\s*,\\s*null\\s*\\)\\s*,"
                + "\\s*'SDO_NUM_RES=(\\d+)'\\s*,\\s*\\2\\s*\\)\\s*=\\s*'TRUE'(.*)$",
                "$1SDO_NN_DISTANCE_TO($4, $5, $6)$3 1=1 $8 fetch first $7 rows only");
        // Attribute paths of SDO_GEOMETRY columns (Road, ReverseGeocoder).
        rewrite("(\\w+\\.geometry)\\.sdo_ordinates", "SDO_ORDINATES($1)");
        rewrite("(\\w+\\.geometry)\\.sdo_point\\.([xyz])", "SDO_POINT_ORDINATE($1, '$2')");
        // CountryProfileList: the dictionary views, over H2's INFORMATION_SCHEMA (owner = schema).
        rewrite("^select count\\(1\\) from user_tables where table_name=",
                "select count(1) from information_schema.tables where table_schema = current_schema and table_name=");
        rewrite("^select count\\(1\\) from all_indexes where owner=",
                "select count(1) from information_schema.indexes where index_schema=");
        // { call SDO_GCDR.<procedure>(?, ...) }: the procedures of 002's schema.sql that answer in an IN OUT
        // argument (SQLParserStub[])
        javaCall("SDO_GCDR\\.\\w+");
    }

    // ---- 003_georaster ----
    // The functions named here are 003's aliases (schema.sql) over GeoRasterFunctions.
    static {
        // JGeoRaster.checkXSchema, isIndexSRID: SELECT UNIQUE
        rewrite("\\bselect\\s+unique\\b", "select distinct");
        // JGeoRaster (prepared, never run): the block row through the SDO_RASTER constructor, with an empty BLOB
        rewrite("\\bVALUES\\s*\\(\\s*MDSYS\\.SDO_RASTER\\s*\\(([^()]*),\\s*EMPTY_BLOB\\(\\)\\s*\\)\\s*\\)", "VALUES ($1, X'')");
        // JGeoRaster.storeTile: the block row inserted with an empty BLOB, RETURNING its SDO_RASTER INTO bind 7
        answer("begin\\s+INSERT\\s+INTO\\s+(\\S+)\\s+VALUES\\s*\\((?:\\s*\\?\\s*,){6}\\s*EMPTY_BLOB\\(\\)\\s*\\)\\s+"
            + "RETURNING\\s+MDSYS\\.SDO_RASTER\\s*\\([^)]*\\)\\s+INTO\\s+\\?\\s*;\\s*end;", GeoRasterFunctions::insertBlock);
        // JGeoRaster.getRasterSubset_*: the PL/SQL block around sdo_geor.getRasterSubset, into a call of SDO_GEOR.GETRASTERSUBSET
        rewrite("declare\\s+gr\\s+sdo_georaster;\\s*lb\\s+blob;\\s*begin\\s*dbms_lob\\.createtemporary\\(lb,\\s*true\\);\\s*"
            + "select\\s+(\\w+)\\s+into\\s+gr\\s+from\\s+(\\S+)\\s+a\\s+where\\s+a\\.\\w+\\.rasterid\\s*=\\s*(-?\\d+)\\s+and\\s+"
            + "UPPER\\(a\\.\\w+\\.rasterdatatable\\)\\s*=\\s*('[^']*');\\s*sdo_geor\\.getRasterSubset\\(gr,\\s*(-?\\d+),\\s*"
            + "sdo_number_array\\((-?\\d+),(-?\\d+),(-?\\d+),(-?\\d+)\\),\\s*(null|'[^']*'),\\s*lb\\s*(?:,\\s*('[^']*'))?\\s*\\);"
            + "\\s*\\?\\s*:=\\s*lb;\\s*end;", m -> "? = CALL SDO_GEOR.GETRASTERSUBSET('" + m.group(2) + "', '" + m.group(1)
            + "', " + m.group(3) + ", " + m.group(4) + ", " + m.group(5) + ", " + m.group(6) + ", " + m.group(7) + ", "
            + m.group(8) + ", " + m.group(9) + ", " + m.group(10) + ", " + (m.group(11) == null ? "NULL" : m.group(11)) + ")");
        // JGeoRaster.loadMetadata: attribute paths of an SDO_GEORASTER column
        rewrite("\\b(geortb\\.\\w+)\\.metadata\\.getClobVal\\(\\)", "GEOR_METADATA($1)");
        rewrite("\\b(geortb\\.\\w+)\\.(rasterid|rasterdatatable)\\b", "GEOR_$2($1)");
        // {? = call GEOR_<entry point>(?, ...)}: the Java entry points with IN OUT (array) arguments
        javaCall("GEOR_\\w+");
    }

    // ---- 004_network ----
    static {
        // NetworkManager.enable/disableRefConstraints: H2 switches the foreign keys of a table as a whole
        rewrite("^\\s*ALTER\\s+TABLE\\s+(\\S+)\\s+ENABLE\\s+CONSTRAINT\\s+\\S+\\s*$", "ALTER TABLE $1 SET REFERENTIAL_INTEGRITY TRUE");
        rewrite("^\\s*ALTER\\s+TABLE\\s+(\\S+)\\s+DISABLE\\s+CONSTRAINT\\s+\\S+\\s*$", "ALTER TABLE $1 SET REFERENTIAL_INTEGRITY FALSE");
        // NetworkManager.writeNetwork's tables of a new network: an SDO_GEOMETRY column is a JAVA_OBJECT (the STRUCT)
        rewrite("^\\s*CREATE\\s+TABLE\\b.*$", m -> m.group().replaceAll("(?i)\\b(MDSYS\\.)?SDO_GEOMETRY\\b", "JAVA_OBJECT"));
    }

    // ---- 006_server ----
    static {
        // DBMS_ASSERT's name checks (also 003's statement): the name back, or an error
        String name = "\\s*(\"[^\"\\x00]+\"|[A-Za-z][\\w$#]*)\\s*";
        sqlNameCheck("SIMPLE", name);
        sqlNameCheck("QUALIFIED", name + "(\\." + name + ")*(@" + name + "(\\." + name + ")*)?");
        // the RDF packages' routines are the aliases of schemas RDF_APIS and RDF_APIS_INTERNAL (006's schema.sql)
        rewrite("\\bMDSYS\\.(RDF_APIS(?:_INTERNAL)?)\\.", "$1.");
        // the entry points with OUT (array) arguments
        javaCall("RDF_APIS_INTERNAL\\.(?:TRANSLATE_QUERY_PATTERN|EXPAND_PATTERN)");
        // RDF_VALUE$.VALUE_NAME is a plain VARCHAR2 column here: its getURL() is the column
        rewrite("\\.VALUE_NAME\\.getURL\\(\\)", ".VALUE_NAME");
        // INSERT ALL WHEN c THEN INTO t VALUES(v) ... <query>, all into one table t:
        // INSERT INTO t WITH ALL_ROWS AS (<query>) SELECT v FROM ALL_ROWS WHERE c UNION ALL ...
        rewrite("^\\s*INSERT\\s+ALL\\b(?:\\s*/\\*.*?\\*/)?(.*)$", m -> {
            Matcher b = compile("\\s*WHEN\\s+(.*?)\\s+THEN\\s+INTO\\s+(\\S+)\\s+VALUES\\s*\\(([^)]*)\\)").matcher(m.group(1));
            String into = null, selects = "";
            int end = 0;
            while (b.find(end) && b.start() == end) {
                into = b.group(2);
                selects += (end == 0 ? "" : "\nUNION ALL\n") + "SELECT " + b.group(3) + " FROM ALL_ROWS WHERE " + b.group(1);
                end = b.end();
            }
            return "INSERT INTO " + into + "\nWITH ALL_ROWS AS (" + m.group(1).substring(end) + ")\n" + selects;
        });
    }

    /** SELECT SYS.DBMS_ASSERT.<kind>_SQL_NAME(?) FROM DUAL: the bound name, if it matches valid */
    private static void sqlNameCheck(String kind, String valid) {
        answer("SELECT\\s+SYS\\.DBMS_ASSERT\\." + kind + "_SQL_NAME\\s*\\(\\s*\\?\\s*\\)\\s+FROM\\s+DUAL", (conn, binds) -> {
            String value = binds[1] == null ? null : binds[1].toString();
            if (value == null || !value.matches(valid))
                throw new SQLException("invalid " + kind.toLowerCase() + " SQL name: " + value);
            org.h2.tools.SimpleResultSet rs = new org.h2.tools.SimpleResultSet();
            rs.addColumn("NAME", java.sql.Types.VARCHAR, 4000, 0);
            rs.addRow(value);
            return rs;
        });
    }

    // ---- 007_router ----
    static {
        // PartitionCache sizes its buffer by the largest partition BLOB; H2's OCTET_LENGTH gives its byte count.
        rewrite("\\bdbms_lob\\.getlength\\s*\\(", "OCTET_LENGTH(");
        // RouteResponseGenerator's two calls of the database package SDO_ROUTER_PARTITION.
        answer("\\{\\s*\\?\\s*=\\s*call\\s+SDO_ROUTER_PARTITION\\.get_geometry_info\\s*\\(\\s*\\?\\s*,\\s*\\?\\s*\\)\\s*\\}",
            SdoRouterPartition::getGeometryInfo);
        answer("\\{\\s*\\?\\s*=\\s*call\\s+SDO_ROUTER_PARTITION\\.get_edge_info\\s*\\(\\s*\\?\\s*,\\s*\\?\\s*,\\s*\\?\\s*\\)\\s*\\}",
            SdoRouterPartition::getEdgeInfo);
    }
}
