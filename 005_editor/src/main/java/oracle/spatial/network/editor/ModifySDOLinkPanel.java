package oracle.spatial.network.editor;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.Link;
import oracle.spatial.network.Network;
import oracle.spatial.network.NetworkDataException;
import oracle.spatial.network.NetworkFactory;
import oracle.spatial.network.Node;

/** A panel for modifying an existing link, where the link has an SDO_Geometry.
 */
class ModifySDOLinkPanel extends EditingPanel
{
    JLabel idLabel;
    JTextField idTextField;
    JLabel nameLabel;
    JTextField nameTextField;
    JLabel typeLabel;
    JTextField typeTextField;
    JLabel costLabel;
    JTextField costTextField;
    JLabel activeLabel;
    JCheckBox activeCheckBox;
    JLabel startNodeIDLabel;
    JTextField startNodeIDTextField;
    JLabel endNodeIDLabel;
    JTextField endNodeIDTextField;
    JLabel parentLinkIDLabel;  // For hierarchical networks
    JTextField parentLinkIDTextField;
    JLabel shapePointXLabel;
    JTextField shapePointXTextField;
    JLabel shapePointYLabel;
    JTextField shapePointYTextField;
    JButton addButton;
    JLabel shapePointsLabel;
    MutableList shapePointsDisplayList;
    JScrollPane shapePointsScrollPane;
    JButton removeSelectedButton;
    JButton clearAllButton;
    JButton modifyButton;
    JButton cancelButton;

    // Define a small JList that permits its contents to be modified
    static class MutableList extends JList
    {
        MutableList()
        {
            // A DefaultListModel lets entries be added and removed after construction, which a
            // plain JList model does not.
            super(new DefaultListModel());
        }

        /**
         * The cast holds because the constructor installs a DefaultListModel. Calling setModel
         * with another model type would make this throw ClassCastException.
         */
        DefaultListModel getContents()
        {
            return (DefaultListModel)getModel();
        }
    }

