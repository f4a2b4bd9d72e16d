package oracle.spatial.network.editor;

/**
 * What a click on the canvas does: identify features (browsing), feed the current analysis panel
 * (analysis) or feed the current editing panel (editing).
 */
enum Mode
{
  BROWSING_MODE,
  ANALYSIS_MODE,
  EDITING_MODE
}
