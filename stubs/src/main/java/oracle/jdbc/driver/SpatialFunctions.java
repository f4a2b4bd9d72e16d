// Stand-in for what the original database does with SDO_GEOMETRY values in the SQL of 002_geocoder (SqlTranslator's
// 002 block, stubs/README.md): the attribute paths geometry.sdo_ordinates and geometry.sdo_point.x/y, the distance
// of the SDO_NN operator, and a line constructor for data scripts (also a point constructor, for 004's). H2 runs them
// as Java functions (CREATE ALIAS in 002's and 004's schemas) on the serialized STRUCT of a JAVA_OBJECT column.
package oracle.jdbc.driver;

import java.sql.SQLException;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

public final class SpatialFunctions {
    private SpatialFunctions() {}

    /** SDO_GEOMETRY(2002, srid, null, SDO_ELEM_INFO_ARRAY(1, 2, 1), SDO_ORDINATE_ARRAY(ordinates)): a line. */
    public static STRUCT line(int srid, double... ordinates) throws SQLException {
        return new STRUCT(new StructDescriptor("MDSYS.SDO_GEOMETRY", null), null, new Object[] {2002, srid, null,
            new ARRAY(new ArrayDescriptor("MDSYS.SDO_ELEM_INFO_ARRAY", null), null, new int[] {1, 2, 1}),
            new ARRAY(new ArrayDescriptor("MDSYS.SDO_ORDINATE_ARRAY", null), null, ordinates)});
    }

    /** SDO_GEOMETRY(2001, srid, SDO_POINT_TYPE(x, y, null), null, null): a point. */
    public static STRUCT point(int srid, double x, double y) throws SQLException {
        return new STRUCT(new StructDescriptor("MDSYS.SDO_GEOMETRY", null), null, new Object[] {2001, srid,
            new STRUCT(new StructDescriptor("MDSYS.SDO_POINT_TYPE", null), null, new Object[] {x, y, null}), null, null});
    }

    /** geometry.sdo_ordinates, or null. */
    public static ARRAY ordinates(STRUCT geometry) {
        return geometry == null ? null : (ARRAY) geometry.getOracleAttributes()[4];
    }

    /** geometry.sdo_point.x (axis "x"), .y or .z, or null when the geometry has no point. */
    public static Double pointOrdinate(STRUCT geometry, String axis) throws SQLException {
        Datum point = geometry == null ? null : geometry.getOracleAttributes()[2];
        Datum value = point == null ? null : ((STRUCT) point).getOracleAttributes()["xyz".indexOf(axis.toLowerCase())];
        return value == null ? null : value.doubleValue();
    }

    /** The planar distance from (x, y) to the geometry: its point, else the nearest part of its line. */
    public static double distance(STRUCT geometry, double x, double y) throws SQLException {
        Double px = pointOrdinate(geometry, "x");
        double[] o = px != null ? new double[] {px, pointOrdinate(geometry, "y")} : ordinates(geometry).getDoubleArray();
        double best = Math.hypot(o[0] - x, o[1] - y);
        for (int i = 2; i + 1 < o.length; i += 2) {
            double dx = o[i] - o[i - 2], dy = o[i + 1] - o[i - 1];
            double len = dx * dx + dy * dy;
            double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((x - o[i - 2]) * dx + (y - o[i - 1]) * dy) / len));
            best = Math.min(best, Math.hypot(o[i - 2] + t * dx - x, o[i - 1] + t * dy - y));
        }
        return best;
    }
}
