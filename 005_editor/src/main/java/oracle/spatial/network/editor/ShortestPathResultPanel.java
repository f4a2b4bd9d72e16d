/*
 * Lists a computed path's figures as read-only rows and adds two combos, one of the path's links
 * and one of its nodes, each labelled by ID. Picking an entry passes that link or node to the root
 * frame, which shows its information and identifies it on the canvas. The listeners capture the
 * arrays read from the path once, at construction. The panel keeps the path for getPath but has no
 * reset method.
 */
package oracle.spatial.network.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import oracle.spatial.network.Link;
import oracle.spatial.network.Node;
import oracle.spatial.network.Path;

/**
 * Shows the result of a shortest path analysis: the time, the algorithm, the path's ends, cost
 * and links, with its links and nodes to select as in PathPanel.
 */
class ShortestPathResultPanel extends InformationPanel
{
  /**
   * The path as passed in; getPath returns this same object.
   */
  Path path;

  JLabel computationTimeLabel;
  JTextField computationTimeTextField;
  JLabel algorithmLabel;
  JTextField algorithmTextField;
  JLabel startNodeIDLabel;
  JTextField startNodeIDTextField;
  JLabel endNodeIDLabel;
  JTextField endNodeIDTextField;
  JLabel costLabel;
  JTextField costTextField;
  JLabel numberOfLinksLabel;
  JTextField numberOfLinksTextField;
  JLabel linksLabel;
  JComboBox linksComboBox;
  JLabel nodesLabel;
  JComboBox nodesComboBox;

  public ShortestPathResultPanel(Path path, long computeTimeMillis, String algorithmName,
                                 NetworkEditor rootFrame)
  {
    // InformationPanel receives the title and supplies the row helpers used below.
    super("Shortest Path Result", rootFrame);
    this.path = path;

    computationTimeLabel = new JLabel("Compute time: ");
    computationTimeTextField = new JTextField(String.valueOf(computeTimeMillis) + " ms");
    computationTimeTextField.setEditable(false);
    addLabelAndTextField(computationTimeLabel, computationTimeTextField);

    algorithmLabel = new JLabel("Algorithm: ");
    // The algorithm name is shown exactly as the caller gives it.
    algorithmTextField = new JTextField(algorithmName);
    algorithmTextField.setEditable(false);
    addLabelAndTextField(algorithmLabel, algorithmTextField);

    startNodeIDLabel = new JLabel("Start node id: ");
    // The path and its start and end nodes must be non-null, or construction throws a
    // NullPointerException.
    startNodeIDTextField = new JTextField(String.valueOf(path.getStartNode().getID()));
    startNodeIDTextField.setEditable(false);
    addLabelAndTextField(startNodeIDLabel, startNodeIDTextField);

    endNodeIDLabel = new JLabel("End node id: ");
    endNodeIDTextField = new JTextField(String.valueOf(path.getEndNode().getID()));
    endNodeIDTextField.setEditable(false);
    addLabelAndTextField(endNodeIDLabel, endNodeIDTextField);

    costLabel = new JLabel("Cost: ");
    costTextField = new JTextField(String.valueOf(path.getCost()));
    costTextField.setEditable(false);
    addLabelAndTextField(costLabel, costTextField);

    numberOfLinksLabel = new JLabel("# of links: ");
    // The link count comes from getNoOfLinks, not from the link array read below.
    numberOfLinksTextField = new JTextField(String.valueOf(path.getNoOfLinks()));
    numberOfLinksTextField.setEditable(false);
    addLabelAndTextField(numberOfLinksLabel, numberOfLinksTextField);

    // A final copy of the frame that the anonymous listeners can capture.
    final NetworkEditor rf = rootFrame;

    // Combo index i holds element i-1; index 0 is the prompt and selects nothing.
    final Link[] links = path.getLinkArray();
    linksLabel = new JLabel("Links: ");
    linksComboBox = new JComboBox();
    linksComboBox.addItem("SELECT LINK ID");
    // A null link array leaves only the prompt. For links 7 and 9 the items are the prompt, then
    // "7" and "9", and index 2 shows link 9.
    for (int i = 0; links != null && i < links.length; i++)
      linksComboBox.addItem(String.valueOf(links[i].getID()));
    linksComboBox.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Only selection changes act, and index 0 selects nothing.
        if ("comboBoxChanged".equals(e.getActionCommand()) && linksComboBox.getSelectedIndex() != 0)
        {
          Link link = links[linksComboBox.getSelectedIndex() - 1];
          rf.displayLinkInformation(link);
          rf.canvasPanel.identifyLink(link);
        }
      }
    });
    // Each combo sits beside its own label, rather than on a wide row of its own.
    addLabelAndComboBox(linksLabel, linksComboBox);

    final Node[] nodes = path.getNodeArray();
    nodesLabel = new JLabel("Nodes: ");
    nodesComboBox = new JComboBox();
    nodesComboBox.addItem("SELECT NODE ID");
    // The same null guard as for the links; nodes are listed in the path's order.
    for (int i = 0; nodes != null && i < nodes.length; i++)
      nodesComboBox.addItem(String.valueOf(nodes[i].getID()));
    nodesComboBox.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        if ("comboBoxChanged".equals(e.getActionCommand()) && nodesComboBox.getSelectedIndex() != 0)
        {
          // Subtracting 1 skips the prompt at index 0.
          Node node = nodes[nodesComboBox.getSelectedIndex() - 1];
          rf.displayNodeInformation(node);
          rf.canvasPanel.identifyNode(node);
        }
      }
    });
    addLabelAndComboBox(nodesLabel, nodesComboBox);
  }

  public Path getPath() { return path; }
}
