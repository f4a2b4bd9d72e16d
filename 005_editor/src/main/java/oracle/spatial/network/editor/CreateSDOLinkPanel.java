package oracle.spatial.network.editor;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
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

/**
 *  An <code>EditingPanel</code> subclass that allows users 
 *  to create new SDO links.
 */
class CreateSDOLinkPanel extends EditingPanel { 

  JLabel         idLabel;
  JTextField     idTextField;

  JLabel         nameLabel;
  JTextField     nameTextField;
  
  JLabel         typeLabel;
  JTextField     typeTextField;
  
  JLabel         costLabel;
  JTextField     costTextField;
  
  JLabel         activeLabel;
  JCheckBox      activeCheckBox;

  JLabel         startNodeIDLabel;
  JTextField     startNodeIDTextField;

  JLabel         endNodeIDLabel;
  JTextField     endNodeIDTextField;

  JLabel         parentLinkIDLabel;
  JTextField     parentLinkIDTextField;

  JLabel         shapePointXLabel;
  JTextField     shapePointXTextField;

  JLabel         shapePointYLabel;
  JTextField     shapePointYTextField;

  JButton        addButton;

  JLabel         shapePointsLabel;
  MutableList    shapePointsDisplayList;
  JScrollPane    shapePointsScrollPane;

  JButton        removeSelectedButton;
  JButton        clearAllButton;

  JButton        createButton;
  JButton        cancelButton;

  /**
   * The cast in getContents holds because the constructor installs a DefaultListModel. It holds
   * only as long as no other model is set on the list.
   */
  static class MutableList extends JList {
    MutableList() {
      super(new DefaultListModel());
    }
    DefaultListModel getContents() {
      return (DefaultListModel) getModel();
    }
  }
     
