package oracle.spatial.network;

/**
 * Filters the nodes a neighbour search may report.
 */
public interface GoalNode
{
  public boolean isGoal(Node node);
}
