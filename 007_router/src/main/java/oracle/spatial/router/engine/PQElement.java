package oracle.spatial.router.engine;

/** Interface for elements that can go on a priority queue.
*/

public interface PQElement {
  /**
   * Elements carry a float value, an int id and an index the holder can set.
   */
  public float getValue();
  public int getID();
  public int getIndex();
  public void setIndex(int index);
  public void copyInto(PQElement pqe);
}