  /**
   *  Constructs the panel's GUI.
   */
  public CreateSDOLinkPanel(NetworkEditor theRootFrame) {
    super("Create SDO Link", theRootFrame);

    Insets panelInsets = getInsets();
    int horizontalInsetGap = 20;
    int verticalInsetGap = 8;
    int labelFieldGap = 20;

    int labelWidth = 100;

    int fieldHeight = 16;
    int fieldWidth = 150;

    // These indicate the current y coordinate for
    // display of our components.  The primary reason 
    // for doing it this way is so that we don't have
    // to update a different numeric literal for every
    // component addition/deletion.

    int yCurrent = 0;
	
    Network currentNetwork = theRootFrame.canvasPanel.getNetwork();

    // Add the label and text field for the link ID.

    idLabel = new JLabel("Link ID:");
    idLabel.setForeground(theRootFrame.oracleBlue);
    add(idLabel);
    // Each row sits at top + yCurrent * (fieldHeight + verticalInsetGap), which is 24 pixels per
    // row. Row 3 starts at top + 72. Fields start 140 pixels right of the labels: 100 for the
    // label width plus a 20 gap on each side.
    idLabel.setBounds(panelInsets.left + horizontalInsetGap, 
						panelInsets.top + fieldHeight*yCurrent + verticalInsetGap*yCurrent, 
                        labelWidth, 
                        fieldHeight);

    // The default link ID is computed once, when the panel is built. It does not follow later
    // changes to the network, which is why the uniqueness check at creation time is needed.
    idTextField = new JTextField(String.valueOf(currentNetwork.getMaxLinkID() + 1));
    idTextField.setEditable(true);
    add(idTextField);
    idTextField.setBounds(panelInsets.left + horizontalInsetGap + labelWidth + labelFieldGap, 
						panelInsets.top + fieldHeight*yCurrent + verticalInsetGap*yCurrent, 
                        fieldWidth, 
                        fieldHeight);
    yCurrent++;

    // Add the label and text field for the link name.

    nameLabel = new JLabel("Link name:");
    nameLabel.setForeground(theRootFrame.oracleBlue);
    add(nameLabel);
    nameLabel.setBounds(panelInsets.left + horizontalInsetGap, 
						panelInsets.top + fieldHeight*yCurrent + verticalInsetGap*yCurrent, 
                        labelWidth, 
                        fieldHeight);

    nameTextField = new JTextField();
    nameTextField.setEditable(true);
    add(nameTextField);
    nameTextField.setBounds(panelInsets.left + horizontalInsetGap + labelWidth + labelFieldGap, 
						panelInsets.top + fieldHeight*yCurrent + verticalInsetGap*yCurrent, 
                        fieldWidth, 
                        fieldHeight);
    yCurrent++;

    // Add the label and text field for the link type.

    typeLabel = new JLabel("Link type:");
    typeLabel.setForeground(theRootFrame.oracleBlue);
    add(typeLabel);
    typeLabel.setBounds(panelInsets.left + horizontalInsetGap, 
						panelInsets.top + fieldHeight*yCurrent + verticalInsetGap*yCurrent, 
                        labelWidth, 
                        fieldHeight);

    typeTextField = new JTextField();
    typeTextField.setEditable(true);
    add(typeTextField);
    typeTextField.setBounds(panelInsets.left + horizontalInsetGap + labelWidth + labelFieldGap, 
						panelInsets.top + fieldHeight*yCurrent + verticalInsetGap*yCurrent, 
                        fieldWidth, 
                        fieldHeight);
    yCurrent++;

    // Add the label and text field for the link cost.

    costLabel = new JLabel("Link cost:");
    costLabel.setForeground(theRootFrame.oracleBlue);
    add(costLabel);
    costLabel.setBounds(panelInsets.left + horizontalInsetGap, 
						panelInsets.top + fieldHeight*yCurrent + verticalInsetGap*yCurrent, 
                        labelWidth, 
                        fieldHeight);

    costTextField = new JTextField();
    costTextField.setEditable(true);
    costTextField.setText("1.0");
    add(costTextField);
    costTextField.setBounds(panelInsets.left + horizontalInsetGap + labelWidth + labelFieldGap, 
						panelInsets.top + fieldHeight*yCurrent + verticalInsetGap*yCurrent, 
                        fieldWidth, 
                        fieldHeight);
    yCurrent++;

    // Add the label and check box for the link active state.
    activeLabel = new JLabel("Link active?");
    activeLabel.setForeground(theRootFrame.oracleBlue);
    add(activeLabel);
    activeLabel.setBounds(panelInsets.left + horizontalInsetGap, 
						panelInsets.top + fieldHeight*yCurrent + verticalInsetGap*yCurrent, 
                        labelWidth, 
                        fieldHeight);

    activeCheckBox = new JCheckBox();
    activeCheckBox.setBackground(this.getBackground());
    activeCheckBox.setForeground(this.getForeground());
    activeCheckBox.setSelected(true);
    add(activeCheckBox);
    // The check box is 20x20, slightly taller than the 16-pixel rows, and it overlaps into the
    // 8-pixel gap below.
    activeCheckBox.setBounds(panelInsets.left + horizontalInsetGap + labelWidth + labelFieldGap, 
						panelInsets.top + fieldHeight*yCurrent + verticalInsetGap*yCurrent, 
                        20, 
                        20);
    yCurrent++;

    // Add the label and text field for the start node ID

    startNodeIDLabel = new JLabel("Start node ID: ");
    startNodeIDLabel.setForeground(theRootFrame.oracleBlue);
    add(startNodeIDLabel);
    startNodeIDLabel.setBounds(panelInsets.left + horizontalInsetGap, 
						panelInsets.top + fieldHeight*yCurrent + verticalInsetGap*yCurrent, 
                        labelWidth, 
                        fieldHeight);

    startNodeIDTextField = new JTextField();
    startNodeIDTextField.setEditable(true);
    add(startNodeIDTextField);
    // Leaving the field re-validates the ID and updates the start-node highlight on the canvas.
    startNodeIDTextField.addFocusListener (
         new FocusAdapter() {
              public void focusLost(FocusEvent e) {
                processStartNodeIDTextFieldLostFocus();
              }
         }
    );
    startNodeIDTextField.setBounds(panelInsets.left + horizontalInsetGap + labelWidth + labelFieldGap, 
						panelInsets.top + fieldHeight*yCurrent + verticalInsetGap*yCurrent, 
                        fieldWidth, 
                        fieldHeight);
    yCurrent++;

    // Add the label and text field for the end node ID

    endNodeIDLabel = new JLabel("End node ID: ");
    endNodeIDLabel.setForeground(theRootFrame.oracleBlue);
    add(endNodeIDLabel);
    endNodeIDLabel.setBounds(panelInsets.left + horizontalInsetGap, 
						panelInsets.top + fieldHeight*yCurrent + verticalInsetGap*yCurrent, 
                        labelWidth, 
                        fieldHeight);

    endNodeIDTextField = new JTextField();
    endNodeIDTextField.setEditable(true);
    add(endNodeIDTextField);
    // Leaving the field re-validates the ID and updates the end-node highlight on the canvas.
    endNodeIDTextField.addFocusListener (
         new FocusAdapter() {
              public void focusLost(FocusEvent e) {
                processEndNodeIDTextFieldLostFocus();
              }
         }
    );
    endNodeIDTextField.setBounds(panelInsets.left + horizontalInsetGap + labelWidth + labelFieldGap, 
						panelInsets.top + fieldHeight*yCurrent + verticalInsetGap*yCurrent, 
                        fieldWidth, 
                        fieldHeight);
    yCurrent++;

			// Add the label and text field for the parent link ID.

			parentLinkIDLabel = new JLabel("Parent link ID: ");
			parentLinkIDLabel.setForeground(theRootFrame.oracleBlue);
			add(parentLinkIDLabel);
			parentLinkIDLabel.setBounds(panelInsets.left + horizontalInsetGap, 
						panelInsets.top + fieldHeight*yCurrent + verticalInsetGap*yCurrent, 
												labelWidth, 
												fieldHeight);

			parentLinkIDTextField = new JTextField();
			parentLinkIDTextField.setEditable(true);
			add(parentLinkIDTextField);
			// Editability follows isHierarchical only at construction time. This panel never
			// updates it afterwards.
			if(currentNetwork.isHierarchical())
				parentLinkIDTextField.setEditable(true);
			else
				parentLinkIDTextField.setEditable(false);
			// The listener forwards to processParentLinkIDTextFieldLostFocus, which does nothing.
			// The parent ID is only checked when Create is pressed.
			parentLinkIDTextField.addFocusListener (new ParentLinkIDFocusListener(this));
			parentLinkIDTextField.setBounds(panelInsets.left + horizontalInsetGap + labelWidth + labelFieldGap, 
						panelInsets.top + fieldHeight*yCurrent + verticalInsetGap*yCurrent, 
												fieldWidth, 
												fieldHeight);
			yCurrent++;

    // Add the label and text field for the shape point x coordinate.

    shapePointXLabel = new JLabel("Shape Point X:");
    shapePointXLabel.setForeground(theRootFrame.oracleBlue);
    add(shapePointXLabel);
    shapePointXLabel.setBounds(panelInsets.left + horizontalInsetGap, 
						panelInsets.top + fieldHeight*yCurrent + verticalInsetGap*yCurrent, 
                        labelWidth, 
                        fieldHeight);

    shapePointXTextField = new JTextField();
    shapePointXTextField.setEditable(true);
    add(shapePointXTextField);
    shapePointXTextField.setBounds(panelInsets.left + horizontalInsetGap + labelWidth + labelFieldGap,
                        panelInsets.top + fieldHeight*yCurrent + verticalInsetGap*yCurrent, 
                        fieldWidth,
                        fieldHeight);
    yCurrent++;

    // Add the label and text field for the shape point y coordinate.

    shapePointYLabel = new JLabel("Shape Point Y:");
    shapePointYLabel.setForeground(theRootFrame.oracleBlue);
    add(shapePointYLabel);
    shapePointYLabel.setBounds(panelInsets.left + horizontalInsetGap, 
						panelInsets.top + fieldHeight*yCurrent + verticalInsetGap*yCurrent, 
                        labelWidth, 
                        fieldHeight);

    shapePointYTextField = new JTextField();
    shapePointYTextField.setEditable(true);
    add(shapePointYTextField);
    shapePointYTextField.setBounds(panelInsets.left + horizontalInsetGap + labelWidth + labelFieldGap, 
						panelInsets.top + fieldHeight*yCurrent + verticalInsetGap*yCurrent, 
                        fieldWidth, 
                        fieldHeight);
    yCurrent++;

    // Add the "Add Shape Point" button

    addButton = new JButton("Add Shape Point");
    addButton.addActionListener(
        new ActionListener() { 
          public void actionPerformed(ActionEvent e) {
            processAddShapePointButtonClick();
          }
        }
    );
    add(addButton);
    addButton.setBounds(panelInsets.left + horizontalInsetGap + labelWidth + labelFieldGap, 
						panelInsets.top + fieldHeight*yCurrent + verticalInsetGap*yCurrent, 
                        fieldWidth, 
                        fieldHeight);
    yCurrent++;

    // Add the "Shape Points" list

    shapePointsLabel = new JLabel("Shape Points:");
    shapePointsLabel.setForeground(theRootFrame.oracleBlue);
    add(shapePointsLabel);
    shapePointsLabel.setBounds(panelInsets.left + horizontalInsetGap, 
						panelInsets.top + fieldHeight*yCurrent + verticalInsetGap*yCurrent, 
                        labelWidth, 
                        fieldHeight);

    shapePointsDisplayList = new MutableList();
    shapePointsDisplayList.setSelectionForeground(theRootFrame.oracleCream);
    shapePointsDisplayList.setSelectionBackground(theRootFrame.oracleBlue);
    shapePointsScrollPane = new JScrollPane(shapePointsDisplayList);
    add(shapePointsScrollPane);
    // The list is 3 * 16 = 48 pixels tall, which is exactly two 24-pixel rows. That is why
    // yCurrent is advanced twice below.
    shapePointsScrollPane.setBounds(panelInsets.left + horizontalInsetGap + labelWidth + labelFieldGap, 
						panelInsets.top + fieldHeight*yCurrent + verticalInsetGap*yCurrent, 
                        fieldWidth,
                        3*fieldHeight);
    yCurrent++;
    yCurrent++;

    // Add the "Remove Selected" button

    removeSelectedButton = new JButton("Remove Selected");
    removeSelectedButton.addActionListener(
        new ActionListener() { 
          public void actionPerformed(ActionEvent e) {
            processRemoveSelectedButtonClick();
          }
        }
    );
    add(removeSelectedButton);
    removeSelectedButton.setBounds(panelInsets.left + horizontalInsetGap + labelWidth + labelFieldGap, 
						panelInsets.top + fieldHeight*yCurrent + verticalInsetGap*yCurrent, 
                        fieldWidth, 
                        fieldHeight);
    yCurrent++;

    // Add the "Clear All" button

    clearAllButton = new JButton("Clear All");
    clearAllButton.addActionListener(
        new ActionListener() { 
          public void actionPerformed(ActionEvent e) {
            processClearAllButtonClick();
          }
        }
    );
    add(clearAllButton);
    clearAllButton.setBounds(panelInsets.left + horizontalInsetGap + labelWidth + labelFieldGap, 
						panelInsets.top + fieldHeight*yCurrent + verticalInsetGap*yCurrent, 
                        fieldWidth, 
                        fieldHeight);

    // These are the buttons at the bottom of the panel.

    int bottomButtonWidth = 90;
    int bottomButtonHeight = 16;

    yCurrent++;

    // Add the "Create" button

    createButton = new JButton("Create");
    createButton.addActionListener(
        new ActionListener() { 
          public void actionPerformed(ActionEvent e) {
            processCreateRequest();
          }
        }
    );
    add(createButton);
    // The bottom buttons start 40 pixels left of the field column, at left + 100. Cancel is placed
    // one button width plus 10 further right, at left + 200.
    createButton.setBounds(panelInsets.left + horizontalInsetGap + labelWidth + labelFieldGap - 40, 
						panelInsets.top + fieldHeight*yCurrent + verticalInsetGap*yCurrent, 
                        bottomButtonWidth, 
                        bottomButtonHeight);

    // Add the "Cancel" button

    cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(
        new ActionListener() { 
          public void actionPerformed(ActionEvent e) {
            processCancelRequest();
          }
        }
    );
    add(cancelButton);
    cancelButton.setBounds(panelInsets.left + horizontalInsetGap + labelWidth + labelFieldGap - 40 + bottomButtonWidth + 10, 
						panelInsets.top + fieldHeight*yCurrent + verticalInsetGap*yCurrent, 
                        bottomButtonWidth, 
                        bottomButtonHeight);
  }

