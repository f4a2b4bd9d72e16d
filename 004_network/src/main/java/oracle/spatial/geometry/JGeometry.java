package oracle.spatial.geometry;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

/**
 * A geometry as the database type SDO_GEOMETRY keeps it: the type code gtype (dimensions times
 * 1000 plus the geometry type: 1 point, 2 line, 3 polygon, 5 multipoint, 6 multiline, 7
 * multipolygon), the SRID (0 for none), an optional point (x, y[, z]), the element info triplets
 * (starting offset from 1, element type, interpretation) and the ordinates, interleaved per point.
 */
public class JGeometry implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final int gtype;
  private final int srid;
  private final double[] point;
  private final int[] elemInfo;
  private final double[] ordinates;

  /** A geometry from its element info and ordinates, e.g. (2002, 8307, {1,2,1}, ords) a line. */
  public JGeometry(int gtype, int srid, int[] elemInfo, double[] ordinates)
  {
    this(gtype, srid, null, elemInfo, ordinates);
  }

  /** A 2-D rectangle (gtype 2003, element info {1,1003,3}) from its lower left and upper right corners. */
  public JGeometry(double minX, double minY, double maxX, double maxY, int srid)
  {
    this(2003, srid, null, new int[] {1, 1003, 3}, new double[] {minX, minY, maxX, maxY});
  }

  private JGeometry(int gtype, int srid, double[] point, int[] elemInfo, double[] ordinates)
  {
    this.gtype = gtype;
    this.srid = srid;
    this.point = point;
    this.elemInfo = elemInfo;
    this.ordinates = ordinates;
  }

  /** A single line of straight segments through the points of coords (dim ordinates each). */
  public static JGeometry createLinearLineString(double[] coords, int dim, int srid)
  {
    return new JGeometry(dim * 1000 + 2, srid, null, new int[] {1, 2, 1}, coords);
  }

  /** A point of dim ordinates, kept as the point of the geometry. */
  public static JGeometry createPoint(double[] coord, int dim, int srid)
  {
    return new JGeometry(dim * 1000 + 1, srid, Arrays.copyOf(coord, dim), null, null);
  }

  /**
   * The circle through the three points (x1,y1), (x2,y2), (x3,y3) as a closed polyline of 2-D
   * ordinates: it starts at the first point, turns the way the three points run, has a vertex
   * every degree degrees and ends at the first point again. Three points on one line give that
   * line.
   */
  public static double[] linearizeArc(double x1, double y1, double x2, double y2,
                                      double x3, double y3, int degree)
  {
    double d = 2 * (x1 * (y2 - y3) + x2 * (y3 - y1) + x3 * (y1 - y2));
    if (d == 0)
      return new double[] {x1, y1, x2, y2, x3, y3};
    double s1 = x1 * x1 + y1 * y1, s2 = x2 * x2 + y2 * y2, s3 = x3 * x3 + y3 * y3;
    double cx = (s1 * (y2 - y3) + s2 * (y3 - y1) + s3 * (y1 - y2)) / d;
    double cy = (s1 * (x3 - x2) + s2 * (x1 - x3) + s3 * (x2 - x1)) / d;
    double r = Math.hypot(x1 - cx, y1 - cy);
    double a1 = Math.atan2(y1 - cy, x1 - cx);
    // counterclockwise when the second point comes before the third going that way from the first
    double sign = angleFrom(a1, Math.atan2(y2 - cy, x2 - cx))
                < angleFrom(a1, Math.atan2(y3 - cy, x3 - cx)) ? 1 : -1;
    int n = (int) Math.ceil(360.0 / Math.max(1, degree));
    double[] result = new double[2 * (n + 1)];
    for (int i = 0; i < n; i++)
    {
      double a = a1 + sign * i * 2 * Math.PI / n;
      result[2 * i] = cx + r * Math.cos(a);
      result[2 * i + 1] = cy + r * Math.sin(a);
    }
    result[2 * n] = x1;
    result[2 * n + 1] = y1;
    return result;
  }

  /** The counterclockwise angle from a to b, in [0, 2 PI). */
  private static double angleFrom(double a, double b)
  {
    double delta = (b - a) % (2 * Math.PI);
    return delta < 0 ? delta + 2 * Math.PI : delta;
  }

  /**
   * The geometry an MDSYS.SDO_GEOMETRY value holds (attributes gtype, srid, point (x, y, z),
   * element info, ordinates); null for null.
   */
  public static JGeometry load(STRUCT st) throws SQLException
  {
    if (st == null)
      return null;
    Datum[] attrs = st.getOracleAttributes();
    double[] point = null;
    if (attrs[2] != null)
    {
      Datum[] xyz = ((STRUCT) attrs[2]).getOracleAttributes();
      point = new double[xyz.length > 2 && xyz[2] != null ? 3 : 2];
      for (int i = 0; i < point.length; i++)
        point[i] = xyz[i].doubleValue();
    }
    return new JGeometry(attrs[0] == null ? 0 : attrs[0].intValue(),
                         attrs[1] == null ? 0 : attrs[1].intValue(), point,
                         attrs[3] == null ? null : ((ARRAY) attrs[3]).getIntArray(),
                         attrs[4] == null ? null : ((ARRAY) attrs[4]).getDoubleArray());
  }

  /** The geometry as an MDSYS.SDO_GEOMETRY value, as load reads it; SRID 0 is stored as null. */
  public static STRUCT store(JGeometry geom, Connection conn) throws SQLException
  {
    STRUCT point = null;
    if (geom.point != null)
      point = new STRUCT(StructDescriptor.createDescriptor("MDSYS.SDO_POINT_TYPE", conn), conn,
                         new Object[] {new NUMBER(geom.point[0]), new NUMBER(geom.point[1]),
                                       geom.point.length > 2 ? new NUMBER(geom.point[2]) : null});
    Object[] attrs = {new NUMBER(geom.gtype), geom.srid == 0 ? null : new NUMBER(geom.srid), point,
      geom.elemInfo == null ? null
        : new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_ELEM_INFO_ARRAY", conn), conn, geom.elemInfo),
      geom.ordinates == null ? null
        : new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_ORDINATE_ARRAY", conn), conn, geom.ordinates)};
    return new STRUCT(StructDescriptor.createDescriptor("MDSYS.SDO_GEOMETRY", conn), conn, attrs);
  }

  /** The geometry type: 1 point, 2 line, 3 polygon, 5 multipoint, 6 multiline, 7 multipolygon. */
  public int getType()
  {
    return gtype % 100;
  }

  /** The number of ordinates per point (2 where gtype does not say). */
  public int getDimensions()
  {
    int dims = gtype / 1000;
    return dims > 0 ? dims : 2;
  }

  public int getSRID()
  {
    return srid;
  }

  /** The ordinates, interleaved per point; null for a geometry that is only a point. */
  public double[] getOrdinatesArray()
  {
    return ordinates;
  }

  public boolean isPoint()
  {
    return getType() == 1;
  }

  public boolean isMultiPoint()
  {
    return getType() == 5;
  }

  /** True for a polygon of one element that is a circle given by three points on it. */
  public boolean isCircle()
  {
    return getType() == 3 && elemInfo != null && elemInfo.length == 3 && elemInfo[2] == 4;
  }

  /** The ordinates of the point of a point geometry (its first point if it has only ordinates). */
  public double[] getPoint()
  {
    if (point != null)
      return point.clone();
    return getFirstPoint();
  }

  public int getNumPoints()
  {
    if (ordinates == null)
      return point == null ? 0 : 1;
    return ordinates.length / getDimensions();
  }

  public double[] getFirstPoint()
  {
    return pointAt(0);
  }

  public double[] getLastPoint()
  {
    return pointAt(getNumPoints() - 1);
  }

  private double[] pointAt(int index)
  {
    if (ordinates == null)
      return point == null ? null : point.clone();
    if (index < 0)
      return null;
    int dims = getDimensions();
    return Arrays.copyOfRange(ordinates, index * dims, (index + 1) * dims);
  }

  /** The bounds of all points: {min of each ordinate ..., max of each ordinate ...}. */
  public double[] getMBR()
  {
    int dims = getDimensions();
    int numPoints = getNumPoints();
    if (numPoints == 0)
      return null;
    double[] mbr = new double[2 * dims];
    Arrays.fill(mbr, 0, dims, Double.POSITIVE_INFINITY);
    Arrays.fill(mbr, dims, 2 * dims, Double.NEGATIVE_INFINITY);
    for (int i = 0; i < numPoints; i++)
    {
      double[] p = pointAt(i);
      for (int j = 0; j < dims && j < p.length; j++)
      {
        mbr[j] = Math.min(mbr[j], p[j]);
        mbr[dims + j] = Math.max(mbr[dims + j], p[j]);
      }
    }
    return mbr;
  }

  /**
   * The ordinates of each element as one double[] each. The parts of a compound element
   * (element type 4, 1005 or 2005) belong to it.
   */
  public Object[] getOrdinatesOfElements()
  {
    if (elemInfo == null || ordinates == null)
      return point == null ? null : new Object[] {point.clone()};
    List<double[]> elements = new ArrayList<double[]>();
    int i = 0;
    while (i + 2 < elemInfo.length)
    {
      int etype = elemInfo[i + 1];
      int next = i + 3;
      if (etype == 4 || etype == 1005 || etype == 2005)
        next += 3 * elemInfo[i + 2];
      int end = next < elemInfo.length ? elemInfo[next] - 1 : ordinates.length;
      elements.add(Arrays.copyOfRange(ordinates, elemInfo[i] - 1, end));
      i = next;
    }
    return elements.toArray();
  }

  public String toString()
  {
    return "JGeometry(gtype=" + gtype + ", srid=" + srid + ", point=" + Arrays.toString(point)
      + ", elemInfo=" + Arrays.toString(elemInfo) + ", ordinates=" + Arrays.toString(ordinates) + ")";
  }
}
