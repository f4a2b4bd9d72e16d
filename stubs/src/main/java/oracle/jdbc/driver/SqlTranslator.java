// Part of the stand-in JDBC driver (see OracleDriver; stubs/README.md): the one place where SQL the project issues
// and H2 cannot run as written is translated for H2, or answered in Java. Every SQL text the driver's connections
// and statements receive (prepareStatement, prepareCall, nativeSQL, execute*, addBatch) passes through here first.
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

    // ---- Generic rules (stand-in driver) ----
    static {
    }

    // ---- 001_elocation ----
    static {
    }

    // ---- 002_geocoder ----
    static {
    }

    // ---- 003_georaster ----
    // The functions named here are 003's aliases (schema.sql) over GeoRasterFunctions.
    static {
        // S9, S12: SELECT UNIQUE
        rewrite("\\bselect\\s+unique\\b", "select distinct");
        // S4 (prepared, never run): the block row through the SDO_RASTER constructor, with an empty BLOB
        rewrite("\\bVALUES\\s*\\(\\s*MDSYS\\.SDO_RASTER\\s*\\(([^()]*),\\s*EMPTY_BLOB\\(\\)\\s*\\)\\s*\\)", "VALUES ($1, X'')");
        // S5: the block row inserted with an empty BLOB, RETURNING its SDO_RASTER INTO bind 7
        answer("begin\\s+INSERT\\s+INTO\\s+(\\S+)\\s+VALUES\\s*\\((?:\\s*\\?\\s*,){6}\\s*EMPTY_BLOB\\(\\)\\s*\\)\\s+"
            + "RETURNING\\s+MDSYS\\.SDO_RASTER\\s*\\([^)]*\\)\\s+INTO\\s+\\?\\s*;\\s*end;", GeoRasterFunctions::insertBlock);
        // S7: the PL/SQL block around sdo_geor.getRasterSubset, into a call of SDO_GEOR.GETRASTERSUBSET
        rewrite("declare\\s+gr\\s+sdo_georaster;\\s*lb\\s+blob;\\s*begin\\s*dbms_lob\\.createtemporary\\(lb,\\s*true\\);\\s*"
            + "select\\s+(\\w+)\\s+into\\s+gr\\s+from\\s+(\\S+)\\s+a\\s+where\\s+a\\.\\w+\\.rasterid\\s*=\\s*(-?\\d+)\\s+and\\s+"
            + "UPPER\\(a\\.\\w+\\.rasterdatatable\\)\\s*=\\s*('[^']*');\\s*sdo_geor\\.getRasterSubset\\(gr,\\s*(-?\\d+),\\s*"
            + "sdo_number_array\\((-?\\d+),(-?\\d+),(-?\\d+),(-?\\d+)\\),\\s*(null|'[^']*'),\\s*lb\\s*(?:,\\s*('[^']*'))?\\s*\\);"
            + "\\s*\\?\\s*:=\\s*lb;\\s*end;", m -> "? = CALL SDO_GEOR.GETRASTERSUBSET('" + m.group(2) + "', '" + m.group(1)
            + "', " + m.group(3) + ", " + m.group(4) + ", " + m.group(5) + ", " + m.group(6) + ", " + m.group(7) + ", "
            + m.group(8) + ", " + m.group(9) + ", " + m.group(10) + ", " + (m.group(11) == null ? "NULL" : m.group(11)) + ")");
        // S10: attribute paths of an SDO_GEORASTER column
        rewrite("\\b(geortb\\.\\w+)\\.metadata\\.getClobVal\\(\\)", "GEOR_METADATA($1)");
        rewrite("\\b(geortb\\.\\w+)\\.(rasterid|rasterdatatable)\\b", "GEOR_$2($1)");
        // {? = call GEOR_<entry point>(?, ...)}: a Java entry point with IN OUT (array) arguments
        answer("\\{?\\s*\\?\\s*=\\s*call\\s+(GEOR_\\w+)\\s*\\(([\\s?,]*)\\)\\s*\\}?", GeoRasterFunctions::callJava);
    }

    // ---- 004_network ----
    static {
    }

    // ---- 005_editor ----
    static {
    }

    // ---- 006_server ----
    static {
    }

    // ---- 007_router ----
    static {
    }

    // ---- 008_type ----
    static {
    }
}
