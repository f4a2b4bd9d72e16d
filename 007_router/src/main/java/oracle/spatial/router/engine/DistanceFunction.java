package oracle.spatial.router.engine;

/** Interface for distance calculations between two points. <p>
*/
public interface DistanceFunction {
  /**
   * Units of the result depend on the implementation: Euclidean keeps the input units, geodetic
   * returns meters.
   */
  public double distance(double startX, double startY, double endX, double endY);
}
