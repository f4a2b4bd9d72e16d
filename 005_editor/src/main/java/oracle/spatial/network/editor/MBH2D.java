package oracle.spatial.network.editor;

/**
 * A two-dimensional minimum bounding box (hyper-rectangle). Its array form, {{minX, minY},
 * {maxX, maxY}}, is the box format of oracle.spatial.util.RTree.
 */
class MBH2D
{
  private double minX;
  private double maxX;
  private double minY;
  private double maxY;

  /**
   * Note the order: both x bounds, then both y bounds.
   */
  public MBH2D(double minX, double maxX, double minY, double maxY)
  {
    this.minX = minX;
    this.maxX = maxX;
    this.minY = minY;
    this.maxY = maxY;
  }

  public MBH2D(double[][] arrayForm)
  {
    this(arrayForm[0][0], arrayForm[1][0], arrayForm[0][1], arrayForm[1][1]);
  }

  public double[][] getArrayForm()
  {
    return new double[][] {{minX, minY}, {maxX, maxY}};
  }

  public double getMinX() { return minX; }
  public double getMaxX() { return maxX; }
  public double getMinY() { return minY; }
  public double getMaxY() { return maxY; }

  public double getWidth() { return maxX - minX; }
  public double getHeight() { return maxY - minY; }

  public double getArea() { return getWidth() * getHeight(); }

  /**
   * Grows this box to hold the other one too.
   */
  public void union(MBH2D other)
  {
    minX = Math.min(minX, other.minX);
    maxX = Math.max(maxX, other.maxX);
    minY = Math.min(minY, other.minY);
    maxY = Math.max(maxY, other.maxY);
  }
}
