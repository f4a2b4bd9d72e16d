/*
 * An immutable point whose ordinates are copied in and read by index.
 */
package oracle.spatial.network;

import java.io.Serializable;

class MDPointImpl implements MDPoint, Serializable
{
  private double[] p_ords;
  private int p_srid;

  MDPointImpl(double[] ords, int srid)
  {
    p_ords = ords.clone();
    p_srid = srid;
  }

  public double getOrd(int dim)
  {
    return p_ords[dim];
  }

  public int getNoOfDims()
  {
    return p_ords.length;
  }

  public int getSrid()
  {
    return p_srid;
  }

  public double distance(MDPoint point)
  {
    double sum = 0;
    // Only the dimensions both points share are used, so the distance from (0, 0, 5) to (3, 4) is
    // 5.
    int dims = Math.min(getNoOfDims(), point.getNoOfDims());
    for (int i = 0; i < dims; i++)
    {
      double d = p_ords[i] - point.getOrd(i);
      sum += d * d;
    }
    return Math.sqrt(sum);
  }
}
