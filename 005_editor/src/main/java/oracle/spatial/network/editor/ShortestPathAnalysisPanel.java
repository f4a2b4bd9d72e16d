/*
 * Builds a form that reads a start and an end node id, an optional network constraint and a choice
 * between A* and Dijkstra, then runs the shortest-path search on the canvas network and hands the
 * result to the editor frame. Node ids reach the form in two ways. Typing an id and leaving the
 * field resolves it against the network and highlights that node; inputNode instead fills a field
 * from a given node. Both ways keep the canvas's analysisStartNodes and analysisEndNodes lists at
 * zero or one node each, and every change ends with a canvas rerender. Compute and Cancel both end
 * by clearing the analysis panel from the frame.
 */
package oracle.spatial.network.editor;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import oracle.spatial.network.Link;
import oracle.spatial.network.Network;
import oracle.spatial.network.NetworkConstraint;
import oracle.spatial.network.NetworkDataException;
import oracle.spatial.network.NetworkManager;
import oracle.spatial.network.Node;
import oracle.spatial.network.Path;

/**
 * Form panel for shortest-path analysis. Its widgets are kept in fields so the event handlers and
 * inputNode can read and update them after construction.
 */
class ShortestPathAnalysisPanel extends AnalysisPanel
{
    JLabel startNodeIDLabel;
    JTextField startNodeIDTextField;
    JLabel endNodeIDLabel;
    JTextField endNodeIDTextField;
    JLabel constraintLabel;
    /**
     * Created only when the file menu's constraint map has entries, so it stays null otherwise and
     * the compute step checks for that.
     */
    JComboBox constraintComboBox;
    AlgorithmChoicePanel algorithmPanel;
    JButton computeButton;
    JButton cancelButton;

