package oracle.spatial.network;

/**
 * A node queued with the path cost it was reached at; ordered by that cost.
 */
class CostNode implements Comparable
{
  private Node p_node;
  private double p_cost;

  CostNode(Node node, double cost)
  {
    p_node = node;
    p_cost = cost;
  }

  Node getNode()
  {
    return p_node;
  }

  public int compareTo(Object other)
  {
    return Double.compare(p_cost, ((CostNode)other).p_cost);
  }
}
