/*
 * Read-only rows for a within-cost result: compute time, the start node read from the first path,
 * the cost limit as passed in, and the number of nodes found, counted as one per path. A combo
 * lists each path's end node and cost. Choosing one passes the whole path to the root frame, which
 * shows its information and identifies it on the canvas, and reset sets the combo back to its
 * prompt.
 */
package oracle.spatial.network.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import oracle.spatial.network.Path;

/**
 * Information panel for within cost computation: the paths from the start node to the nodes it
 * reaches within the cost.
 */
class WithinCostResultPanel extends InformationPanel {

    /**
     * The paths in combo order, kept as passed in.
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
    JComboBox nodesComboBox;

    /**
     * pathArray must be non-null and non-empty; every path starts at the start node.
     */
    public WithinCostResultPanel(Path[] pathArray, long computationTime, double cost, NetworkEditor editor)
    {
        // The listener below uses the inherited rootFrame field rather than the editor parameter.
        super("Within Cost Result", editor);
        this.pathArray = pathArray;

        computationTimeLabel = new JLabel("Compute time: ");
        computationTimeTextField = new JTextField(String.valueOf(computationTime) + " ms");
        computationTimeTextField.setEditable(false);
        addLabelAndTextField(computationTimeLabel, computationTimeTextField);

        startNodeIDLabel = new JLabel("Start Node ID: ");
        // Only pathArray[0] supplies the start node; an empty array throws
        // ArrayIndexOutOfBoundsException here.
        startNodeIDTextField = new JTextField(String.valueOf(pathArray[0].getStartNode().getID()));
        startNodeIDTextField.setEditable(false);
        addLabelAndTextField(startNodeIDLabel, startNodeIDTextField);

        costLabel = new JLabel("Cost: ");
        // The query's cost limit as given, not the cost of any one path; each path's own cost
        // appears in the combo.
        costTextField = new JTextField(String.valueOf(cost));
        costTextField.setEditable(false);
        addLabelAndTextField(costLabel, costTextField);

        numberOfNodesLabel = new JLabel("# of nodes: ");
        // One path per node reached, so the node count is the array length.
        numberOfNodesTextField = new JTextField(String.valueOf(pathArray.length));
        numberOfNodesTextField.setEditable(false);
        addLabelAndTextField(numberOfNodesLabel, numberOfNodesTextField);

        nodesLabel = new JLabel("Nodes within cost: ");
        // The label goes on a wide row of its own, above the wide combo.
        addSingleWideLabel(nodesLabel);

        // Item 0 is the placeholder, so combo index i maps to pathArray[i - 1].
        nodesComboBox = new JComboBox();
        nodesComboBox.addItem("SELECT NODE");
        // Two paths ending at nodes 4 and 9 give the prompt followed by one item each for 4 and 9
        // with their costs; index 2 picks path_array[1].
        for (int i = 0; i < pathArray.length; i++)
            nodesComboBox.addItem("Node ID: " + pathArray[i].getEndNode().getID() + "        Cost: " +
                                  pathArray[i].getCost());

        // Final copies that the anonymous listener can capture.
        final Path[] path_array = pathArray;
        final NetworkEditor rf = rootFrame;
        nodesComboBox.addActionListener(new ActionListener()
                                        {
                                            public void actionPerformed(ActionEvent e) {
                                                if ("comboBoxChanged".equals(e.getActionCommand())) {
                                                    int indexSelected = nodesComboBox.getSelectedIndex();
                                                    // Index 0 is the prompt and selects nothing.
                                                    if (indexSelected != 0) {
                                                        Path selectedPath = path_array[indexSelected - 1];
                                                        rf.displayPathInformation(selectedPath);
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

    public void reset() {
        // The listener ignores index 0, so resetting leaves the canvas as it is.
        nodesComboBox.setSelectedIndex(0);
    }
}
