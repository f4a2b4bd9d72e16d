/*
 * Holds a network node read from a binary stream: its id, coordinates, highway flag, partition,
 * and the ids of its outgoing and incoming edges. readNode fills the id arrays and gives each one
 * a matching Edge reference array of the same length, which it leaves full of nulls. The reference
 * iterators therefore yield nulls until something stores Edge objects in those arrays. Equality
 * and hashing use only the id, and each of the four iterators walks one array in order and refuses
 * remove.
 */
package oracle.spatial.router.engine;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** Network node, read from a data stream. <p>
*/

public class Node 
{

  // Fields
  
  int      		id;
  float  	 	x;
  float  	 	y;
  boolean 		isHighwayNode;
  int             		partitionID;

  /**
   * Parallel to outEdgeRefArray: readNode gives both the same length, so index i names the same
   * edge in each.
   */
  int[]         	outEdgeIDArray; //array of outgoing edge ids from this node
  Edge[]    		outEdgeRefArray; // references to the outgoing edges
                           
  int[]         inEdgeIDArray; // ids of incoming edges
  Edge[]        inEdgeRefArray;


  // Constructors

  private Node () {
    // Necessary default because return objects from our file-read methods need some place to fill.
  }

  /**
   * Nodes are equal when their ids match, whatever their coordinates or edges; hashCode returns
   * the id, so the two agree for hash collections.
   */
  public boolean equals(Object object) {
    if (!(object instanceof Node)) return false;
    return (((Node)object).id == this.id);
  }
  
  public int hashCode() {
    return this.id;
  }
  
  /**
   * Reads in this fixed order: int id, float x, float y, boolean flag, int partition, int out-edge
   * count and that many ints, then int in-edge count and that many ints. A node with two out edges
   * and none in takes 4+4+4+1+4+4+8+4 = 33 bytes.
   */
  public static Node readNode (DataInputStream dataIn) throws IOException 
  {
    Node n = new Node();
    int i = 0;
    int numEntries = 0; // number of out edges, then number of in edges
    n.id = dataIn.readInt();
    n.x = dataIn.readFloat();
    n.y = dataIn.readFloat();
    n.isHighwayNode = dataIn.readBoolean();
    n.partitionID = dataIn.readInt();
    
    // A negative count makes the array allocation throw NegativeArraySizeException. A count of
    // zero gives empty arrays, and their iterators are finished at once.
    numEntries = dataIn.readInt(); // number of out edges
    n.outEdgeIDArray = new int[numEntries];
    n.outEdgeRefArray = new Edge[numEntries];
    for (i = 0; i < numEntries; i++) 
    {
      n.outEdgeIDArray[i] = dataIn.readInt();
    }
    
    numEntries = dataIn.readInt(); // number of in edges
    n.inEdgeIDArray = new int[numEntries];
    n.inEdgeRefArray = new Edge[numEntries];
    for (i = 0; i < numEntries; i++) 
    {
      n.inEdgeIDArray[i] = dataIn.readInt();
    }
    return n;
  }
 
  // Methods

  public final int getID() 
  {
    return this.id; 
  }
  
  public final int getPartitionID() 
  {
    return this.partitionID; 
  }
  
  public final float getX() 
  {
    return this.x; 
  }
  
  public final float getY() 
  {
    return this.y; 
  }
  
  public final boolean isHighwayNode() 
  {
    return this.isHighwayNode; 
  }
  
  public final int getNumOutEdges() 
  {
    // Counts come from the id arrays; the reference arrays have the same lengths.
    return this.outEdgeIDArray.length;
  }
  
  public final int getNumInEdges() 
  {
    return this.inEdgeIDArray.length;
  }

  /**
   * Each iterator keeps its own cursor over the node's array, so several can run at once.
   */
  private class OutEdgeIDIterator implements java.util.Iterator 
  {
    private int index=0;
    
    private OutEdgeIDIterator() 
    {
      this.index = 0;
    }
    
    public boolean hasNext() 
    {
      return (this.index < outEdgeIDArray.length);
    }
    
    public Object next() 
    {
      if (this.index < outEdgeIDArray.length) 
      {
        // Boxes the primitive id so it fits the Object-based Iterator.
        return Integer.valueOf(outEdgeIDArray[this.index++]);
      } 
      else throw new NoSuchElementException();
    }
    
    public void remove() 
    {
      throw new UnsupportedOperationException();
    }
  }
  
  public Iterator createOutEdgeIDIterator() 
  {
    return new OutEdgeIDIterator();
  }

  private class OutEdgeRefIterator implements java.util.Iterator 
  {
    private int index=0;
    
    private OutEdgeRefIterator() 
    {
      this.index = 0;
    }
    
    public boolean hasNext() 
    {
      return (this.index < outEdgeRefArray.length);
    }

    public Object next() 
    {
      if (this.index < outEdgeRefArray.length) 
      {
        return outEdgeRefArray[this.index++];
      } 
      else 
      {
        throw new NoSuchElementException();
      }
    }

    public void remove() 
    {
      throw new UnsupportedOperationException();
    }
  }
  
  public Iterator createOutEdgeRefIterator() 
  {
    return new OutEdgeRefIterator();
  }

  private class InEdgeIDIterator implements java.util.Iterator 
  {
    private int index=0;

    private InEdgeIDIterator() 
    {
      this.index = 0;
    }

    public boolean hasNext() 
    {
      return (this.index < inEdgeIDArray.length);
    }
    
    public Object next() 
    {
      if (this.index < inEdgeIDArray.length) 
      {
        return Integer.valueOf(inEdgeIDArray[this.index++]);
      } 
      else 
      {
        throw new NoSuchElementException();
      }
    }
    
    public void remove() 
    {
      throw new UnsupportedOperationException();
    }
  }
  
  public Iterator createInEdgeIDIterator() 
  {
    return new InEdgeIDIterator();
  }

  private class InEdgeRefIterator implements java.util.Iterator 
  {
    private int index=0;
    
    private InEdgeRefIterator() 
    {
      this.index = 0;
    }
    
    public boolean hasNext() 
    {
      return (this.index < inEdgeRefArray.length);
    }
    
    public Object next() 
    {
      if (this.index < inEdgeRefArray.length) 
      {
        // Returns the stored reference as is, which may be null.
        return inEdgeRefArray[this.index++];
      } 
      else throw new NoSuchElementException();
    }
    
    public void remove() 
    {
      throw new UnsupportedOperationException();
    }
  }

  public Iterator createInEdgeRefIterator() 
  {
    return new InEdgeRefIterator();
  }
 
}
