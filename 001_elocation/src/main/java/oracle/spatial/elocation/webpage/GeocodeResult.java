package oracle.spatial.elocation.webpage;

/**
 * The matches the geocoder returned for one input address. The arrays are aligned by index: match i
 * is matches[i] at (centerX[i], centerY[i]) with matchCode[i] and errorMessage[i]. The single
 * getters give the first match.
 * @see ElocationGeocoder
 */
public class GeocodeResult
{
  LBSAddress input;
  LBSAddress[] matches;
  double[] centerX, centerY;
  int[] matchCode;
  String[] errorMessage;

  public GeocodeResult(LBSAddress input, LBSAddress[] matches, double[] centerX, double[] centerY,
                       int[] matchCode, String[] errorMessage)
  {
    this.input = input;
    this.matches = matches;
    this.centerX = centerX;
    this.centerY = centerY;
    this.matchCode = matchCode;
    this.errorMessage = errorMessage;
  }

  /**
   * Returns the number of matches.
   */
  public int getNumberOfResults()
  {
    return matches == null ? 0 : matches.length;
  }

  /**
   * Returns the first matched address.
   */
  public LBSAddress getAddress()
  {
    return matches[0];
  }

  /**
   * Returns the x coordinate (longitude) of the first match.
   */
  public double getCenterX()
  {
    return centerX[0];
  }

  /**
   * Returns the y coordinate (latitude) of the first match.
   */
  public double getCenterY()
  {
    return centerY[0];
  }
}
