package oracle.spatial.type;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.Datum;
import oracle.sql.STRUCT;

/**
 * An SDO_GEOMETRY value as NetworkWrapper's procedures take and return it: it holds the value's
 * STRUCT (JGeometry.load reads it, JGeometry.store makes it). Serializable, so the database passes
 * it to and from the procedures as a Java object.
 */
public class SdoGeometry implements Serializable
{
  private static final long serialVersionUID = 1L;

  private STRUCT struct;

  public SdoGeometry()
  {
  }

  /** The connection is not kept: the value needs none. */
  public SdoGeometry(Connection conn) throws SQLException
  {
  }

  /** The SDO_GEOMETRY value, a STRUCT; null for an empty object. */
  public Datum toDatum(Connection conn) throws SQLException
  {
    return struct;
  }

  /** An SdoGeometry holding d, an SDO_GEOMETRY STRUCT; null for null. The SQL type code is not used. */
  public SdoGeometry create(Datum d, int sqlType) throws SQLException
  {
    if (d == null) return null;
    SdoGeometry geometry = new SdoGeometry();
    geometry.struct = (STRUCT) d;
    return geometry;
  }
}
