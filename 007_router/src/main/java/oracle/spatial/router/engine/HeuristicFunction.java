package oracle.spatial.router.engine;

/** Interface for heuristic cost functions; typically used
    repeatedly by A* routing algorithms. <p>
    
    Estimates the cost between two points given by their coordinates. <p>
*/
public interface HeuristicFunction {
  /**
   * The result must be on the same scale as the CostFunction costs it is combined with.
   */
  public float  estimateCost(float node1X, float node1Y, float node2X, float node2Y);
}
