package oracle.spatial.router.engine;

import java.io.DataInputStream;
import java.io.IOException;

/** Edge with both nodes in the same partition; read from a data stream.
*/

public class NonBoundaryEdge extends Edge 
{
  // Fields
  
  Node startNodeRef;
  Node endNodeRef;

  // Constructors

  private NonBoundaryEdge()
  { 
    // Necessary default, private only so users must call their
    // read-methods.  
  }

   /**
    * Equal only to another NonBoundaryEdge with the same id.
    */
   public boolean equals(Object object) 
   {
     if (!(object instanceof NonBoundaryEdge)) return false;
     return (((NonBoundaryEdge)object).id == this.id);
   }
 
   public int hashCode()
   {
     return this.id;
   }
  
  
   /**
    * Stream order: id, start node, end node, length, speed limit, level; there is no partition
    * field, unlike boundary edges.
    */
   public static NonBoundaryEdge readNonBoundaryEdge (DataInputStream dataIn) throws IOException 
  {
    NonBoundaryEdge ne = new NonBoundaryEdge();
    ne.id = dataIn.readInt();
    ne.startNodeID = dataIn.readInt();
    ne.endNodeID = dataIn.readInt();
    ne.length = dataIn.readFloat();
    ne.speedLimit = dataIn.readShort();
    ne.level = dataIn.readShort();
    // Node references are left null here.
    return ne;
  }
  
  
  // Methods

  public Node getStartNodeRef()
  {
    // Null until set after reading, since readNonBoundaryEdge leaves both references unset.
    return startNodeRef;
  }
  public Node getEndNodeRef()
  {
    return endNodeRef;
  }
  
} //end public class NonBoundaryEdge