	/**
	 * focus listener for parent link ID
	 */
	private static class ParentLinkIDFocusListener extends FocusAdapter {
		private final CreateSDOLinkPanel panel;

		ParentLinkIDFocusListener(CreateSDOLinkPanel panel) {
			this.panel = panel;
		}

		public void focusLost(FocusEvent e) {
			panel.processParentLinkIDTextFieldLostFocus();
		}
	}

	/**
	 * Called when the parent link ID text field loses focus;
	 * nothing needs to be done.
	 */
	final void processParentLinkIDTextFieldLostFocus() {
	}

  /*
   *  Processes a click of the "Add Shape Points" button 
   *  by adding a shape point with the coordinates corresponding to
   *  those currently entered into the shapePointXTextField 
   *  and the shapePointYTextField.  Verification is done to ensure 
   *  that each of these two text fields contains a numeric value.
   *  If so, then this method adds these coordinates as a shape
   *  point for the link.  Otherwise, this method displays a dialog
   *  indicating the invalid input value and returns.
   */
  private void processAddShapePointButtonClick() { 
    double newShapePointXValue;
    double newShapePointYValue;
    String newElement;
    String theShapePointXText = shapePointXTextField.getText().trim();
    String theShapePointYText = shapePointYTextField.getText().trim();

    try {
      newShapePointXValue = Double.parseDouble(theShapePointXText);
    } catch (NumberFormatException e) {
      JOptionPane.showMessageDialog(this.rootFrame, 
                                    "Shape point x value must be numeric!", 
                                    "Invalid format for shape point x coordinate", 
				                    JOptionPane.ERROR_MESSAGE);
      return;
    }

    try {
      newShapePointYValue = Double.parseDouble(theShapePointYText);
    } catch (NumberFormatException e) {
      JOptionPane.showMessageDialog(this.rootFrame, 
                                    "Shape point y value must be numeric!", 
                                    "Invalid format for shape point y coordinate", 
				                    JOptionPane.ERROR_MESSAGE);
      return;
    }
    // The list entry shows the trimmed text exactly as typed, not the parsed value. Input "1e3" is
    // displayed as "1e3", while the stored point has x = 1000.0.
    newElement = (new StringBuffer()).append(theShapePointXText)
                                     .append(", ")
                                     .append(theShapePointYText)
                                     .toString();
    // The display list and canvasPanel.shapePoints are appended together, so a point's index is
    // the same in both. Removal relies on this.
    shapePointsDisplayList.getContents().addElement(newElement);
    this.rootFrame.canvasPanel.shapePoints.add(
             new Point2D.Double(newShapePointXValue, newShapePointYValue));
    this.rootFrame.canvasPanel.repaint();
  }

