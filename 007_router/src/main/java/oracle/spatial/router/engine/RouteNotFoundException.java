package oracle.spatial.router.engine;

/**
 * This is thrown when no route can be found.<br>
 */
public class RouteNotFoundException extends RoutingEngineException
{
  private int numNodesExpanded;

  /**
   * numNodesExpanded is whatever count the thrower passes, kept for the caller to read.
   */
  public RouteNotFoundException(String str, int numNodesExpanded)
  {
    super(str);
    this.numNodesExpanded = numNodesExpanded;
  }

  public int getNumNodesExpanded()
  {
    return numNodesExpanded;
  }
}
