/*
 * A Metal theme that returns six fixed colours, built once per instance from the editor's palette:
 * three blues fill the primary slots and three beiges fill the secondary ones. Metal reads them
 * through the protected getters, and getName gives the theme's display name.
 */
package oracle.spatial.network.editor;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;

/**
 * The Metal theme of the editor: the default theme with its primary and secondary colours taken
 * from the editor's palette (OracleColors).
 */
public class VishalRaoMetalTheme extends DefaultMetalTheme
{
  /**
   * Primary shades run from dark to light around the base blue: slot 1 is darker, slot 2 is the
   * base and slot 3 is brighter.
   */
  private final ColorUIResource primary1 = new ColorUIResource(OracleColors.BLUE.darker());
  private final ColorUIResource primary2 = new ColorUIResource(OracleColors.BLUE);
  private final ColorUIResource primary3 = new ColorUIResource(OracleColors.BLUE.brighter());

  /**
   * Secondary 1 is the base beige darkened twice, so the secondary shades run from darkest to the
   * base colour.
   */
  private final ColorUIResource secondary1 = new ColorUIResource(OracleColors.BEIGE.darker().darker());
  private final ColorUIResource secondary2 = new ColorUIResource(OracleColors.BEIGE.darker());
  private final ColorUIResource secondary3 = new ColorUIResource(OracleColors.BEIGE);

  /**
   * The name Swing reports for this theme.
   */
  public String getName() { return "Oracle Network Data Model Editor"; }

  protected ColorUIResource getPrimary1() { return primary1; }
  protected ColorUIResource getPrimary2() { return primary2; }
  protected ColorUIResource getPrimary3() { return primary3; }

  protected ColorUIResource getSecondary1() { return secondary1; }
  protected ColorUIResource getSecondary2() { return secondary2; }
  protected ColorUIResource getSecondary3() { return secondary3; }
}
