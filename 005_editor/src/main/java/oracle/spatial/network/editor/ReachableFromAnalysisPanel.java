/*
 * One panel serves both reachability queries, and the reaching flag chooses the titles, the label,
 * the canvas highlight set and the library call. The user gives a node by typing its ID, which is
 * highlighted when the field loses focus, or by picking it on the canvas through inputNode.
 * Compute parses the ID and times the NetworkManager query. It then swaps this panel for a result
 * panel, records that panel as the latest result and draws the result on the canvas. Cancel, an
 * empty result and any failure all close the panel and put the network's information back.
 */
package oracle.spatial.network.editor;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import oracle.spatial.network.Link;
import oracle.spatial.network.Network;
import oracle.spatial.network.NetworkDataException;
import oracle.spatial.network.NetworkManager;
import oracle.spatial.network.Node;

/**
 A panel that asks for the start node of a "nodes reachable from a given node" query. Its
 subclass ReachingToAnalysisPanel asks for the end node of the reverse query.
 */
class ReachableFromAnalysisPanel extends AnalysisPanel
{
  /**
   * True for the reverse query: the nodes that reach the node given.
   */
  final boolean reaching;
  /**
   * Lower-case name of the query, used in status lines, dialog text and dialog titles.
   */
  final String queryName;

  JLabel nodeIDLabel;
  JTextField nodeIDTextField;
  JButton computeButton;
  JButton cancelButton;

  public ReachableFromAnalysisPanel(NetworkEditor rootFrame)
  {
    // The public constructor builds the forward query; only the subclass passes true.
    this(rootFrame, false);
  }

