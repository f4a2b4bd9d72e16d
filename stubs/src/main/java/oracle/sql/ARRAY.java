// Stand-in for the database vendor's oracle.sql.ARRAY (not available here): a SQL collection value, kept as its
// elements (NUMBER, CHAR, STRUCT, ...). The descriptor's name tells the element kind (stubs/README.md).
package oracle.sql;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.Map;

/**
 * Keeps the collection as Datums converted one by one when built; the typed getters read that
 * array, nulls giving 0, and getArray chooses its element class from getBaseType, which falls back
 * on the elements' own kinds when the descriptor's name tells none.
 */
public class ARRAY extends Datum implements java.sql.Array {
    private static final long serialVersionUID = 1L;
    private final ArrayDescriptor descriptor;
    private final Datum[] elements;

    /**
     * @param elements String[], long[], int[], double[], float[], an array of Datums, numbers or strings, a
     *                 java.sql.Array, or null for no elements
     */
    public ARRAY(ArrayDescriptor descriptor, Connection conn, Object elements) throws SQLException {
        this.descriptor = descriptor;
        if (elements instanceof java.sql.Array)
            elements = ((java.sql.Array) elements).getArray();
        int n = elements == null ? 0 : java.lang.reflect.Array.getLength(elements);
        this.elements = new Datum[n];
        for (int i = 0; i < n; i++)
            this.elements[i] = Datum.of(java.lang.reflect.Array.get(elements, i));
    }

    public Datum[] getOracleArray() { return elements.clone(); }

    public double[] getDoubleArray() throws SQLException {
        double[] a = new double[elements.length];
        for (int i = 0; i < a.length; i++)
            a[i] = elements[i] == null ? 0 : elements[i].doubleValue();
        return a;
    }

    public int[] getIntArray() throws SQLException {
        int[] a = new int[elements.length];
        for (int i = 0; i < a.length; i++)
            a[i] = elements[i] == null ? 0 : elements[i].intValue();
        return a;
    }

    public long[] getLongArray() throws SQLException {
        long[] a = new long[elements.length];
        for (int i = 0; i < a.length; i++)
            a[i] = elements[i] == null ? 0 : elements[i].longValue();
        return a;
    }

    /** String[] for a string collection, BigDecimal[] for a number collection, else Object[] of JDBC values. */
    @Override
    public Object getArray() throws SQLException {
        int kind = getBaseType();
        Object[] a = kind == Types.VARCHAR ? new String[elements.length]
                : kind == Types.NUMERIC ? new BigDecimal[elements.length] : new Object[elements.length];
        for (int i = 0; i < a.length; i++)
            a[i] = elements[i] == null ? null : kind == Types.VARCHAR ? elements[i].stringValue() : elements[i].toJdbc();
        return a;
    }

    /** The kind the descriptor's name tells, else the one all elements share (Types.OTHER when mixed). */
    @Override
    public int getBaseType() {
        int kind = descriptor == null ? Types.OTHER : descriptor.getBaseType();
        if (kind != Types.OTHER)
            return kind;
        for (Datum d : elements) {
            int k = d instanceof CHAR ? Types.VARCHAR : d instanceof NUMBER ? Types.NUMERIC : d == null ? kind : Types.STRUCT;
            if (kind != Types.OTHER && k != kind)
                return Types.OTHER;
            kind = k;
        }
        return kind;
    }

    @Override public String getBaseTypeName() { return descriptor == null ? null : descriptor.getName(); }

    @Override public Object getArray(Map<String, Class<?>> map) throws SQLException { return getArray(); }

    @Override
    public Object getArray(long index, int count) throws SQLException {
        Object all = getArray();
        Object part = java.lang.reflect.Array.newInstance(all.getClass().getComponentType(), count);
        System.arraycopy(all, (int) index - 1, part, 0, count);
        return part;
    }

    @Override
    public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException {
        return getArray(index, count);
    }

    /**
     * Every getResultSet form throws here, unlike the vendor's ARRAY, which gives the elements as
     * rows of index and value.
     */
    @Override public ResultSet getResultSet() throws SQLException { throw new SQLFeatureNotSupportedException(); }

    @Override public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException { return getResultSet(); }

    @Override public ResultSet getResultSet(long index, int count) throws SQLException { return getResultSet(); }

    @Override
    public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException {
        return getResultSet();
    }

    @Override public void free() {}
}
