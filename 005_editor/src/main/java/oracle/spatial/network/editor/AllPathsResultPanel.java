/*
 * Shows the query's compute time, node ids and path count in read-only fields, followed by a combo
 * box that lists every path by ID and cost. Choosing a path in the combo shows that path's
 * information in the frame and highlights it on the canvas. reset puts the combo back on its
 * placeholder. The path array passed in is kept and returned by getPathArray.
 */
package oracle.spatial.network.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import oracle.spatial.network.Path;

/**
 * Supports the selection and display of the paths an all paths analysis found between two nodes,
 * cheapest first.
 */
class AllPathsResultPanel extends InformationPanel
{
  Path[] pathArray;

  JLabel computationTimeLabel;
  JTextField computationTimeTextField;
  JLabel startNodeIDLabel;
  JTextField startNodeIDTextField;
  JLabel endNodeIDLabel;
  JTextField endNodeIDTextField;
  JLabel numberOfPathsLabel;
  JTextField numberOfPathsTextField;
  JLabel pathsLabel;
  JComboBox pathsComboBox;

  public AllPathsResultPanel(Path[] pathArray, long computeTimeMillis, int startNodeID, int endNodeID,
                             NetworkEditor rootFrame)
  {
    super("All Paths Result", rootFrame);
    this.pathArray = pathArray;

    computationTimeLabel = new JLabel("Compute time: ");
    computationTimeTextField = new JTextField(String.valueOf(computeTimeMillis) + " ms");
    computationTimeTextField.setEditable(false);
    addLabelAndTextField(computationTimeLabel, computationTimeTextField);

    startNodeIDLabel = new JLabel("Start node id: ");
    startNodeIDTextField = new JTextField(String.valueOf(startNodeID));
    startNodeIDTextField.setEditable(false);
    addLabelAndTextField(startNodeIDLabel, startNodeIDTextField);

    endNodeIDLabel = new JLabel("End node id: ");
    endNodeIDTextField = new JTextField(String.valueOf(endNodeID));
    endNodeIDTextField.setEditable(false);
    addLabelAndTextField(endNodeIDLabel, endNodeIDTextField);

    numberOfPathsLabel = new JLabel("# of paths: ");
    // Needs a non-null array; AllPathsAnalysisPanel builds this panel only when allPaths returned
    // at least one path.
    numberOfPathsTextField = new JTextField(String.valueOf(pathArray.length));
    numberOfPathsTextField.setEditable(false);
    addLabelAndTextField(numberOfPathsLabel, numberOfPathsTextField);

    pathsLabel = new JLabel("Paths: ");
    addSingleLabel(pathsLabel);

    // Index 0 is the placeholder, so combo index i maps to pathArray[i-1].
    pathsComboBox = new JComboBox();
    pathsComboBox.addItem("SELECT PATH");
    for (int i = 0; i < pathArray.length; i++)
      pathsComboBox.addItem("Path ID: " + pathArray[i].getID() + "        Cost: " + pathArray[i].getCost());
    // Final copies let the anonymous listener read the array and the frame.
    final Path[] paths = pathArray;
    final NetworkEditor rf = rootFrame;
    pathsComboBox.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // "comboBoxChanged" is the command JComboBox fires on a selection. Choosing the
        // placeholder, as reset does, shows and highlights nothing.
        if ("comboBoxChanged".equals(e.getActionCommand()) && pathsComboBox.getSelectedIndex() != 0)
        {
          Path path = paths[pathsComboBox.getSelectedIndex() - 1];
          rf.displayPathInformation(path);
          rf.canvasPanel.identifyPath(path);
        }
      }
    });
    addSingleWideComboBox(pathsComboBox);
  }

  public Path[] getPathArray() { return pathArray; }

  public void reset()
  {
    // Selecting index 0 fires the listener, which skips the placeholder, so no path is shown anew.
    pathsComboBox.setSelectedIndex(0);
  }
}
