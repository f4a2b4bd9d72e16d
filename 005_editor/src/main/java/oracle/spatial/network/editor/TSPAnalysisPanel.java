package oracle.spatial.network.editor;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import oracle.spatial.network.Link;
import oracle.spatial.network.Network;
import oracle.spatial.network.NetworkDataException;
import oracle.spatial.network.NetworkManager;
import oracle.spatial.network.Node;
import oracle.spatial.network.Path;

/**
 * Creates the panel which collects
 * the input for the traveling salesman problem analysis.
 */
class TSPAnalysisPanel extends AnalysisPanel {

   /** Label for TSP candidate node id text field */
   JLabel candidateNodeIDLabel;

   /** Text field for entering candidate node id */
   JTextField candidateNodeIDTextField;

   /** Button for adding node */
   JButton addButton;

   /** Label for TSP nodes */
   JLabel nodesLabel;

   /** The list of nodes which must be
    * visited.
    */
   MutableList nodesList;

   /** 
    * The scroll pane holding the list of nodes.
    */
   JScrollPane nodesScrollPane;

   /** The button for removing the TSP nodes selected
    * by the user
    */
   JButton removeSelectedButton;

   /** The button for clearing all nodes */
   JButton clearAllButton;

   /** Is path to be closed? */
   JLabel isClosedLabel;

   /** Check box for deciding whether path is to be closed */
   JCheckBox isClosedCheckBox;

   /** The button which initiates the TSP analysis */
   JButton computeButton;

   /** The button used for cancelling the TSP
    * analysis
    */
   JButton cancelButton;

