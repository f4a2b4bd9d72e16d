/*
 * Collects the inputs of an all paths query, runs it, and hands the outcome to the editor frame.
 * Canvas node picks reach inputNode, which fills the two node id fields and marks the nodes on the
 * canvas. Compute parses every field and calls NetworkManager.allPaths with the limits. On success
 * it swaps this panel for an AllPathsResultPanel, which also becomes the frame's most recent
 * result, and draws the paths on the canvas. Cancel, an empty result and every caught failure
 * instead clear the panel and show the network's information again.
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
import oracle.spatial.network.NetworkManager;
import oracle.spatial.network.Node;
import oracle.spatial.network.Path;

/**
 A panel that asks for the two nodes of an "all paths between two nodes" query and its limits:
 the number of paths, and optionally the most links and the highest cost of a path.
 */
class AllPathsAnalysisPanel extends AnalysisPanel
{
  JTextField startNodeIDTextField;
  JTextField endNodeIDTextField;
  JTextField numberOfPathsTextField;
  JTextField maxDepthTextField;
  JTextField maxCostTextField;
  JButton computeButton;
  JButton cancelButton;

  public AllPathsAnalysisPanel(NetworkEditor rootFrame)
  {
    super("All Paths", rootFrame);
    startNodeIDTextField = new JTextField();
    endNodeIDTextField = new JTextField();
    // Defaults to 10 paths; the two limit fields start blank, which
    // processAllPathsComputationRequest reads as no limit.
    numberOfPathsTextField = new JTextField("10");
    maxDepthTextField = new JTextField();
    maxCostTextField = new JTextField();
    String[] labels = {"Start node id: ", "End node id: ", "# of paths: ", "Max # of links: ", "Max cost: "};
    JTextField[] fields = {startNodeIDTextField, endNodeIDTextField, numberOfPathsTextField,
                           maxDepthTextField, maxCostTextField};

    // Row n sits n * 30 pixels below insets.top, as in ShortestPathAnalysisPanel.
    Insets insets = getInsets();
    int labelx = insets.left + 20;
    // Text boxes start 20 pixels right of the 100-pixel-wide labels, at insets.left + 140.
    int textboxx = labelx + 100 + 20;
    for (int row = 0; row < fields.length; row++)
    {
      JLabel label = new JLabel(labels[row]);
      label.setForeground(rootFrame.oracleBlue);
      add(label);
      // Example: the last row (row 4) starts at insets.top + 120 and ends at 140, leaving a gap
      // above the buttons at insets.top + 210.
      label.setBounds(labelx, insets.top + row * 30, 100, 20);
      add(fields[row]);
      fields[row].setBounds(textboxx, insets.top + row * 30, 150, 20);
    }

    computeButton = new JButton("Compute");
    computeButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        processAllPathsComputationRequest();
      }
    });
    add(computeButton);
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
    // Placed 105 pixels right of Compute, which is Compute's 95-pixel width plus a 10-pixel gap.
    cancelButton.setBounds(textboxx - 40 + 105, insets.top + 210, 95, 25);
  }

  public void processCancelRequest()
  {
    // Removes this panel and fills the information area with the canvas network's details again.
    rootFrame.clearAnalysisPanel();
    rootFrame.displayNetworkInformation(rootFrame.canvasPanel.getNetwork());
  }

  /**
   * The field's integer; a blank field gives blankValue, or fails where that is null.
   */
  private static int parseInt(JTextField field, String name, Integer blankValue) throws Exception
  {
    String text = field.getText().trim();
    // Only a blank field with a non-null blankValue is defaulted. A blank field with null falls
    // through to Integer.parseInt, so it gets the same "Invalid format" message as bad text.
    if (text.length() == 0 && blankValue != null)
      return blankValue;
    try
    {
      return Integer.parseInt(text);
    }
    catch (NumberFormatException e)
    {
      // Rethrown as a plain Exception so the caller's single catch shows a message that names the
      // field.
      throw new Exception("Invalid format for " + name + "!");
    }
  }

  /**
   * A blank depth or cost field sets no limit. Input errors are thrown so the single catch
   * reports them.
   */
  public void processAllPathsComputationRequest()
  {
    try
    {
      Network network = rootFrame.canvasPanel.getNetwork();
      int startNodeID = parseInt(startNodeIDTextField, "start node id", null);
      int endNodeID = parseInt(endNodeIDTextField, "end node id", null);
      int numberOfPaths = parseInt(numberOfPathsTextField, "number of paths", null);
      // Zero or a negative count is rejected before the query; for example, "0" parses fine but
      // stops here.
      if (numberOfPaths < 1)
        throw new Exception("Number of paths must be at least 1");
      // A blank field gives Integer.MAX_VALUE, so there is in effect no link limit; the cost field
      // below works the same way with positive infinity.
      int maxDepth = parseInt(maxDepthTextField, "maximum number of links", Integer.MAX_VALUE);
      double maxCost = Double.POSITIVE_INFINITY;
      if (maxCostTextField.getText().trim().length() > 0)
      {
        try
        {
          maxCost = Double.parseDouble(maxCostTextField.getText().trim());
        }
        catch (NumberFormatException e)
        {
          throw new Exception("Invalid format for maximum cost!");
        }
      }

      rootFrame.displayImmediateStatusMessage("Computing all paths...");
      // Only the allPaths call lies between the two time stamps, so the reported compute time
      // leaves out parsing and display.
      long startTime = System.currentTimeMillis();
      Path[] paths = NetworkManager.allPaths(network, startNodeID, endNodeID, maxDepth, maxCost,
                                             numberOfPaths);
      long endTime = System.currentTimeMillis();

      // Null and an empty array are both treated as "no path".
      if (paths == null || paths.length == 0)
      {
        JOptionPane.showMessageDialog(rootFrame,
                                      "No path found from node " + startNodeID + " to node " + endNodeID + ".",
                                      "All paths analysis",
                                      JOptionPane.INFORMATION_MESSAGE);
        rootFrame.displayNonImmediateStatusMessage("No path found.");
        rootFrame.clearAnalysisPanel();
        rootFrame.displayNetworkInformation(network);
      }
      else
      {
        rootFrame.displayNonImmediateStatusMessage("Computing all paths...done.");
        rootFrame.clearAnalysisPanel();
        // endTime - startTime is the compute time, in milliseconds, that the result panel shows.
        AllPathsResultPanel panel =
          new AllPathsResultPanel(paths, endTime - startTime, startNodeID, endNodeID, rootFrame);
        rootFrame.displayInformationPanel(panel);
        rootFrame.setMostRecentAnalysisResultPanel(panel);
        rootFrame.canvasPanel.displayAllPathsResult(paths);
      }
    }
    catch (Throwable e)
    {
      // Throwable covers both the input errors thrown above and any failure inside allPaths;
      // either way the panel is closed and the network information restored.
      JOptionPane.showMessageDialog(rootFrame,
                                    e.toString() + " :\n " + e.getMessage(),
                                    "All paths analysis failure",
                                    JOptionPane.ERROR_MESSAGE);
      rootFrame.clearAnalysisPanel();
      rootFrame.displayNetworkInformation(rootFrame.canvasPanel.getNetwork());
      rootFrame.displayNonImmediateStatusMessage("All paths analysis failed.");
    }
  }

  /**
   * A picked node fills the empty start field first, then the empty end field; when both are
   * filled it replaces the end.
   */
  public void inputNode(Node node)
  {
    // Only the start field's text length is tested, so a start field holding just spaces counts as
    // filled. If the user empties the start field by hand, the next pick goes to the start again.
    if (startNodeIDTextField.getText().length() == 0)
    {
      startNodeIDTextField.setText(String.valueOf(node.getID()));
      // Cleared first, so the list holds only this pick for the canvas to mark on rerender.
      rootFrame.canvasPanel.analysisStartNodes.clear();
      rootFrame.canvasPanel.analysisStartNodes.add(node);
    }
    else
    {
      endNodeIDTextField.setText(String.valueOf(node.getID()));
      rootFrame.canvasPanel.analysisEndNodes.clear();
      rootFrame.canvasPanel.analysisEndNodes.add(node);
    }
    rootFrame.canvasPanel.rerender();
  }

  /**
   * Link picks carry no input for this query and are ignored.
   */
  public void inputLink(Link link)
  {}
}
