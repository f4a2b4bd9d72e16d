package oracle.spatial.network.editor;

/**
 * The world window shown on the canvas and its transform to device pixels. One scale serves both
 * axes, so the requested world window is centred on the device area and widened along one axis
 * to the device's aspect ratio. World y grows upward, device y downward.
 */
class Viewport
{
  // world coordinates of the device's top-left corner
  private double leftX;
  private double topY;
  // world units per pixel
  private double scale;
  private int deviceWidth;
  private int deviceHeight;

  /**
   * The world window given by its top-left corner (left x, top y), width and height, on a device
   * area of the given size in pixels.
   */
  public Viewport(double leftX, double topY, double worldWidth, double worldHeight,
                  int deviceWidth, int deviceHeight)
  {
    this.deviceWidth = Math.max(deviceWidth, 1);
    this.deviceHeight = Math.max(deviceHeight, 1);
    scale = Math.max(worldWidth / this.deviceWidth, worldHeight / this.deviceHeight);
    // A window of no extent (one point) shows one world unit across.
    if (!(scale > 0) || Double.isInfinite(scale))
      scale = 1.0 / Math.max(this.deviceWidth, this.deviceHeight);
    center(leftX + worldWidth / 2, topY - worldHeight / 2);
  }

  private void center(double x, double y)
  {
    leftX = x - scale * deviceWidth / 2;
    topY = y + scale * deviceHeight / 2;
  }

  private double getWorldWidth() { return scale * deviceWidth; }

  private double getWorldHeight() { return scale * deviceHeight; }

  public double deviceXToWorldX(int x) { return leftX + x * scale; }

  public double deviceYToWorldY(int y) { return topY - y * scale; }

  public int worldXToDeviceX(double x) { return (int)Math.round((x - leftX) / scale); }

  public int worldYToDeviceY(double y) { return (int)Math.round((topY - y) / scale); }

  /**
   * The world window as a box.
   */
  public MBH2D toMBH2D()
  {
    return new MBH2D(leftX, leftX + getWorldWidth(), topY - getWorldHeight(), topY);
  }

  /**
   * Scales the window about its centre: factors below 1 zoom in, above 1 zoom out.
   */
  public void zoom(double factor)
  {
    double x = leftX + getWorldWidth() / 2;
    double y = topY - getWorldHeight() / 2;
    scale *= factor;
    center(x, y);
  }

  /**
   * Grows the window to hold the box; true where it had to change.
   */
  public boolean extend(MBH2D box)
  {
    MBH2D window = toMBH2D();
    if (box.getMinX() >= window.getMinX() && box.getMaxX() <= window.getMaxX()
        && box.getMinY() >= window.getMinY() && box.getMaxY() <= window.getMaxY())
      return false;
    window.union(box);
    Viewport fit = new Viewport(window.getMinX(), window.getMaxY(), window.getWidth(),
                                window.getHeight(), deviceWidth, deviceHeight);
    leftX = fit.leftX;
    topY = fit.topY;
    scale = fit.scale;
    return true;
  }

  public boolean extend(double x, double y)
  {
    return extend(new MBH2D(x, x, y, y));
  }

  /**
   * Each pan moves the window by the fraction of its width and/or height.
   */
  private void pan(double fractionX, double fractionY)
  {
    leftX += fractionX * getWorldWidth();
    topY += fractionY * getWorldHeight();
  }

  public void panUp(double fraction) { pan(0, fraction); }

  public void panDown(double fraction) { pan(0, -fraction); }

  public void panLeft(double fraction) { pan(-fraction, 0); }

  public void panRight(double fraction) { pan(fraction, 0); }

  public void panUpLeft(double fraction) { pan(-fraction, fraction); }

  public void panUpRight(double fraction) { pan(fraction, fraction); }

  public void panDownLeft(double fraction) { pan(-fraction, -fraction); }

  public void panDownRight(double fraction) { pan(fraction, -fraction); }
}
