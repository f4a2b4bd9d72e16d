/*
 * Forwards each focus-lost event from the start node ID field to its panel, which then rebuilds
 * the canvas start node set from the typed ID and rerenders.
 */
package oracle.spatial.network.editor;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class StartNodeIDFocusListener extends FocusAdapter
{
  private final NearestReachingNeighborAnalysisPanel panel;

  StartNodeIDFocusListener(NearestReachingNeighborAnalysisPanel panel)
  {
    this.panel = panel;
  }

  public void focusLost(FocusEvent e)
  {
    panel.processStartNodeIDTextFieldLostFocus();
  }

}
