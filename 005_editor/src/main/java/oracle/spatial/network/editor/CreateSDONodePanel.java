/*
 * Builds a form for adding one spatial node to the network shown in the editor, then creates and
 * registers that node on request. The constructor places each label and field at absolute pixel
 * positions, one row per attribute, and seeds defaults from the current network. The Create button
 * runs processCreateRequest, which checks the fields in a fixed order and stops at the first bad
 * value with an error dialog. It then confirms a free ID through getUniqueNodeIDFromUser and adds
 * the node to both the network and the canvas feature index. Canvas clicks feed the form:
 * inputNode fills the parent ID, while inputLink and inputWorldXY fill the coordinates. The parent
 * field's focus listener highlights the named node through the canvas panel's analysisEndNodes
 * list.
 */
package oracle.spatial.network.editor;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import oracle.spatial.network.Link;
import oracle.spatial.network.Network;
import oracle.spatial.network.NetworkDataException;
import oracle.spatial.network.NetworkFactory;
import oracle.spatial.network.Node;

/**
 * Implements the functionality for the Create SDO Node panel.
 */
class CreateSDONodePanel extends EditingPanel {
    /**
     * Label for the "Node ID:" label.
     */
    JLabel idLabel;

    /**
     * Text field next to the ID label.
     */
    JTextField idTextField;

    /**
     * Label for the "Node name:" label.
     */
    JLabel nameLabel;

    /**
     * Text field next to the name label.
     */
    JTextField nameTextField;

    /**
     * Label for the "Node type:" label.
     */
    JLabel typeLabel;

    /**
     * Text field next to the type label.
     */
    JTextField typeTextField;

    /**
     * Label for the "Node cost:" label.
     */
    JLabel costLabel;

    /**
     * Text field next to the cost label.
     */
    JTextField costTextField;

    /**
     * Label for the "Node active?" field.
     */
    JLabel activeLabel;

    /**
     * Checkbox next to the "Node active?" label.
     */
    JCheckBox activeCheckBox;

    /**
     * Label for the Parent Node field.
     */
    JLabel parentNodeIDLabel;

    /**
     * Text field next to the Parent Node ID label.
     */
    JTextField parentNodeIDTextField;

    /**
     * Label for the "Node x:" field.
     */
    JLabel xLabel;

    /**
     * Text field next to the point x label.
     */
    JTextField xTextField;

    /**
     * Label for the "Node y:" field.
     */
    JLabel yLabel;

    /**
     * Text field next to the point y label.
     */
    JTextField yTextField;

    /**
     * Label for the "Hierarchy level:" field.
     */
    JLabel levelIDLabel;

    /**
     * Text field next to the hierarchy level label.
     */
    JTextField levelIDTextField;

    /**
     * Button for confirming the creation of this Node.
     */
    JButton createButton;

    /**
     * Button for cancelling the creation of this Node.
     */
    JButton cancelButton;

