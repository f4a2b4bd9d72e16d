package oracle.spatial.network.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import oracle.spatial.network.Node;

/**
 * Supports the selection and display of the nodes reachable from a start node.
 */
class ReachableFromResultPanel extends InformationPanel
{
  int startNodeID;
  Node[] nodeArray;

  JComboBox nodesComboBox;

  public ReachableFromResultPanel(int startNodeID, Node[] nodeArray, long computeTimeMillis,
                                  NetworkEditor rootFrame)
  {
    super("Reachable Nodes Result", rootFrame);
    this.startNodeID = startNodeID;
    this.nodeArray = nodeArray;
    nodesComboBox = addNodeRows(this, "Start node id: ", startNodeID, "reachable", nodeArray,
                                computeTimeMillis);
  }

  /**
   * The rows of a result panel of reachability: compute time, the node given, the number of
   * nodes found and a combo of them, whose item i selects node i-1 (item 0 is the placeholder).
   * Returns the combo.
   */
  static JComboBox addNodeRows(InformationPanel panel, String nodeIDLabel, int nodeID, String kind,
                               final Node[] nodes, long computeTimeMillis)
  {
    String[] labels = {"Compute time: ", nodeIDLabel, "# of " + kind + " nodes: "};
    String[] values = {computeTimeMillis + " ms", String.valueOf(nodeID), String.valueOf(nodes.length)};
    for (int i = 0; i < labels.length; i++)
    {
      JTextField textField = new JTextField(values[i]);
      textField.setEditable(false);
      panel.addLabelAndTextField(new JLabel(labels[i]), textField);
    }
    panel.addSingleLabel(new JLabel(kind.substring(0, 1).toUpperCase() + kind.substring(1) + " nodes: "));

    final JComboBox nodesComboBox = new JComboBox();
    nodesComboBox.addItem("SELECT NODE");
    for (int i = 0; i < nodes.length; i++)
      nodesComboBox.addItem("Node ID: " + nodes[i].getID());
    final NetworkEditor rf = panel.rootFrame;
    nodesComboBox.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        if ("comboBoxChanged".equals(e.getActionCommand()) && nodesComboBox.getSelectedIndex() != 0)
        {
          Node node = nodes[nodesComboBox.getSelectedIndex() - 1];
          rf.displayNodeInformation(node);
          rf.canvasPanel.identifyNode(node);
        }
      }
    });
    panel.addSingleWideComboBox(nodesComboBox);
    return nodesComboBox;
  }

  public int getStartNodeID() { return startNodeID; }

  public Node[] getNodeArray() { return nodeArray; }

  public void reset()
  {
    nodesComboBox.setSelectedIndex(0);
  }
}