   /**
    * Initializes the traveling salesman problem panel.
    */
   public TSPAnalysisPanel(NetworkEditor theRootFrame) {
      // Every component is placed with setBounds. Each row's top is insets.top plus a multiple of
      // dy, which is 20 + 10 = 30 pixels, so row n starts at insets.top + 30n.
      super("Travelling Salesman Problem", theRootFrame);
      Insets insets = getInsets();

      // Placement parameters
      int mLeft = 20;  // Left margin
      int vSpace = 10; // Vertical space between components
      int comp1W = 100; // Label width
      int comp2W = 150; // Text field width
      int comp2H = 20; // Text field height
      int buttonH = comp2H;
      int comp1X = insets.left + mLeft; // Component 1 x leftmost
      // The second column starts past the label column: insets.left + 20 + 100 + 20 = insets.left
      // + 140.
      int comp2X = comp1X + comp1W + mLeft; // Component 2 x leftmost
      int comp2Y; // Component 2 y topmost
      int dy = comp2H + vSpace; // Increment of component top from that of a previous

      // Candidate node id
      comp2Y = insets.top + 0 * dy;
      candidateNodeIDLabel = new JLabel("Enter Node ID: ");
      candidateNodeIDLabel.setForeground(theRootFrame.oracleBlue);
      this.add(candidateNodeIDLabel);
      candidateNodeIDLabel.setBounds(comp1X, comp2Y,
                                     comp1W, comp2H);
      candidateNodeIDTextField = new JTextField();
      candidateNodeIDTextField.setEditable(true);
      this.add(candidateNodeIDTextField);
      candidateNodeIDTextField.setBounds(comp2X, comp2Y,
                                         comp2W, comp2H);

      // Add node button
      comp2Y = insets.top + 1 * comp2H + 1 * vSpace;
      // This is row 1. 1 * comp2H + 1 * vSpace is 30, the same as 1 * dy.
      addButton = new JButton("Add Node");
      addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               processAddNodeButtonClick();
            }
         }
                                  );
      this.add(addButton);
      addButton.setBounds(comp2X, comp2Y,
                          comp2W, buttonH);

      // TSP nodes
      comp2Y = insets.top + 2 * dy;
      nodesLabel = new JLabel("TSP nodes: ");
      nodesLabel.setForeground(theRootFrame.oracleBlue);
      this.add(nodesLabel);
      nodesLabel.setBounds(comp1X, comp2Y,
                           comp1W, comp2H);
      nodesList = new MutableList();
      nodesList.setSelectionForeground(theRootFrame.oracleCream);
      nodesList.setSelectionBackground(theRootFrame.oracleBlue);
      // The list starts at row 3, insets.top + 90, and is 6 * 20 = 120 pixels high, so it ends at
      // insets.top + 210. That is below the Remove Selected row at 8 * dy = 240, so the two do not
      // overlap.
      int maxVisibleNodes = 6;
      nodesScrollPane = new JScrollPane(nodesList);
      this.add(nodesScrollPane);
      nodesScrollPane.setBounds(comp2X, insets.top + 3 * comp2H + 3 * vSpace,
                                comp2W, maxVisibleNodes * comp2H);

      // Remove selected button
      comp2Y = insets.top + 8 * dy;
      removeSelectedButton = new JButton("Remove Selected");
      removeSelectedButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               processRemoveSelectedButtonClick();
            }
         }
                                            );
      this.add(removeSelectedButton);
      removeSelectedButton.setBounds(comp2X, comp2Y,
                                     comp2W, buttonH);

      // Clear All button
      comp2Y = insets.top + 9 * dy;
      clearAllButton = new JButton("Clear All");
      clearAllButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               processClearAllButtonClick();
            }
         }
                                      );
      this.add(clearAllButton);
      clearAllButton.setBounds(comp2X, comp2Y,
                               comp2W, buttonH);

      // Is closed label
      comp2Y = insets.top + 10 * dy;
      isClosedLabel = new JLabel("Is Path Closed?");
      this.add(isClosedLabel);
      isClosedLabel.setForeground(theRootFrame.oracleBlue);
      isClosedLabel.setBounds(comp1X, comp2Y,
                              comp1W, comp2H);

      // Is closed check box
      isClosedCheckBox = new JCheckBox();
      // Closed paths are the default. The flag is read only when Compute is pressed.
      isClosedCheckBox.setSelected(true);
      isClosedCheckBox.setBackground(getBackground());
      isClosedCheckBox.setForeground(getForeground());
      this.add(isClosedCheckBox);
      // 10 * comp2H + 10 * vSpace equals 10 * dy, which keeps the check box on the same row as its
      // label.
      isClosedCheckBox.setBounds(comp2X, insets.top + 10 * comp2H + 10 * vSpace,
                                 20, 20);

      // Compute cancel buttons
      int buttonW = 95;
      buttonH = 20;
      int buttonDx = buttonW + 10;
      // Row 11 is insets.top + 330. Compute starts 40 pixels left of the second column and Cancel
      // 105 pixels to the right of Compute, so the pair spans insets.left + 100 to insets.left +
      // 300.
      comp2Y = insets.top + 11 * comp2H + 11 * vSpace;
      computeButton = new JButton("Compute");
      computeButton.addActionListener
            (
               new ActionListener()
               {
                  public void actionPerformed(ActionEvent e)
                  {
                     processTSPComputationRequest();
                  }
               }
            );
      this.add(computeButton);
      computeButton.setBounds(comp2X - 40, comp2Y,
                              buttonW, buttonH);
      cancelButton = new JButton("Cancel");
      cancelButton.addActionListener
            (
               new ActionListener()
               {
                  public void actionPerformed(ActionEvent e)
                  {
                     processCancelRequest();
                  }
               }
            );
      this.add(cancelButton);
      cancelButton.setBounds(comp2X - 40 + buttonDx, comp2Y,
                             buttonW, buttonH);
   }

// Inner class
   /**
    * Makes list mutable.
    */
   static class MutableList extends JList {

      /**
       * The list is backed by a DefaultListModel so that getContents can cast the model and add or
       * remove entries. The cast throws ClassCastException if setModel installs another model
       * type.
       */
      MutableList() {
         super(new DefaultListModel());
      }

      DefaultListModel getContents() {
         return (DefaultListModel)this.getModel();
      }
   }

