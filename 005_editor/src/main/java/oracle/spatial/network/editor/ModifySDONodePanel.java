/*
 * Shows an editing form prefilled from one existing network node and, when Modify is pressed,
 * writes the edited name, type, cost, active flag, hierarchy level, parent and x/y back into that
 * node. The constructor lays out label and field rows at fixed pixel positions and highlights the
 * node on the canvas. processModifyRequest parses the numeric fields, updates the node, and only
 * when the coordinates changed rebuilds the node's point geometry and, through getNewLinkGeometry,
 * the geometry of each incident link. Canvas clicks reach the panel through inputNode, inputLink
 * and inputWorldXY, which only fill fields. The panel reads and updates the network, canvas and
 * status areas owned by rootFrame.
 */
package oracle.spatial.network.editor;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.Link;
import oracle.spatial.network.Network;
import oracle.spatial.network.NetworkDataException;
import oracle.spatial.network.NetworkFactory;
import oracle.spatial.network.Node;

class ModifySDONodePanel extends EditingPanel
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
  JLabel levelIDLabel;
  JTextField levelIDTextField;
  JLabel parentNodeIDLabel;
  JTextField parentNodeIDTextField;
  JLabel xLabel;
  JTextField xTextField;
  JLabel yLabel;
  JTextField yTextField;

  /**
   * createButton is labelled Modify and runs processModifyRequest; cancelButton runs
   * processCancelRequest.
   */
  JButton createButton;
  JButton cancelButton;

  /**
   @param rootFrame The main editor frame.
  */
  public ModifySDONodePanel(NetworkEditor rootFrame, Node nodeToModify)
  {
    // Each row sits at insets.top + row*(16+8), so rows are 24 px apart (row 3 is at
    // insets.top+72), and every field starts at insets.left+20+100+20 = insets.left+140.
    super("Modify SDO Node", rootFrame);

    Insets insets = getInsets();
    int pad = 20;
    int nexty = 8;
    int labelWidth = 100; 
    int labelHeight = 16; 
    int textboxWidth = 150; 
    int textboxHeight = labelHeight; 
    int int_labelx = insets.left+pad;
    int int_textboxx = int_labelx+labelWidth+pad;
    int int_currenty = 0;
    int checkBoxWidth = 20;
    int checkBoxHeight = 20;
    // The network is read here only to decide whether the level and parent fields are editable.
    Network network = rootFrame.canvasPanel.getNetwork();

    idLabel = new JLabel("Node ID:");  
    idLabel.setForeground(rootFrame.oracleBlue);
    add(idLabel); 
    idLabel.setBounds(int_labelx, insets.top+int_currenty*labelHeight+int_currenty*nexty, labelWidth, labelHeight);

    // The ID is shown read-only because processModifyRequest parses it back from this field to
    // look up the node it changes.
    idTextField = new JTextField(String.valueOf(nodeToModify.getID())); 
    idTextField.setEditable(false);
    add(idTextField); 
    idTextField.setBounds(int_textboxx, insets.top+int_currenty*textboxHeight+int_currenty*nexty, textboxWidth, textboxHeight);
    int_currenty++; 

    nameLabel = new JLabel("Node name:");  
    nameLabel.setForeground(rootFrame.oracleBlue);
    add(nameLabel); 
    nameLabel.setBounds(int_labelx, insets.top+int_currenty*labelHeight+int_currenty*nexty, labelWidth, labelHeight);

    nameTextField = new JTextField(nodeToModify.getName()); 
    nameTextField.setEditable(true);
    add(nameTextField); 
    nameTextField.setBounds(int_textboxx, insets.top+int_currenty*textboxHeight+int_currenty*nexty, textboxWidth, textboxHeight);
    int_currenty++; 

    typeLabel = new JLabel("Node type:");  
    typeLabel.setForeground(rootFrame.oracleBlue);
    add(typeLabel); 
    typeLabel.setBounds(int_labelx, insets.top+int_currenty*labelHeight+int_currenty*nexty, labelWidth, labelHeight);

    typeTextField = new JTextField(nodeToModify.getType()); 
    typeTextField.setEditable(true);
    add(typeTextField); 
    typeTextField.setBounds(int_textboxx, insets.top+int_currenty*textboxHeight+int_currenty*nexty, textboxWidth, textboxHeight);
    int_currenty++; 

    costLabel = new JLabel("Node cost:");  
    costLabel.setForeground(rootFrame.oracleBlue);
    add(costLabel); 
    costLabel.setBounds(int_labelx, insets.top+int_currenty*labelHeight+int_currenty*nexty, labelWidth, labelHeight);

    costTextField = new JTextField(Double.toString(nodeToModify.getCost())); 
    costTextField.setEditable(true);
    add(costTextField); 
    costTextField.setBounds(int_textboxx, insets.top+int_currenty*textboxHeight+int_currenty*nexty, textboxWidth, textboxHeight);
    int_currenty++; 

    activeLabel = new JLabel("Node active?");  
    activeLabel.setForeground(rootFrame.oracleBlue);
    add(activeLabel); 
    activeLabel.setBounds(int_labelx, insets.top+int_currenty*labelHeight+int_currenty*nexty, labelWidth, labelHeight);

    activeCheckBox = new JCheckBox();
    activeCheckBox.setBackground(this.getBackground());
    activeCheckBox.setForeground(this.getForeground());
    // The checkbox starts out mirroring the node's current active state.
    if (nodeToModify.isActive())
      activeCheckBox.setSelected(true);       
    else
      activeCheckBox.setSelected(false);       
    add(activeCheckBox); 
    activeCheckBox.setBounds(int_textboxx, insets.top+int_currenty*textboxHeight+int_currenty*nexty, checkBoxWidth, checkBoxHeight);
    int_currenty++; 

    levelIDLabel = new JLabel("Level ID:");  
    levelIDLabel.setForeground(rootFrame.oracleBlue);
    add(levelIDLabel); 
    levelIDLabel.setBounds(int_labelx, insets.top+int_currenty*labelHeight+int_currenty*nexty, labelWidth, labelHeight);

    // Level and parent fields are editable only in a hierarchical network; processModifyRequest
    // also applies them only in that case, so in a flat network they are display-only.
    levelIDTextField = new JTextField(String.valueOf(nodeToModify.getHierarchyLevel())); 
    if (network.isHierarchical() == false)
      levelIDTextField.setEditable(false);
    else
      levelIDTextField.setEditable(true);
    add(levelIDTextField); 
    levelIDTextField.setBounds(int_textboxx, insets.top+int_currenty*textboxHeight+int_currenty*nexty, textboxWidth, textboxHeight);
    int_currenty++; 

    parentNodeIDLabel = new JLabel("Parent Node ID:");  
    parentNodeIDLabel.setForeground(rootFrame.oracleBlue);
    add(parentNodeIDLabel); 
    parentNodeIDLabel.setBounds(int_labelx, insets.top+int_currenty*labelHeight+int_currenty*nexty, labelWidth, labelHeight);

    // A node without a parent gets a blank field, which processModifyRequest reads as no parent
    // and passes on as null.
    if (nodeToModify.getParentNode() != null)
      parentNodeIDTextField = new JTextField(String.valueOf(nodeToModify.getParentNode().getID())); 
    else
      parentNodeIDTextField = new JTextField(); 

    if (network.isHierarchical() == false)
      parentNodeIDTextField.setEditable(false);
    else
      parentNodeIDTextField.setEditable(true);

    add(parentNodeIDTextField); 
    parentNodeIDTextField.setBounds(int_textboxx, insets.top+int_currenty*textboxHeight+int_currenty*nexty, textboxWidth, textboxHeight);
    int_currenty++; 

    xLabel = new JLabel("Node x:");  
    xLabel.setForeground(rootFrame.oracleBlue);
    add(xLabel); 
    xLabel.setBounds(int_labelx, insets.top+int_currenty*labelHeight+int_currenty*nexty, labelWidth, labelHeight);

    // Ordinates 0 and 1 of the node are used as its x and y throughout this panel.
    xTextField = new JTextField(Double.toString(nodeToModify.getOrd(0))); 
    xTextField.setEditable(true);
    add(xTextField); 
    xTextField.setBounds(int_textboxx, insets.top+int_currenty*textboxHeight+int_currenty*nexty, textboxWidth, textboxHeight);
    int_currenty++; 

    yLabel = new JLabel("Node y:");  
    yLabel.setForeground(rootFrame.oracleBlue);
    add(yLabel); 
    yLabel.setBounds(int_labelx, insets.top+int_currenty*labelHeight+int_currenty*nexty, labelWidth, labelHeight);

    yTextField = new JTextField(Double.toString(nodeToModify.getOrd(1))); 
    yTextField.setEditable(true);
    add(yTextField); 
    yTextField.setBounds(int_textboxx, insets.top+int_currenty*textboxHeight+int_currenty*nexty, textboxWidth, textboxHeight);

    int buttonWidth = 90;
    int buttonHeight = 25;

    int cancelWidth = buttonWidth;
    int cancelHeight = buttonHeight;

    // The buttons take the row below y: Modify starts 40 px left of the field column and Cancel
    // sits 10 px after Modify's 90 px width.
    int_currenty++;

    createButton = new JButton("Modify");
    createButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        processModifyRequest();
      }
    });
    add(createButton);
    createButton.setBounds(int_textboxx-40, insets.top+int_currenty*textboxHeight+int_currenty*nexty, buttonWidth, buttonHeight);

    cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        processCancelRequest();
      }
    });
    add(cancelButton);
    cancelButton.setBounds(int_textboxx-40+buttonWidth+10, insets.top+int_currenty*textboxHeight+int_currenty*nexty, cancelWidth, cancelHeight);

    // Highlights the node being edited on the canvas as soon as the panel opens.
    rootFrame.canvasPanel.identifyNode(nodeToModify);
  }

  /**
   * Closes the form and restores the network summary; nothing on the node changes, since edits
   * live only in the fields until Modify is pressed.
   */
  public void processCancelRequest()
  {
    rootFrame.clearEditingPanel();
    rootFrame.displayNetworkInformation(rootFrame.canvasPanel.getNetwork());
    rootFrame.displayNonImmediateStatusMessage("Modify new node operation cancelled.");
  }

  /**
   * Every parse or lookup failure shows an error dialog and returns before the node is touched, so
   * a bad field leaves the node and canvas as they were.
   */
  public void processModifyRequest()
  {
    try
    {
      int int_providedNodeID;
      String str_providedNodeName;
      String str_providedNodeType;
      double double_providedNodeCost;
      boolean boolean_providedNodeActive;
      // A blank level field keeps the default level 1; the parent ID default is only a placeholder
      // and is used for a lookup only after a parsed value replaces it.
      int int_providedHierarchyLevelID = 1;
      int int_providedParentNodeID = -Integer.MAX_VALUE;
      Node node_providedParentNode;
      double double_providedX;
      double double_providedY;

      Network network = rootFrame.canvasPanel.getNetwork();

      try
      {
        int_providedNodeID = Integer.parseInt(idTextField.getText().trim());
      }
      catch (NumberFormatException e)
      {
        JOptionPane.showMessageDialog(rootFrame, 
                                      "Node ID must be an integer!", 
                                      "Invalid format for Node ID",
                                      JOptionPane.ERROR_MESSAGE);
        return;
      }

      str_providedNodeName = nameTextField.getText().trim();
      str_providedNodeType = typeTextField.getText().trim();

      try
      {
        double_providedNodeCost = Double.parseDouble(costTextField.getText().trim());
      }
      catch (NumberFormatException e)
      {
        JOptionPane.showMessageDialog(rootFrame, 
                                      "Node cost must be numeric!", 
                                      "Invalid format for Node cost",
                                      JOptionPane.ERROR_MESSAGE);
        return;
      }

      boolean_providedNodeActive = activeCheckBox.isSelected();

      boolean levelIDnotProvided = true;

      try
      {
        // For example, clearing the level field in a hierarchical network sets the node's level to
        // 1.
        if ((levelIDTextField.getText().trim()).equals("") == false)
        {
          int_providedHierarchyLevelID = Integer.parseInt(levelIDTextField.getText().trim());
        }
      }
      catch (NumberFormatException e)
      {
        JOptionPane.showMessageDialog(rootFrame, 
                                      "Hierarchy Level ID must  be an integer!", 
                                      "Invalid format for Hierarchy Level ID",
                                      JOptionPane.ERROR_MESSAGE);
        return;
      }

      // Stays null when the parent field is blank, so a hierarchical node then gets
      // setParentNode(null).
      node_providedParentNode = null;

      boolean parentNodeIDnotProvided = true;

      try
      {
        if ((parentNodeIDTextField.getText().trim()).equals("") == false)
        {
          int_providedParentNodeID = Integer.parseInt(parentNodeIDTextField.getText().trim());
          parentNodeIDnotProvided = false;
        }
      }
      catch (NumberFormatException e)
      {
        JOptionPane.showMessageDialog(rootFrame, 
                                      "Parent Node ID must  be an integer!", 
                                      "Invalid format for Node ID",
                                      JOptionPane.ERROR_MESSAGE);
        return;
      }

      if (parentNodeIDnotProvided == false)
      {
        // A NetworkDataException and a null result are both reported as an unknown parent ID.
        try
        {
          node_providedParentNode = network.getNode(int_providedParentNodeID);
        }
        catch (NetworkDataException e)
        {
          node_providedParentNode = null;
        }
        if (node_providedParentNode == null)
        {
          JOptionPane.showMessageDialog(rootFrame, 
                                        "Parent node ID not found in network!", 
                                        "Unknown parent node ID",
                                        JOptionPane.ERROR_MESSAGE);
          return;
        }
      }

      try
      {
        double_providedX = Double.parseDouble(xTextField.getText().trim());
        double_providedY = Double.parseDouble(yTextField.getText().trim());
      }
      catch (NumberFormatException e)
      {
        JOptionPane.showMessageDialog(rootFrame, 
                                      "Node coordinates must be numeric!", 
                                      "Invalid format for Node coordinates",
                                      JOptionPane.ERROR_MESSAGE);
        return;
      }

      // Selection is cleared before the node is changed, so from here on any thrown exception goes
      // only to the outer catch.
      rootFrame.canvasPanel.clearSelectedFeatures();

      // The node is looked up again by the read-only ID rather than kept from the constructor.
      Node node_toModify = network.getNode(int_providedNodeID);
      node_toModify.setName(str_providedNodeName);
      node_toModify.setType(str_providedNodeType);
      node_toModify.setState(boolean_providedNodeActive);
      node_toModify.setCost(double_providedNodeCost);
      // Parent and level are written only for hierarchical networks, matching the editability set
      // in the constructor.
      if (network.isHierarchical())
      {
        node_toModify.setParentNode(node_providedParentNode);
        node_toModify.setHierarchyLevel(int_providedHierarchyLevelID);
      }

      // The new ordinate array has the node geometry's dimension count but only x and y are
      // filled; any further ordinate stays 0.0.
      int int_dims = node_toModify.getGeometry().getDimensions();
      double[] double_ordinates = new double[int_dims];
      double_ordinates[0] = double_providedX;
      double_ordinates[1] = double_providedY;

      // Only change geometry if coordinates were actually modified...
      if ((double_providedX != node_toModify.getOrd(0)) ||
          (double_providedY != node_toModify.getOrd(1)))
      {
        // The node is taken out of displayableFeatures before its geometry changes and put back
        // afterwards, so the displayed set shows it at the new position.
        rootFrame.canvasPanel.displayableFeatures.deleteNode(node_toModify);
        node_toModify.setGeometry(JGeometry.createPoint(double_ordinates, int_dims, node_toModify.getSrid()));
        rootFrame.canvasPanel.displayableFeatures.addNode(node_toModify);

        // Each incident link gets the same remove, reshape and re-add step; a null array means no
        // links need updating.
        Link[] linkArray = node_toModify.getIncidentLinks();
        if (linkArray != null)
          for (int i=0;i<linkArray.length;i++)
          {
            Link incidentLink = linkArray[i];
            rootFrame.canvasPanel.displayableFeatures.deleteLink(incidentLink);
            incidentLink.setGeometry(getNewLinkGeometry(incidentLink, node_toModify));
            rootFrame.canvasPanel.displayableFeatures.addLink(incidentLink);
          }
      }

      // Refreshes the information area and highlight, then sets the modified label from the
      // network's own modified flag.
      rootFrame.displayNodeInformation(node_toModify);
      rootFrame.canvasPanel.identifyNode(node_toModify);
      rootFrame.displayNonImmediateStatusMessage("Node modified.");

      rootFrame.updateModifiedStatusLabel(network.isModified());

      // Clear the most recent analysis result panel
      rootFrame.setMostRecentAnalysisResultPanel(null);
    }
    catch (Throwable e)
    {
      // Unexpected errors are only printed; no dialog is shown and the form stays open.
      e.printStackTrace();
    }
  }

  //----------------------------------------------------------------------------
  // This routine alters the geometry of an existing link that has a given point
  // node as one of its endpoints. This method also assumes that the original
  // link geometry is a line string geometry whose ordinates array holds the
  // endpoints as its first and last tuples.
  //----------------------------------------------------------------------------

  private JGeometry getNewLinkGeometry(Link link, Node node)
  {
    // The node's new x and y are written directly into the array from getOrdinatesArray, replacing
    // the first tuple when the node is the start and the last tuple when it is the end, and a new
    // linear line string is built from that array.
    Node startNode = link.getStartNode();
    Node endNode = link.getEndNode();
    JGeometry originalLinkGeometry = link.getGeometry();

    // A link without geometry keeps none, since its caller passes this null to setGeometry.
    if (originalLinkGeometry==null)
      return null;

    double[] originalOrdinates = originalLinkGeometry.getOrdinatesArray();
    double[] modifiedOrdinates = null;
    double newX = node.getOrd(0);
    double newY = node.getOrd(1);
    int noOfDims = originalLinkGeometry.getDimensions();
    // For example, a 2D link with ordinates [0,0, 5,5, 10,0] has length 6 and so 3 tuples.
    int noOfTuples = originalOrdinates.length / noOfDims;

    // Assume that geometry is a line string geometry that is single-segmented
    if (startNode.getID() == node.getID())
    {
      // The start tuple always occupies indices 0 and 1.
      originalOrdinates[0] = newX;
      originalOrdinates[1] = newY;
    }
    else if (endNode.getID() == node.getID())
    {
      // The last tuple starts at (noOfTuples-1)*noOfDims; for the 3-tuple 2D example that sets
      // indices 4 and 5. A node matching neither end leaves the ordinates unchanged.
      originalOrdinates[(noOfTuples - 1) * noOfDims] = newX;
      originalOrdinates[(noOfTuples - 1) * noOfDims + 1] = newY;
    }

    // The new line string takes the node's SRID, not the link's.
    return JGeometry.createLinearLineString(originalOrdinates, 
                                                   noOfDims, 
                                                   node.getSrid());
  } // getNewLinkGeometry

  public void inputNode(Node node, double x, double y)
  {
    String str = parentNodeIDTextField.getText();
    // Only in a hierarchical network does a clicked node become the parent: its ID fills the
    // parent field and it replaces the canvas selection; the canvas is redrawn either way.
    if (node.getNetwork().isHierarchical())
    {
      parentNodeIDTextField.setText(String.valueOf(node.getID()));
      rootFrame.canvasPanel.selectedNodes.clear();
      rootFrame.canvasPanel.selectedNodes.add(node);
    }
    rootFrame.canvasPanel.rerender();
  }

  public void inputLink(Link link, double x, double y)
  {
    // A click on a link records the clicked point as the canvas's new point and then fills the
    // coordinates like a click on empty space.
    rootFrame.canvasPanel.newPoint = NetworkFactory.createMDPoint(x,y);
    inputWorldXY(x,y);
  }

  public void inputWorldXY(double x, double y)
  {
    // Only the x and y fields change; the node moves when Modify is pressed.
    xTextField.setText(String.valueOf(x));
    yTextField.setText(String.valueOf(y));
    rootFrame.canvasPanel.repaint();
  }
}
