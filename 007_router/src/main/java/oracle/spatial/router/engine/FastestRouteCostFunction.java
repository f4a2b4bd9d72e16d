/*
 * Prices an edge as its travel time, length divided by speed limit, scaled by a highway or a
 * local-road multiplier.
 */
package oracle.spatial.router.engine;

public class FastestRouteCostFunction implements oracle.spatial.router.engine.CostFunction {
  private float highwayCostMultiplier;
  private float localRoadCostMultiplier;

  public FastestRouteCostFunction(float highwayCostMult, float localRoadCostMult) {
    this.highwayCostMultiplier = highwayCostMult;
    this.localRoadCostMultiplier = localRoadCostMult;
  }

  public float getCost(Edge edge) {
    float cost = edge.length / (float)edge.speedLimit;

    // Every level up to 2, including 0 or below, takes the highway multiplier; length 100 at limit
    // 50 with multiplier 0.8 gives 1.6.
    if (edge.level <= 2) {
      cost *= highwayCostMultiplier;
    }
    else {
      cost *= localRoadCostMultiplier;
    }
    return cost;
  }
}