  /**
   *  Responds to a click of the "Remove Selected" button
   *  by removing any selected shape points from the
   *  point list.
   */
  private void processRemoveSelectedButtonClick() {
    // getSelectedIndices returns the indices in ascending order, and each removal shifts every
    // later item down by one. For a selection of {1, 3, 4}, the removals happen at 1, 2 and 2. The
    // display list and canvasPanel.shapePoints must hold the same points in the same order, or
    // this removes the wrong canvas point.
    int[] selectedIndices = shapePointsDisplayList.getSelectedIndices();
    int decrementFactor = 0;
    for (int i = 0; i < selectedIndices.length; i++) {
      // Have to decrement the index by the number of items we've previously removed.
      shapePointsDisplayList.getContents().remove(selectedIndices[i] -  decrementFactor); 
      // This must stay in step with the display-list removal above. Both lists are indexed by the
      // same selected positions.
      this.rootFrame.canvasPanel.shapePoints.remove(selectedIndices[i] -   decrementFactor);
      decrementFactor++;
    }
    this.rootFrame.canvasPanel.repaint();
  }

  /**
   *  Responds to a click of the "Clear All" button
   *  by clearing the list of shape points and the shape point
   *  text fields, and also clearing the new point and the
   *  shape points shown on the canvas.
   */
  private void processClearAllButtonClick() {
    // Both point lists are emptied together, which keeps them index-aligned. The canvas's
    // new-point marker is cleared as well.
    shapePointsDisplayList.getContents().removeAllElements();

    shapePointXTextField.setText("");
    shapePointYTextField.setText("");
    this.rootFrame.canvasPanel.clearNewPoint();
    this.rootFrame.canvasPanel.shapePoints.clear();
    this.rootFrame.canvasPanel.repaint();
  }

