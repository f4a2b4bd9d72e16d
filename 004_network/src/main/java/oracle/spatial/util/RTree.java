package oracle.spatial.util;

import java.util.ArrayList;
import java.util.List;

/**
 * An index of objects by their bounding boxes, each box given as {{min per dimension}, {max per
 * dimension}}. The entries are kept in one list and searched in full: enough for the networks the
 * editor draws, so the fan-out and the minimum fill of a node (the last two constructor values)
 * shape nothing.
 */
public class RTree
{
  private final int dimensions;
  private final List<double[][]> boxes = new ArrayList<double[][]>();
  private final List<Object> objects = new ArrayList<Object>();

  public RTree(int dimensions, int fanOut, int minFill)
  {
    this.dimensions = dimensions;
  }

  /**
   * Replaces the entries by the boxes and their objects, box i belonging to object i.
   */
  public void packTree(double[][][] boxes, Object[] objects) throws Exception
  {
    if (boxes.length != objects.length)
      throw new Exception(boxes.length + " boxes for " + objects.length + " objects");
    this.boxes.clear();
    this.objects.clear();
    for (int i = 0; i < boxes.length; i++)
      addEntry(boxes[i], objects[i]);
  }

  public void addEntry(double[][] box, Object object)
  {
    boxes.add(box);
    objects.add(object);
  }

  /**
   * Removes the entry of the object (the same object), whatever box it was entered with.
   */
  public void removeEntry(double[][] box, Object object)
  {
    for (int i = 0; i < objects.size(); i++)
      if (objects.get(i) == object)
      {
        boxes.remove(i);
        objects.remove(i);
        return;
      }
  }

  /**
   * Appends to the list the objects whose boxes intersect the box (touching counts).
   */
  public void search(double[][] box, List result)
  {
    for (int i = 0; i < boxes.size(); i++)
    {
      double[][] entry = boxes.get(i);
      boolean intersects = true;
      for (int d = 0; d < dimensions && intersects; d++)
        intersects = entry[0][d] <= box[1][d] && box[0][d] <= entry[1][d];
      if (intersects)
        result.add(objects.get(i));
    }
  }

  public int getEntryCount()
  {
    return objects.size();
  }

  /**
   * The box of all entries, or null when there are none.
   */
  public double[][] getMBH()
  {
    if (boxes.isEmpty())
      return null;
    double[][] mbh = new double[2][dimensions];
    for (int d = 0; d < dimensions; d++)
    {
      mbh[0][d] = Double.POSITIVE_INFINITY;
      mbh[1][d] = Double.NEGATIVE_INFINITY;
    }
    for (double[][] entry : boxes)
      for (int d = 0; d < dimensions; d++)
      {
        mbh[0][d] = Math.min(mbh[0][d], entry[0][d]);
        mbh[1][d] = Math.max(mbh[1][d], entry[1][d]);
      }
    return mbh;
  }
}
