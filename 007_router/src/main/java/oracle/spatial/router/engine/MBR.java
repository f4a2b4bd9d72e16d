package oracle.spatial.router.engine;

/** A rectangular bounding box, used for containing points and
    geometries. <p>

    Coordinate system-agnostic, units-agnostic, validation kindly left
    out. <p>

*/
public class MBR {
  private float min_x;
  private float max_x;
  private float min_y;
  private float max_y;

  /**
   * Argument order is min x, max x, min y, max y, not two corner points.
   */
  public MBR(float min_x, float max_x, float min_y, float max_y) {
    this.min_x = min_x;
    this.max_x = max_x;
    this.min_y = min_y;
    this.max_y = max_y;
  }

  public float getMinX() {
    return min_x;
  }

  public float getMaxX() {
    return max_x;
  }

  public float getMinY() {
    return min_y;
  }

  public float getMaxY() {
    return max_y;
  }

  /** Extends this MBR by the given point as necessary. Modifies this
      MBR in-place. <p>

      @param x X ordinate of the point to be wrapped in this MBR
      @param y Y ordinate of the point to be wrapped in this MBR */
  public void extend(float x, float y) {
    // Only grows outward; a point already inside leaves the box unchanged.
    this.min_x = Math.min(min_x, x);
    this.max_x = Math.max(max_x, x);
    this.min_y = Math.min(min_y, y);
    this.max_y = Math.max(max_y, y);
  }

  /** "Zooms in" on this MBR by the specified zoom factor. In-place.

     @param zoomFactor fraction to zoom by; 1.0 is no change, 1.1 is
     zoom out by 10% in each dimension, 0.9 is zoom in by 10% in each
     dimension */
  public void zoom(float zoomFactor) {
    // Zero would collapse the box to its center and negatives would flip it, so both are ignored.
    if (zoomFactor <= 0.0f) return; // do nothing
    final float xExtension = this.max_x - this.min_x;
    final float yExtension = this.max_y - this.min_y;
    // Half the growth goes to each side: x from 0 to 10 with factor 1.2 becomes -1 to 11.
    final float zoomRatio = (zoomFactor - 1.0f) / 2.0f;
    this.min_x -= zoomRatio * xExtension;
    this.max_x += zoomRatio * xExtension;
    this.min_y -= zoomRatio * yExtension;
    this.max_y += zoomRatio * yExtension;
  }

  public boolean containsPoint(float x, float y) {
    // Bounds are inclusive, so points on the border count as inside.
    return (this.min_x <= x) && (x <= this.max_x) && (this.min_y <= y) && (y <= this.max_y);
  }

  public java.lang.String toString() {
    final StringBuffer sb = new StringBuffer();
    sb.append("MBR(");
    sb.append("min_x=");
    sb.append(this.min_x);
    sb.append(", ");
    sb.append("max_x=");
    sb.append(this.max_x);
    sb.append(", ");
    sb.append("min_y=");
    sb.append(this.min_y);
    sb.append(", ");
    sb.append("max_y=");
    sb.append(this.max_y);
    sb.append(")");
    return sb.toString();
  }
}