  /**
   *  Clears the editing panel, redisplays the network
   *  information, and displays a message 
   *  indicating that the operation to add a new link to the 
   *  editor's current network model has been cancelled.
   */
  public void processCancelRequest() {
    // The panel is cleared before the network information is redisplayed in the frame.
    this.rootFrame.clearEditingPanel();

    this.rootFrame.displayNetworkInformation(this.rootFrame.canvasPanel.getNetwork());
    this.rootFrame.displayNonImmediateStatusMessage("Add new link operation cancelled.");
  }

  /**
   *  Constructs a JGeometry representing a piecewise linear
   *  approximation of a link segment starting at the location of the 
   *  link's start node, followed by a series of shape points,
   *  followed by the location of the end node.
   */
  private JGeometry constructGeometryFromNodesAndShapePoints(Node startNode, Node endNode, List shapePointsList) {
    // With no shape points, no geometry is built, and the link is created with a null geometry
    // argument.
    if ((shapePointsList == null) || (shapePointsList.isEmpty())) {
      return null;
    }
    if (!NodeUtilities.nodeIsDisplayable(startNode)) {
      return null;
    }
    if (!NodeUtilities.nodeIsDisplayable(endNode)) {
      return null;  
    }
    int dimensionality = startNode.getNoOfDims();
    // The line string holds the start node, then every shape point, then the end node. With 2
    // dimensions and 3 shape points that is 5 points and 10 ordinates. The start goes at [0..1],
    // the shape points at [2..7] and the end at [8..9].
    int numPoints = 2 + shapePointsList.size();
 
    double[] ordinateArray = new double[numPoints*dimensionality];

    int[] elemInfoArray = new int[3];

    // Only the first two ordinates of each point are copied. If the start node has more than two
    // dimensions, the extra ordinates of every point stay 0.0.
    double startNodeX = startNode.getMDPoint().getOrd(0);
    double startNodeY = startNode.getMDPoint().getOrd(1);
    double endNodeX = endNode.getMDPoint().getOrd(0);
    double endNodeY = endNode.getMDPoint().getOrd(1);

    
    // Put the start and end node coordinates into the ordinate array
    // to begin and end the linear element.
   
    ordinateArray[0] = startNodeX;
    ordinateArray[1] = startNodeY;
    ordinateArray[ordinateArray.length-dimensionality] = endNodeX;
    ordinateArray[ordinateArray.length-dimensionality + 1] = endNodeY; 

    // Starting at index 1, put each shape point coordinate into
    // the ordinate array.
      
    if ((shapePointsList != null) && (!shapePointsList.isEmpty())) {
      int numShapePoints = numPoints - 2;
      Iterator shapePointsIterator = shapePointsList.iterator();
      for (int i = 1; i <= numShapePoints; i++) {
        // Every element of the list must be a Point2D.Double. Any other type throws
        // ClassCastException, which processCreateRequest's outer catch reports as a creation
        // failure.
        Point2D.Double thisShapePoint = (Point2D.Double) shapePointsIterator.next();
        ordinateArray[i*dimensionality]   = thisShapePoint.getX();
        ordinateArray[i*dimensionality+1] = thisShapePoint.getY();
      }
    }

    // The SRID comes from the start node only. The end node's SRID is not consulted.
    return JGeometry.createLinearLineString(
                                      ordinateArray, dimensionality, startNode.getSrid());
  }

