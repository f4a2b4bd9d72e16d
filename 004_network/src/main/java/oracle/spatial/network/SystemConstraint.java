package oracle.spatial.network;

import java.util.Vector;

/**
 * The limits an analysis can be given: path cost, depth (number of links), straight-line distance
 * from the start node and a bounding box. A limit that is not set does not prune; a limit is met
 * at its value.
 */
public class SystemConstraint implements NetworkConstraint
{
  private double p_maxCost = Double.POSITIVE_INFINITY;
  private int p_maxDepth = Integer.MAX_VALUE;
  private double p_maxDistance = Double.POSITIVE_INFINITY;
  private MBR p_maxMBR = null;

  /**
   * The limits need nothing from the network, which may be null.
   */
  public SystemConstraint(Network network)
  {
  }

  public void setMaxCost(double maxCost)
  {
    p_maxCost = maxCost;
  }

  public void setMaxDepth(int maxDepth)
  {
    p_maxDepth = maxDepth;
  }

  /**
   * Straight-line distance from the start node to the next node.
   */
  public void setMaxDistance(double maxDistance)
  {
    p_maxDistance = maxDistance;
  }

  /**
   * The box the next node must lie in; null for none.
   */
  public void setMaxMBR(MBR mbr)
  {
    p_maxMBR = mbr;
  }

  /**
   * No links are set to be avoided, so this is null.
   */
  public Vector getMustAvoidLinks()
  {
    return null;
  }

  /**
   * The distance and box limits apply to nodes with a point only.
   */
  public boolean isSatisfied(AnalysisInfo info)
  {
    if (info.getCurrentCost() > p_maxCost || info.getCurrentDepth() > p_maxDepth)
      return false;
    Node next = info.getNextNode();
    MDPoint point = (next == null) ? null : next.getMDPoint();
    if (point == null)
      return true;
    if (p_maxMBR != null)
    {
      MDPoint low = p_maxMBR.getLow();
      MDPoint high = p_maxMBR.getHigh();
      for (int i = 0; i < low.getNoOfDims(); i++)
        if (point.getOrd(i) < low.getOrd(i) || point.getOrd(i) > high.getOrd(i))
          return false;
    }
    Node start = info.getStartNode();
    if (start == null || start.getMDPoint() == null)
      return true;
    return start.getMDPoint().distance(point) <= p_maxDistance;
  }

  public boolean requiresPathLinks()
  {
    return false;
  }
}
