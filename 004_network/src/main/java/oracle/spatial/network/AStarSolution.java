package oracle.spatial.network;

import java.util.Vector;

/**
 * The nodes of an A* result, from the start to the goal.
 */
class AStarSolution
{
  private AStarNode[] p_nodes;

  AStarSolution(Vector nodes)
  {
    p_nodes = (AStarNode[])nodes.toArray(new AStarNode[0]);
  }

  AStarNode getGoalNode()
  {
    return p_nodes[p_nodes.length - 1];
  }

  AStarNode[] getNodeArray()
  {
    return p_nodes;
  }

  /**
   * The path cost of the goal node.
   */
  double getCost()
  {
    return getGoalNode().gCost();
  }
}
