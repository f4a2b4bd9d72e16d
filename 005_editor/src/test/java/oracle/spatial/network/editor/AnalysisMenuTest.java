/*
 * Each test shows a fresh grid in the shared editor, opens an analysis panel from the Analysis
 * menu, fills its fields on the event thread and presses Compute, then checks the result panel and
 * what the canvas selects. The helpers chain in that order. open clicks the item and casts the new
 * analysis panel. compute presses Compute and checks that the shown panel is also stored as the
 * most recent result. recall wipes the view, then brings that result back through the menu.
 * Expected sets and counts follow from the grid's directed links and costs.
 */
package oracle.spatial.network.editor;

import static oracle.spatial.network.editor.EditorFixture.*;
import static org.junit.Assert.*;

import java.awt.Container;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JMenuItem;

import oracle.spatial.network.Network;
import oracle.spatial.network.Node;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;

/**
 * The Analysis menu on the test grid: each analysis shows its result panel and draws its result;
 * "Most recent analysis result" brings the panel and the drawing back.
 */
public class AnalysisMenuTest
{
  /**
   * Runs even when an assertion fails mid-test, so a modal dialog left open cannot block the next
   * test on the shared frame.
   */
  @After
  public void closeLeftDialogs() throws Exception
  {
    closeDialogs();
  }

  NetworkEditor frame;
  AnalysisMenu menu;
  Network network;

  /**
   * The editor frame is shared across tests, but each test gets a fresh grid shown as loaded, so
   * results are computed on unmodified data.
   */
  @Before
  public void loadGrid() throws Exception
  {
    frame = editor();
    menu = frame.analysisMenu;
    network = grid();
    show(network);
  }

  <T extends AnalysisPanel> T open(JMenuItem item, Class<T> type) throws Exception
  {
    // clickAndWait runs the item on the event thread and flushes, so the analysis panel is
    // installed before it is read; the cast throws ClassCastException if the item opened another
    // panel type.
    clickAndWait(item);
    return type.cast(frame.currentAnalysisPanel);
  }

  <T extends InformationPanel> T compute(Container panel, Class<T> type) throws Exception
  {
    press(panel, "Compute");
    // The result must also be recorded as the most recent one, or the Most recent analysis result
    // item would recall something else.
    assertSame(frame.getCurrentInformationPanel(), frame.getMostRecentAnalysisResultPanel());
    return type.cast(frame.getCurrentInformationPanel());
  }

  /**
   * Shows the network panel with nothing drawn, then recalls the most recent result.
   */
  void recall(InformationPanel result) throws Exception
  {
    // Switching to the network panel and clearing the canvas selection first means the assertions
    // made after recall can only pass if the menu item redraws the result itself.
    onEdt(() -> { frame.displayNetworkInformation(network); frame.canvasPanel.clearSelectedFeatures(); });
    clickAndWait(menu.mostRecentResultMenuItem);
    assertSame(result, frame.getCurrentInformationPanel());
  }

  /**
   * Looks up grid nodes by ID for comparison with the canvas's start and end node sets; Set
   * equality ignores order.
   */
  Set<Node> nodes(int... ids) throws Exception
  {
    Set<Node> set = new HashSet<Node>();
    for (int id : ids)
      set.add(network.getNode(id));
    return set;
  }

  @Test
  public void shortestPath() throws Exception
  {
    ShortestPathAnalysisPanel panel = open(menu.shortestPathMenuItem, ShortestPathAnalysisPanel.class);
    onEdt(() -> { panel.startNodeIDTextField.setText("1"); panel.endNodeIDTextField.setText("6"); });
    ShortestPathResultPanel result = compute(panel, ShortestPathResultPanel.class);
    // Three routes from 1 to 6 each cost 4: 1-2-3-6 (1+1+2), 1-2-5-6 (1+2+1) and 1-4-5-6 (2+1+1).
    assertEquals(4, result.getPath().getCost(), 0);
    assertEquals("A* Search", result.algorithmTextField.getText());
    assertTrue(frame.canvasPanel.selectedPaths.contains(result.getPath()));
    recall(result);
    assertTrue(frame.canvasPanel.selectedPaths.contains(result.getPath()));
  }

  @Test
  public void allPaths() throws Exception
  {
    AllPathsAnalysisPanel panel = open(menu.allPathsMenuItem, AllPathsAnalysisPanel.class);
    // This panel takes nodes through inputNode rather than ID fields, node 1 then node 6.
    onEdt(() -> { panel.inputNode(network.getNode(1)); panel.inputNode(network.getNode(6)); });
    AllPathsResultPanel result = compute(panel, AllPathsResultPanel.class);
    // The three cost-4 routes of the shortest-path case are all the paths from 1 to 6, since node
    // 3 leads only to 6 and node 6 only back to 3.
    assertEquals(3, result.getPathArray().length);
    assertEquals(3, frame.canvasPanel.selectedPaths.size());
    recall(result);
    assertEquals(3, frame.canvasPanel.selectedPaths.size());
  }