    /** Display a panel for modifying an existing link with an SDO_Geometry.
     */
    public ModifySDOLinkPanel(NetworkEditor rootFrame, Link aLink)
    {
        // Call superclass constructor to get titled border
        super("Modify SDO Link", rootFrame);

        // Get inside dimensions of surrounding border
        Insets insets = getInsets();

        // Set up relative dimensions for labels and fields
        int horizontalPad = 20;
        // Row n is placed at insets.top + n*(16 + 8). For example, row 3 starts 72 pixels below
        // the top inset.
        int verticalPad = 8;
        int labelWidth = 100;
        int fieldWidth = 150;
        int labelHeight = 16;
        int fieldHeight = labelHeight;

        // Compute start positions of labels and fields
        int labelXPos = insets.left + horizontalPad;
        // With the values above, fields start at insets.left + 20 + 100 + 20 = insets.left + 140.
        int fieldXPos = labelXPos + labelWidth + horizontalPad ;
        int yPos = 0;

        Network aNetwork = rootFrame.canvasPanel.getNetwork();

        // Display and configure label for the link's ID
        idLabel = new JLabel("Link ID:");
        idLabel.setForeground(rootFrame.oracleBlue);
        this.add(idLabel);
        idLabel.setBounds(labelXPos,
                          insets.top + yPos*labelHeight + yPos*verticalPad,
                          labelWidth,
                          labelHeight);

        // Display and configure read-only field for the link's ID
        idTextField = new JTextField(String.valueOf(aLink.getID()));
        // processModifyRequest looks the link up by this field's text, so the field is read-only
        // to keep the edit on the same link.
        idTextField.setEditable(false);
        this.add(idTextField);
        idTextField.setBounds(fieldXPos,
                              insets.top + yPos*fieldHeight + yPos*verticalPad,
                              fieldWidth,
                              fieldHeight);
        yPos++;  // Increment vertical position

        // Display and configure label for the link's name
        nameLabel = new JLabel("Link name:");
        nameLabel.setForeground(rootFrame.oracleBlue);
        this.add(nameLabel);
        nameLabel.setBounds(labelXPos,
                            insets.top + yPos*labelHeight + yPos*verticalPad,
                            labelWidth,
                            labelHeight);

        // Display and configure field for entering the link's name
        nameTextField = new JTextField(aLink.getName());
        nameTextField.setEditable(true);
        this.add(nameTextField);
        nameTextField.setBounds(fieldXPos,
                                insets.top + yPos*fieldHeight + yPos*verticalPad,
                                fieldWidth,
                                fieldHeight);
        yPos++;  // Increment vertical position

        // Display and configure label for the link's type
        typeLabel = new JLabel("Link type:");
        typeLabel.setForeground(rootFrame.oracleBlue);
        this.add(typeLabel);
        typeLabel.setBounds(labelXPos,
                            insets.top + yPos*labelHeight + yPos*verticalPad,
                            labelWidth,
                            labelHeight);

        // Display and configure field for entering the link's type
        typeTextField = new JTextField(aLink.getType());
        typeTextField.setEditable(true);
        this.add(typeTextField);
        typeTextField.setBounds(fieldXPos,
                                insets.top + yPos*fieldHeight + yPos*verticalPad,
                                fieldWidth,
                                fieldHeight);
        yPos++;  // Increment vertical position

        // Display and configure label for the link's cost
        costLabel = new JLabel("Link cost:");
        costLabel.setForeground(rootFrame.oracleBlue);
        this.add(costLabel);
        costLabel.setBounds(labelXPos,
                            insets.top + yPos*labelHeight + yPos*verticalPad,
                            labelWidth,
                            labelHeight);

        // Display and configure field for entering the link's cost
        costTextField = new JTextField(String.valueOf(aLink.getCost()));
        costTextField.setEditable(true);
        this.add(costTextField);
        costTextField.setBounds(fieldXPos,
                                insets.top + yPos*fieldHeight + yPos*verticalPad,
                                fieldWidth,
                                fieldHeight);
        yPos++;  // Increment vertical position

        // Display and configure label for the link's active status
        activeLabel = new JLabel("Link active?");
        activeLabel.setForeground(rootFrame.oracleBlue);
        this.add(activeLabel);
        activeLabel.setBounds(labelXPos,
                              insets.top + yPos*labelHeight + yPos*verticalPad,
                              labelWidth,
                              labelHeight);

        // Display and configure JCheckBox for entering the link's active status
        activeCheckBox = new JCheckBox();
        activeCheckBox.setBackground(this.getBackground());
        activeCheckBox.setForeground(this.getForeground());
        if (aLink.isActive())
            activeCheckBox.setSelected(true);
        else
            activeCheckBox.setSelected(false);
        this.add(activeCheckBox);
        activeCheckBox.setBounds(fieldXPos,
                                 insets.top + yPos*fieldHeight + yPos*verticalPad,
                                 20,
                                 20);
        yPos++;  // Increment vertical position

        // Display and configure label for the link's start node ID
        startNodeIDLabel = new JLabel("Start node ID: ");
        startNodeIDLabel.setForeground(rootFrame.oracleBlue);
        this.add(startNodeIDLabel);
        startNodeIDLabel.setBounds(labelXPos,
                                   insets.top + yPos*labelHeight + yPos*verticalPad,
                                   labelWidth,
                                   labelHeight);

        // Display and configure read-only text field for the link's start node ID
        startNodeIDTextField = new JTextField(String.valueOf(aLink.getStartNode().getID()));
        // The start and end node fields are read-only. The rebuilt geometry always runs between
        // the link's existing end nodes.
        startNodeIDTextField.setEditable(false);
        this.add(startNodeIDTextField);
        startNodeIDTextField.setBounds(fieldXPos,
                                       insets.top + yPos*fieldHeight + yPos*verticalPad,
                                       fieldWidth,
                                       fieldHeight);
        yPos++;  // Increment vertical position

        // Display and configure label for the link's end node ID
        endNodeIDLabel = new JLabel("End node ID: ");
        endNodeIDLabel.setForeground(rootFrame.oracleBlue);
        this.add(endNodeIDLabel);
        endNodeIDLabel.setBounds(labelXPos,
                                 insets.top + yPos*labelHeight + yPos*verticalPad,
                                 labelWidth,
                                 labelHeight);

        // Display and configure read-only text field for the link's end node ID
        endNodeIDTextField = new JTextField(String.valueOf(aLink.getEndNode().getID()));
        endNodeIDTextField.setEditable(false);
        this.add(endNodeIDTextField);
        endNodeIDTextField.setBounds(fieldXPos,
                                     insets.top + yPos*fieldHeight + yPos*verticalPad,
                                     fieldWidth,
                                     fieldHeight);
        yPos++;  // Increment vertical position

        // Display and configure label for the link's parent link ID
        parentLinkIDLabel = new JLabel("Parent link ID: ");
        parentLinkIDLabel.setForeground(rootFrame.oracleBlue);
        this.add(parentLinkIDLabel);
        parentLinkIDLabel.setBounds(labelXPos,
                                    insets.top + yPos*labelHeight + yPos*verticalPad,
                                    labelWidth,
                                    labelHeight);

        // Display and configure text field for entering the link's parent link ID
        if (!aNetwork.isHierarchical() || aLink.getParentLink() == null)
            parentLinkIDTextField = new JTextField();  // Link does not have a parent
        else
            parentLinkIDTextField = new JTextField(String.valueOf(aLink.getParentLink().getID()));
        // The parent field is editable only in a hierarchical network. Elsewhere it stays empty,
        // and processModifyRequest never sets a parent.
        if (aNetwork.isHierarchical())
            parentLinkIDTextField.setEditable(true);
        else
            parentLinkIDTextField.setEditable(false); // Network is not hierarchical
        this.add(parentLinkIDTextField);
        parentLinkIDTextField.setBounds(fieldXPos,
                                      insets.top + yPos*fieldHeight + yPos*verticalPad,
                                      fieldWidth,
                                      fieldHeight);
        yPos++;  // Increment vertical position

        // Display and configure label for the link's shape point x value
        shapePointXLabel = new JLabel("Shape Point X:");
        shapePointXLabel.setForeground(rootFrame.oracleBlue);
        this.add(shapePointXLabel);
        shapePointXLabel.setBounds(labelXPos,
                                   insets.top + yPos*labelHeight + yPos*verticalPad,
                                   labelWidth,
                                   labelHeight);

        // Display and configure text field for entering the link's shape point x value
        shapePointXTextField = new JTextField();
        shapePointXTextField.setEditable(true);
        this.add(shapePointXTextField);
        shapePointXTextField.setBounds(fieldXPos,
                                       insets.top + yPos*fieldHeight + yPos*verticalPad,
                                       fieldWidth,
                                       fieldHeight);

        yPos++;  // Increment vertical position

        // Display and configure label for the link's shape point y value
        shapePointYLabel = new JLabel("Shape Point Y:");
        shapePointYLabel.setForeground(rootFrame.oracleBlue);
        this.add(shapePointYLabel);
        shapePointYLabel.setBounds(labelXPos,
                                   insets.top + yPos*labelHeight + yPos*verticalPad,
                                   labelWidth,
                                   labelHeight);

        // Display and configure text field for entering the link's shape point y value
        shapePointYTextField = new JTextField();
        shapePointYTextField.setEditable(true);
        this.add(shapePointYTextField);
        shapePointYTextField.setBounds(fieldXPos,
                                       insets.top + yPos*fieldHeight + yPos*verticalPad,
                                       fieldWidth,
                                       fieldHeight);

        yPos++;  // Increment vertical position

        // Add and configure button for adding a shape point
        addButton = new JButton("Add Shape Point");
        addButton.addActionListener(new ActionListener()
                                        {
                                            public void actionPerformed(ActionEvent ae)
                                            {
                                                processAddShapePointButtonClick();
                                            }
                                        });

        this.add(addButton);
        addButton.setBounds(fieldXPos,
                            insets.top + yPos*fieldHeight + yPos*verticalPad,
                            fieldWidth,
                            fieldHeight);
        yPos++;  // Increment vertical position

        // Display and configure label for the Shape Points display list
        shapePointsLabel = new JLabel("Shape Points:");
        shapePointsLabel.setForeground(rootFrame.oracleBlue);
        this.add(shapePointsLabel);
        shapePointsLabel.setBounds(labelXPos,
                                   insets.top + yPos*labelHeight + yPos*verticalPad,
                                   labelWidth,
                                   labelHeight);

        // Define the Shape Points display list
        // we'll display 3 elements at a time, so set the size appropriately
        shapePointsDisplayList = new MutableList();
        shapePointsDisplayList.setSelectionForeground(rootFrame.oracleCream);
        shapePointsDisplayList.setSelectionBackground(rootFrame.oracleBlue);

        // Add the list, to a scroll pane
        shapePointsScrollPane = new JScrollPane(shapePointsDisplayList);
        this.add(shapePointsScrollPane);
        shapePointsScrollPane.setBounds(fieldXPos,
                                        insets.top + yPos*fieldHeight + yPos*verticalPad,
                                        fieldWidth,
                                        3*fieldHeight);

        // The list is 3*16 = 48 pixels tall, and two rows are 2*(16+8) = 48 pixels. Advancing two
        // rows therefore starts the next button exactly below the list.
        yPos= yPos + 2;  // Increment vertical position by 2

        // Add and configure button for removing selected shape points from the display list
        removeSelectedButton = new JButton("Remove Selected");
        removeSelectedButton.addActionListener(new ActionListener()
                                                   {
                                                       public void actionPerformed(ActionEvent ae)
                                                       {
                                                           processRemoveSelectedButtonClick();
                                                       }
                                                   });
        this.add(removeSelectedButton);
        removeSelectedButton.setBounds(fieldXPos,
                                       insets.top + yPos*fieldHeight + yPos*verticalPad,
                                       fieldWidth,
                                       fieldHeight);
        yPos++;

        // Add and configure button for clearing the Shape Points display list
        clearAllButton = new JButton("Clear All");
        clearAllButton.addActionListener(new ActionListener()
                                             {
                                                 public void actionPerformed(ActionEvent ae)
                                                 {
                                                     processClearAllButtonClick();
                                                 }
                                             });
        this.add(clearAllButton);
        clearAllButton.setBounds(fieldXPos,
                                 insets.top + yPos*fieldHeight + yPos*verticalPad,
                                 fieldWidth,
                                 fieldHeight);

        int modifyButtonWidth = 90;
        int modifyButtonHeight = 16;
        int cancelButtonWidth = modifyButtonWidth;
        int cancelButtonHeight = modifyButtonHeight;

        yPos++;

        // Display and configure button for signaling that the link is to be modified
        modifyButton = new JButton("Modify");
        modifyButton.addActionListener(new ActionListener()
                                           {
                                               public void actionPerformed(ActionEvent ae)
                                               {
                                                   processModifyRequest();
                                               }
                                           });
        this.add(modifyButton);
        // The Modify and Cancel buttons start 40 pixels left of the field column. Cancel begins 90
        // + 10 pixels to the right of Modify, which leaves a 10-pixel gap between them.
        modifyButton.setBounds(fieldXPos-40,
                               insets.top + yPos*fieldHeight + yPos*verticalPad,
                               modifyButtonWidth,
                               modifyButtonHeight);

        // Display and configure button for signaling that modification of link has been cancelled
        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener()
                                           {
                                               public void actionPerformed(ActionEvent ae)
                                               {
                                                   processCancelRequest();
                                               }
                                           });
        this.add(cancelButton);
        cancelButton.setBounds(fieldXPos-40+modifyButtonWidth+10,
                               insets.top + yPos*fieldHeight + yPos*verticalPad,
                               cancelButtonWidth,
                               cancelButtonHeight);

