package oracle.spatial.network;

/**
 * This interface defines an evaluation function for nodes during A*
 * search.
 */
interface AStarCostFunction
{
    /**
     * Estimated cost between the two given objects, used as the heuristic.
     */
    public double getHeuristicCost(Object obj1, Object obj2);
}
