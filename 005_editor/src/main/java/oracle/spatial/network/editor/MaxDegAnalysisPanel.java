/*
 * Builds the input form for a node-degree search and runs it. The form shows the network's current
 * lowest and highest in-, out- and total degree, takes optional lower and upper bounds and a
 * degree type, and on Compute asks NetworkManager for the nodes whose degree lies within the
 * bounds. Components are placed by absolute coordinates, with each row offset by textFieldHeight
 * plus vSpacing. A non-empty result replaces the form with a MaxDegResultPanel and highlights the
 * nodes on the canvas. An empty result, bad input or any thrown error shows a dialog and returns
 * the side panel to the network's information, just as Cancel does.
 */
package oracle.spatial.network.editor;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import oracle.spatial.network.Link;
import oracle.spatial.network.Network;
import oracle.spatial.network.NetworkManager;
import oracle.spatial.network.Node;

class MaxDegAnalysisPanel extends AnalysisPanel {
    
    /**
     * Supplies the degree type read when computing; it defaults to total degree.
     */
    DegTypeChoicePanel degTypePanel;
    
    JLabel minDegreeInfoLabel;
    JLabel maxDegreeInfoLabel;
    
    JLabel minDegreeLabel;
    JTextField minDegreeTextField;
    
    JLabel maxDegreeLabel;
    JTextField maxDegreeTextField;
    
    JButton computeButton;
    JButton cancelButton;
    
