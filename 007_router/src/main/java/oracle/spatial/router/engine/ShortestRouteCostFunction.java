package oracle.spatial.router.engine;

/**
 * This is an implementation of a cost function
 * for the shortest route strategy <br>
 */
public class ShortestRouteCostFunction implements CostFunction
{
  private float highwayCostMultiplier;
  private float localRoadCostMultiplier;

  public ShortestRouteCostFunction(float highwayCostMultiplier, float localRoadCostMultiplier)
  {
    this.highwayCostMultiplier = highwayCostMultiplier;
    this.localRoadCostMultiplier = localRoadCostMultiplier;
  }

  public float getCost(Edge edge)
  {
    float returnCost;
    returnCost = edge.length;

    // Levels 2 and below take the highway multiplier, all others the local one. For example,
    // length 100 at level 1 with a multiplier of 1.5 costs 150.
    if (edge.level <= 2)
      returnCost *= highwayCostMultiplier;
    else
      returnCost *= localRoadCostMultiplier;

    return returnCost;
  }
}
