package oracle.spatial.elocation.webpage;

/**
 * One map image returned by the map server: the image's URL, the map's center and its box
 * (xmin, ymin, xmax, ymax), as ElocationMapper reads them from the map response.
 * @see ElocationMapper
 */
public class ElocationMap
{
  String mapURL;
  double centerX, centerY;
  double xmin, ymin, xmax, ymax;

  public ElocationMap(String mapURL, double centerX, double centerY,
                      double xmin, double ymin, double xmax, double ymax)
  {
    this.mapURL = mapURL;
    this.centerX = centerX;
    this.centerY = centerY;
    this.xmin = xmin;
    this.ymin = ymin;
    this.xmax = xmax;
    this.ymax = ymax;
  }

  /**
   * Returns the URL of the map image.
   */
  public String getMapImageURL()
  {
    return mapURL;
  }
}
