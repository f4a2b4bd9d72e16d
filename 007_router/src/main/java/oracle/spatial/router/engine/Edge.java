package oracle.spatial.router.engine;

/** Base class for edges. <p>
*/
public abstract class Edge {
  
  // Fields
  
  int      id;              // partner edges in the opposite direction have the negated id
  /**
   * Fields are package-private so the subclass read methods can fill them straight from the
   * stream.
   */
  int      startNodeID;
  int      endNodeID;
  float    length;          // length of the line -> could be Euclidean or geodetic.
  short    speedLimit;      // in the same unit of distance per hour.
  short    level;           // levels 1 and 2 are highway levels

  // Methods
  
  public int getID() { return id; }

  public int getStartNodeID() { return startNodeID; }

  public int getEndNodeID() { return endNodeID; }

  public float getLength() { return length; }

  public short getSpeedLimit() { return speedLimit; }

  public short getLevel() { return level; }

  /**
   * Only levels 1 and 2 count here, while FastestRouteCostFunction treats every level of 2 or less
   * as highway.
   */
  public boolean isHighwayEdge() {
    return ((level == 1) || (level == 2));
  }

} // END public abstract class Edge
