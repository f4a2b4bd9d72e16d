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
 * the input for the within cost analysis.
 */
class WithinCostAnalysisPanel extends AnalysisPanel
{
   /** Label for start node text field */
   JLabel startNodeIDLabel;

   /** Text field for entering start node id */
   JTextField startNodeIDTextField;

   /** Label for cost text field */
   JLabel costLabel;

   /** The cost entered by the user */
   JTextField costTextField;

   /** The button which initiates the within cost analysis */
   JButton computeButton;

   /** The button used for cancelling the within cost
    * analysis
    */
   JButton cancelButton;

   /**
    * Initializes the within cost panel.
    */
   public WithinCostAnalysisPanel(NetworkEditor theRootFrame)
   {
      // This uses the same 30-pixel row scheme as the other analysis panels. Cost sits on row 1 at
      // insets.top + 30, and the buttons sit on row 7 at insets.top + 210.
      super("Within Cost", theRootFrame);
      Insets insets = getInsets();

      // Placement parameters
      int mLeft = 20;  // Left margin
      int vSpace = 10; // Vertical space between components
      int comp1W = 100; // Label width
      int comp2W = 150; // Text field width
      int comp2H = 20; // Text field height
      int buttonH = comp2H;
      int comp1X = insets.left + mLeft; // Component 1 x leftmost
      int comp2X = comp1X + comp1W + mLeft; // Component 2 x leftmost
      int comp2Y; // Component 2 y topmost
      int dy = comp2H + vSpace; // Increment of component top from that of a previous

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
      // Leaving the field refreshes the start node highlight. The typed ID is otherwise read only
      // when Compute is pressed.
      startNodeIDTextField.addFocusListener
            (
               new FocusAdapter()
               {
                  public void focusLost(FocusEvent e)
                  {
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
               new ActionListener()
               {
                  public void actionPerformed(ActionEvent e)
                  {
                     processWithinCostComputationRequest();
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

   // Event handlers
    /**
    * Clears this panel and reestablishes
    * the information panel.
    */
   public void processCancelRequest()
   {
      rootFrame.clearAnalysisPanel();

      // Display basic network information on right
      rootFrame.displayNetworkInformation(rootFrame.canvasPanel.getNetwork());
   }

   /**
    * Processes the computation of the within cost 
    */
   public void processWithinCostComputationRequest()
   {
      // Every input failure is rethrown as a plain Exception so that one outer catch reports it.
      // For example, bad cost text gives the dialog "java.lang.Exception: Invalid format for cost!
      // :\n Invalid format for cost!".
      try
      {
         Network theNetwork = null;
         int startNodeID = -1;
         double cost;
         theNetwork = rootFrame.canvasPanel.getNetwork();

         // Get start node id
         try
         {
            // The ID is only parsed here, not looked up, so an ID absent from the network goes on
            // to withinCost.
            startNodeID = Integer.parseInt(startNodeIDTextField.getText().trim());
         }
         catch (NumberFormatException nfe)
         {
            throw new Exception("Invalid format for start node id!");
         }

         // Get cost
         try
         {
            cost = Double.parseDouble(costTextField.getText().trim());
            // Zero is accepted; a negative cost is not. This Exception is not a
            // NumberFormatException, so it skips the inner catch and reaches the outer one.
            if (cost < 0.0) throw new Exception("Cost must be at least 0.0!");
         }
         catch (NumberFormatException nfe)
         {
            throw new Exception("Invalid format for cost!");
         }

         rootFrame.displayImmediateStatusMessage("Computing nodes within cost...");
         // Only the withinCost call is timed; t2 - t1, in milliseconds, goes to the result panel.
         long t1 = System.currentTimeMillis();
         Path[] withinCostPaths = NetworkManager.withinCost(theNetwork, startNodeID, cost);
         long t2 = System.currentTimeMillis();
         // A null result and an empty array both mean nothing was reached. Either one ends the
         // analysis without a result panel.
         if (withinCostPaths == null || withinCostPaths.length == 0)
         {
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
         WithinCostResultPanel resultPanel =
               new WithinCostResultPanel(withinCostPaths, t2 - t1, cost, rootFrame);
         // The form is cleared first; the result panel is then shown and recorded as the most
         // recent analysis result.
         rootFrame.displayInformationPanel(resultPanel);
         rootFrame.setMostRecentAnalysisResultPanel(resultPanel);

         // Display result geometry
         rootFrame.canvasPanel.displayWithinCostResult(withinCostPaths);

      }
      catch (Throwable t)
      {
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
     * A canvas pick replaces the start node. The text field is set, and the highlight set is
     * reduced to this one node. setText does not fire focusLost, so the highlight is updated here
     * directly.
     */
    public void inputNode(Node aNode){
      startNodeIDTextField.setText(String.valueOf(aNode.getID()));
      rootFrame.canvasPanel.analysisStartNodes.clear();
      rootFrame.canvasPanel.analysisStartNodes.add(aNode);
      rootFrame.canvasPanel.rerender();
   }

   /**
    * Link picks are ignored by this analysis.
    */
   public void inputLink(Link aLink){
   }

   /**
    * Updates display when user has finished entering node
    * id into text field.
    */
   final void processStartNodeIDTextFieldLostFocus()
   {
         // The highlight set is cleared first, so text that does not parse, or an ID unknown to
         // the network, leaves no start node highlighted. Every path through this method ends in a
         // rerender.
         Node startNode = null;
         int startNodeID = -1;
         Network theNetwork = rootFrame.canvasPanel.getNetwork();
         rootFrame.canvasPanel.analysisStartNodes.clear();
         try
         {
            startNodeID = Integer.parseInt(startNodeIDTextField.getText().trim());
            Node startNodeFromGraph = null;
         }
         catch (NumberFormatException nfe)
         {
            // Invalid node id, only refresh the display
            rootFrame.canvasPanel.rerender();
            return;
         }

         try
         {
            startNode = theNetwork.getNode(startNodeID);
         }
         catch (NetworkDataException nde)
         {
            rootFrame.canvasPanel.rerender();
            return;
         }

         // Ensure that startNode is highlighted
         rootFrame.canvasPanel.analysisStartNodes.add(startNode);
         rootFrame.canvasPanel.rerender();
   }
}  // end of WithinCostAnalysisPanel class
