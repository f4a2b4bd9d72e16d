package oracle.spatial.router.engine;

/** Partition id and divider flag of a router edge, as read from the
    Edge table.
*/

public class EdgeEntry {
  
  // Fields

  int partitionID;
  /**
   * Single character taken from the divider column; Network.computeLoci compares it with 'N'.
   */
  char  divider;

  // Constructors

  private EdgeEntry () {
    // Necessary default, private only so users must call their
    // read-methods.  
  }
  
  /**
   * Static factory, so no caller can build an entry with unset fields.
   */
  public static EdgeEntry readEdgeEntry (int partID, char divide) {
    EdgeEntry ee = new EdgeEntry();
    ee.partitionID = partID;
    ee.divider = divide;
    return ee;
  }

  // Methods

  public final int getpartitionID () { return partitionID; }
  public final char getdivider () { return divider; }
  
} // END public class EdgeEntry
