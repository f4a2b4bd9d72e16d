/*
 * Builds a read-only summary of a nearest neighbor result with InformationPanel's row helpers:
 * compute time, the start node read from the first path, the neighbor count and a combo of
 * neighbors with their costs. Choosing a neighbor hands that path to the root frame, which shows
 * the path's details and identifies it on the canvas. The rows appear in the order their add calls
 * are made, and reset returns the combo to its placeholder.
 */
package oracle.spatial.network.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import oracle.spatial.network.Path;

/**
 * Supports the selection and display of a nearest neighbor analysis's results. Every path starts
 * at the analysis start node and ends at a neighbor.
 */
class NearestNeighborResultPanel extends InformationPanel
{
  /**
   * The paths in the order the combo lists them; the panel keeps the array it was given.
   */
  Path[] pathArray;

  JLabel computationTimeLabel;
  JTextField computationTimeTextField;

  JLabel startNodeIDLabel;
  JTextField startNodeIDTextField;

  JLabel numberOfNeighborsLabel;
  JTextField numberOfNeighborsTextField;

  JLabel nearestNodesLabel;
  JComboBox nearestNodesComboBox;

  /**
   * pathArray must be non-null and non-empty; the analysis panel checks both.
   */
  public NearestNeighborResultPanel(Path[] pathArray, long computeTimeMillis, NetworkEditor rootFrame)
  {
    super("Nearest Neighbor Result", rootFrame);
    this.pathArray = pathArray;

    computationTimeLabel = new JLabel("Compute time: ");
    computationTimeTextField = new JTextField(String.valueOf(computeTimeMillis) + " ms");
    computationTimeTextField.setEditable(false);
    addLabelAndTextField(computationTimeLabel, computationTimeTextField);

    startNodeIDLabel = new JLabel("Start node id: ");
    // Only the first path is read for the start node, since every path starts at it; an empty
    // array would throw here.
    startNodeIDTextField = new JTextField(String.valueOf(pathArray[0].getStartNode().getID()));
    startNodeIDTextField.setEditable(false);
    addLabelAndTextField(startNodeIDLabel, startNodeIDTextField);

    numberOfNeighborsLabel = new JLabel("# of neighbors: ");
    // There is one path per neighbor, so the neighbor count is the array length.
    numberOfNeighborsTextField = new JTextField(String.valueOf(pathArray.length));
    numberOfNeighborsTextField.setEditable(false);
    addLabelAndTextField(numberOfNeighborsLabel, numberOfNeighborsTextField);

    nearestNodesLabel = new JLabel("Nearest Nodes: ");
    addSingleLabel(nearestNodesLabel);

    // The placeholder takes index 0, so combo index i maps to pathArray[i-1].
    nearestNodesComboBox = new JComboBox();
    nearestNodesComboBox.addItem("SELECT NEIGHBOR");
    for (int i = 0; i < pathArray.length; i++)
      nearestNodesComboBox.addItem("Node ID: " + pathArray[i].getEndNode().getID() +
                                   "        Cost: " + pathArray[i].getCost());

    // Final copies that the anonymous listener can capture.
    final Path[] paths = pathArray;
    final NetworkEditor rf = rootFrame;
    nearestNodesComboBox.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Only selection changes act; other action commands from the combo are ignored.
        if ("comboBoxChanged".equals(e.getActionCommand()))
        {
          int choiceID = nearestNodesComboBox.getSelectedIndex();
          // Index 0 is the placeholder and selects nothing; for example, index 2 shows and
          // identifies paths[1].
          if (choiceID != 0)
          {
            rf.displayPathInformation(paths[choiceID-1]);
            rf.canvasPanel.identifyPath(paths[choiceID-1]);
          }
        }
      }
    });
    addSingleWideComboBox(nearestNodesComboBox);
  }

  public Path[] getPathArray() { return pathArray; }

  public void reset()
  {
    // Any event this fires reaches the listener, which ignores index 0, so reset clears the choice
    // without touching the canvas.
    nearestNodesComboBox.setSelectedIndex(0);
  }
}
