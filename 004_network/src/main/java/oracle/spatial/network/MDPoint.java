package oracle.spatial.network;

/**
 * A point with one ordinate per dimension, as a node of a spatial network carries it.
 */
public interface MDPoint
{
  public double getOrd(int dim);

  public int getNoOfDims();

  public int getSrid();

  /**
   * Straight-line distance to the other point over the dimensions both have.
   */
  public double distance(MDPoint point);
}
