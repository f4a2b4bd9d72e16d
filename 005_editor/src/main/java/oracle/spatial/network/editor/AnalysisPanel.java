package oracle.spatial.network.editor;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import oracle.spatial.network.Link;
import oracle.spatial.network.Node;

/**
 * Top level panel for analysis input. The particular analysis has its own panel type such as
 * <code>ShortestPathAnalysisPanel</code>; in analysis mode canvas clicks reach it as nodes and
 * links.
 */
public abstract class AnalysisPanel extends JPanel
{
  protected NetworkEditor rootFrame;

  public AnalysisPanel(String title, NetworkEditor rootFrame)
  {
    this.rootFrame = rootFrame;
    setBackground(rootFrame.oracleBeige);
    setForeground(rootFrame.oracleBlue);
    // With a null layout, subclasses place their components with explicit bounds, reading
    // getInsets() right after this constructor.
    setLayout(null);
    TitledBorder border;
    border = BorderFactory.createTitledBorder(title);
    border.setTitleColor(rootFrame.oracleBlue);
    setBorder(BorderFactory.createCompoundBorder(
              BorderFactory.createCompoundBorder(
              BorderFactory.createEmptyBorder(6, 3, 3, 3),
              border),
              BorderFactory.createEmptyBorder(7, 0, 0, 0)
              ));
  }

  public abstract void inputNode ( Node node );
  public abstract void inputLink ( Link link );
}
