package oracle.spatial.router.engine;

/** Data that represents loci, that is, locations on the edges of a
    routing network: an edge id, the fraction along that edge and the
    partition the edge belongs to. <p>
*/
public class Locus {
  private int edgeID;
  private float percent;
  private int partitionID;

  /**
   * percent is a fraction along edgeID from its start; computeLoci gives the negated edge one
   * minus it.
   */
  public Locus(int edgeID, float percent, int partitionID) {
    this.edgeID = edgeID;
    this.percent = percent;
    this.partitionID = partitionID;
  }


  public int getEdgeID()
  {
     return edgeID;
  }

  public float getPercent()
  {
     return percent;
  }

  public int getPartitionID()
  {
     return partitionID;
  }
}
