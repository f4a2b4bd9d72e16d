/*
 * Estimates travel time between two points as the DistanceFunction's distance divided by one fixed
 * maximum speed; 1000 units at limit 100 gives 10.
 */
package oracle.spatial.router.engine;

public class FastestRouteHeuristicFunction implements oracle.spatial.router.engine.HeuristicFunction {
  DistanceFunction distanceFunction = null;
  short       maxSpeedLimit;

  public FastestRouteHeuristicFunction(short maxLimit, DistanceFunction distFunction) {
    maxSpeedLimit = maxLimit;
    distanceFunction = distFunction;
  }

  public float  estimateCost(float node1X, float node1Y, float node2X, float node2Y) {
    // Float inputs are widened to double for the call, and the result is narrowed back before
    // dividing.
    double distance = distanceFunction.distance((double)node1X, (double)node1Y, (double)node2X, (double)node2Y);
    return (float)distance / (float)maxSpeedLimit;
  }
}