  @Test
  public void reachableFromAndReachingTo() throws Exception
  {
    ReachableFromAnalysisPanel from = open(menu.reachableFromMenuItem, ReachableFromAnalysisPanel.class);
    onEdt(() -> from.nodeIDTextField.setText("4"));
    ReachableFromResultPanel reachable = compute(from, ReachableFromResultPanel.class);
    // From node 4 the only outgoing link goes to 5, then 5 leads to 6 and 6 back to 3, so nodes 3,
    // 5 and 6 are reachable.
    assertEquals(nodes(3, 5, 6), frame.canvasPanel.analysisEndNodes);
    recall(reachable);
    assertEquals(nodes(3, 5, 6), frame.canvasPanel.analysisEndNodes);

    ReachingToAnalysisPanel to = open(menu.reachingToMenuItem, ReachingToAnalysisPanel.class);
    onEdt(() -> to.nodeIDTextField.setText("4"));
    ReachingToResultPanel reaching = compute(to, ReachingToResultPanel.class);
    // Only link 3, from node 1, enters node 4, and no link enters node 1.
    assertEquals(nodes(1), frame.canvasPanel.analysisStartNodes);
    recall(reaching);
    assertEquals(nodes(1), frame.canvasPanel.analysisStartNodes);
  }

  @Test
  public void nearestNeighborsBothWays() throws Exception
  {
    NearestNeighborAnalysisPanel panel = open(menu.nearestNeighborMenuItem, NearestNeighborAnalysisPanel.class);
    onEdt(() -> { panel.startNodeIDTextField.setText("1"); panel.numberOfNeighborsTextField.setText("3"); });
    NearestNeighborResultPanel nearest = compute(panel, NearestNeighborResultPanel.class);
    assertEquals("1", nearest.startNodeIDTextField.getText());
    // From node 1 the costs are 1 to node 2 and 2 to nodes 3 and 4, while 5 costs 3 and 6 costs 4,
    // so the three nearest are 2, 3 and 4.
    assertEquals(nodes(2, 3, 4), frame.canvasPanel.analysisEndNodes);
    recall(nearest);
    assertEquals(nodes(2, 3, 4), frame.canvasPanel.analysisEndNodes);

    NearestReachingNeighborAnalysisPanel reaching =
      open(menu.nearestReachingNeighborMenuItem, NearestReachingNeighborAnalysisPanel.class);
    onEdt(() -> { reaching.startNodeIDTextField.setText("6"); reaching.numberOfNeighborsTextField.setText("1"); });
    NearestReachingNeighborResultPanel result = compute(reaching, NearestReachingNeighborResultPanel.class);
    // Node 6 is entered by link 7 from node 5 at cost 1 and by link 5 from node 3 at cost 2, so
    // the single nearest reaching neighbour is 5.
    assertEquals(nodes(5), frame.canvasPanel.analysisEndNodes);
    recall(result);
    assertEquals(nodes(5), frame.canvasPanel.analysisEndNodes);
  }

  @Test
  public void withinCostBothWays() throws Exception
  {
    WithinCostAnalysisPanel panel = open(menu.withinCostMenuItem, WithinCostAnalysisPanel.class);
    onEdt(() -> { panel.startNodeIDTextField.setText("1"); panel.costTextField.setText("2"); });
    WithinCostResultPanel within = compute(panel, WithinCostResultPanel.class);
    // Within cost 2 of node 1 lie node 2 (cost 1) and nodes 3 and 4 (cost 2), one path each.
    assertEquals(3, within.getPathArray().length);
    assertEquals("1", within.startNodeIDTextField.getText());
    recall(within);
    // End nodes are checked only after recall, proving the recalled drawing marks the nodes the
    // cost limit admits.
    assertEquals(nodes(2, 3, 4), frame.canvasPanel.analysisEndNodes);

    WithinReachingCostAnalysisPanel reaching =
      open(menu.withinReachingCostMenuItem, WithinReachingCostAnalysisPanel.class);
    onEdt(() -> { reaching.startNodeIDTextField.setText("6"); reaching.costTextField.setText("1"); });
    WithinReachingCostResultPanel result = compute(reaching, WithinReachingCostResultPanel.class);
    assertEquals("6", result.startNodeIDTextField.getText());
    recall(result);
    // Only node 5 reaches node 6 within cost 1, through link 7.
    assertEquals(nodes(5), frame.canvasPanel.analysisEndNodes);
  }