        // Highlight the link's end nodes and reset the shape points
        rootFrame.canvasPanel.analysisStartNodes.clear();
        rootFrame.canvasPanel.analysisEndNodes.clear();
        // The end nodes are highlighted from the link itself, because the start and end fields are
        // read-only and stay fixed for the life of the panel.
        rootFrame.canvasPanel.analysisStartNodes.add(aLink.getStartNode());
        rootFrame.canvasPanel.analysisEndNodes.add(aLink.getEndNode());
        // This starts with an empty shape point list. addLinkCoordinates must run after
        // construction for the list to reflect the link's current interior points. Otherwise
        // sameGeometry sees a change on Modify for any link that has interior points.
        processClearAllButtonClick();
        rootFrame.canvasPanel.rerender();
    }

    /** Handle click of the button for adding a shape point to the link.
     */
    private void processAddShapePointButtonClick()
    {
        String xString = shapePointXTextField.getText().trim();
        String yString = shapePointYTextField.getText().trim();

        // Validate x value

        double xValue;

        try
        {
            // Double.parseDouble also accepts forms such as "NaN" and "Infinity", so those pass
            // this check. An empty field throws and is rejected.
            xValue = Double.parseDouble(xString);
        }
        catch(NumberFormatException nfe)
        {
            JOptionPane.showMessageDialog(rootFrame,
                                          "Shape point x value must be numeric!",
                                          "Invalid format for shape point x coordinate",
                                          JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Validate y value

        double yValue;

        try
        {
            yValue = Double.parseDouble(yString);
        }
        catch(NumberFormatException nfe)
        {
            JOptionPane.showMessageDialog(rootFrame,
                                          "Shape point y value must be numeric!",
                                          "Invalid format for shape point y coordinate",
                                          JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The list shows the trimmed text as typed, not the parsed value. For example, "1e3" is
        // displayed as entered while the point stores 1000.0.
        String displayString = (new StringBuffer()).append(xString).append(", ").append(yString).toString();

        // Add the message to the list
        shapePointsDisplayList.getContents().addElement(displayString);

        // Entry i of the display list and entry i of canvasPanel.shapePoints describe the same
        // point. Every add and remove in this class touches both lists together so that removal by
        // index stays correct.
        rootFrame.canvasPanel.shapePoints.add(new Point2D.Double(xValue,yValue));
        rootFrame.canvasPanel.repaint();
    }

    /** Handle click of the button for removing selected shape points from the list.
     */
    private void processRemoveSelectedButtonClick()
    {
        // Retrieve selections from the Shape Points display list
        int[] indices = shapePointsDisplayList.getSelectedIndices();

        int numRemoved = 0;
        // Remove each selected element from the list
        for (int i = 0 ; i < indices.length; ++i)
        {
            // getSelectedIndices returns indices in ascending order, and each removal shifts every
            // later element down by one, so the index is reduced by the number already removed.
            // For example, a selection of {1, 3} removes element 1, then element 3 - 1 = 2.
            shapePointsDisplayList.getContents().remove(indices[i] - numRemoved);
            // The argument is an int expression, so List.remove(int) removes by position, not by
            // value. It must use the same adjusted index as the display list, because the two
            // lists are kept in step element for element.
            rootFrame.canvasPanel.shapePoints.remove((indices[i] - numRemoved));
            ++numRemoved;
        }

        rootFrame.canvasPanel.repaint();
    }

    /** Handle click of the button for clearing the display list of shape points.
     */
    private void processClearAllButtonClick()
    {
        // Empty the Shape points display list
        shapePointsDisplayList.getContents().removeAllElements();
        // Reset the shape point's textfields' text
        shapePointXTextField.setText("");
        shapePointYTextField.setText("");
        // The canvas list must be cleared together with the display list to keep their indices
        // aligned.
        rootFrame.canvasPanel.shapePoints.clear();
        rootFrame.canvasPanel.clearNewPoint();
        rootFrame.canvasPanel.repaint();
    }

    /** Handle click of the button for cancelling link modification.
     */
    public void processCancelRequest()
    {
        // Discard editing panel, display network information, and display status message
        rootFrame.clearEditingPanel();
        // Nothing is written to the link before Modify is pressed, so cancelling has nothing to
        // undo.
        rootFrame.displayNetworkInformation(rootFrame.canvasPanel.getNetwork());
        rootFrame.displayNonImmediateStatusMessage("Modify link operation cancelled.");
    }

    /** Construct an SDO_Geometry that represents a linestring connecting the start node
     *  through the shape points to the end node. Returns null if there are no shape points
     *  or either node is not displayable.
     */
    private JGeometry constructGeometryFromNodesAndShapePoints(Node startNode, Node endNode, List shapePoints)
    {
        // A null return is the signal, used by processModifyRequest, for "no geometry". That
        // happens with no shape points or with a node that cannot be drawn.
        if (null == shapePoints || shapePoints.isEmpty())
        {
            return null;
        }

        // Validate startNode's coordinates
        if (!NodeUtilities.nodeIsDisplayable(startNode))
        {
            return null;
        }

        // Validate endNode's coordinates
        if (!NodeUtilities.nodeIsDisplayable(endNode))
        {
            return null;
        }

        // Use the start node's geometry dimensions for the constructed geometry

        final int dimensions = startNode.getGeometry().getDimensions();

        // Construct linestring geometry
        // Set up parameters for call to JGeometry.createLinearLineString()

        final int numPoints = 2 + shapePoints.size();
        // Each point takes one slot of dimensions ordinates. For example, with 2 dimensions and 3
        // shape points there are 5 points and 10 ordinates, and the end node goes at indices 8 and
        // 9.
        double [] ordinatesArray = new double[numPoints*dimensions];
        int[] elemInfo = new int[3];

        // Only ordinates 0 and 1 of each node are copied. With more than two dimensions, the
        // remaining ordinates of every point stay 0.0.
        final double startX = startNode.getMDPoint().getOrd(0);
        final double startY = startNode.getMDPoint().getOrd(1);

        final double endX = endNode.getMDPoint().getOrd(0);
        final double endY = endNode.getMDPoint().getOrd(1);

        // Stash the start node and end node coordinates in the ordinatesArray

        ordinatesArray[0] = startX;
        ordinatesArray[1] = startY;

        // The end node fills the last point slot, which starts dimensions places before the end of
        // the array.
        ordinatesArray[ordinatesArray.length-dimensions] = endX;
        ordinatesArray[ordinatesArray.length-dimensions+1] = endY;

        // Stash the shape points' coordinates in the ordinatesArray if we have some

        if (null != shapePoints && !shapePoints.isEmpty())
        {
            final int numShapePoints = numPoints - 2;  // We've stashed the two end points already

            // Stash the shape point coordinates in the ordinatesArray

            final java.util.Iterator iter = shapePoints.iterator();

            // Shape point i goes in point slot i, right after the start node in slot 0. For
            // example, with 2 dimensions, the first shape point lands at indices 2 and 3.
            for (int i= 1; i <= numShapePoints; ++i)
            {
                // Get X and Y from Point2D in the next element in the list

                Point2D.Double shapePoint = (Point2D.Double)(iter.next());

                ordinatesArray[dimensions*i] = shapePoint.getX();
                ordinatesArray[dimensions*i+1] = shapePoint.getY();
            }
        }

        // Define element info array specifying a single linestring consisting of
        // straight line segments connecting the start node to the shape points in
        // the order provided in the shape points list and then to the end node

        elemInfo[0] = 1;
        elemInfo[1] = 2;
        elemInfo[2] = 1;

        // Use startNode's SRID as the geometry's SRID
        return JGeometry.createLinearLineString(ordinatesArray, dimensions, startNode.getSrid());
    }

    /** Handle click of the button for signaling that the currently displayed link is to be modified.
     */
    public void processModifyRequest()
    {
        // Validation failures return early and leave the panel open for correction. Any exception
        // thrown past validation lands in the outer catch, which reports it and closes the panel.
        try {
        Node newStartNode = null;
        Node newEndNode = null;

        Network aNetwork = rootFrame.canvasPanel.getNetwork();

        // Validate id
        int linkID;
        // The ID field is read-only and filled from the link, so this parse only fails if that
        // text is not an integer.
        String theID = idTextField.getText().trim();
        try
        {
            linkID = Integer.parseInt(theID);
        }
        catch(NumberFormatException nfe)
        {
            JOptionPane.showMessageDialog(rootFrame,
                                          "Link ID must be an integer!",
                                          "Invalid format for Link ID",
                                          JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Extract name
        String name = nameTextField.getText().trim();

        // Extract type
        String type = typeTextField.getText().trim();

        // Validate cost
        double cost;
        String theCost = costTextField.getText().trim();
        try
        {
            cost = Double.parseDouble(theCost);
        }
        catch(NumberFormatException nfe)
        {
            JOptionPane.showMessageDialog(rootFrame,
                                          "Link cost must be numeric!",
                                          "Invalid format for Link cost",
                                          JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Extract active flag
        boolean active = activeCheckBox.isSelected();

        // Validate start node
        int startNodeID;
        String theStartNodeID = startNodeIDTextField.getText().trim();
        try
        {
            startNodeID = Integer.parseInt(theStartNodeID);
        }
        catch(NumberFormatException nfe)
        {
            JOptionPane.showMessageDialog(rootFrame,
                                          "Start node ID must be an integer!",
                                          "Invalid format for start node ID",
                                          JOptionPane.ERROR_MESSAGE);
            return;
        }
        // An unknown ID is reported as a null result here, and the user stays on the panel.
        Node startNode = aNetwork.getNode(startNodeID);
        if (null == startNode)
        {
            JOptionPane.showMessageDialog(rootFrame,
                                          "Start node ID not found in network!",
                                         "Unknown start node ID",
                                          JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Validate end node
        int endNodeID;
        String theEndNodeID = endNodeIDTextField.getText().trim();
        try
        {
            endNodeID = Integer.parseInt(theEndNodeID);
        }
        catch(NumberFormatException nfe)
        {
            JOptionPane.showMessageDialog(rootFrame,
                                          "End node ID must be an integer!",
                                          "Invalid format for end node ID",
                                          JOptionPane.ERROR_MESSAGE);
            return;
        }
        Node endNode = aNetwork.getNode(endNodeID);
        if (null == endNode)
        {
            JOptionPane.showMessageDialog(rootFrame,
                                          "End node ID not found in network!",
                                          "Unknown end node ID",
                                          JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Validate parent link ID, if it exists
        int parentLinkID = 0;
        Link parentLink = null;
        boolean parentLinkIDIsBlank = true;
        try
        {
            // A blank field is not an error. It leaves parentLink null, so the link's current
            // parent is kept.
            if (!parentLinkIDTextField.getText().trim().equals(""))
            {
                parentLinkID = Integer.parseInt(parentLinkIDTextField.getText().trim());
                parentLinkIDIsBlank = false;
            }
        }
        catch(NumberFormatException nfe)
        {
            JOptionPane.showMessageDialog(rootFrame,
                                          "Parent Link ID must  be an integer!",
                                          "Invalid format for link ID",
                                          JOptionPane.ERROR_MESSAGE);
            return;
        }

        if (!parentLinkIDIsBlank)
        {
            parentLink = aNetwork.getLink(parentLinkID);
            if (null == parentLink)
            {
                JOptionPane.showMessageDialog(rootFrame,
                                                "Parent link ID not found in network!",
                                                "Unknown parent link ID",
                                                JOptionPane.ERROR_MESSAGE);
                    return;
            }
        }

        // Update the link's attributes, and rebuild its geometry if the shape points changed
        Link oldLink = aNetwork.getLink(linkID);
        // The attributes are written before the geometry step. If a later step throws, the catch
        // block closes the panel, but these changes remain applied to the link.
        oldLink.setName(name);
        oldLink.setType(type);
        oldLink.setState(active);
        oldLink.setCost(cost);
        // Only the shape points can differ in geometry. The end nodes come from read-only fields,
        // so an unchanged interior leaves the stored geometry untouched.
        if (!sameGeometry(oldLink, (rootFrame.canvasPanel.shapePoints)))
        {
            // The link is removed from displayableFeatures while it still has its old geometry,
            // and added back after the new geometry is set. This order keeps the display entry
            // consistent with the geometry.
            rootFrame.canvasPanel.displayableFeatures.deleteLink(oldLink);
            // The result is null when the shape point list is empty or either node is not
            // displayable. In that case the link is left with no geometry.
            oldLink.setGeometry(constructGeometryFromNodesAndShapePoints(startNode, endNode, rootFrame.canvasPanel.shapePoints));
            rootFrame.canvasPanel.displayableFeatures.addLink(oldLink);
        }

        // If the network is hierarchical, set Parent Link ID if one was provided
        if (aNetwork.isHierarchical() && null != parentLink)
        {
            // A parent is set only in a hierarchical network and only when the field is non-blank.
            // A blank field never clears an existing parent link.
            oldLink.setParentLink(parentLink);
        }

        // Update view of the network
        rootFrame.displayLinkInformation(oldLink);
        rootFrame.canvasPanel.identifyLink(oldLink);

        // Display status message
        rootFrame.displayNonImmediateStatusMessage("Link modified.");

        // Update 'Modified?' label in status panel
        rootFrame.updateModifiedStatusLabel(aNetwork.isModified());

        // Clear the most recent analysis result panel
        rootFrame.setMostRecentAnalysisResultPanel(null);
        }
        catch(Throwable ex)
        {
            JOptionPane.showMessageDialog(rootFrame,
                                          new StringBuffer().append(ex.toString()).append(" :\n ").append(ex.getMessage()).toString(),
                                          "Modify SDO Link failure",
                                          JOptionPane.ERROR_MESSAGE);
            rootFrame.clearEditingPanel();
            rootFrame.displayNetworkInformation(rootFrame.canvasPanel.getNetwork());
            rootFrame.displayNonImmediateStatusMessage("Modify SDO Link failed.");
        }
    }

    /** Check to see if a link's geometry coordinates are the same
     * as the list of shape points. NB: assumes that both the link and the
     * shape points have the same SRID.
     */
    private boolean sameGeometry(Link aLink, List shapePoints)
    {
        // Get link's geometry
        JGeometry geometry = aLink.getGeometry();

        // A link without geometry matches only a null or empty shape point list.
        if (null == geometry)  // Link has no geometry
        {
            if (null != shapePoints && !shapePoints.isEmpty())
                return false;   // Shape points but no geometry
            return true;  // No geometry, no shape points
        }

        // Get geometry's dimensions
        int gDimension = geometry.getDimensions();

        // Get link's geometry coordinates
        double [] linkCoordinates = geometry.getOrdinatesArray();

        // Get number of geometry points
        int numGeomPoints = linkCoordinates.length/gDimension;

        // A geometry with n points matches only a list of n - 2 shape points. For example, 2D
        // ordinates of length 8 give 4 points, which match only 2 shape points.
        if (numGeomPoints != (2 + shapePoints.size()))
            return false;  // Different counts in list and geometry

        // Assume same coordinates, dimension and SRID with rest of comparison
        final java.util.Iterator iter = shapePoints.iterator();

        // Only interior points are compared. Point 0 and the last point belong to the end nodes,
        // which this panel never changes. Only x and y are read, even for geometries with more
        // dimensions.
        for (int i= 1; i < (numGeomPoints-1); ++i)
        {
            // Get X and Y from geometry, and from shape point in the next element in the list

            double qX = linkCoordinates[gDimension*i];
            double qY = linkCoordinates[gDimension*i+1];

            Point2D.Double shapePoint = (Point2D.Double)(iter.next());
            double pX = shapePoint.getX();
            double pY = shapePoint.getY();

            // The comparison is exact. Points loaded by addLinkCoordinates match bit for bit. A
            // typed or clicked point that differs in any digit counts as a change and causes the
            // geometry to be rebuilt.
            if (qX != pX || qY != pY)
                return false;  // Different coordinate values
        }

        return true;
    }

    /** Return a unique link ID obtained by prompting the user. */
    private Integer getUniqueLinkIDFromUser(int linkID, Network aNetwork)
    {
        int candidateID = linkID;

        while (true)
        {
            try
            {
                aNetwork.getLink(candidateID);
            }
            catch (NetworkDataException nde)
            {
                return new Integer(candidateID);
            }

            // Display dialog to prompt user for link ID

            String userInputID = (String)JOptionPane.showInputDialog(
                                        rootFrame,
                                        (new StringBuffer()).append("ID ").append(candidateID).append(" is already taken by another link.\n")
                                        .append("A suggested id is shown below\n")
                                        .append("Please enter the id you want assigned to the link: ").toString(),
                                        "Choose Link's ID",
                                        JOptionPane.PLAIN_MESSAGE,
                                        null,
                                        null,
                                        String.valueOf(aNetwork.getMaxLinkID() + 1));
            if (null == userInputID)
                return null;

            // Accept ID entered by user
            try
            {
                candidateID = Integer.parseInt(userInputID);
            }
            catch (NumberFormatException nfe)
            {
                JOptionPane.showMessageDialog(rootFrame,
                                             "Link id must be an integer!",
                                             "Invalid format for link id!",
                                             JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /** Handle map click by user on a node.
     */
    public void inputNode(Node aNode, double x, double y)
    {
        // Just handle as mouse input in world coordinates
        inputWorldXY(x, y);
    }

    /** Handle map click by user with a post cursor positioned above a link.
     * Interpretation of this event depends on whether we're editing in a
     * hierarchical network or not.  If it's hierarchical, and the input
     * link is not the current parent link, and no shape points have been
     * specified, then the input link is the user's choice for the parent link.
     * Otherwise, it's handled as mouse input in world coordinates.
     */
    public void inputLink(Link aLink, double x, double y)
    {
        // In a hierarchical network, a click on a link chooses the parent only while no shape
        // points exist and the link differs from the current parent. Clicking the current parent
        // again adds a shape point instead.
        if (aLink.getNetwork().isHierarchical())
        {
            String currentParentLinkID = parentLinkIDTextField.getText().trim();

            if (!rootFrame.canvasPanel.shapePoints.isEmpty() ||
                currentParentLinkID.equalsIgnoreCase(String.valueOf(aLink.getID())))
                // Shape points have already been specified, or the user has made no change to current value
                inputWorldXY(x, y);
            else
            {
                // This is the parent link
                rootFrame.canvasPanel.selectedLinks.clear();
                // The selection is reset so that only the chosen parent link is highlighted.
                rootFrame.canvasPanel.selectedLinks.add(aLink);
                parentLinkIDTextField.setText(String.valueOf(aLink.getID()));
                rootFrame.canvasPanel.rerender();
            }
        }
        else
            // Handle as mouse input in world coordinates
            inputWorldXY(x, y);
    }

    /** Handle map click by user in world coordinates by adding a shape point.
     */
    public void inputWorldXY(double x, double y)
    {
        String theStartNodeID = startNodeIDTextField.getText().trim();
        String theEndNodeID = endNodeIDTextField.getText().trim();
        // Clicks are ignored while either end node field is blank.
        if(theStartNodeID.equalsIgnoreCase("") || theEndNodeID.equalsIgnoreCase(""))
            return;

        // The same text goes into the list entry and the X/Y fields, and the same double goes into
        // shapePoints, so the list entry and the point agree.
        String ordX = String.valueOf(x);
        String ordY = String.valueOf(y);
        String coordinateString = (new StringBuffer()).append(ordX).append(", ").append(ordY).toString();
        shapePointsDisplayList.getContents().addElement(coordinateString);

        // The clicked coordinates are also copied into the entry fields. Pressing Add afterwards
        // therefore adds the same point a second time.
        shapePointXTextField.setText(ordX);
        shapePointYTextField.setText(ordY);

        rootFrame.canvasPanel.shapePoints.add(new Point2D.Double(x,y));

        // newPoint marks the most recent click on the canvas. processClearAllButtonClick resets it
        // through clearNewPoint.
        rootFrame.canvasPanel.newPoint = NetworkFactory.createMDPoint(x,y);
        rootFrame.canvasPanel.repaint();
    }

    /** Handle loss of focus on startNodeIDTextField.
     */
    private void processStartNodeIDTextFieldLostFocus()
    {
        final Network aNetwork = rootFrame.canvasPanel.getNetwork();

        // Change the way the node is displayed to indicate change
        rootFrame.canvasPanel.analysisStartNodes.clear();

        int thisNodeID;
        Node theNode = null;

        try
        {
            thisNodeID = Integer.parseInt(startNodeIDTextField.getText().trim());
        }
        catch(NumberFormatException nfe)
        {
            // Not a valid node ID. Just bypass this operation
            rootFrame.canvasPanel.rerender();
            return;
        }

        try
        {
            theNode = aNetwork.getNode(thisNodeID);
        }
        catch(NetworkDataException nde)
        {
            // That node doesn't exist. Just bypass this operation
            rootFrame.canvasPanel.rerender();
            return;
        }

        rootFrame.canvasPanel.analysisStartNodes.add(theNode);
        rootFrame.canvasPanel.rerender();
    }

    /** Handle loss of focus on endNodeIDTextField.
     */
    private void processEndNodeIDTextFieldLostFocus()
    {
        final Network aNetwork = rootFrame.canvasPanel.getNetwork();

        int thisNodeID;
        Node theNode = null;

        // Change the way the node is displayed to indicate change
        rootFrame.canvasPanel.analysisEndNodes.clear();

        try
        {
            thisNodeID = Integer.parseInt(endNodeIDTextField.getText().trim());
        }
        catch(NumberFormatException nfe)
        {
            // Not a valid node ID. Just bypass this operation
            rootFrame.canvasPanel.rerender();
            return;
        }

        try
        {
            theNode = aNetwork.getNode(thisNodeID);
        }
        catch(NetworkDataException nde)
        {
            // That node doesn't exist. Just bypass this operation
            rootFrame.canvasPanel.rerender();
            return;
        }

        // Change the way the node is displayed to indicate change
         rootFrame.canvasPanel.analysisEndNodes.add(theNode);

        rootFrame.canvasPanel.rerender();
    }

    /** Add the link's interior geometry points to the shape points list.
     */
    public void addLinkCoordinates(Link aLink)
    {
        // Get link's geometry
        JGeometry geometry = aLink.getGeometry();

        if (null == geometry)  // Link has no geometry
            return;

        // Geometry's a line string; get link's geometry coordinates
        int gDimension = geometry.getDimensions();
        double [] linkCoordinates = geometry.getOrdinatesArray();
        int numGeomPoints = linkCoordinates.length/gDimension;

        // Point 0 and the last point are the end nodes and are skipped. For example, a 4-point
        // geometry adds points 1 and 2.
        for (int i= 1; i < (numGeomPoints-1); ++i)
        {
            // Get X and Y of the next interior point of the geometry
            double pX = linkCoordinates[gDimension*i];
            double pY = linkCoordinates[gDimension*i+1];
            // StringBuffer.append(double) formats the same way as String.valueOf(double), so
            // loaded entries look like clicked ones.
            String coordinateString = (new StringBuffer()).append(pX).append(", ").append(pY).toString();
            // This appends without clearing, so it is meant to run once, after the constructor has
            // emptied the list.
            shapePointsDisplayList.getContents().addElement(coordinateString);
            rootFrame.canvasPanel.shapePoints.add(new Point2D.Double(pX,pY));
        }
        rootFrame.canvasPanel.repaint();
    }
}
