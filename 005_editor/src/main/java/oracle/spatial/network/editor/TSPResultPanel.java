/*
 * Summarises a tour in read-only rows and builds a combo of its stops in visiting order. The stops
 * are derived rather than copied from nodeOrder: the tour's node array is walked, and each node
 * found in nodeOrder is kept the first time it appears. Repeat visits and nodes the tour only
 * passes through therefore drop out. Picking a stop shows its information and identifies it on the
 * canvas through the root frame, and reset returns the combo to its prompt.
 */
package oracle.spatial.network.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import oracle.spatial.network.Node;
import oracle.spatial.network.Path;

/**
 * Shows the result of a travelling salesman analysis: the tour's cost and links, and the nodes in
 * the order they are visited.
 */
class TSPResultPanel extends InformationPanel
{
  Path tspPath;
  /**
   * The nodes the tour must visit, as given; the node count row reads its length, so it must be
   * non-null.
   */
  Node[] nodeOrder;

  JLabel computationTimeLabel;
  JTextField computationTimeTextField;
  JLabel closedLabel;
  JTextField closedTextField;
  JLabel numberOfNodesLabel;
  JTextField numberOfNodesTextField;
  JLabel costLabel;
  JTextField costTextField;
  JLabel numberOfLinksLabel;
  JTextField numberOfLinksTextField;
  JLabel orderLabel;
  JComboBox orderComboBox;

  public TSPResultPanel(Path tspPath, long computeTimeMillis, Node[] nodeOrder, boolean isClosed,
                        NetworkEditor rootFrame)
  {
    super("TSP Result", rootFrame);
    this.tspPath = tspPath;
    this.nodeOrder = nodeOrder;

    computationTimeLabel = new JLabel("Compute time: ");
    computationTimeTextField = new JTextField(String.valueOf(computeTimeMillis) + " ms");
    computationTimeTextField.setEditable(false);
    addLabelAndTextField(computationTimeLabel, computationTimeTextField);

    closedLabel = new JLabel("Closed tour? ");
    // The closed flag is shown as the caller gives it.
    closedTextField = new JTextField(isClosed ? "Yes" : "No");
    closedTextField.setEditable(false);
    addLabelAndTextField(closedLabel, closedTextField);

    numberOfNodesLabel = new JLabel("# of nodes: ");
    numberOfNodesTextField = new JTextField(String.valueOf(nodeOrder.length));
    numberOfNodesTextField.setEditable(false);
    addLabelAndTextField(numberOfNodesLabel, numberOfNodesTextField);

    costLabel = new JLabel("Cost: ");
    // The cost and the link count come from the tour path itself.
    costTextField = new JTextField(String.valueOf(tspPath.getCost()));
    costTextField.setEditable(false);
    addLabelAndTextField(costLabel, costTextField);

    numberOfLinksLabel = new JLabel("# of links: ");
    numberOfLinksTextField = new JTextField(String.valueOf(tspPath.getNoOfLinks()));
    numberOfLinksTextField.setEditable(false);
    addLabelAndTextField(numberOfLinksLabel, numberOfLinksTextField);

    orderLabel = new JLabel("Visiting order: ");
    addSingleLabel(orderLabel);

    // The stops in the order the tour first reaches them; index 0 is the prompt.
    Vector stops = new Vector();
    // For tour nodes 5, 8, 3, 5 and nodeOrder {3, 5}, the stops are 5 then 3: node 8 drops out and
    // the closing 5 is not repeated. Both containment checks compare with equals.
    Node[] tourNodes = tspPath.getNodeArray();
    for (int i = 0; tourNodes != null && i < tourNodes.length; i++)
      if (Arrays.asList(nodeOrder).contains(tourNodes[i]) && !stops.contains(tourNodes[i]))
        stops.add(tourNodes[i]);
    // A typed array, so the listener can index it without casts.
    final Node[] visits = (Node[])stops.toArray(new Node[0]);
    orderComboBox = new JComboBox();
    orderComboBox.addItem("SELECT NODE");
    for (int i = 0; visits != null && i < visits.length; i++)
      orderComboBox.addItem((i + 1) + ". Node ID: " + visits[i].getID());
    final NetworkEditor rf = rootFrame;
    orderComboBox.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        if ("comboBoxChanged".equals(e.getActionCommand()) && orderComboBox.getSelectedIndex() != 0)
        {
          // Subtracting 1 skips the prompt; for example, item "2. Node ID: 3" selects visits[1].
          Node node = visits[orderComboBox.getSelectedIndex() - 1];
          rf.displayNodeInformation(node);
          rf.canvasPanel.identifyNode(node);
        }
      }
    });
    addSingleWideComboBox(orderComboBox);
  }

  public Path getTSPPath() { return tspPath; }

  public void reset()
  {
    // The listener ignores index 0, so resetting leaves the canvas as it is.
    orderComboBox.setSelectedIndex(0);
  }
}