  @Test
  public void spanningTreeAndComponents() throws Exception
  {
    // Spanning tree and components take no input, so the item computes at once and its result
    // panel is read without an analysis panel.
    clickAndWait(menu.mcstMenuItem);
    MCSTResultPanel mcst = (MCSTResultPanel)frame.getCurrentInformationPanel();
    // Nodes 1 to 6 form one connected piece, whose spanning tree needs 6 - 1 = 5 links; isolated
    // node 7 adds none.
    assertEquals(5, mcst.getLinkArray().length);
    recall(mcst);
    assertEquals(5, frame.canvasPanel.selectedLinks.size());

    clickAndWait(menu.componentMenuItem);
    // Node 7 has no links, so it forms a component of its own beside nodes 1 to 6.
    assertEquals("2", ((ComponentResultPanel)frame.getCurrentInformationPanel()).numberOfComponentsTextField.getText());
  }

  @Test
  public void travellingSalesman() throws Exception
  {
    TSPAnalysisPanel panel = open(menu.tspMenuItem, TSPAnalysisPanel.class);
    // An open tour is requested; the start-node assertion below relies on node 1, the first stop
    // added, being the start.
    onEdt(() -> panel.isClosedCheckBox.setSelected(false));
    for (String id : new String[] {"1", "5", "3"})
    {
      // Each pass sets the candidate ID on the event thread before pressing Add Node; the lambda
      // can capture id because the loop variable is effectively final in each pass.
      onEdt(() -> panel.candidateNodeIDTextField.setText(id));
      press(panel, "Add Node");
    }
    TSPResultPanel result = compute(panel, TSPResultPanel.class);
    assertSame(network.getNode(1), result.getTSPPath().getStartNode());
    assertEquals("3", result.numberOfNodesTextField.getText());
    recall(result);
    assertTrue(frame.canvasPanel.selectedPaths.contains(result.getTSPPath()));
  }

  @Test
  public void travellingSalesmanListsTheStopsInTourOrder() throws Exception
  {
    TSPAnalysisPanel panel = open(menu.tspMenuItem, TSPAnalysisPanel.class);
    onEdt(() -> panel.isClosedCheckBox.setSelected(false));
    for (String id : new String[] {"1", "6", "5", "3"})
    {
      onEdt(() -> panel.candidateNodeIDTextField.setText(id));
      press(panel, "Add Node");
    }
    TSPResultPanel result = compute(panel, TSPResultPanel.class);
    String[] order = new String[result.orderComboBox.getItemCount()];
    for (int i = 0; i < order.length; i++)
      order[i] = String.valueOf(result.orderComboBox.getItemAt(i));
    // On the grid, node 5 leads to 6 and node 6 only back to 3, so the tour runs 1, 5, 6, 3 rather
    // than in the order the stops were added; the first combo entry is a prompt, not a stop.
    assertArrayEquals(new String[] {"SELECT NODE", "1. Node ID: 1", "2. Node ID: 5", "3. Node ID: 6", "4. Node ID: 3"},
                      order);
  }

  @Test
  public void degreeAndMaxFlow() throws Exception
  {
    MaxDegAnalysisPanel degree = open(menu.maxDegMenuItem, MaxDegAnalysisPanel.class);
    // Over the grid, in-degrees run from 0 (nodes 1 and 7) to 2, out-degrees from 0 (node 7) to 2
    // (nodes 1 and 2), and total degrees from 0 to 3; the label shows these ranges before any
    // input.
    assertEquals(" In-Deg.:( 0,2 )  Out-Deg.:( 0,2 )  Deg.:( 0,3 ) ", degree.maxDegreeInfoLabel.getText());
    onEdt(() -> { degree.minDegreeTextField.setText("3"); degree.maxDegreeTextField.setText("3"); });
    MaxDegResultPanel degrees = compute(degree, MaxDegResultPanel.class);
    // Nodes 2, 3, 5 and 6 each touch three links, so a degree range of exactly 3 yields four
    // nodes.
    assertEquals(4, degrees.getNodeArray().length);

    MaxFlowAnalysisPanel flow = open(menu.maxFlowMenuItem, MaxFlowAnalysisPanel.class);
    onEdt(() -> { flow.startNodeIDTextField.setText("1"); flow.endNodeIDTextField.setText("6"); });
    MaxFlowResultPanel result = compute(flow, MaxFlowResultPanel.class);
    assertEquals("2.0", result.maxFlowTextField.getText());
    recall(result);
    // After recall the canvas must select one link per entry of the result's link-flow list.
    assertEquals(result.getLinkFlowVec().size(), frame.canvasPanel.selectedLinks.size());
  }
}