    public ShortestPathAnalysisPanel(NetworkEditor rootFrame)
    {
        super("Shortest Path", rootFrame);

        // Widgets are placed by absolute bounds on a grid. Row k sits at insets.top +
        // k*(height+verticalGap), so with 20 and 10 the rows fall at 0, 30, 60, ... pixels. Each
        // value widget starts labelWidth+horizontalGap = 120 pixels right of its label.
        Insets insets = getInsets();
        int leftOffset = 20;
        int labelWidth = 100;
        int valueWidth = 150;
        int height = 20;
        int horizontalGap = 20;
        int verticalGap = 10;

        int xPos = insets.left + leftOffset;
        int yPos = insets.top + 0*height + 0*verticalGap;

        startNodeIDLabel = new JLabel("Start node id: ");
        startNodeIDLabel.setForeground(rootFrame.oracleBlue);
        super.add(startNodeIDLabel);
        startNodeIDLabel.setBounds(xPos, yPos, labelWidth, height);

        startNodeIDTextField = new JTextField();
        startNodeIDTextField.setEditable(true);
        super.add(startNodeIDTextField);
        // Resolving the typed id when the field loses focus keeps the start-node highlight on the
        // canvas in step with the text.
        startNodeIDTextField.addFocusListener(new FocusListener() 
            { 
                public void focusGained(FocusEvent e) { }
                public void focusLost(FocusEvent e) 
                { 
                    processStartNodeIDTextFieldLostFocus();
                }
            });
        startNodeIDTextField.setBounds(xPos+labelWidth+horizontalGap, yPos, valueWidth, height);

        yPos = insets.top + 1*height + 1*verticalGap;

        endNodeIDLabel = new JLabel("End node id: ");
        endNodeIDLabel.setForeground(rootFrame.oracleBlue);
        super.add(endNodeIDLabel);
        endNodeIDLabel.setBounds(xPos, yPos, labelWidth, height);

        endNodeIDTextField = new JTextField();
        endNodeIDTextField.setEditable(true);
        super.add(endNodeIDTextField);
        endNodeIDTextField.addFocusListener(new FocusListener() 
            { 
                public void focusGained(FocusEvent e) { }
                public void focusLost(FocusEvent e) 
                { 
                    processEndNodeIDTextFieldLostFocus();
                }
            });
        endNodeIDTextField.setBounds(xPos+labelWidth+horizontalGap, yPos, valueWidth, height);

        // The constraint row is added only for a non-empty map. Otherwise row 2 stays blank,
        // because later rows use fixed row numbers rather than a running position.
        HashMap constraintMap = rootFrame.fileMenu.constraintMap;
        if ((constraintMap != null) && (constraintMap.size() > 0))
        {
            yPos = insets.top + 2*height + 2*verticalGap;

            constraintLabel = new JLabel("Network Constraint: ");
            super.add(constraintLabel);
            constraintLabel.setBounds(xPos, yPos, labelWidth, height);

            constraintComboBox = new JComboBox();
            super.add(constraintComboBox);
            constraintComboBox.setBounds(xPos+labelWidth+horizontalGap, 
                                         insets.top+2*verticalGap+2*height, valueWidth, height);
            // Index 0 is a placeholder meaning no constraint. The compute step treats any other
            // index as a map key, so the real names must come after it.
            constraintComboBox.addItem("SELECT CONSTRAINT");
            Set s = constraintMap.keySet();
            Iterator iter = s.iterator();
            String name;
            while (iter.hasNext())
            {
                name = (String)iter.next();
                constraintComboBox.addItem(name);
            }
            constraintComboBox.setSelectedIndex(0);
        }

        // The algorithm panel is about 80 pixels tall and covers rows 3 to 6, so the buttons go at
        // row 7, 210 pixels below the top inset.
        yPos = insets.top + 3*height + 3*verticalGap;
        algorithmPanel = new AlgorithmChoicePanel(getBackground(),
                                                  getForeground(),
                                                  getForeground());
        super.add(algorithmPanel);
        algorithmPanel.setLocation(xPos, yPos);

        yPos = insets.top + 7*height + 7*verticalGap;

        int buttonWidth = 95;
        int buttonHeight = 25;
        computeButton = new JButton("Compute");
        computeButton.addActionListener(new ActionListener() 
            {
                public void actionPerformed(ActionEvent e)
                {
                    processRouteComputationRequest();
                }
            });
        super.add(computeButton);
        // Compute starts 40 pixels left of the value column, at xPos + 80. Cancel follows one
        // button width plus a 10-pixel gap later, at xPos + 185.
        computeButton.setBounds(xPos+labelWidth+horizontalGap-40, yPos, 
                                buttonWidth, buttonHeight);

        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() 
            {
                public void actionPerformed(ActionEvent e)
                {
                    processCancelRequest();
                }
            });
        super.add(cancelButton);
        cancelButton.setBounds(xPos+labelWidth+horizontalGap-40+buttonWidth+10, 
                               yPos, buttonWidth, buttonHeight);

    }


    /**
     * Drops the form and restores the network summary without touching the canvas highlight lists.
     */
    public void processCancelRequest()
    {
        rootFrame.clearAnalysisPanel();
        rootFrame.displayNetworkInformation(rootFrame.canvasPanel.getNetwork());
    }

    /**
     * Parses both ids, picks the constraint and the algorithm, and runs the search. It then shows
     * either a no-path message or a result panel with the path drawn on the canvas. Any failure
     * along the way, including the id parse errors rethrown here with a readable message, lands in
     * the single Throwable handler, which reports it and returns the frame to the network summary.
     */
    public void processRouteComputationRequest()
    {
        Network network = null;
        int startNodeID;
        int endNodeID;
        NetworkConstraint constraint = null;
        try
        {
            network = rootFrame.canvasPanel.getNetwork();
            try
            {
                startNodeID = Integer.parseInt(startNodeIDTextField.getText().trim());
            }
            catch (NumberFormatException e)
            {
                // Rethrown as a plain Exception so the shared handler shows a message naming the
                // bad field.
                throw new Exception("Invalid format for start node id!");
            }
            try
            {
                endNodeID = Integer.parseInt(endNodeIDTextField.getText().trim());
            }
            catch (NumberFormatException e)
            {
                throw new Exception("Invalid format for end node id!");
            }
            String constraintName;
            // A null combo box means no constraints are loaded, and index 0 is the placeholder. In
            // both cases constraint stays null and the search runs without a constraint.
            if ((constraintComboBox != null) &&
                (constraintComboBox.getSelectedIndex() != 0))
            {
                constraintName = (String)constraintComboBox.getSelectedItem();
                constraint = 
                    (NetworkConstraint)rootFrame.fileMenu.constraintMap.get(constraintName);
            }
            rootFrame.displayImmediateStatusMessage("Computing shortest path...");
            Path path = null;
            // Times are taken right around the search call, so the reported elapsed milliseconds
            // leave out parsing and UI work.
            long t0 = 0;
            long t1 = 0;
            if (algorithmPanel.aStarSearchSelected())
            {
                t0 = System.currentTimeMillis();
                path = NetworkManager.shortestPathAStar(network, 
                                                        startNodeID, 
                                                        endNodeID, 
                                                        constraint);
                t1 = System.currentTimeMillis();
            }
            else
            {
                t0 = System.currentTimeMillis();
                path = NetworkManager.shortestPathDijkstra(network, 
                                                           startNodeID, 
                                                           endNodeID, 
                                                           constraint);
                t1 = System.currentTimeMillis();

            }

            // A null path counts as no route rather than an error: an information dialog, then the
            // same reset as Cancel.
            if (path == null)
            {
                JOptionPane.showMessageDialog(rootFrame,
                    "No path found from node " + startNodeID + " to node " + endNodeID + ".",
                    "Shortest path analysis",
                    JOptionPane.INFORMATION_MESSAGE);
                rootFrame.displayNonImmediateStatusMessage("No path found.");
                rootFrame.clearAnalysisPanel();
                rootFrame.displayNetworkInformation(rootFrame.canvasPanel.getNetwork());
            }
            else
            {
                rootFrame.displayNonImmediateStatusMessage("Computing shortest path...done.");
                // The form is cleared before the result panel is built. The algorithm label is
                // read again from algorithmPanel, which still holds the selection made before
                // clearing.
                rootFrame.clearAnalysisPanel();
                ShortestPathResultPanel infoPanel = 
                    new ShortestPathResultPanel(path,
                                                (t1-t0),
                                                (algorithmPanel.aStarSearchSelected())? "A* Search" : "Dijkstra's Algorithm",
                                                rootFrame);
                rootFrame.displayInformationPanel(infoPanel);
                // The result is stored as the frame's most recent analysis result, then the path
                // is drawn on the canvas.
                rootFrame.setMostRecentAnalysisResultPanel(infoPanel);

                rootFrame.canvasPanel.displayShortestPathResult(path);
            }
        }
        catch (Throwable e)
        {
            // Because Throwable is caught, runtime errors from the search also end here. The panel
            // is reset and the status line records the failure.
            JOptionPane.showMessageDialog(rootFrame,
                                          e.toString() + " :\n " + e.getMessage(),
                                          "Shortest path analysis failure",
                                          JOptionPane.ERROR_MESSAGE);
            rootFrame.clearAnalysisPanel();
            rootFrame.displayNetworkInformation(rootFrame.canvasPanel.getNetwork());
            rootFrame.displayNonImmediateStatusMessage("Shortest path analysis failed.");
        }
    }

    /**
     * Bordered sub-panel with two radio buttons in one ButtonGroup, so only one algorithm can be
     * selected at a time; A* starts selected.
     */
    static class AlgorithmChoicePanel extends JPanel
    {
        ButtonGroup algorithmTypeGroup;
        JRadioButton aStarRadioButton;
        JRadioButton dijkstraRadioButton;

        public AlgorithmChoicePanel(Color bgColor,
                                    Color fgColor,
                                    Color titleFGColor)
        {
            super();

            TitledBorder border = BorderFactory.createTitledBorder("Choose Algorithm");
            border.setTitleColor(titleFGColor);

            super.setBorder(BorderFactory.createCompoundBorder(
                                BorderFactory.createEmptyBorder(3,3,3,3),
                                border));

            super.setBackground(bgColor);
            super.setForeground(fgColor);
            // With a null layout, the buttons depend on the setBounds calls below and the panel
            // depends on the explicit setSize.
            super.setLayout(null);

            Insets insets = getInsets();

            int leftOffset = 5;
            int topOffset = 0;
            int heading = 20;
            int width = 180;
            int gapBetween2RadioButtons = 5;

            int xPos = insets.left + leftOffset;
            int yPos = insets.top + topOffset;

            algorithmTypeGroup = new ButtonGroup();

            aStarRadioButton = new JRadioButton("A* Search");
            aStarRadioButton.setBackground(bgColor);
            aStarRadioButton.setForeground(fgColor);
            algorithmTypeGroup.add(aStarRadioButton);
            super.add(aStarRadioButton);

            aStarRadioButton.setBounds(xPos, yPos, width, heading);
            aStarRadioButton.setSelected(true);

            // The second button sits one row height plus a 5-pixel gap lower, at insets.top + 25.
            yPos = insets.top + heading + gapBetween2RadioButtons + topOffset;
            dijkstraRadioButton = new JRadioButton("Dijkstra's Algorithm");
            dijkstraRadioButton.setBackground(bgColor);
            dijkstraRadioButton.setForeground(fgColor);
            algorithmTypeGroup.add(dijkstraRadioButton);
            super.add(dijkstraRadioButton);

            dijkstraRadioButton.setBounds(xPos, yPos, width, heading);
            dijkstraRadioButton.setSelected(false);

            // The size is set by hand because there is no layout manager. Width is both insets
            // plus 200; height is fixed at 40 + 2*20 = 80.
            super.setSize(insets.left + width + 20 + insets.right, 
                          40+2*heading);
        }

        /**
         * Dijkstra is used exactly when this returns false, since the group holds only these two
         * buttons.
         */
        public boolean aStarSearchSelected()
        {
            return aStarRadioButton.isSelected();
        }
    }

    /**
     * Fills an id field from a node given by the caller. A focused field takes the node first;
     * with neither focused, the empty start field, then the empty end field, and otherwise the end
     * field is overwritten. The matching canvas list is reset to just this node, and the canvas is
     * redrawn in every case.
     */
    public void inputNode(Node node)
    {
        String probStartNodeID = startNodeIDTextField.getText();
        String probEndNodeID = endNodeIDTextField.getText();

        if (startNodeIDTextField.hasFocus())
        {
            startNodeIDTextField.setText(String.valueOf(node.getID()));
            rootFrame.canvasPanel.analysisStartNodes.clear();
            rootFrame.canvasPanel.analysisStartNodes.add(node);
        }
        else if (endNodeIDTextField.hasFocus())
        {
            endNodeIDTextField.setText(String.valueOf(node.getID()));
            rootFrame.canvasPanel.analysisEndNodes.clear();
            rootFrame.canvasPanel.analysisEndNodes.add(node);
        }
        else
        {
            // which text field to use? default is start node if empty
            if (probStartNodeID == null || probStartNodeID.length() == 0)
            {
                startNodeIDTextField.setText(String.valueOf(node.getID()));
                rootFrame.canvasPanel.analysisStartNodes.clear();
                rootFrame.canvasPanel.analysisStartNodes.add(node);
            } 
            else if (probEndNodeID == null || probEndNodeID.length() == 0)
            {
                endNodeIDTextField.setText(String.valueOf(node.getID()));
                rootFrame.canvasPanel.analysisEndNodes.clear();
                rootFrame.canvasPanel.analysisEndNodes.add(node);
            }
            else
            {
                // replace the end
                endNodeIDTextField.setText(String.valueOf(node.getID()));
                rootFrame.canvasPanel.analysisEndNodes.clear();
                rootFrame.canvasPanel.analysisEndNodes.add(node);
            }
        }
        rootFrame.canvasPanel.rerender();
    }

    /**
     * Links are not input for this analysis, so the call does nothing.
     */
    public void inputLink(Link link)
    {
    }

    /**
     * Resolves the start field's text to a node of the canvas network. The highlight list is
     * emptied first, so a non-numeric id, or one the network rejects with NetworkDataException,
     * leaves no start node highlighted. Each exit path rerenders.
     */
    final void processStartNodeIDTextFieldLostFocus()
    {
        Network network = rootFrame.canvasPanel.getNetwork();
        rootFrame.canvasPanel.analysisStartNodes.clear();
        int nodeID;
        try
        {
            nodeID = Integer.parseInt(startNodeIDTextField.getText().trim());
        }
        catch (NumberFormatException e)
        {
            rootFrame.canvasPanel.rerender();
            return;
        }
        Node node;
        try
        {
            node = network.getNode(nodeID);
        }
        catch (NetworkDataException e)
        {
            rootFrame.canvasPanel.rerender();
            return;
        }
        rootFrame.canvasPanel.analysisStartNodes.add(node);
        rootFrame.canvasPanel.rerender();
    }

    /**
     * Same steps as the start-field handler, applied to the end field and analysisEndNodes.
     */
    final void processEndNodeIDTextFieldLostFocus()
    {
        Network network = rootFrame.canvasPanel.getNetwork();
        rootFrame.canvasPanel.analysisEndNodes.clear();
        int nodeID;
        try
        {
            nodeID = Integer.parseInt(endNodeIDTextField.getText().trim());
        }
        catch (NumberFormatException e)
        {
            rootFrame.canvasPanel.rerender();
            return;
        }
        Node node;
        try
        {
            node = network.getNode(nodeID);
        }
        catch (NetworkDataException e)
        {
            rootFrame.canvasPanel.rerender();
            return;
        }
        rootFrame.canvasPanel.analysisEndNodes.add(node);
        rootFrame.canvasPanel.rerender();
    }

}
