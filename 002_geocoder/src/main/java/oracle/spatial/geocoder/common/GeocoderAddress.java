package oracle.spatial.geocoder.common;

import java.io.Serializable;

/**
 * An address to geocode, or one geocoded match. A match places the address on a road edge:
 * edgeId is the signed edge id (positive in the edge's digitised direction), percent the fraction
 * along that edge and side 'L' or 'R'.
 */
public class GeocoderAddress implements Serializable
{
  public long id;
  public long edgeId;
  public double percent;
  public char side;

  public GeocoderAddress()
  {
  }

  public long getId()
  {
    return id;
  }
}
