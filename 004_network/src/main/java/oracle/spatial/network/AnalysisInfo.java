package oracle.spatial.network;

import java.util.Vector;

/**
 * <p>The AnalysisInfo interface describes the current state of a network analysis.
 * This information is needed to allow for the evaluation of pruning constraints during network analysis.</p>
 */
public interface AnalysisInfo
{
  /**
   * <p>This method is used to retrieve the first Node or start Node of the network analysis.</p>
   * @return a Node instance representing the first Node of the network analysis.
   */
  public Node getStartNode();

  /**
   * <p>This method is used to retrieve the Node most recently visited in the network analysis.</p>
   * @return a Node instance representing the last Node visited in the network analysis.
   */
  public Node getCurrentNode();

  /**
   * <p>This method is used to retrieve the Node that network analysis is looking to visit</p>
   * @return a Node instance to be visited in the network analysis.
   */
  public Node getNextNode();

  /**
   * <p>This method is used to retrieve the Link that network analysis most recently visited in order to get to its current Node.</p>
   * @return a Link instance representing the last Link visited in the network analysis.
   */
  public Link getCurrentLink();

  /**
   * <p>This method is used to retrieve the Link that network analysis is looking to visit.</p>
   * @return a Link instance to be visited in the network analysis.
   */
  public Link getNextLink();

  /**
   * <p>This method is used to retrieve the current depth of the current path segment. ie. how many nodes and links
   * away from the start node.</p>
   * @return an integer representing the number of expansions preformed by the path thus far from the start Node.
   */
  public int getCurrentDepth();


  /**
   * <p>This method is used to retrieve the Cost of the current path segment.</p>
   * @return a double representing the cost of the current path segment.
   */
  public double getCurrentCost();


  /**
   * <p>This method is used to retrieve a Vector of Link objects that represent the path encountered
   *    by the traversal thus far.</p>
   * @return a Vector of Link objects
   */
  public Vector getPathLinkVec();

  /**
   * <p>This method is used to retrieve a Vector of Node objects that represent the path encountered
   *    by the traversal thus far.</p>
   * @return a Vector of Node objects
   */
  public Vector getPathNodeVec();

  /**
    * <p>This method is used to retrieve the duration of the current path segment.</p>
    * @return a double representing the duration of the current path segment.
    */
  public double getCurrentDuration();

}
