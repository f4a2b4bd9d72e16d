package oracle.spatial.network.editor;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import oracle.spatial.network.Link;
import oracle.spatial.network.Node;

/**
 * Top level panel for Editing operations. Provides the fields and services
 * necessary for a end-to-end edit. The particular tab will have a particular 
 * panel type such as <code>CreateSDONodePanel</code>.
 */
public abstract class EditingPanel extends JPanel
{
  protected NetworkEditor rootFrame;

  public EditingPanel(String title, NetworkEditor rootFrame)
  {
    this.rootFrame = rootFrame;
    setBackground(rootFrame.oracleBeige);
    setForeground(rootFrame.oracleBlue);
    // With a null layout, subclasses must place their components with explicit bounds.
    setLayout(null);
    TitledBorder border;
    border = BorderFactory.createTitledBorder(title);
    border.setTitleColor(rootFrame.oracleBlue);
    // Outer padding of 6 on top and 3 on the other sides, then the titled border, then 7 on top
    // inside the title.
    setBorder(BorderFactory.createCompoundBorder(
              BorderFactory.createCompoundBorder(
              BorderFactory.createEmptyBorder(6, 3, 3, 3),
              border),
              BorderFactory.createEmptyBorder(7, 0, 0, 0)
              ));
  }
  
  /**
   * Canvas input arrives in world coordinates, with the picked node or link where there is one.
   */
  public abstract void inputNode ( Node aNode, double world_x, double world_y );
  public abstract void inputLink ( Link aLink, double world_x, double world_y );
  public abstract void inputWorldXY ( double world_x, double world_y );
}
