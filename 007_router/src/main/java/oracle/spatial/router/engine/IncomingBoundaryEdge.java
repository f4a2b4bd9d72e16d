package oracle.spatial.router.engine;

import java.io.DataInputStream;
import java.io.IOException;

/** Boundary edge whose start node lies in another partition; read from
    a data stream. <p>
*/

public class IncomingBoundaryEdge extends Edge {
  
  // Fields
  
  int       startNodePartitionID;
  
  // Constructors

  private IncomingBoundaryEdge () {
    // Necessary default, private only so users must call their
    // read-methods.  
  }

  /**
   * Equality and hash use only the id, and only another IncomingBoundaryEdge can be equal.
   */
  public boolean equals(Object object) {
    if (!(object instanceof IncomingBoundaryEdge)) {
      return false;
    }
    return (((IncomingBoundaryEdge)object).id == this.id);
  }
  
  public int hashCode() {
    return this.id;
  }  
  
  /**
   * Stream order is fixed: id, start node, end node, start node partition, length, speed limit,
   * level; a short stream throws EOFException.
   */
  public static IncomingBoundaryEdge readIncomingBoundaryEdge (DataInputStream dataIn) throws IOException {
    IncomingBoundaryEdge bne = new IncomingBoundaryEdge();
    bne.id = dataIn.readInt();
    bne.startNodeID = dataIn.readInt();
    bne.endNodeID = dataIn.readInt();
    bne.startNodePartitionID = dataIn.readInt();
    bne.length = dataIn.readFloat();
    bne.speedLimit = dataIn.readShort();
    bne.level = dataIn.readShort();
    return bne;
  }
  
  // Methods

  public final int getStartNodePartitionID () { return startNodePartitionID; }
  
} // END public class IncomingBoundaryEdge