  /**
   *  Adds a new link to the current network model
   *  based on the current editor panel parameter settings.  
   *  If the attempt is successful, then this method displays 
   *  the new link's information in the editor frame's editing
   *  panel and displays a status change message.  If not,
   *  then the method displays an error message dialog.
   */
  public void processCreateRequest() { 
    try {
      int    theNewID = -1;  // This will be ignored.
      String theNewName = null;
      String theNewType = null;
      double theNewCost = -1.0;
      // These starting values are always overwritten by parsing, or the method returns before they
      // are used.
      int theStartNodeID = (Integer.MAX_VALUE/2) - 1;
      Node  theStartNode = null;
      int theEndNodeID = (Integer.MAX_VALUE/2) - 2;
      Node theEndNode = null;
      int theParentLinkID = Integer.MIN_VALUE + 1;
      Link theParentLink = null;
      Network currentNetwork = this.rootFrame.canvasPanel.getNetwork();

      try { theNewID = Integer.parseInt(idTextField.getText().trim()); }
      catch (NumberFormatException e) { 
        JOptionPane.showMessageDialog(this.rootFrame, 
                                      "Link ID must be an integer!", 
                                      "Invalid format for Link ID", 
				      JOptionPane.ERROR_MESSAGE);
        return;
      }
      theNewName = nameTextField.getText().trim();
      theNewType = typeTextField.getText().trim();

      try { theNewCost = Double.parseDouble(costTextField.getText().trim()); }
      catch (NumberFormatException e) { 
        JOptionPane.showMessageDialog(this.rootFrame, 
                                      "Link cost must be numeric!", 
                                      "Invalid format for Link cost", 
                                      JOptionPane.ERROR_MESSAGE);
        return;
      }
      boolean theNewStateValue = activeCheckBox.isSelected();

      try { theStartNodeID = Integer.parseInt(startNodeIDTextField.getText().trim()); }
      catch (NumberFormatException e) { 
        JOptionPane.showMessageDialog(this.rootFrame, 
                                      "Start node ID must be an integer!", 
                                      "Invalid format for start node ID", 
                                      JOptionPane.ERROR_MESSAGE);
        return;
      }
      try { theStartNode = currentNetwork.getNode(theStartNodeID); }
      catch (NetworkDataException e) { theStartNode = null; }
      if (theStartNode == null) {
        JOptionPane.showMessageDialog(this.rootFrame, 
                                      "Start node ID not found in network!", 
                                      "Unknown start node ID", 
                                      JOptionPane.ERROR_MESSAGE);
        return;
      }

      try { theEndNodeID = Integer.parseInt(endNodeIDTextField.getText().trim()); }
      catch (NumberFormatException e) { 
        JOptionPane.showMessageDialog(this.rootFrame, 
                                      "End node ID must be an integer!", 
                                      "Invalid format for end node ID", 
                                      JOptionPane.ERROR_MESSAGE);
        return;
      }
      try { theEndNode = currentNetwork.getNode(theEndNodeID); }
      catch (NetworkDataException e) { theEndNode = null; }
      if (theEndNode == null) {
        JOptionPane.showMessageDialog(this.rootFrame, 
                                      "End node ID not found in network!", 
                                      "Unknown end node ID", 
                                      JOptionPane.ERROR_MESSAGE);
        return;
      }
    
      boolean parentLinkIDTextNull  = true;   

      try { 
            // A blank parent link field means no parent link. The lookup below runs only when the
            // field parses to an integer.
            if(!parentLinkIDTextField.getText().trim().equals("")) {
                  theParentLinkID = Integer.parseInt(parentLinkIDTextField.getText().trim()); 
                  parentLinkIDTextNull = false;
            }
      }

      catch (NumberFormatException e) { 
        JOptionPane.showMessageDialog(this.rootFrame, 
                                      "Parent Link ID must  be an integer!", 
                                      "Invalid format for link ID", 
                                      JOptionPane.ERROR_MESSAGE);
        return;
      }
      if (!parentLinkIDTextNull) {
      	try { theParentLink = currentNetwork.getLink(theParentLinkID); }
      	catch (NetworkDataException e) { theParentLink = null; }
      	if (theParentLink == null) {
            JOptionPane.showMessageDialog(this.rootFrame, 
                                      "Parent link ID not found in network!", 
                                      "Unknown parent link ID", 
                                      JOptionPane.ERROR_MESSAGE);
        	return;
      	}
      }
      // The ID check runs only after every other field has been validated. A badly typed field
      // therefore never triggers the ID prompt. The value the user chooses here replaces the ID
      // parsed from the text field.
      Integer uniqueIDValue = getUniqueLinkIDFromUser(theNewID, currentNetwork);
      if (uniqueIDValue == null) {
        return;
      } else {
        theNewID = uniqueIDValue.intValue();
      }
      Link newLink = NetworkFactory.createSDOLink(
                        theNewID, 
                        theNewName,
                        theStartNode, 
                        theEndNode, 
                        theNewCost, 
                        constructGeometryFromNodesAndShapePoints(
                             theStartNode, theEndNode, this.rootFrame.canvasPanel.shapePoints)
                     );
      newLink.setType(theNewType);
      newLink.setState(theNewStateValue);
	  // The parent link is applied only on a hierarchical network. On a flat network a parsed
	  // parent ID is validated above but not used.
	  if(currentNetwork.isHierarchical()) {
	          newLink.setParentLink(theParentLink);
	  }
      // Add the new link to the network.

      currentNetwork.addLink(newLink);
      this.rootFrame.canvasPanel.displayableFeatures.addLink(newLink);

      this.rootFrame.displayLinkInformation(newLink);

      // Select the new link on the canvas.
      this.rootFrame.canvasPanel.identifyLink(newLink);
	  this.rootFrame.displayNonImmediateStatusMessage("Link added.");
      this.rootFrame.updateModifiedStatusLabel(currentNetwork.isModified());
      // The network has just changed, so the stored analysis result panel is dropped.
      this.rootFrame.setMostRecentAnalysisResultPanel(null);

    } catch (Throwable th) { 
      JOptionPane.showMessageDialog(this.rootFrame, 
			(new StringBuffer()).append(th.toString()).append(" :\n ")
			                    .append(th.getMessage()).toString(), 
				"Create SDO Link failure", 
				JOptionPane.ERROR_MESSAGE);

      this.rootFrame.clearEditingPanel();
      this.rootFrame.displayNetworkInformation(this.rootFrame.canvasPanel.getNetwork());
      this.rootFrame.displayNonImmediateStatusMessage("Create SDO Link failed.");
    }
  }