  ReachableFromAnalysisPanel(NetworkEditor rootFrame, boolean reaching)
  {
    super(reaching ? "Reaching Nodes" : "Reachable Nodes", rootFrame);
    this.reaching = reaching;
    queryName = reaching ? "reaching nodes" : "reachable nodes";
    Insets insets = getInsets();
    int labelx = insets.left + 20;
    // The field column starts 120 pixels right of the labels: a 100-pixel label plus a 20-pixel
    // gap.
    int textboxx = labelx + 100 + 20;

    nodeIDLabel = new JLabel(reaching ? "End node id: " : "Start node id: ");
    nodeIDLabel.setForeground(rootFrame.oracleBlue);
    add(nodeIDLabel);
    nodeIDLabel.setBounds(labelx, insets.top, 100, 20);

    nodeIDTextField = new JTextField();
    add(nodeIDTextField);
    // Leaving the field highlights the node typed.
    nodeIDTextField.addFocusListener(new FocusAdapter()
    {
      public void focusLost(FocusEvent e)
      {
        processNodeIDTextFieldLostFocus();
      }
    });
    nodeIDTextField.setBounds(textboxx, insets.top, 150, 20);

    // The buttons sit at row 7, 7 * 30 = 210 pixels below insets.top, as in the other panels.
    computeButton = new JButton("Compute");
    computeButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        processComputationRequest();
      }
    });
    add(computeButton);
    // Compute at textboxx - 40 and Cancel 105 pixels to its right leave a 10-pixel gap between the
    // two 95-pixel buttons.
    computeButton.setBounds(textboxx - 40, insets.top + 210, 95, 25);

    cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        processCancelRequest();
      }
    });
    add(cancelButton);
    cancelButton.setBounds(textboxx - 40 + 105, insets.top + 210, 95, 25);
  }

  public void processCancelRequest()
  {
    // Closing the panel and then showing the network's information is the same pair of steps that
    // the failure path uses.
    rootFrame.clearAnalysisPanel();
    rootFrame.displayNetworkInformation(rootFrame.canvasPanel.getNetwork());
  }

  /**
   * The canvas set that highlights the node given: start nodes, or end nodes for the reverse
   * query.
   */
  private Set highlightSet()
  {
    // The set belongs to the canvas, so changes made through it show on the next rerender.
    return reaching ? rootFrame.canvasPanel.analysisEndNodes : rootFrame.canvasPanel.analysisStartNodes;
  }

  /**
   * Input errors are thrown so the single catch reports them, closes the panel and restores the
   * network information.
   */
  public void processComputationRequest()
  {
    try
    {
      int nodeID;
      Network network = rootFrame.canvasPanel.getNetwork();
      try
      {
        // Surrounding spaces are trimmed, so " 42 " gives 42, while "" or "4.2" throws
        // NumberFormatException.
        nodeID = Integer.parseInt(nodeIDTextField.getText().trim());
      }
      catch (NumberFormatException e)
      {
        // The format error is rethrown as a plain Exception so that the outer catch handles bad
        // input like any other failure.
        throw new Exception("Invalid format for " + (reaching ? "end" : "start") + " node id!");
      }

      // The immediate message appears before the query starts, because the query may take a while.
      rootFrame.displayImmediateStatusMessage("Computing " + queryName + "...");
      // Only the library call is timed; for example, readings of 1000 and 1250 give 250 ms in the
      // result panel.
      long startTime = System.currentTimeMillis();
      Node[] nodes = reaching ? NetworkManager.findReachingNodes(network, nodeID)
                              : NetworkManager.findReachableNodes(network, nodeID);
      long endTime = System.currentTimeMillis();

      // A null result and an empty result both count as nothing found, and they get an information
      // dialog rather than an error.
      if (nodes == null || nodes.length == 0)
      {
        JOptionPane.showMessageDialog(rootFrame,
                                      "No " + queryName + " found for node " + nodeID,
                                      "Analysis of " + queryName,
                                      JOptionPane.INFORMATION_MESSAGE);
        rootFrame.displayNonImmediateStatusMessage("No " + queryName + " found.");
        rootFrame.clearAnalysisPanel();
        rootFrame.displayNetworkInformation(network);
        return;
      }
      rootFrame.displayNonImmediateStatusMessage("Computing " + queryName + "...done.");
      // The analysis panel is cleared before the result panel takes its place.
      rootFrame.clearAnalysisPanel();
      InformationPanel panel;
      if (reaching)
        panel = new ReachingToResultPanel(nodeID, nodes, endTime - startTime, rootFrame);
      else
        panel = new ReachableFromResultPanel(nodeID, nodes, endTime - startTime, rootFrame);
      rootFrame.displayInformationPanel(panel);
      rootFrame.setMostRecentAnalysisResultPanel(panel);
      // The canvas draws the result only after the panels are in place.
      if (reaching)
        rootFrame.canvasPanel.displayReachingToResult(nodeID, nodes);
      else
        rootFrame.canvasPanel.displayReachableFromResult(nodeID, nodes);
    }
    catch (Throwable e)
    {
      // Throwable is caught, so the format error, library exceptions and runtime errors all end
      // here; the dialog shows the throwable's string followed by its message.
      JOptionPane.showMessageDialog(rootFrame,
                                    e.toString() + " :\n " + e.getMessage(),
                                    "Analysis of " + queryName + " failed",
                                    JOptionPane.ERROR_MESSAGE);
      rootFrame.clearAnalysisPanel();
      rootFrame.displayNetworkInformation(rootFrame.canvasPanel.getNetwork());
      rootFrame.displayNonImmediateStatusMessage("Analysis of " + queryName + " failed.");
    }
  }

  /**
   * Picking a node on the canvas fills the ID field and makes it the only highlighted node.
   */
  public void inputNode(Node node)
  {
    nodeIDTextField.setText(String.valueOf(node.getID()));
    // Clearing before adding leaves the picked node as the only one highlighted.
    highlightSet().clear();
    highlightSet().add(node);
    rootFrame.canvasPanel.rerender();
  }

  /**
   * Clicking a link has no effect on this query.
   */
  public void inputLink(Link link)
  {}

  final void processNodeIDTextFieldLostFocus()
  {
    // The set is cleared first, so text that does not parse or names no node leaves nothing
    // highlighted.
    highlightSet().clear();
    try
    {
      int id = Integer.parseInt(nodeIDTextField.getText().trim());
      // A parse error or a NetworkDataException from the lookup is swallowed, and the set stays
      // empty.
      highlightSet().add(rootFrame.canvasPanel.getNetwork().getNode(id));
    }
    catch (NumberFormatException e)
    {
    }
    catch (NetworkDataException e)
    {
    }
    // The canvas rerenders in every case, so a cleared highlight is redrawn too.
    rootFrame.canvasPanel.rerender();
  }
}
