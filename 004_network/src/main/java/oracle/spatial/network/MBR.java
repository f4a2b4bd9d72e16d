package oracle.spatial.network;

/**
 * A minimum bounding rectangle, given by its lowest and highest corner.
 */
public interface MBR
{
  public MDPoint getLow();

  public MDPoint getHigh();
}
