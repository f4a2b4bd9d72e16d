package oracle.spatial.router.engine;

import java.io.DataInputStream;
import java.io.IOException;

/** Boundary edge whose end node lies in another partition; read from
    a data stream.
*/

public class OutgoingBoundaryEdge extends Edge 
{

  // Fields
  
  int       endNodePartitionID;

  // Constructors

  private OutgoingBoundaryEdge()
  { 
    // Necessary default, private only so users must call their
    // read-methods.  
  }

  /**
   * Equal only to another OutgoingBoundaryEdge with the same id.
   */
  public boolean equals(Object object) 
  {
    if (!(object instanceof OutgoingBoundaryEdge)) 
    {
      return false;
    }
    return (((OutgoingBoundaryEdge)object).id == this.id);
  }
  
  public int hashCode() 
  {
    return this.id;
  }

  /**
   * Stream order: id, start node, end node, end node partition, length, speed limit, level; the
   * partition sits before the length.
   */
  public static OutgoingBoundaryEdge readOutgoingBoundaryEdge (DataInputStream dataIn) throws IOException 
  {
    OutgoingBoundaryEdge bne = new OutgoingBoundaryEdge();
    bne.id = dataIn.readInt();
    bne.startNodeID = dataIn.readInt();
    bne.endNodeID = dataIn.readInt();
    bne.endNodePartitionID = dataIn.readInt();
    bne.length = dataIn.readFloat();
    bne.speedLimit = dataIn.readShort();
    bne.level = dataIn.readShort();
    return bne;
  }
  
  // Methods

  public final int getEndNodePartitionID() { return endNodePartitionID; }
  
} // END public class OutgoingBoundaryEdge