// Event response methods
   /**
    * Adds node to the list of nodes
    * which must be visited, unless node is already on
    * that list or does not exist in network.
    */
   private void processAddNodeButtonClick() {
      // The steps run in order: parse, look the node up, then reject duplicates. Only IDs that
      // exist and are not yet listed reach the list. A failing step shows an error dialog and
      // leaves the list and the highlight unchanged.
      int candidateNodeID;
      try
      {
         // Empty text, or a number outside int range, throws NumberFormatException.
         candidateNodeID = Integer.parseInt(candidateNodeIDTextField.getText().trim());
      }
      catch (NumberFormatException nfe)
      {
         JOptionPane.showMessageDialog(rootFrame,
                                       "Invalid format for node ID!",
                                       "Invalid format",
                                       JOptionPane.ERROR_MESSAGE);
         return;
      }
      Network theNetwork = rootFrame.canvasPanel.getNetwork();
      Node candidateNode = null;
      try
      {
         // A NetworkDataException from getNode is reported as an unknown node.
         candidateNode = theNetwork.getNode(candidateNodeID);
      }
      catch (NetworkDataException nde)
      {
         JOptionPane.showMessageDialog(rootFrame,
                                       "Node with node ID " + candidateNodeID + "  does not exist!",
                                       "Unknown Node",
                                       JOptionPane.ERROR_MESSAGE);
         return;
      }

      // Entries are stored in the int's canonical decimal form, so " 007" and "7" count as the
      // same node. This also matches the strings added by inputNode.
      String candidateNodeIDString = String.valueOf(candidateNodeID);
      if (nodesList.getContents().contains(candidateNodeIDString))
      {
         JOptionPane.showMessageDialog(rootFrame,
                                       "Node " + candidateNodeIDString + " already part of TSP nodes!",
                                       "Node already added",
                                       JOptionPane.ERROR_MESSAGE);
         return;
      }
      // The list model and analysisStartNodes are updated together so the visible list and the
      // canvas highlight stay in step.
      nodesList.getContents().addElement(candidateNodeIDString);
      rootFrame.canvasPanel.analysisStartNodes.add(candidateNode);
      rootFrame.canvasPanel.rerender();
   }

   /**
    * Removes nodes determined by the user to be removed.
    */
   private void processRemoveSelectedButtonClick() {
      // getSelectedValues returns the selected entries in index order. Each entry leaves the model
      // and its node leaves the highlight set, and the canvas is repainted once after the loop.
      Object[] nodesToRemove = nodesList.getSelectedValues();
      Network theNetwork = rootFrame.canvasPanel.getNetwork();
      for (int i = 0; i < nodesToRemove.length; i++) {
         String nodeIDString = (String)nodesToRemove[i];
         // The add paths never store duplicates, so removeElement, which drops the first match,
         // removes the only copy.
         nodesList.getContents().removeElement(nodeIDString);
         int nodeID = Integer.parseInt(nodeIDString);
         Node nodeToRemove = null;
         try {
            nodeToRemove = theNetwork.getNode(nodeID);
         }
         catch (Exception e) { 
            e.printStackTrace();
         }
         rootFrame.canvasPanel.analysisStartNodes.remove(nodeToRemove);
      }
      rootFrame.canvasPanel.rerender();
   }

   /**
    * Clears all nodes on list of
    * nodes which must be visited.
    */
   private void processClearAllButtonClick() {
      // Both the model and the highlight set are emptied before the single repaint.
      nodesList.getContents().removeAllElements();
      rootFrame.canvasPanel.analysisStartNodes.clear();
      rootFrame.canvasPanel.rerender();
   }

   /**
    * Clears this panel and reestablishes
    * the information panel.
    */
   private void processCancelRequest() {
      // This swaps the form out for the network information panel; no analysis runs.
      rootFrame.clearAnalysisPanel();

      // Display basic network information on right
      rootFrame.displayNetworkInformation(rootFrame.canvasPanel.getNetwork());
   }

   /**
    * Returns the TSP nodes in the original order of the
    * user.
    */
   private Node[] getTSPNodesInProperOrder() {
      // List order is the order in which the nodes were added, and this is the order tspPath
      // receives. IDs are resolved against the current network on every call.
      DefaultListModel contents = nodesList.getContents();
      int tspNodesCount = contents.size();
      Node[] result = new Node[tspNodesCount];
      Network theNetwork = rootFrame.canvasPanel.getNetwork();
      for (int i = 0; i < tspNodesCount; ++i)
      {
         String nodeIDString = (String)contents.getElementAt(i);
         int nodeID = Integer.parseInt(nodeIDString);
         try {
            result[i] = theNetwork.getNode(nodeID);
         }
         catch (Exception nde) {
            nde.printStackTrace();
         }
      }
      return result;
   }  // end of getTSPNodesInProperOrder method

   /**
    * Processes the computation of the TSP path
    */
   private void processTSPComputationRequest() {
      try {
         Network theNetwork = null;
         boolean isPathClosed = isClosedCheckBox.isSelected();
         Node[] tspNodesInProperOrder = getTSPNodesInProperOrder();


         rootFrame.displayImmediateStatusMessage("Computing TSP path...");
         // Only the tspPath call is timed; t2 - t1, in milliseconds, goes to the result panel.
         long t1 = System.currentTimeMillis();
         Path theTSPPath = NetworkManager.tspPath(tspNodesInProperOrder, isPathClosed, true, null);
         long t2 = System.currentTimeMillis();
         // A null path means no solution. The user is told, and the form is replaced by the
         // network information rather than by a result panel.
         if (theTSPPath == null) {
            JOptionPane.showMessageDialog(rootFrame,
                                          "No TSP path found!",
                                          "TSP analysis",
                                          JOptionPane.INFORMATION_MESSAGE);
            rootFrame.displayNonImmediateStatusMessage("No TSP path found.");

            // Clear TSP panel
            rootFrame.clearAnalysisPanel();

            // Redisplay basic network information
            rootFrame.displayNetworkInformation(rootFrame.canvasPanel.getNetwork());
            return;
         }

         rootFrame.displayNonImmediateStatusMessage("Computing TSP path...done.");

         // Clear TSP panel
         rootFrame.clearAnalysisPanel();

         // Prepare display of statistics
         TSPResultPanel resultPanel = new TSPResultPanel(theTSPPath, t2 - t1, 
                                                         tspNodesInProperOrder,
                                                         isPathClosed, rootFrame);
         // The form is cleared before the result panel is shown. The result panel is also recorded
         // as the most recent analysis result.
         rootFrame.displayInformationPanel(resultPanel);
         rootFrame.setMostRecentAnalysisResultPanel(resultPanel);

         // Display TSP path on the canvas
         rootFrame.canvasPanel.displayTSPResult(theTSPPath);

      } catch (Throwable e) {
         // Any Throwable, runtime errors included, ends with a dialog, the information panel
         // restored and a failure status.
         JOptionPane.showMessageDialog(rootFrame,
                                       e.toString() + " :\n " + e.getMessage(),
                                       "TSP analysis failure",
                                       JOptionPane.ERROR_MESSAGE);

         // Clear TSP panel
         rootFrame.clearAnalysisPanel();

         // Display basic network information on right
         rootFrame.displayNetworkInformation(rootFrame.canvasPanel.getNetwork());
         rootFrame.displayNonImmediateStatusMessage("TSP analysis failed.");
      }
   }  // end of processTSPComputationRequest method

// Analysis panel interface implementation
   public void inputNode(Node aNode) {
      // A canvas pick toggles the node. A listed node leaves both the list and the highlight set.
      // An unlisted node is appended, which also makes it the last node in the visiting order.
      String nodeIDString = String.valueOf(aNode.getID());
      // See if node is already on the list
      boolean nodeExists = nodesList.getContents().contains(nodeIDString);
      if (nodeExists) {
         nodesList.getContents().removeElement(nodeIDString);
         rootFrame.canvasPanel.analysisStartNodes.remove(aNode);
      }
      else // Node is not in list, add it
      {
         nodesList.getContents().addElement(nodeIDString);
         rootFrame.canvasPanel.analysisStartNodes.add(aNode);
      }
      rootFrame.canvasPanel.rerender();
   }

   /**
    * Links take no part in this analysis, so link picks are ignored.
    */
   public void inputLink(Link aLink) {}
} // end of TSPAnalysisPanel class
