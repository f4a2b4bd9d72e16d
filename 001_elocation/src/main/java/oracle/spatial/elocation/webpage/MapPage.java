package oracle.spatial.elocation.webpage;

/**
 * Backs a map page: converts the page's zoom levels to the map size that a map request's center
 * takes (center size="...", the height of the map in the map's units, degrees here).
 */
public class MapPage
{
  /**
   * The map size at zoom level 0; each level up halves it.
   */
  static final double LEVEL0_SIZE = 2.56;

  /**
   * Returns the map size for a zoom level: level 0 is 2.56, each level halves it, so level 7 (a
   * few streets) is 0.02.
   */
  public static double level2Size(int zoomLevel)
  {
    return LEVEL0_SIZE / Math.pow(2, zoomLevel);
  }
}
