package oracle.spatial.router.engine;

/**
 * One traversed edge, or the traversed part of one, in travel order along a route. Distance is in
 * metres and time in seconds; the end points are node coordinates, so consecutive segments of a
 * route share their end and start points exactly.<br>
 */
public class EdgeSegment
{
  private final int edgeID;
  private final float distance;
  private final float time;
  private final float startX;
  private final float startY;
  private final float endX;
  private final float endY;
  private final short level;

  public EdgeSegment(int edgeID, float distance, float time,
                     float startX, float startY, float endX, float endY, short level)
  {
    this.edgeID = edgeID;
    this.distance = distance;
    this.time = time;
    this.startX = startX;
    this.startY = startY;
    this.endX = endX;
    this.endY = endY;
    this.level = level;
  }

  public int getEdgeID() { return edgeID; }

  public float getDistance() { return distance; }

  public float getTime() { return time; }

  public float getStartX() { return startX; }

  public float getStartY() { return startY; }

  public float getEndX() { return endX; }

  public float getEndY() { return endY; }

  public short getLevel() { return level; }
}