  /* 
   * Checks whether a link whose ID is <code>theNewID</code> already
   * exists in the network <code>currentNetwork</code>.  If so, then
   * this method displays a dialog informing
   * the user that the specified link ID is already in use and
   * offering the user the opportunity to specify a different value.
   * If the user cancels this process, then the method returns
   * <code>null</code>.  Otherwise, the method returns a
   * <code>Integer</code> object encapsulating an ID that is not
   * yet in use.
   */
  private Integer getUniqueLinkIDFromUser(int theNewID, Network currentNetwork) {
    boolean uniqueIDSpecified = false;
    int currentNodeID = theNewID;
    String userInputID;
    Link theLinkWithSpecifiedID = null;

    // Here a link ID counts as free only when getLink throws NetworkDataException. A normal return
    // means the ID is taken and the user is prompted again.
    while (!uniqueIDSpecified) {
      theLinkWithSpecifiedID = null;
      try {
        theLinkWithSpecifiedID = currentNetwork.getLink(currentNodeID);
      } catch (NetworkDataException e) {
        // If the specified link ID doesn't exist in the network, 
        // then a NetworkDataException is thrown.  We catch
        // the exception here in order to gracefully exit from
        // this method.
        return new Integer(currentNodeID);
      }
      // The suggested value is recomputed on every pass as the current maximum link ID plus one.
      // It is only a suggestion and is checked again on the next pass like any other input.
      userInputID = (String) JOptionPane.showInputDialog(this.rootFrame, 
        (new StringBuffer()).append("ID ").append(currentNodeID).append(" is already taken by another link.\n")
                            .append("A suggested id is shown below\n")
                            .append("Please enter the id you want assigned to the link: ").toString(),
        "Choose Link's ID",
        JOptionPane.PLAIN_MESSAGE,
        null,
        null,
        String.valueOf(currentNetwork.getMaxLinkID()+1));
      // A null return means the user cancelled the dialog. The caller then abandons the whole
      // creation without changing the network.
      if (userInputID == null) {
        return null;
      } else {
        try {
          currentNodeID = Integer.parseInt(userInputID);
        } catch (NumberFormatException e) {
          // After a non-integer entry, currentNodeID is left unchanged. The loop re-checks the
          // previous, already-taken ID, so the same prompt appears again.
          JOptionPane.showMessageDialog(this.rootFrame, 
                                    "Link id must be an integer!", 
                                    "Invalid format for link id!",
				                    JOptionPane.ERROR_MESSAGE);
        }
      }
    }
    //
    // We'll never get here .... the above loop will have either
    // returned a unique ID or returned `null'
    //
    return null;
  }


  /**
   *  Enters a node into the link creation panel's start or end
   *  node ID text field, depending on which field has focus
   *  or is still empty.
   */
  public void inputNode(Node inputtedNode, double newX, double newY) {
    String theStartNodeIDText = startNodeIDTextField.getText();
    String theEndNodeIDText = endNodeIDTextField.getText();
    // Choosing a node while an ID field has focus also clears all shape points. Points entered for
    // the previous endpoint pair would no longer match the new pair.
    if (startNodeIDTextField.hasFocus()) {
      startNodeIDTextField.setText(String.valueOf(inputtedNode.getID()));
      this.rootFrame.canvasPanel.analysisStartNodes.clear();
      this.rootFrame.canvasPanel.analysisStartNodes.add(inputtedNode);
      //
      // Reset the list of points and the text fields associated
      // with the creation of the new link.
      //
      processClearAllButtonClick();
    } else if (endNodeIDTextField.hasFocus()) {
      endNodeIDTextField.setText(String.valueOf(inputtedNode.getID()));
      this.rootFrame.canvasPanel.analysisEndNodes.clear();
      this.rootFrame.canvasPanel.analysisEndNodes.add(inputtedNode);
      //
      // Reset the list of points and the text fields associated
      // with the creation of the new link.
      //
      processClearAllButtonClick();
    } else {
      if ((theStartNodeIDText == null) || (theStartNodeIDText.length() == 0)) {
        startNodeIDTextField.setText(String.valueOf(inputtedNode.getID()));
        this.rootFrame.canvasPanel.analysisStartNodes.clear();
        this.rootFrame.canvasPanel.analysisStartNodes.add(inputtedNode);
      } else if ((theEndNodeIDText == null) || (theEndNodeIDText.length() == 0)) {
        endNodeIDTextField.setText(String.valueOf(inputtedNode.getID()));
        this.rootFrame.canvasPanel.analysisEndNodes.clear();
        this.rootFrame.canvasPanel.analysisEndNodes.add(inputtedNode);
      } else {
        endNodeIDTextField.setText(String.valueOf(inputtedNode.getID()));
        this.rootFrame.canvasPanel.analysisEndNodes.clear();
        this.rootFrame.canvasPanel.analysisEndNodes.add(inputtedNode);
      }
    }
    // The canvas's new-point marker is always cleared, whichever field received the node.
    this.rootFrame.canvasPanel.clearNewPoint();
    this.rootFrame.canvasPanel.rerender();
  }

