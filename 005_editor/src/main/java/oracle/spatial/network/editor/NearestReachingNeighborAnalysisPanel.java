/*
 * Builds the input form for a nearest reaching neighbor analysis: a start node ID field, a
 * neighbor count field, and Compute and Cancel buttons placed by absolute bounds. The start node
 * can be typed, and a focus listener then resolves it against the canvas network, or it can be
 * picked through inputNode. Either way, the canvas's analysisStartNodes is replaced by that one
 * node and redrawn. Compute parses both fields and runs NetworkManager.nearestReachingNeighbors on
 * the canvas network. On a non-empty result it swaps this form for a
 * NearestReachingNeighborResultPanel and draws the paths. An empty result, bad input or any thrown
 * error ends by clearing the analysis panel and showing the network information again.
 */
package oracle.spatial.network.editor;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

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
 * Supports selecting a start node for a nearest reaching neighbor analysis.
 */
class NearestReachingNeighborAnalysisPanel extends AnalysisPanel
{

  //instance variables
  JLabel startNodeIDLabel;
  JTextField startNodeIDTextField;
  JLabel numberOfNeighborsLabel;
  JTextField numberOfNeighborsTextField;
  JButton    computeButton;
  JButton    cancelButton;

  //constructors

  public NearestReachingNeighborAnalysisPanel(NetworkEditor rootFrame)
  {
    super("Nearest Reaching Neighbor", rootFrame);

    int               baseX;
    int               currentX;
    int               baseY;
    int               currentY;
    int               lineSkip;
    int               boxHeightDiff;
    int               labelWidth;
    int               boxWidth;
    int               height;
    Insets            insets;

    insets        = getInsets();
    lineSkip      = 20;
    boxHeightDiff = 10;  // vertical gap between rows
    labelWidth    = 100;
    boxWidth      = 150;
    // Each row advances height + boxHeightDiff = 30 pixels, while every field and label is
    // lineSkip = 20 pixels tall.
    height        = 10+boxHeightDiff;

    // arrange components vertically
    // labels come first, then text boxes

    baseX = insets.left  + lineSkip;
    baseY = insets.top;
    currentX = baseX;
    // The zero terms place the first row at the top inset.
    currentY = baseY + 0*height + 0*boxHeightDiff;

    // first textfield:  start node id

    startNodeIDLabel = new JLabel("Start node id: ");
    startNodeIDLabel.setForeground(rootFrame.oracleBlue);
    add(startNodeIDLabel);
    startNodeIDLabel.setBounds(currentX, currentY, labelWidth, lineSkip);

    currentX+= labelWidth + lineSkip;

    startNodeIDTextField = new JTextField();
    startNodeIDTextField.setEditable(true);
    add(startNodeIDTextField);
    // Resolving the typed ID when the field loses focus keeps the canvas start node in step with
    // the text.
    startNodeIDTextField.addFocusListener(new StartNodeIDFocusListener(this));
    startNodeIDTextField.setBounds(currentX, currentY, boxWidth, lineSkip);

    currentX = baseX;
    currentY+= height*1 + boxHeightDiff*1; // this moves down 1 line for the next box

    // second textfield:  k

    numberOfNeighborsLabel = new JLabel("# of reaching neigbors: ");
    numberOfNeighborsLabel.setForeground(rootFrame.oracleBlue);
    add(numberOfNeighborsLabel);
    numberOfNeighborsLabel.setBounds(currentX, currentY, labelWidth, lineSkip);

    currentX+= labelWidth + lineSkip;

    numberOfNeighborsTextField = new JTextField();
    numberOfNeighborsTextField.setEditable(true);
    add(numberOfNeighborsTextField);
    numberOfNeighborsTextField.setBounds(currentX, currentY, boxWidth, lineSkip);

    // buttons start a little to the left of the text boxes
    currentX = insets.left  + lineSkip + labelWidth + lineSkip - 40;
    // The second row sits at 30, so the buttons end up 30 + 180 = 210 pixels below insets.top.
    currentY+= height*6 + boxHeightDiff*6; // this moves down 6 lines we're ready for buttons
    computeButton = new JButton("Compute");
    computeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        processNearestReachingNeighborComputationRequest();
      }
    } );
    add(computeButton);
    computeButton.setBounds(currentX, currentY, 95, 25);

    // The Cancel button sits one button width plus a 10 pixel gap to the right of Compute.
    currentX+= 95 + 10;
    cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        processCancelRequest();
      }
    } );
    add(cancelButton);
    cancelButton.setBounds(currentX, currentY, 95, 25);

  }  //end constructor()

  //public methods

  public void processCancelRequest()
  {
    // Cancelling discards the form and restores the network information display for the current
    // canvas network.
    rootFrame.clearAnalysisPanel();
    rootFrame.displayNetworkInformation(rootFrame.canvasPanel.getNetwork());
  }

  /**
   * Both fields are checked before any computation. Every failure, including a count below 1, ends
   * in the outer catch, which reports the error and restores the network information view.
   */
  public void processNearestReachingNeighborComputationRequest()
  {
    try
    {
      Network network;

      network = null;
      int startNodeID;
      int numberOfNeighbors;
      Path[] pathArray;
      long startTime, endTime;

      network = rootFrame.canvasPanel.getNetwork();

      try
      {
        // Surrounding spaces are ignored, so " 42 " parses as 42. The ID is not checked against
        // the network here.
        startNodeID = Integer.parseInt(startNodeIDTextField.getText().trim());
      }
      catch (NumberFormatException ex)
      {
        throw new Exception("Invalid format for start node id!");
      }

      try
      {
        numberOfNeighbors = Integer.parseInt(numberOfNeighborsTextField.getText().trim());
        // This Exception is not a NumberFormatException, so it skips the inner catch and reaches
        // the outer Throwable handler.
        if (numberOfNeighbors < 1)
          throw new Exception("Number of neighbors must be at least 1");
      }
      catch (NumberFormatException ex)
      {
        throw new Exception("Invalid format for number of neighbors!");
      }

      rootFrame.displayImmediateStatusMessage("Computing nearest reaching neighbors...");
      // Only the library call is timed, and the elapsed milliseconds are handed to the result
      // panel.
      startTime = System.currentTimeMillis();

      pathArray = NetworkManager.nearestReachingNeighbors(network,
                                                          startNodeID,
                                                          numberOfNeighbors);

      endTime = System.currentTimeMillis();
      // Null and empty results are treated alike, so the result panel is only ever built from a
      // non-empty array.
      if (pathArray == null || pathArray.length == 0)
      {
        JOptionPane.showMessageDialog(rootFrame,
                                      "No nearest reaching neighbors found for node " + startNodeID,
                                      "Nearest reaching neighbor analysis",
                                      JOptionPane.INFORMATION_MESSAGE);

        rootFrame.displayNonImmediateStatusMessage("No nearest reaching neighbors found.");
        rootFrame.clearAnalysisPanel();
        rootFrame.displayNetworkInformation(rootFrame.canvasPanel.getNetwork());
      }
      else
      {
        rootFrame.displayNonImmediateStatusMessage("Computing nearest reaching neighbors...done.");
        rootFrame.clearAnalysisPanel();
        // The result panel reads pathArray[0] in its constructor, which is why it is created only
        // on this branch.
        NearestReachingNeighborResultPanel infoPanel = new NearestReachingNeighborResultPanel(pathArray,
                                                                  endTime-startTime,
                                                                  rootFrame);
        rootFrame.displayInformationPanel(infoPanel);
        rootFrame.setMostRecentAnalysisResultPanel(infoPanel);

        // display the paths

        rootFrame.canvasPanel.displayNearestReachingNeighborResult(pathArray);
      }
    }
    catch (Throwable e)
    {
      // Any error, including a runtime error from the library call, gets this dialog and the same
      // cleanup as Cancel.
      JOptionPane.showMessageDialog(rootFrame,
                                    e.toString() + " :\n " + e.getMessage(),
                                    "Nearest reaching neighbor analysis failure",
                                    JOptionPane.ERROR_MESSAGE);
      rootFrame.clearAnalysisPanel();
      rootFrame.displayNetworkInformation(rootFrame.canvasPanel.getNetwork());
      rootFrame.displayNonImmediateStatusMessage("Nearest Reaching Neigh. analysis failed.");
    }
  }  // end processNearestReachingNeighborComputationRequest()

    /**
     * A picked node fills the ID field and becomes the only analysis start node, without waiting
     * for a focus change.
     */
    public void inputNode(Node clickedNode)
  {
    startNodeIDTextField.setText(String.valueOf(clickedNode.getID()));

    rootFrame.canvasPanel.analysisStartNodes.clear();
    rootFrame.canvasPanel.analysisStartNodes.add(clickedNode);
    rootFrame.canvasPanel.rerender();
  }

  public void inputLink(Link clickedLink)
  {
  }

  /**
   * The start node set is cleared first, so text that does not parse, or an ID the network
   * rejects, leaves no start node. Each exit rerenders so the canvas shows the new set; for
   * example, "abc" fails to parse and the canvas is redrawn with no start node.
   */
  final void processStartNodeIDTextFieldLostFocus()
  {
    Network network;

    network = null;
    Node startNode;
    int startNodeID;

    network = rootFrame.canvasPanel.getNetwork();

    rootFrame.canvasPanel.analysisStartNodes.clear();

    try
    {
      startNodeID = Integer.parseInt(startNodeIDTextField.getText().trim());
    }
    catch (NumberFormatException e)
    {
      rootFrame.canvasPanel.rerender();
      return;
    }
    try
    {
      // A NetworkDataException from getNode is handled like unparsable text.
      startNode = network.getNode(startNodeID);
    }
    catch (NetworkDataException e)
    {
      rootFrame.canvasPanel.rerender();
      return;
    }

    rootFrame.canvasPanel.analysisStartNodes.add(startNode);
    rootFrame.canvasPanel.rerender();

  }

}  // end class NearestReachingNeighborAnalysisPanel
