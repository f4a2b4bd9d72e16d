package oracle.spatial.router.engine;

/** Interface for cost functions; typically used repeatedly by
    Dijkstra-type routing algorithms. <p>
*/
public interface CostFunction {
  /**
   * Returns the cost of traversing one edge; lower costs mean preferred routes.
   */
  public float getCost(Edge edge);
}
