package oracle.spatial.network;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This interface defines the signature of methods that a class needs to implement in
 * order to be able to perform A* search.  The heuristic cost of a node and the g cost
 * from the start node to a node in the search need to be calculated, expanded and
 * compared.
 */
interface AStarNode extends Comparable
{

    public boolean isGoal();
    
    public boolean isGoal(AStarNode g);

    public AStarNode[] expand();

    /**
     * May return null; every search in AStar then treats the node as having no children.
     */
    public Vector expandToVector() ;
    
    public Vector expandToVector( Connection conn ) throws SQLException, NetworkDataException;

    public AStarNode getParent();

    public void setParent(AStarNode parent);

    public double gCost();
    
    public void setGCost(double cost);
    
    public void setGCost(double cost, AStarNode goalNode);

    public void setGCost(double cost, AStarNode goalNode, AStarCostFunction costFunc, double costToPass);

    /**
     * Step cost from this node to child; AStar adds it to gCost() to get the child's path cost.
     */
    public double kCost(AStarNode child);

    public double hCost();

    public double hCost(AStarNode goalNode);

    public double hCost( AStarNode goalNode, AStarCostFunction costFunc, double costToPass);

    public double getCost();

    public void markNode(Hashtable markedNodes);

    public boolean isMarked(Hashtable markedNodes);

    /**
     * Returns the entry markNode() stored for this node, or null; AStar takes null as never seen.
     */
    public AStarNode getMarkedNode(Hashtable markedNodes);

    public Object getNodeObject();

}
