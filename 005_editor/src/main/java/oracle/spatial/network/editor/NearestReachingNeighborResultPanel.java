/*
 * Shows the outcome of a nearest reaching neighbor run as read-only fields for compute time, start
 * node ID and neighbor count, plus a combo box listing each neighbor's node ID and path cost. The
 * start node ID comes from the end node of the first path, and the count comes from the array
 * length. Choosing an entry hands the matching path to the root frame to show path information and
 * identify it on the canvas. reset returns the box to its placeholder.
 */
package oracle.spatial.network.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import oracle.spatial.network.Path;

/**
 * Supports the selection and display of a nearest reaching neighbor analysis's results.
 */
class NearestReachingNeighborResultPanel extends InformationPanel
{
  //instance variables
  Path[] pathArray;

  JLabel computationTimeLabel;
  JTextField computationTimeTextField;

  JLabel startNodeIDLabel;
  JTextField startNodeIDTextField;

  JLabel numberOfNeighborsLabel;
  JTextField numberOfNeighborsTextField;

  JLabel nearestNodesLabel;
  JComboBox nearestNodesComboBox;

  //constructors

  public NearestReachingNeighborResultPanel(Path[]        pathArray,
                                    long computeTimeMillis,
                                    NetworkEditor rootFrame)
  {
    super("Nearest Reaching Neighbor Result", rootFrame);

    this.pathArray = pathArray;

    int startNodeID;
    int numberOfNeighbors;

    startNodeID = pathArray[0].getEndNode().getID(); // every path ends at the start node
    // The count shown is the length of the returned array, not the value typed in the analysis
    // form.
    numberOfNeighbors = pathArray.length;

    computationTimeLabel = new JLabel("Compute time: ");
    computationTimeTextField = new JTextField(String.valueOf(computeTimeMillis) + " ms");
    computationTimeTextField.setEditable(false);
    addLabelAndTextField(computationTimeLabel, computationTimeTextField);

    startNodeIDLabel = new JLabel("Start node id: ");
    startNodeIDTextField = new JTextField(String.valueOf(startNodeID));
    startNodeIDTextField.setEditable(false);
    addLabelAndTextField(startNodeIDLabel, startNodeIDTextField);

    numberOfNeighborsLabel = new JLabel("# of reaching neighbors: ");
    numberOfNeighborsTextField = new JTextField(String.valueOf(numberOfNeighbors));
    numberOfNeighborsTextField.setEditable(false);
    addLabelAndTextField(numberOfNeighborsLabel, numberOfNeighborsTextField);

    nearestNodesLabel = new JLabel("Nearest Reaching Nodes: ");
    addSingleLabel(nearestNodesLabel);

    nearestNodesComboBox = new JComboBox();

    Path[] paths;
    NetworkEditor rf;
    if (pathArray != null)
    {
      // The placeholder occupies index 0, so entry i+1 describes pathArray[i].
      nearestNodesComboBox.addItem("SELECT NEIGHBOR");
      for (int i=0; i<pathArray.length; i++)
      {
        // The neighbor is each path's start node, and the cost listed is that whole path's cost.
        nearestNodesComboBox.addItem("Node ID: " + pathArray[i].getStartNode().getID() +
                                     "        Cost: " + pathArray[i].getCost());
      }
    }
    else
    {
      nearestNodesComboBox.addItem("NO NEAREST REACHING NODES");
      nearestNodesComboBox.setEnabled(false);
    }

    // These single-assignment locals let the anonymous listener below capture the array and the
    // frame.
    paths = pathArray;
    rf = rootFrame;

    nearestNodesComboBox.addActionListener(
                                           new ActionListener()
                                           {
                                             public void actionPerformed(ActionEvent e)
                                             {
                                               Path path;
                                               int   choiceID;

                                               // Only selection changes are acted on; other action
                                               // commands are ignored.
                                               if ("comboBoxChanged".equals(e.getActionCommand()))
                                               {
                                                 choiceID = nearestNodesComboBox.getSelectedIndex();
                                                 // Index 0 is the placeholder, so choosing it does
                                                 // nothing. Choosing index 2, for example, shows
                                                 // paths[1].
                                                 if (choiceID != 0)
                                                 {
                                                   path = paths[choiceID-1];
                                                   rf.displayPathInformation(path);
                                                   rf.canvasPanel.identifyPath(path);
                                                 }
                                               }
                                             }
                                           }
                                           );
    addSingleWideComboBox(nearestNodesComboBox);
  }

  //public methods

  public Path[] getPathArray() { return pathArray; }

  public void reset()
  {
    // The listener ignores index 0, so resetting redisplays nothing.
    nearestNodesComboBox.setSelectedIndex(0);
  }

}
