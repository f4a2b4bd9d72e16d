/*
 * Result panel of the reverse reachability query. All of its rows and its node combo come from
 * ReachableFromResultPanel.addNodeRows, with the end node in the ID row and "reaching" in the
 * labels, so its layout and selection behaviour follow that method.
 */
package oracle.spatial.network.editor;

import javax.swing.JComboBox;

import oracle.spatial.network.Node;

/**
 * Supports the selection and display of the nodes that reach an end node.
 */
class ReachingToResultPanel extends InformationPanel
{
  int endNodeID;
  Node[] nodeArray;

  /**
   * The combo that addNodeRows returns, kept so reset can reach it.
   */
  JComboBox nodesComboBox;

  public ReachingToResultPanel(int endNodeID, Node[] nodeArray, long computeTimeMillis,
                               NetworkEditor rootFrame)
  {
    super("Reaching Nodes Result", rootFrame);
    this.endNodeID = endNodeID;
    this.nodeArray = nodeArray;
    nodesComboBox = ReachableFromResultPanel.addNodeRows(this, "End node id: ", endNodeID, "reaching",
                                                         nodeArray, computeTimeMillis);
  }

  public int getEndNodeID() { return endNodeID; }

  public Node[] getNodeArray() { return nodeArray; }

  public void reset()
  {
    // Index 0 is the placeholder, which the combo's listener ignores.
    nodesComboBox.setSelectedIndex(0);
  }
}
