package oracle.spatial.network;

import java.io.Serializable;

class MBRImpl implements MBR, Serializable
{
  private double[] p_low;
  private double[] p_high;
  private int p_srid;

  /**
   * The box of one point.
   */
  MBRImpl(MDPoint point)
  {
    p_low = new double[point.getNoOfDims()];
    for (int i = 0; i < p_low.length; i++)
      p_low[i] = point.getOrd(i);
    p_high = p_low.clone();
    p_srid = point.getSrid();
  }

  public MDPoint getLow()
  {
    return new MDPointImpl(p_low, p_srid);
  }

  public MDPoint getHigh()
  {
    return new MDPointImpl(p_high, p_srid);
  }

  /**
   * Grows this box to hold the point and returns it.
   */
  MBR extend(MDPoint point)
  {
    for (int i = 0; i < p_low.length; i++)
    {
      p_low[i] = Math.min(p_low[i], point.getOrd(i));
      p_high[i] = Math.max(p_high[i], point.getOrd(i));
    }
    return this;
  }

  /**
   * Widens this box by the buffer on every side and returns it.
   */
  MBR grow(double buffer)
  {
    for (int i = 0; i < p_low.length; i++)
    {
      p_low[i] -= buffer;
      p_high[i] += buffer;
    }
    return this;
  }
}