    /**
     * Constructor for creating the "Create SDO Node" panel.
     * @param rootFrame The Network Editor's root frame.
     */
    public CreateSDONodePanel(NetworkEditor rootFrame) {
        // The title string and the editor frame go to the superclass; the methods below reach the
        // frame's canvas and status line through rootFrame.
        super("Create SDO Node", rootFrame);

        Insets insets = getInsets();
        int yInc = 8;
        int horizontalWhitespace = 20;
        int fieldX;
        int labelHeight = 16;
        int textFieldHeight = labelHeight;
        int labelWidth = 100;
        int textFieldWidth = 150;
        int verticalWSpace = 10;

        fieldX = insets.left + horizontalWhitespace;
        // The network is read only once, here, to choose the default ID and to decide whether the
        // hierarchy fields can be edited.
        Network network = rootFrame.canvasPanel.getNetwork();

        int line = 0 ;
        idLabel = new JLabel("Node ID:");
        idLabel.setForeground(rootFrame.oracleBlue);
        add(idLabel);
        idLabel.setBounds(fieldX, insets.top + line*labelHeight + line*yInc,
                          labelWidth, labelHeight);

        // The suggested ID is one more than the largest existing ID, so a network whose highest ID
        // is 41 offers 42. The value is checked again for clashes when Create is pressed.
        idTextField = new JTextField(String.valueOf(network.getMaxNodeID()+1));
        idTextField.setEditable(true);
        add(idTextField);

        idTextField.setBounds(fieldX + labelWidth + horizontalWhitespace,
                              insets.top + line*textFieldHeight + line * yInc,
                              textFieldWidth, textFieldHeight);


        line ++ ;
        nameLabel = new JLabel("Node name:");
        nameLabel.setForeground(rootFrame.oracleBlue);
        add(nameLabel);
        
        nameLabel.setBounds(fieldX, insets.top + line*labelHeight + line*yInc,
                          labelWidth, labelHeight);

        nameTextField = new JTextField();
        nameTextField.setEditable(true);
        add(nameTextField);

        nameTextField.setBounds(fieldX + labelWidth + horizontalWhitespace,
                              insets.top + line*textFieldHeight + line * yInc,
                              textFieldWidth, textFieldHeight);

        line ++ ;
        typeLabel = new JLabel("Node type:");
        typeLabel.setForeground(rootFrame.oracleBlue);
        add(typeLabel);
        
        typeLabel.setBounds(fieldX, insets.top + line*labelHeight + line*yInc,
                          labelWidth, labelHeight);

        typeTextField = new JTextField();
        typeTextField.setEditable(true);
        add(typeTextField);

        typeTextField.setBounds(fieldX + labelWidth + horizontalWhitespace,
                              insets.top + line*textFieldHeight + line * yInc,
                              textFieldWidth, textFieldHeight);
        
        line ++ ;
        costLabel = new JLabel("Node cost:");
        costLabel.setForeground(rootFrame.oracleBlue);
        add(costLabel);
        
        costLabel.setBounds(fieldX, insets.top + line*labelHeight + line*yInc,
                          labelWidth, labelHeight);

        costTextField = new JTextField();
        costTextField.setEditable(true);
        // A default of "0.0" lets the cost parse succeed when the user leaves the field untouched.
        costTextField.setText("0.0");
        add(costTextField);

        costTextField.setBounds(fieldX + labelWidth + horizontalWhitespace,
                              insets.top + line*textFieldHeight + line * yInc,
                              textFieldWidth, textFieldHeight);        

        line ++ ;
        activeLabel = new JLabel("Node active?");
        activeLabel.setForeground(rootFrame.oracleBlue);
        add(activeLabel);
        
        activeLabel.setBounds(fieldX, insets.top + line*labelHeight + line*yInc,
                          labelWidth, labelHeight);

        activeCheckBox = new JCheckBox();
        activeCheckBox.setBackground(getBackground());
        activeCheckBox.setForeground(getForeground());
        // New nodes default to active. The checkbox gets a fixed 20 by 20 box instead of the text
        // field size.
        activeCheckBox.setSelected(true);
        add(activeCheckBox);

        activeCheckBox.setBounds(fieldX+labelWidth+horizontalWhitespace,insets.top + line*textFieldHeight + line * yInc,20,20);

        line ++ ;
        levelIDLabel = new JLabel("Hierarchy level:");
        levelIDLabel.setForeground(rootFrame.oracleBlue);
        add(levelIDLabel);

        levelIDLabel.setBounds(fieldX, insets.top + line*labelHeight + line*yInc,
                          labelWidth, labelHeight);


        // The default level of "1" matches the hierarchyLevelID default in processCreateRequest.
        // On a non-hierarchical network the field is read-only, and the parent field below is
        // handled the same way.
        levelIDTextField = new JTextField("1");
        if(network.isHierarchical())
            levelIDTextField.setEditable(true);
        else
            levelIDTextField.setEditable(false);

        levelIDTextField.setBounds(fieldX + labelWidth + horizontalWhitespace,
                              insets.top + line*textFieldHeight + line * yInc,
                              textFieldWidth, textFieldHeight);
        add(levelIDTextField);


        line ++ ;
        parentNodeIDLabel = new JLabel("Parent Node ID:");
        parentNodeIDLabel.setForeground(rootFrame.oracleBlue);
        add(parentNodeIDLabel);
        
        parentNodeIDLabel.setBounds(fieldX, insets.top + line*labelHeight + line*yInc,
                          labelWidth, labelHeight);

        parentNodeIDTextField = new JTextField();
        if(network.isHierarchical())
            parentNodeIDTextField.setEditable(true);
        else
            parentNodeIDTextField.setEditable(false);

        // Leaving the parent ID field highlights the named node on the canvas, so the user can see
        // which parent was typed.
        parentNodeIDTextField.addFocusListener(new FocusAdapter() {
                public void focusLost(FocusEvent e) {
                    processParentNodeIDTextFieldLostFocus();
                }
            });
        add(parentNodeIDTextField);
        

        parentNodeIDTextField.setBounds(fieldX + labelWidth + horizontalWhitespace,
                              insets.top + line*textFieldHeight + line * yInc,
                              textFieldWidth, textFieldHeight);







        line ++ ;
        xLabel = new JLabel("Node x:");
        xLabel.setForeground(rootFrame.oracleBlue);
        add(xLabel);
        
        xLabel.setBounds(fieldX, insets.top + line*labelHeight + line*yInc,
                          labelWidth, labelHeight);

        xTextField = new JTextField();
        xTextField.setEditable(true);
        add(xTextField);

        xTextField.setBounds(fieldX + labelWidth + horizontalWhitespace,
                              insets.top + line*textFieldHeight + line * yInc,
                              textFieldWidth, textFieldHeight);
        
        
        line ++ ;
        yLabel = new JLabel("Node y:");
        yLabel.setForeground(rootFrame.oracleBlue);
        add(yLabel);
        
        yLabel.setBounds(fieldX, insets.top + line*labelHeight + line*yInc,
                          labelWidth, labelHeight);

        yTextField = new JTextField();
        yTextField.setEditable(true);
        add(yTextField);

        yTextField.setBounds(fieldX + labelWidth + horizontalWhitespace,
                              insets.top + line*textFieldHeight + line * yInc,
                              textFieldWidth, textFieldHeight);
        
       


        //---------------------------------------------------------------
        int buttonWU = 90;
        int buttonLU = 25;
        int buttonWC = 90;
        int buttonLC = 25;
        line += 1;
        fieldX += labelWidth + horizontalWhitespace - 40;
        createButton = new JButton("Create");
        createButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    processCreateRequest();
                }
            });
        add(createButton);
        createButton.setBounds(fieldX, insets.top + line* textFieldHeight + line*yInc,
                               buttonWU, buttonLU);


        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    processCancelRequest();
                }
            });
        add(cancelButton);
        cancelButton.setBounds(fieldX+buttonWU+verticalWSpace, insets.top + line* textFieldHeight + line*yInc,
                               buttonWC, buttonLC);
    }

    /**
     * Handles a press on the Cancel button.
     */
    public void processCancelRequest() {
        // Cancelling leaves the network unchanged. It only closes the panel, shows the network
        // summary again and reports the cancellation.
        rootFrame.clearEditingPanel();
        rootFrame.displayNetworkInformation(rootFrame.canvasPanel.getNetwork());
        rootFrame.displayNonImmediateStatusMessage("Add new node operation cancelled.");
    }

    /**
     * Handles the press on the Create button.
     */
    public void processCreateRequest() {
        try {
            // parentNodeID keeps its initial value only when the parent field is blank, and in
            // that case the value is never looked up. hierarchyLevelID stays 1 unless a level is
            // typed.
            int nodeID, parentNodeID = Integer.MIN_VALUE + 1, hierarchyLevelID = 1;
            double x, y, cost;
            String name, type;
            Network network = rootFrame.canvasPanel.getNetwork();

            try {
                // The fields are checked in this order: ID, cost, level, parent, coordinates. Each
                // failure shows a dialog and returns before anything is created, and the panel
                // stays open with the user's entries. Name and type accept any text, including
                // empty text.
                nodeID = Integer.parseInt(idTextField.getText().trim());
            } catch (NumberFormatException nfe) {
                JOptionPane.showMessageDialog(rootFrame, "Node ID must be an integer!",
                                              "Invalid format for Node ID", JOptionPane.ERROR_MESSAGE);
                return;
            }

            name = nameTextField.getText().trim();
            type = typeTextField.getText().trim();


            try {
                cost = Double.parseDouble(costTextField.getText().trim());
            } catch (NumberFormatException nfe) {
                JOptionPane.showMessageDialog(rootFrame, "Node cost must be numeric!",
                                              "Invalid format for Node cost", JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            boolean nodeActive = activeCheckBox.isSelected();

            try {
                // A blank level field is not an error; the node then gets level 1 if a hierarchy
                // level is applied at all.
                if (!levelIDTextField.getText().trim().equals("")) {
                    hierarchyLevelID = Integer.parseInt(levelIDTextField.getText().trim());
                }
                
            } catch (NumberFormatException nfe) {
                JOptionPane.showMessageDialog(rootFrame, "Hierarchy Level ID must  be an integer!",
                                              "Invalid format for Hierarchy Level ID",
                                              JOptionPane.ERROR_MESSAGE);
                return;
            }


            boolean parentNodeFieldWasEmpty = true;
            Node parentNode = null;
            try {
                // The parent is optional. Only a non-blank field sets parentNodeFieldWasEmpty to
                // false and triggers the lookup below.
                if (!parentNodeIDTextField.getText().trim().equals("")) {
                    parentNodeID = Integer.parseInt(parentNodeIDTextField.getText().trim());
                    parentNodeFieldWasEmpty = false;
                }
                
            } catch (NumberFormatException nfe) {
                JOptionPane.showMessageDialog(rootFrame, "Parent Node ID must  be an integer!",
                                              "Invalid format for Node ID",
                                              JOptionPane.ERROR_MESSAGE);
                return;
            }

            if (!parentNodeFieldWasEmpty) { 
                try {
                    // A NetworkDataException from getNode is handled the same way as a null
                    // result: both end with the "not found" dialog.
                    parentNode = network.getNode(parentNodeID);
                } catch (NetworkDataException nde) {
                    parentNode = null;
                }
                if (parentNode == null) {
                    JOptionPane.showMessageDialog(rootFrame, "Parent node ID not found in network!",
                                                  "Unknown parent node ID",
                                                  JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }


            try {
                // Both coordinates are required, so a blank field fails to parse. Because they
                // share one try block, the message does not say which coordinate was bad.
                x = Double.parseDouble(xTextField.getText().trim());
                y = Double.parseDouble(yTextField.getText().trim());
            } catch(NumberFormatException nfe) {
                JOptionPane.showMessageDialog(rootFrame, "Node coordinates must be numeric!",
                                              "Invalid format for Node coordinates", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // This call may show repeated dialogs until the user gives a free ID. A null result
            // means the user cancelled, so no node is created.
            Integer givenNodeID = getUniqueNodeIDFromUser(nodeID, network);
            if (givenNodeID == null)
                return;

            // The node is added to the network before its hierarchy attributes are set. Parent and
            // level are applied only on a hierarchical network with a parent given, so a level
            // typed without a parent is ignored.
            Node newNode = NetworkFactory.createSDONode(givenNodeID.intValue(), name, x, y);
            newNode.setType(type);
            newNode.setState(nodeActive);
            newNode.setCost(cost);
            network.addNode(newNode);
            
            if(network.isHierarchical() && parentNode != null) {
                newNode.setParentNode(parentNode);
                newNode.setHierarchyLevel(hierarchyLevelID);
            }
                
            // Adding the node to the canvas feature index makes it drawable and pickable. The node
            // is then shown and identified, the modified flag is refreshed, and the most recent
            // analysis result panel is cleared.
            rootFrame.canvasPanel.displayableFeatures.addNode(newNode);
            rootFrame.displayNodeInformation(newNode);
            rootFrame.canvasPanel.identifyNode(newNode);
            rootFrame.displayNonImmediateStatusMessage("Node added.");
            rootFrame.updateModifiedStatusLabel(network.isModified());
            rootFrame.setMostRecentAnalysisResultPanel(null);
        }
        catch (Throwable e) {
            // This catch covers failures outside the field checks, such as an exception from the
            // factory or from addNode. Unlike a validation error, it closes the editing panel and
            // returns to the network summary.
            JOptionPane.showMessageDialog(rootFrame, e.toString() + " :\n " + e.getMessage(), 
                                          "Create SDO Node failure", JOptionPane.ERROR_MESSAGE);
            rootFrame.clearEditingPanel();
            rootFrame.displayNetworkInformation(rootFrame.canvasPanel.getNetwork());
            rootFrame.displayNonImmediateStatusMessage("Create SDO Node failed.");
        }
    }

    /**
     * Highlights the node entered in the parent node ID field, if it exists.
     */
    final void processParentNodeIDTextFieldLostFocus() {
        Network network = rootFrame.canvasPanel.getNetwork();
        // The old highlight is cleared first, so a blank, non-numeric or unknown ID leaves no node
        // highlighted. Every path ends with a rerender.
        rootFrame.canvasPanel.analysisEndNodes.clear();

        int parentNodeID;
        try {
            parentNodeID = Integer.parseInt(parentNodeIDTextField.getText().trim());
        } catch (NumberFormatException nfe) {
            rootFrame.canvasPanel.rerender();
            return;
        }
        Node parentNode = null;
        try {
            // An ID that getNode rejects with NetworkDataException just triggers a rerender with
            // nothing highlighted.
            parentNode = network.getNode(parentNodeID);
        } catch (NetworkDataException nde) {
            rootFrame.canvasPanel.rerender();
            return;
        }
        rootFrame.canvasPanel.analysisEndNodes.add(parentNode);
        rootFrame.canvasPanel.rerender();
    }
    


    /**
     * Forces the user to choose an ID for the new node that is currently not being used by any other nodes in the network.
     * @param initialValue The initial node ID choice.
     * @param network The network which will receive a new node.
     * @return The chosen node ID, or null if the user cancelled.
     */
    private Integer getUniqueNodeIDFromUser(int initialValue, Network network) {
        // The loop relies on getNode throwing NetworkDataException for an unused ID: a normal
        // return means the ID is taken and the user is asked again, while the exception returns
        // the candidate. For example, if 42 is taken and the largest ID is 57, the dialog suggests
        // 58.
        Integer candidate = new Integer(initialValue);

        while(true) {
            try {
                network.getNode(candidate);
                String response = (String)JOptionPane.showInputDialog(rootFrame,
                                            "ID " + candidate + " is already taken by another node.\n" +
                                            "A suggested id is shown below\n" +
                                            "Please enter the id you want assigned to the node: ",
                                            "Choose Node's ID",
                                            JOptionPane.PLAIN_MESSAGE,
                                            null,
                                            null,
                                            String.valueOf(network.getMaxNodeID() + 1));
                // showInputDialog returns null when the dialog is cancelled or closed, and that
                // null is passed on to processCreateRequest.
                if(response == null) return null; // user cancelled

                try {
                    // If the reply is not an integer, an error is shown and the loop asks again
                    // about the same taken candidate.
                    candidate = new Integer(Integer.parseInt(response));
                } catch(NumberFormatException nfe1) {
                    JOptionPane.showMessageDialog(rootFrame, "Node id must be an integer!",
                                                  "Invalid format for node id!",
                                                  JOptionPane.ERROR_MESSAGE);
                }
                
            } catch (NetworkDataException nde) {
                return candidate;
        
            }
        }
    }


    /**
     * Inputs a node.
     * @param context The selected node.
     * @param longitude Longitude position of the specified node.
     * @param latitude Latitude position of the specified node.
     */
    public void inputNode(Node context, double longitude, double latitude) {
        // Clicking a node only matters for hierarchical networks, where it supplies the parent ID.
        // On other networks the parent field is read-only, so the click is ignored.
        Network network = context.getNetwork();
        if (!network.isHierarchical())
            return;
        String currentText = parentNodeIDTextField.getText();

        boolean hasFocus = parentNodeIDTextField.hasFocus();

        // A focused parent field is always overwritten. An unfocused field is filled only when it
        // is empty, so an ID the user already typed is kept. In both cases the clicked node
        // becomes the only selected node.
        if (hasFocus) {
            parentNodeIDTextField.setText(String.valueOf(context.getID()));
            rootFrame.canvasPanel.selectedNodes.clear();
            rootFrame.canvasPanel.selectedNodes.add(context);
        }
        else if (currentText == null || currentText.length() == 0) {
            parentNodeIDTextField.setText(String.valueOf(context.getID()));
            rootFrame.canvasPanel.selectedNodes.clear();
            rootFrame.canvasPanel.selectedNodes.add(context);
        }
        rootFrame.canvasPanel.rerender();
    }


    /**
     * Inputs a link.
     * @param context The selected link.
     * @param longitude Longitude position of the specified node.
     * @param latitude Latitude position of the specified node.
     */
    public void inputLink(Link context, double longitude, double latitude) {
        // The clicked link itself is not used. The click position is stored as the canvas's new
        // point and then copied into the coordinate fields, just like a click on empty map space.
        rootFrame.canvasPanel.newPoint =
            NetworkFactory.createMDPoint(longitude, latitude);
        inputWorldXY(longitude, latitude);
    }

    /**
     * Inputs an arbitrary point that is not a node or link.
     * @param longitude Longitude position of the specified node.
     * @param latitude Latitude position of the specified node.
     */
    public void inputWorldXY(double longitude, double latitude) {
        // String.valueOf writes the full double value, so the fields hold exactly the clicked
        // world coordinates, which processCreateRequest parses back unchanged.
        xTextField.setText(String.valueOf(longitude));
        yTextField.setText(String.valueOf(latitude));
        rootFrame.canvasPanel.rerender();
    }
}
