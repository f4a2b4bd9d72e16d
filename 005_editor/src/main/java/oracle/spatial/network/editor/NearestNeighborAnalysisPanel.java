/*
 * Collects a start node ID and a neighbor count, runs a nearest-neighbor query over the canvas's
 * network, and hands the resulting paths to a result panel and to the canvas. The constructor lays
 * out two input rows and Compute/Cancel buttons. processNearestNeighborComputationRequest parses
 * the inputs, times NetworkManager.nearestNeighbors, and either reports that nothing was found or
 * shows a NearestNeighborResultPanel and registers it as the most recent analysis result. The
 * start node can be picked on the canvas through inputNode or typed, in which case losing focus
 * looks it up and marks it. Both routes clear canvasPanel.analysisStartNodes and add at most one
 * node.
 */
package oracle.spatial.network.editor;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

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
 A panel that makes a request for specifying start node and the number
 of neighbors for a nearest neighbor query.
 */
class NearestNeighborAnalysisPanel extends AnalysisPanel
{
  JLabel startNodeIDLabel;
  JTextField startNodeIDTextField;
  JLabel numberOfNeighborsLabel;
  JTextField numberOfNeighborsTextField;
  JButton computeButton;
  JButton cancelButton;


  /**
   @param rootFrame The main editor frame.
  */
  public NearestNeighborAnalysisPanel(NetworkEditor rootFrame)
  {
    // Rows are 20+10 = 30 px apart, so the neighbor row is at insets.top+30 and the buttons,
    // placed at row 7, land at insets.top+210.
    super("Nearest Neighbor", rootFrame);
    Insets insets = getInsets();
    int pad = 20;
    int nexty = 10;
    int labelWidth = 100; 
    int labelHeight = 20; 
    int textboxWidth = 150; 
    int textboxHeight = labelHeight; 
    int int_labelx = insets.left+pad;
    int int_textboxx = int_labelx+labelWidth+pad;
    int int_currenty = 0;

    startNodeIDLabel = new JLabel("Start node id: ");  
    startNodeIDLabel.setForeground(rootFrame.oracleBlue);
    add(startNodeIDLabel); 
    startNodeIDLabel.setBounds(int_labelx, insets.top+int_currenty*labelHeight+int_currenty*nexty, labelWidth, labelHeight);

    startNodeIDTextField = new JTextField(); 
    startNodeIDTextField.setEditable(true);
    add(startNodeIDTextField); 
    // Only losing focus does anything: it re-reads the typed ID and updates the start-node marker.
    startNodeIDTextField.addFocusListener(new FocusListener()

    {
      public void focusGained(FocusEvent e)
      {
      } 

      public void focusLost(FocusEvent e)
      {
        processStartNodeIDTextFieldLostFocus(); 
      } 
    });


    startNodeIDTextField.setBounds(int_textboxx, insets.top+int_currenty*textboxHeight+int_currenty*nexty, textboxWidth, textboxHeight);

    numberOfNeighborsLabel = new JLabel("# of neigbors: ");  
    numberOfNeighborsLabel.setForeground(rootFrame.oracleBlue);
    add(numberOfNeighborsLabel); 
    numberOfNeighborsLabel.setBounds(int_labelx, insets.top+(1+int_currenty)*labelHeight+(1+int_currenty)*nexty, labelWidth, labelHeight);

    numberOfNeighborsTextField = new JTextField(); 
    numberOfNeighborsTextField.setEditable(true);
    add(numberOfNeighborsTextField); 
    numberOfNeighborsTextField.setBounds(int_textboxx, insets.top+(1+int_currenty)*textboxHeight+(1+int_currenty)*nexty, textboxWidth, textboxHeight);


    int buttonWidth = 95;
    int buttonHeight = 25;

    int cancelWidth = buttonWidth;
    int cancelHeight = buttonHeight;

    computeButton = new JButton("Compute");
    computeButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        processNearestNeighborComputationRequest();
      }
    });
    add(computeButton);
    computeButton.setBounds(int_textboxx-40, insets.top+(7+int_currenty)*textboxHeight+(7+int_currenty)*nexty, buttonWidth, buttonHeight);

    cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        processCancelRequest();
      }
    });
    add(cancelButton);
    cancelButton.setBounds(int_textboxx-40+buttonWidth+10, insets.top+(7+int_currenty)*textboxHeight+(7+int_currenty)*nexty, cancelWidth, cancelHeight);
  }

  /**
   * Closes the panel and restores the network summary; unlike a failed computation, no status
   * message is set.
   */
  public void processCancelRequest()
  {
    rootFrame.clearAnalysisPanel();
    rootFrame.displayNetworkInformation(rootFrame.canvasPanel.getNetwork());
  }

  /**
   * Parse errors are rethrown as plain Exceptions carrying a message, so the single outer catch
   * shows them in its dialog; for example, a count of 0 ends with "Number of neighbors must be at
   * least 1".
   */
  public void processNearestNeighborComputationRequest()
  {
    try
    {
      int int_startNodeID;
      int int_neighborCount;
      long startTime;
      long endTime;
      Path[] pathArray = null;

      Network network = rootFrame.canvasPanel.getNetwork();

      try
      {
        int_startNodeID = Integer.parseInt(startNodeIDTextField.getText().trim());
      }
      catch (NumberFormatException e)
      {
        throw new Exception("Invalid format for start node id!");
      }

      try
      {
        int_neighborCount = Integer.parseInt(numberOfNeighborsTextField.getText().trim());
        if (int_neighborCount < 1)
          throw new Exception("Number of neighbors must be at least 1");
      }
      catch (NumberFormatException e)
      {
        throw new Exception("Invalid format for number of neighbors!");
      }

      // The status is shown immediately because the query call below runs on this thread and may
      // take time.
      rootFrame.displayImmediateStatusMessage("Computing nearest neighbors...");

      // Only the query call is timed; the elapsed milliseconds are passed to the result panel.
      startTime = System.currentTimeMillis();
      pathArray = NetworkManager.nearestNeighbors(network, int_startNodeID, int_neighborCount);
      endTime = System.currentTimeMillis();

      // A null or empty result shows an information dialog and closes the panel instead of opening
      // a result panel.
      if ((pathArray == null)||(pathArray.length==0))
      {
        JOptionPane.showMessageDialog(rootFrame, 
                                      "No nearest neighbors found for node " + 
                                      int_startNodeID, 
                                      "Nearest neighbor analysis",
                                      JOptionPane.INFORMATION_MESSAGE);
        rootFrame.displayNonImmediateStatusMessage("No nearest neighbors found.");
        rootFrame.clearAnalysisPanel();
        rootFrame.displayNetworkInformation(rootFrame.canvasPanel.getNetwork());  
      }
      else
      {
        rootFrame.displayNonImmediateStatusMessage("Computing nearest neighbors...done.");
        // The input panel is cleared first, then the result panel is shown, recorded as the most
        // recent result, and the paths are drawn on the canvas.
        rootFrame.clearAnalysisPanel();
        NearestNeighborResultPanel panel = new NearestNeighborResultPanel(pathArray,
                                                                          endTime - startTime,
                                                                          rootFrame);
        rootFrame.displayInformationPanel(panel);
        rootFrame.setMostRecentAnalysisResultPanel(panel);
        rootFrame.canvasPanel.displayNearestNeighborResult(pathArray);
      }
    }
    catch (Throwable e)
    {
      // Any failure, whether from parsing or from the query, shows an error dialog, closes the
      // panel and restores the network summary.
      JOptionPane.showMessageDialog(rootFrame, 
                                    e.toString() + " :\n " + e.getMessage(), 
                                    "Nearest neighbor analysis failure",
                                    JOptionPane.ERROR_MESSAGE);
      rootFrame.clearAnalysisPanel();
      rootFrame.displayNetworkInformation(rootFrame.canvasPanel.getNetwork());
      rootFrame.displayNonImmediateStatusMessage("Nearest Neigh. analysis failed.");
    }
  }

  public void inputNode(Node node)
  {
    // A node picked on the canvas fills the ID field and replaces any marked start node.
    startNodeIDTextField.setText(String.valueOf(node.getID()));
    rootFrame.canvasPanel.analysisStartNodes.clear();
    rootFrame.canvasPanel.analysisStartNodes.add(node);
    rootFrame.canvasPanel.rerender();
  }

  /**
   * Link picks are ignored by this analysis.
   */
  public void inputLink(Link link)
  {}

  final void processStartNodeIDTextFieldLostFocus()
  {
    int int_startNodeID;
    Network network = rootFrame.canvasPanel.getNetwork();

    // The marker is cleared first, so a non-numeric or unknown ID leaves no start node marked;
    // every exit redraws the canvas.
    rootFrame.canvasPanel.analysisStartNodes.clear();

    try
    {
      int_startNodeID = Integer.parseInt(startNodeIDTextField.getText().trim());
    }
    catch (NumberFormatException e)
    {
      rootFrame.canvasPanel.rerender();
      return;
    }
    Node node_startNode;

    try 
    {
      node_startNode = network.getNode(int_startNodeID);
    }
    catch (NetworkDataException e)
    {
      rootFrame.canvasPanel.rerender();
      return;
    }
    rootFrame.canvasPanel.analysisStartNodes.add(node_startNode);
    rootFrame.canvasPanel.rerender();
  }
} // end NearestNeighborAnalysisPanel