    public MaxDegAnalysisPanel(NetworkEditor editor) {
        super("Max. Degree", editor);
        Insets insets = getInsets();
        int hSpacing = 20;
        int vSpacing = 10;
        int labelWidth = 100;
        int textFieldWidth = 150;
        int textFieldHeight = 20;

        
        // With hSpacing 20 and labelWidth 100, the text fields start 120 pixels to the right of
        // the labels.
        int labelsX = insets.left + hSpacing;
        int textFieldX = labelsX + labelWidth + hSpacing;
        
        // Row 1:
        
        // Include a label that gives the extreme degrees of the network
        
        Network network = editor.canvasPanel.getNetwork();
        
        minDegreeInfoLabel = new JLabel("Network (Minimum Degree, Maximum Degree): ");
        minDegreeInfoLabel.setForeground(editor.oracleBlue);
        add(minDegreeInfoLabel);
        // Row r sits r * (20 + 10) pixels below the top inset, so row 0 is at 0, row 1 at 30, row
        // 3 at 90 and row 4 at 120. Rows 2 and 5 stay empty as gaps.
        minDegreeInfoLabel.setBounds(labelsX,
                                     insets.top + (0 * textFieldHeight) +
                                     (0 * vSpacing),
                                     labelWidth * 3,
                                     textFieldHeight);
        
        // Codes -1, 1 and 0 select in-degree, out-degree and total degree, the same codes the
        // radio buttons map to when computing. The six lookups run once, when the panel is built,
        // so the label does not follow later edits.
        String minMaxDegreeInfoString = 
                      (new StringBuffer().append(" In-Deg.:( ").append(NetworkManager.findMinNodeDegree(network, -1))).append(",").
                        append(NetworkManager.findMaxNodeDegree(network, -1)).append(" ) ").
                        append(" Out-Deg.:( ").append(NetworkManager.findMinNodeDegree(network, 1)).append(",").
                        append(NetworkManager.findMaxNodeDegree(network, 1)).append(" ) ").
                        append(" Deg.:( ").append(NetworkManager.findMinNodeDegree(network, 0)).append(",").
                        append(NetworkManager.findMaxNodeDegree(network, 0)).append(" ) ").toString();
        
        maxDegreeInfoLabel = new JLabel(minMaxDegreeInfoString);
        maxDegreeInfoLabel.setForeground(editor.oracleBlue);
        add(maxDegreeInfoLabel);
        maxDegreeInfoLabel.setBounds(labelsX,
                                     insets.top + (1 * textFieldHeight) +
                                     (1 * vSpacing),
                                     labelWidth * 3,
                                     textFieldHeight);
        
        // Row 3:
        minDegreeLabel = new JLabel("Min. Node Deg. ");
        minDegreeLabel.setForeground(editor.oracleBlue);
        add(minDegreeLabel);
        minDegreeLabel.setBounds(labelsX,
                                 insets.top + (3 * textFieldHeight) +
                                 (3 * vSpacing),
                                 labelWidth,
                                 textFieldHeight);
        
        minDegreeTextField = new JTextField();
        minDegreeTextField.setEditable(true);
        add(minDegreeTextField);
        minDegreeTextField.setBounds(textFieldX,
                                     insets.top + (3 * textFieldHeight) +
                                     (3 * vSpacing),
                                     textFieldWidth,
                                     textFieldHeight);

        // Row 4:
        maxDegreeLabel = new JLabel("Max. Node Deg. ");
        maxDegreeLabel.setForeground(editor.oracleBlue);
        add(maxDegreeLabel);
        maxDegreeLabel.setBounds(labelsX,
                                 insets.top + (4 * textFieldHeight) +
                                 (4 * vSpacing),
                                 labelWidth,
                                 textFieldHeight);
        
        maxDegreeTextField = new JTextField();
        maxDegreeTextField.setEditable(true);
        add(maxDegreeTextField);
        maxDegreeTextField.setBounds(textFieldX,
                                     insets.top + (4 * textFieldHeight) +
                                     (4 * vSpacing),
                                     textFieldWidth,
                                     textFieldHeight);
        
        // The nested panel uses null layout and sizes itself, so only its location is set here, on
        // row 6 (180 pixels down).
        degTypePanel = new DegTypeChoicePanel
            (getBackground(), getForeground(), getForeground());
        add(degTypePanel);
        degTypePanel.setLocation(labelsX,
                                 insets.top + (6 * textFieldHeight) +
                                 (6 * vSpacing));
        
        // The Buttons:
        int buttonWidth = 95;
        int buttonHeight = 25;
        
        int cancelButtonWidth = 95;
        int cancelButtonHeight = 25;
        
        computeButton = new JButton("Compute");
        computeButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    processMaxDegComputationRequest();
                }
            });
        add(computeButton);
        // Both buttons sit on row 10 (300 pixels down). Compute starts 40 pixels left of the
        // text-field column, and Cancel starts 10 pixels after Compute's 95-pixel width.
        computeButton.setBounds(textFieldX - 40,
                                insets.top + (10 * textFieldHeight) +
                                (10 * vSpacing),
                                buttonWidth,
                                buttonHeight);
        
        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    processCancelRequest();
                }
            });
        add(cancelButton);
        cancelButton.setBounds(textFieldX - 40 + buttonWidth + 10,
                               insets.top + (10 * textFieldHeight) +
                               (10 * vSpacing),
                               cancelButtonWidth,
                               cancelButtonHeight);
        
    }
    
    /**
     * This search uses no node or link picked on the canvas, so both inputs do nothing.
     */
    public void inputNode(Node node) {
    }
    
    public void inputLink(Link link) {
    }

    /**
     * Drops this form and shows the network's information, the same state the failure and
     * empty-result paths leave behind.
     */
    public void processCancelRequest(){
        rootFrame.clearAnalysisPanel();
        rootFrame.displayNetworkInformation(rootFrame.canvasPanel.getNetwork());
    }

    /**
     * Reads and checks the bounds, runs the search, times it and routes the outcome to a result
     * panel or a message. Exceptions from any of these steps, including the validation errors
     * built here, are reported as a dialog by the final catch.
     */
    public void processMaxDegComputationRequest() {
        Node[] maxDegreeNodes = null;
        
        try {
            
            int minNodeDegree = 0;
            int maxNodeDegree = 0; 
            
            // Phase 1: input and check the parameters
            Network network = rootFrame.canvasPanel.getNetwork();
            
            // A blank minimum becomes -1, which the result panel prints as Unbounded. Non-numeric
            // text is rethrown as a plain Exception with a readable message.
            try { // check integrity of min node degree text value
                if (minDegreeTextField.getText().trim().length() == 0) 
                    minNodeDegree = -1;
                else    
                    minNodeDegree = Integer.parseInt(minDegreeTextField.getText().trim());
            } 
            catch (NumberFormatException nfe) {
                String msg = "Invalid format for node degree!";
                throw new Exception(msg);
            }
            
            // A blank maximum becomes Integer.MAX_VALUE, also shown as Unbounded. The two range
            // checks throw plain Exceptions, which this inner catch does not take, so they reach
            // the outer catch. For example, min 5 with max 3 is rejected, while min 2 with a blank
            // max gives the range 2..Integer.MAX_VALUE.
            try { // check integrity of max node degree text value
                if (maxDegreeTextField.getText().trim().length() == 0) 
                    maxNodeDegree = Integer.MAX_VALUE;
                else    
                    maxNodeDegree = Integer.parseInt(maxDegreeTextField.getText().trim());
                
                if (maxNodeDegree < 0)
                    throw new Exception("max node degree must be at least 0");
                
                if (minNodeDegree > maxNodeDegree)
                    throw new Exception("max node degree must be at greater than min node degree");
                
            } 
            catch (NumberFormatException nfe) {
                String msg = "Invalid format for node degree!";
                throw new Exception(msg);
            }
            
            // Phase 2: Invoke NetworkManager.findNodesWithinDegreeBounds
            int degType;
            
            // Maps the radio selection to the same -1 / 1 / 0 codes used for the header label;
            // total degree is the fallback when neither in nor out is selected.
            if (degTypePanel.InDegreeSelected()) 
                degType = -1;
            else
                if (degTypePanel.OutDegreeSelected())
                    degType = 1;
                else
                    degType = 0;
            
            // The status is set before the search starts. The call runs on the event thread that
            // delivered the button click, so the form waits until it returns.
            rootFrame.displayImmediateStatusMessage
                ("Computing max degree...");
            
            // Only the library call is timed, and the millisecond difference goes to the result
            // panel as the compute time.
            long beginTime = System.currentTimeMillis();
            maxDegreeNodes = NetworkManager.findNodesWithinDegreeBounds
                (network, degType, minNodeDegree, maxNodeDegree);
            long endTime = System.currentTimeMillis();
            
            // A null array and an empty array are both treated as no match.
            if (maxDegreeNodes != null && maxDegreeNodes.length != 0) { // Phase 3: Process the results returned
                rootFrame.displayNonImmediateStatusMessage("Computing max degree...done.");
                // The form is cleared before the result panel is shown. The panel is recorded as
                // the latest analysis result before the canvas draws the nodes for the chosen
                // type.
                rootFrame.clearAnalysisPanel();
                MaxDegResultPanel resultPanel = new MaxDegResultPanel
                    (maxDegreeNodes, degType, minNodeDegree, maxNodeDegree, endTime - beginTime, rootFrame);
                
                rootFrame.displayInformationPanel(resultPanel);
                rootFrame.setMostRecentAnalysisResultPanel(resultPanel);
                rootFrame.canvasPanel.displayMaxDegResult(maxDegreeNodes, degType);
            }
            else { // Max degree is not found
                JOptionPane.showMessageDialog(rootFrame,
                        "No max. degree found ",
                        "Max degree analysis",
                        JOptionPane.INFORMATION_MESSAGE);
                rootFrame.displayNonImmediateStatusMessage("No max degree found.");
                rootFrame.clearAnalysisPanel();
                rootFrame.displayNetworkInformation(rootFrame.canvasPanel.getNetwork());
            }
        }
        catch (Throwable ex) {
            // The dialog text joins the exception's toString and its message. The side panel then
            // returns to network information, as in processCancelRequest.
            JOptionPane.showMessageDialog(rootFrame,
                                      ex.toString() + " :\n " +
                                      ex.getMessage(),
                                      "Max Degree analysis failure",
                                      JOptionPane.ERROR_MESSAGE);

            rootFrame.clearAnalysisPanel();
            rootFrame.displayNetworkInformation(rootFrame.canvasPanel.getNetwork());
            rootFrame.displayNonImmediateStatusMessage("Max Degree analysis failed.");
        }
    }
    
    // local helper classes
    static class DegTypeChoicePanel extends JPanel {

        /**
         * The group makes the three buttons mutually exclusive, and one of them is selected from
         * construction on.
         */
        ButtonGroup degTypeGroup;
        JRadioButton inDegreeRadioButton;
        JRadioButton outDegreeRadioButton;
        JRadioButton degreeRadioButton;
        
        /**
         * Uses null layout: each button sits 20 pixels below the previous one inside the border
         * insets. The panel sets its own size because the enclosing form only sets its location.
         */
        public DegTypeChoicePanel(Color bgColor, Color fgColor, Color titleColor) {
            TitledBorder border = BorderFactory.createTitledBorder("Choose Type");
            border.setTitleColor(titleColor);
            setBorder(BorderFactory.createCompoundBorder
                          (BorderFactory.createEmptyBorder(3, 3, 3, 3), border));
            
            setBackground(bgColor);
            setForeground(fgColor);
            setLayout(null);
            
            // Read after the border is set, so the offsets include both the empty margin and the
            // titled border.
            Insets marginInsets = getInsets();
            degTypeGroup = new ButtonGroup();
            
            inDegreeRadioButton = new JRadioButton("In Degree");
            inDegreeRadioButton.setBackground(bgColor);
            inDegreeRadioButton.setForeground(fgColor);
            degTypeGroup.add(inDegreeRadioButton);
            add(inDegreeRadioButton);
            inDegreeRadioButton.setBounds(marginInsets.left + 5,
                                          marginInsets.top,
                                          180,
                                          20);
            
            outDegreeRadioButton = new JRadioButton("Out Degree");
            outDegreeRadioButton.setBackground(bgColor);
            outDegreeRadioButton.setForeground(fgColor);
            degTypeGroup.add(outDegreeRadioButton);
            add(outDegreeRadioButton);
            outDegreeRadioButton.setBounds(marginInsets.left + 5,
                                           marginInsets.top + 20,
                                           180,
                                           20);
            
            degreeRadioButton = new JRadioButton("Degree");
            degreeRadioButton.setBackground(bgColor);
            degreeRadioButton.setForeground(fgColor);
            degTypeGroup.add(degreeRadioButton);
            add(degreeRadioButton);
            degreeRadioButton.setBounds(marginInsets.left + 5,
                                        marginInsets.top + 40,
                                        180,
                                        20);
            // Total degree is the default, matching the 0 fallback used when computing.
            degreeRadioButton.setSelected(true);

            // The width covers the 180-pixel buttons, 20 pixels of slack and both side insets; the
            // height is fixed at 100.
            setSize(marginInsets.left + 180 + 20 + marginInsets.right, 100);
        }
        
        public boolean InDegreeSelected() {
            return inDegreeRadioButton.isSelected();
        }
        
        public boolean OutDegreeSelected() {
            return outDegreeRadioButton.isSelected();
        }
        
        public boolean DegreeSelected() {
            return degreeRadioButton.isSelected();
        }
    }

}
