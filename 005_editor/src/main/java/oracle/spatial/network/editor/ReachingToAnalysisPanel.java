package oracle.spatial.network.editor;

/**
 A panel that asks for the end node of a "nodes capable of reaching a given node" query; the
 reverse of ReachableFromAnalysisPanel.
 */
class ReachingToAnalysisPanel extends ReachableFromAnalysisPanel
{
  public ReachingToAnalysisPanel(NetworkEditor rootFrame)
  {
    super(rootFrame, true);
  }
}
