package oracle.spatial.network.editor;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import oracle.spatial.network.Link;
import oracle.spatial.network.Network;
import oracle.spatial.network.NetworkDataException;
import oracle.spatial.network.NetworkManager;
import oracle.spatial.network.Node;
import oracle.spatial.network.Path;

/**
 * Creates the panel which collects
 * the input for the within reaching cost analysis.
 */
class WithinReachingCostAnalysisPanel extends AnalysisPanel {

    /** Label for start node text field */
    JLabel startNodeIDLabel;

    /** Text field for entering start node id */
    JTextField startNodeIDTextField;

    /** Label for cost text field */
    JLabel costLabel;

    /** The cost entered by the user */
    JTextField costTextField;

    /** The button which initiates the within reaching cost analysis */
    JButton computeButton;

    /** The button used for cancelling the within reaching cost
     * analysis
     */
    JButton cancelButton;

    /**
     * Initializes the within reaching cost panel.
     */
    public WithinReachingCostAnalysisPanel(final NetworkEditor theRootFrame) {
        // The layout matches the within cost panel. Rows are 30 pixels apart, cost sits on row 1
        // and the buttons sit on row 7 at insets.top + 210.
        super("Within Reaching Cost", theRootFrame);
        Insets insets = getInsets();

        // Placement parameters
        final int mLeft = 20;  // Left margin
        final int vSpace = 10; // Vertical space between components
        final int comp1W = 100; // Label width
        final int comp2W = 150; // Text field width
        int comp2H = 20; // Text field height
        int buttonH = comp2H;
        final int comp1X = insets.left + mLeft; // Component 1 x leftmost
        final int comp2X = comp1X + comp1W + mLeft; // Component 2 x leftmost
        int comp2Y; // Component 2 y topmost
        final int dy = comp2H + vSpace; // Increment of component top from that of a previous

        // Start node id
        comp2Y = insets.top + 0 * dy;
        startNodeIDLabel = new JLabel("Start node id: ");
        startNodeIDLabel.setForeground(theRootFrame.oracleBlue);
        this.add(startNodeIDLabel);
        startNodeIDLabel.setBounds(comp1X, comp2Y,
            comp1W, comp2H);
        startNodeIDTextField = new JTextField();
        startNodeIDTextField.setEditable(true);
        this.add(startNodeIDTextField);
        // Leaving the field refreshes the start node highlight. The ID is otherwise read only when
        // Compute is pressed.
        startNodeIDTextField.addFocusListener
            (
                new FocusAdapter() {
                public void focusLost(FocusEvent e) {
                    processStartNodeIDTextFieldLostFocus();
                }
            }
            );
        startNodeIDTextField.setBounds(comp2X, comp2Y,
            comp2W, comp2H);

        // Cost
        comp2Y = insets.top + 1 * comp2H + 1 * vSpace;
        costLabel = new JLabel("Cost: ");
        costLabel.setForeground(theRootFrame.oracleBlue);
        this.add(costLabel);
        costLabel.setBounds(comp1X, insets.top + 1 * comp2H + 1 * vSpace,
            comp1W, comp2H);
        costTextField = new JTextField();
        costTextField.setEditable(true);
        this.add(costTextField);
        costTextField.setBounds(comp2X, insets.top + 1 * comp2H + 1 * vSpace,
            comp2W, comp2H);


        // Compute cancel buttons
        int buttonW = 95;
        // These buttons are 25 pixels high, 5 more than the text fields.
        buttonH = 25;
        int buttonDx = buttonW + 10;
        comp2Y = insets.top + 7 * comp2H + 7 * vSpace;
        computeButton = new JButton("Compute");
        computeButton.addActionListener
            (
                new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    processWithinReachingCostComputationRequest();
                }
            }
            );
        this.add(computeButton);
        computeButton.setBounds(comp2X - 40, comp2Y,
            buttonW, buttonH);
        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener
            (
                new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    processCancelRequest();
                }
            }
            );
        this.add(cancelButton);
        cancelButton.setBounds(comp2X - 40 + buttonDx, comp2Y,
            buttonW, buttonH);
    }

    // Event handlers
    /**
     * Clears this panel and reestablishes
     * the information panel.
     */
    public void processCancelRequest() {
        rootFrame.clearAnalysisPanel();

        // Display basic network information on right
        rootFrame.displayNetworkInformation(rootFrame.canvasPanel.getNetwork());
    }

    /**
     * Processes the computation of the within reaching cost 
     */
    public void processWithinReachingCostComputationRequest() {
        // Bad input is rethrown as a plain Exception so that the outer catch reports it. For
        // example, text "abc" for the start node gives the dialog "java.lang.Exception: Invalid
        // format for start node id! :\n Invalid format for start node id!".
        try {
            Network theNetwork = null;
            int startNodeID = -1;
            double cost;
            theNetwork = rootFrame.canvasPanel.getNetwork();

            // Get start node id
            try {
                // The ID is only parsed here, not looked up, so an ID absent from the network goes
                // on to withinReachingCost.
                startNodeID = Integer.parseInt(startNodeIDTextField.getText().trim());
            } catch (NumberFormatException nfe) {
                throw new Exception("Invalid format for start node id!");
            }

            // Get cost
            try {
                cost = Double.parseDouble(costTextField.getText().trim());
                // Zero is accepted; a negative cost is not. This Exception passes the inner
                // NumberFormatException catch and reaches the outer one.
                if (cost < 0.0) {
                    throw new Exception("Cost must be at least 0.0!");
                }
            } catch (NumberFormatException nfe) {
                throw new Exception("Invalid format for cost!");
            }

            rootFrame.displayImmediateStatusMessage("Computing nodes within cost...");
            // Only the withinReachingCost call is timed; t2 - t1, in milliseconds, goes to the
            // result panel.
            long t1 = System.currentTimeMillis();
            Path[] withinReachingCostPaths = NetworkManager.withinReachingCost(theNetwork, startNodeID, cost);
            long t2 = System.currentTimeMillis();
            // A null result and an empty array are handled alike: a message is shown, the form is
            // cleared and no result panel appears.
            if (withinReachingCostPaths == null || withinReachingCostPaths.length == 0) {
                JOptionPane.showMessageDialog(rootFrame,
                    "No nodes found within cost for node " + startNodeID,
                    "Within cost analysis",
                    JOptionPane.INFORMATION_MESSAGE);
                rootFrame.displayNonImmediateStatusMessage("No nodes found within cost.");

                // Clear within cost panel
                rootFrame.clearAnalysisPanel();

                // Redisplay basic network information
                rootFrame.displayNetworkInformation(rootFrame.canvasPanel.getNetwork());
                return;
            }

            rootFrame.displayNonImmediateStatusMessage("Computing nodes within cost...done.");

            // Clear within cost panel
            rootFrame.clearAnalysisPanel();

            // Display result statistics on right
            WithinReachingCostResultPanel resultPanel =
                new WithinReachingCostResultPanel(withinReachingCostPaths, t2 - t1, cost, rootFrame);
            // The result panel is shown only after the form is cleared, and it is recorded as the
            // most recent analysis result.
            rootFrame.displayInformationPanel(resultPanel);
            rootFrame.setMostRecentAnalysisResultPanel(resultPanel);

            // Display result geometry
            rootFrame.canvasPanel.displayWithinReachingCostResult(withinReachingCostPaths);

        } catch (Throwable t) {
            JOptionPane.showMessageDialog
                (rootFrame,
                t.toString() + " :\n " + t.getMessage(),
                "Within cost analysis failure",
                JOptionPane.ERROR_MESSAGE);

            // Clear within cost panel
            rootFrame.clearAnalysisPanel();

            // Redisplay basic network information
            rootFrame.displayNetworkInformation(rootFrame.canvasPanel.getNetwork());
            rootFrame.displayNonImmediateStatusMessage("Within cost analysis failed.");
        }

    }

    /**
     * A canvas pick makes this node the single start node and puts its ID in the field. setText
     * does not fire focusLost, so the highlight is updated here directly.
     */
    public void inputNode(Node aNode) {
        startNodeIDTextField.setText(String.valueOf(aNode.getID()));
        rootFrame.canvasPanel.analysisStartNodes.clear();
        rootFrame.canvasPanel.analysisStartNodes.add(aNode);
        rootFrame.canvasPanel.rerender();
    }

    /**
     * Link picks are ignored by this analysis.
     */
    public void inputLink(Link aLink) {
    }

    /**
     * Updates display when user has finished entering node
     * id into text field.
     */
    final void processStartNodeIDTextFieldLostFocus() {
        Node startNode = null;
        int startNodeID = -1;
        Network theNetwork = rootFrame.canvasPanel.getNetwork();
        // The highlight set is emptied first, so text that does not parse, or an ID unknown to the
        // network, leaves nothing highlighted. Every path through this method repaints the canvas.
        rootFrame.canvasPanel.analysisStartNodes.clear();
        try {
            startNodeID = Integer.parseInt(startNodeIDTextField.getText().trim());
            Node startNodeFromGraph = null;
        } catch (NumberFormatException nfe) {
            // Invalid node id, only refresh the display
            rootFrame.canvasPanel.rerender();
            return;
        }

        try {
            startNode = theNetwork.getNode(startNodeID);
        } catch (NetworkDataException nde) {
            rootFrame.canvasPanel.rerender();
            return;
        }

        // Ensure that startNode is highlighted
        rootFrame.canvasPanel.analysisStartNodes.add(startNode);
        rootFrame.canvasPanel.rerender();
    }
}  // end of WithinReachingCostAnalysisPanel class
