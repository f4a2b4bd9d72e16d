package oracle.spatial.router.engine;

/**
 * This is an implementation of a Heuristic function
 * for the shortest route.<br>
 */
public class ShortestRouteHeuristicFunction implements HeuristicFunction
{
  DistanceFunction distanceFunction = null;

  public ShortestRouteHeuristicFunction(DistanceFunction distanceFunction)
  {
    this.distanceFunction = distanceFunction;
  }

  /**
   * The straight distance between the two points, as computed by the given distanceFunction, cast
   * to float.
   */
  public float estimateCost(float x1, float y1, float x2, float y2)
  {
    return (float) distanceFunction.distance(x1, y1, x2, y2);
  }
}
