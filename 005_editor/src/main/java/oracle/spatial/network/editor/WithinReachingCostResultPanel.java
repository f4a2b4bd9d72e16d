/*
 * Shows the outcome of a within-reaching-cost search as a read-only form: compute time, start
 * node, cost limit and how many nodes were reached, followed by a drop-down of those nodes. Every
 * row of the form is added through the inherited helpers in order, so rows appear top to bottom as
 * built. Choosing a node in the drop-down looks up the matching path and passes it to the editor,
 * which shows its details and highlights it on the canvas. The stored path array is shared between
 * the constructor, the listener and getPathArray.
 */
package oracle.spatial.network.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import oracle.spatial.network.Path;

/**
 * Information panel for within reaching cost computation.
 * It is used to display within reaching cost computation 
 * results after a within reaching cost computation is performed.
 */
class WithinReachingCostResultPanel extends InformationPanel {

    /**
     * One path per reached node, in the same order as the drop-down entries after the placeholder;
     * the listener relies on that order.
     */
    Path[] pathArray;

    JLabel computationTimeLabel;
    JTextField computationTimeTextField;

    JLabel startNodeIDLabel;
    JTextField startNodeIDTextField;

    JLabel costLabel;
    JTextField costTextField;

    JLabel numberOfNodesLabel;
    JTextField numberOfNodesTextField;

    JLabel nodesLabel;
    JComboBox  nodesComboBox;

    public WithinReachingCostResultPanel(Path[] pathArray, long computationTime, double cost, NetworkEditor editor) 
    {
        super("Within Reaching Cost Result", editor);

        this.pathArray = pathArray;

        // pathArray must be non-null with at least one element, because element 0 supplies the
        // start node ID: reaching paths end at it.
        int startNodeID = pathArray[0].getEndNode().getID();
        int numberOfNodes = pathArray.length;

        // Computation time
        computationTimeLabel = new JLabel("Compute time: ");
        // The duration is shown as given, with a " ms" suffix, so callers are expected to pass
        // milliseconds.
        computationTimeTextField = new JTextField(String.valueOf(computationTime) + " ms");
        computationTimeTextField.setEditable(false);
        addLabelAndTextField(computationTimeLabel, computationTimeTextField);

        // Start Node ID
        startNodeIDLabel = new JLabel("Start Node ID: ");
        startNodeIDTextField = new JTextField(String.valueOf(startNodeID));
        startNodeIDTextField.setEditable(false);
        addLabelAndTextField(startNodeIDLabel, startNodeIDTextField);

        // Cost
        costLabel = new JLabel("Cost: ");
        costTextField = new JTextField(String.valueOf(cost));
        costTextField.setEditable(false);
        addLabelAndTextField(costLabel, costTextField);

        // Number of reaching nodes
        numberOfNodesLabel = new JLabel("# of reaching nodes: ");
        // The count is the array length, so it counts paths, one per reached node.
        numberOfNodesTextField = new JTextField(String.valueOf(numberOfNodes));
        numberOfNodesTextField.setEditable(false);
        addLabelAndTextField(numberOfNodesLabel, numberOfNodesTextField);

        // List of Nodes
        nodesLabel = new JLabel("Nodes within reaching cost: ");
        addSingleWideLabel(nodesLabel);

        nodesComboBox = new JComboBox();
        // The anonymous listener can only read final locals, so the array and the editor frame are
        // captured through these copies.
        final Path[] path_array = pathArray;
        final NetworkEditor rf = rootFrame;

        if (pathArray != null) 
        {
            nodesComboBox.addItem("SELECT NODE");
            // Each entry names the node where its path starts, since paths run from the reached
            // node to the start node, and shows that path's cost.
            for(int i = 0; i < pathArray.length; i++)
                nodesComboBox.addItem("Node ID: " + pathArray[i].getStartNode().getID() + "        Cost: " + 
                                      pathArray[i].getCost());
        }
        else 
        {
            nodesComboBox.addItem("NO NODES WITHIN REACHING COST");
            nodesComboBox.setEnabled(false);
        }

        nodesComboBox.addActionListener(new ActionListener() 
                                        {
                                            public void actionPerformed(ActionEvent e) {
                                                String comstr = e.getActionCommand();

                                                // Selection changes arrive with this action command;
                                                // other combo box events are ignored.
                                                if("comboBoxChanged".equals(comstr)) {

                                                    int indexSelected = nodesComboBox.getSelectedIndex();

                                                    // Index 0 is the "SELECT NODE" placeholder, so it is
                                                    // skipped and every later index is shifted down by
                                                    // one: picking index 3 shows path_array[2].
                                                    if (indexSelected != 0) 
                                                    {
                                                        Path selectedPath = path_array[indexSelected - 1];
                                                        rf.displayPathInformation(selectedPath);
                                                        // The details panel is updated first, then the same
                                                        // path is highlighted on the canvas.
                                                        rf.canvasPanel.identifyPath(selectedPath);
                                                    }
                                                }
                                            }
                                        });

        addSingleWideComboBox(nodesComboBox);

    }


    public Path[] getPathArray() {
        return this.pathArray;
    }

    /**
     * Returning to the placeholder entry clears the choice, and because the listener skips index 0
     * no path is displayed.
     */
    public void reset() {
        nodesComboBox.setSelectedIndex(0);
    }

}
