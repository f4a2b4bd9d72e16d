package oracle.spatial.network.editor;

import java.awt.Color;

/**
 * The editor's palette: blue for menus and bars, beige for panels, cream for the view area.
 */
class OracleColors
{
  static final Color BLUE  = new Color(51, 102, 153);
  static final Color BEIGE = new Color(247, 243, 232);
  static final Color CREAM = new Color(255, 251, 240);
}