  /**
   *  On a hierarchical network, enters the link as the parent link
   *  if no shape points have been entered and it isn't already the
   *  parent link.  Otherwise the location is taken as a shape point.
   */
  public void inputLink(Link inputtedLink, double newX, double newY) {
    // On a hierarchical network, a link click sets the parent only while no shape points exist.
    // Once points exist, or the clicked link is already the parent, the click becomes a shape
    // point.
    if (inputtedLink.getNetwork().isHierarchical()) {
      String parentLinkIDText = parentLinkIDTextField.getText().trim();
      if (!rootFrame.canvasPanel.shapePoints.isEmpty() 
                     || parentLinkIDText.equalsIgnoreCase(String.valueOf(inputtedLink.getID()))) {
		inputWorldXY(newX, newY);
        return;
      }
      // The parent link is shown by making it the only selected link on the canvas.
      rootFrame.canvasPanel.selectedLinks.clear();
      rootFrame.canvasPanel.selectedLinks.add(inputtedLink);

      parentLinkIDTextField.setText(String.valueOf(inputtedLink.getID()));
      rootFrame.canvasPanel.rerender();
    }
    else {
		inputWorldXY(newX, newY);
	}
  }

  /**
   *  Enters a new World X and World Y coordinate into the 
   *  link creation panel's shape point x and y text fields.
   */
  public void inputWorldXY(double newX, double newY) {
	// Clicks become shape points only after both node ID fields hold text. Before that, clicks on
	// empty map locations are ignored. The field text is checked only for being non-blank, not for
	// being a valid node.
	if (    (!startNodeIDTextField.getText().trim().equalsIgnoreCase(""))
		 && (!endNodeIDTextField.getText().trim().equalsIgnoreCase("")) ) {

		String newElement;
		// The text fields and the list show the coordinates as Double's string form of the clicked
		// values. Unlike typed points, no trimmed user text is involved.
		String newShapePointXValueText = (new StringBuffer()).append(newX).toString();
		String newShapePointYValueText = (new StringBuffer()).append(newY).toString();
	    newElement = (new StringBuffer()).append(newShapePointXValueText).append(", ")
			                             .append(newShapePointYValueText).toString();
	    shapePointsDisplayList.getContents().addElement(newElement);
		shapePointXTextField.setText(newShapePointXValueText);
		shapePointYTextField.setText(newShapePointYValueText);
		rootFrame.canvasPanel.shapePoints.add(new Point2D.Double(newX, newY));
		// newPoint marks the most recent click on the canvas. It is cleared when a node is chosen
		// or the points are cleared.
		rootFrame.canvasPanel.newPoint = NetworkFactory.createMDPoint(newX, newY);
		this.rootFrame.canvasPanel.repaint();
	}
  }

  /**
   *  Performs the necessary actions required when the start node
   *  ID text field loses focus.  Currently, the start node ID is 
   *  validated and the canvas is updated to display the start node.
   */
  final void processStartNodeIDTextFieldLostFocus() {
    Network currentNetwork = this.rootFrame.canvasPanel.getNetwork();
    // The highlight is cleared first, so invalid or unknown text leaves no start node highlighted.
    // The canvas is still re-rendered on every exit path.
    this.rootFrame.canvasPanel.analysisStartNodes.clear();
    int theStartNodeID = -1;
    try {
      theStartNodeID = Integer.parseInt(startNodeIDTextField.getText().trim());
    } catch (NumberFormatException ex) {
      //
      // Ignore.  Node was not validated.
      //
      this.rootFrame.canvasPanel.rerender(); 
      return;
    }
    Node newStartNode = null;
    try {
      // An unknown ID is detected here by getNode throwing NetworkDataException. A valid ID adds
      // the node as the highlighted start node.
      newStartNode = currentNetwork.getNode(theStartNodeID);
    } catch (NetworkDataException e) {
      //
      // Ignore.  Node was not validated.
      //
      this.rootFrame.canvasPanel.rerender();
      return;
    }
    this.rootFrame.canvasPanel.clearNewPoint();
    this.rootFrame.canvasPanel.analysisStartNodes.add(newStartNode);
    this.rootFrame.canvasPanel.rerender();
  }

  /**
   *  Performs the necessary actions required when the end node
   *  ID text field loses focus.  Currently, the end node ID is 
   *  validated and the canvas is updated to display the end node.
   */
  final void processEndNodeIDTextFieldLostFocus() {
    Network currentNetwork = this.rootFrame.canvasPanel.getNetwork();
    // The highlight is cleared first, so invalid or unknown text leaves no end node highlighted.
    // The canvas is still re-rendered on every exit path.
    this.rootFrame.canvasPanel.analysisEndNodes.clear();
    int theEndNodeID = -1;
    try {
      theEndNodeID = Integer.parseInt(endNodeIDTextField.getText().trim());
    } catch (NumberFormatException ex) {
      //
      // Ignore.  Node was not validated.
      //
      this.rootFrame.canvasPanel.rerender(); 
      return;
    }
    Node newEndNode = null;
    try {
      // An unknown ID is detected here by getNode throwing NetworkDataException. A valid ID adds
      // the node as the highlighted end node.
      newEndNode = currentNetwork.getNode(theEndNodeID);
    } catch (NetworkDataException e) {
      //
      // Ignore.  Node was not validated.
      //
      this.rootFrame.canvasPanel.rerender();
      return;
    }
    this.rootFrame.canvasPanel.clearNewPoint();
    this.rootFrame.canvasPanel.analysisEndNodes.add(newEndNode);
    this.rootFrame.canvasPanel.rerender(); 
  }
}
