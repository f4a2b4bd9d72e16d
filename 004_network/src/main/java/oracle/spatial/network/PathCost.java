package oracle.spatial.network;

/**
 * A node ID with the path cost it was reached at; ordered by that cost.
 */
class PathCost implements Comparable
{
  private int p_nodeID;
  private double p_pathCost;

  PathCost(int nodeID, double pathCost)
  {
    p_nodeID = nodeID;
    p_pathCost = pathCost;
  }

  int getNodeID()
  {
    return p_nodeID;
  }

  double getPathCost()
  {
    return p_pathCost;
  }

  public int compareTo(Object other)
  {
    return Double.compare(p_pathCost, ((PathCost)other).p_pathCost);
  }
}
