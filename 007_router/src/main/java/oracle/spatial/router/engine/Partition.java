/*
 * Builds an in-memory subgraph from a binary stream and resolves its cross references, so callers
 * can move between nodes and edges by object rather than by id. readPartition reads the id, the
 * nodes, three edge counts, then non-boundary, outgoing and incoming edges in that order. It links
 * non-boundary edges to their nodes before any boundary edge enters the shared edge map, and links
 * every node to its in and out edges last. Equality and hashing use only the id.
 * prepareForGarbageCollection later undoes the node-to-edge links.
 */
package oracle.spatial.router.engine;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A Partition is a subgraph with 
 * an id. It is the basic unit in
 * which data is stored in and retrieved
 * from the table called 'partition'. <br>
 */
public class Partition
{
  private int id;
  /**
   * Keyed by node id; holds every node read from the stream.
   */
  private IntHashMap nodeMap;
  /**
   * Holds non-boundary, outgoing and incoming boundary edges together, keyed by edge id.
   */
  private IntHashMap edgeMap;

  private Partition()
  {}

  public boolean equals(Object o)
  {
    if (!(o instanceof Partition)) return false;
    return ((Partition) o).id == id;
  }

  public int hashCode()
  {
    return id;
  }

  public static Partition readPartition(DataInputStream in) throws IOException
  {
    Partition p = new Partition();
    int nNodes, nNonBoundaryEdges, nIncomingEdges, nOutgoingEdges;

    p.id = in.readInt();

    nNodes = in.readInt();
    // Capacity is twice the node count with load factor 0.5, so 100 nodes gives capacity 200 and
    // the map is sized for all nodes up front.
    p.nodeMap = new IntHashMap((int) Math.ceil(nNodes / 0.5), 0.5f);
    for (int i = 1; i <= nNodes; i++) {
      Node node = Node.readNode(in);
      p.nodeMap.put(node.id, node);
    }

    // All three counts come before any edge data, so the edge map can be sized for their total.
    nNonBoundaryEdges = in.readInt();
    nOutgoingEdges = in.readInt();
    nIncomingEdges = in.readInt();

    /*
     * NOTE: edgeMap is used for *all* types of edges here.
     */
    p.edgeMap =
      new IntHashMap((int) Math.ceil((nNonBoundaryEdges + nOutgoingEdges + nIncomingEdges) / 0.5),
                  0.5f);
    for (int i = 1; i <= nNonBoundaryEdges; i++) {
      NonBoundaryEdge nbe = NonBoundaryEdge.readNonBoundaryEdge(in);
      p.edgeMap.put(nbe.id, nbe);
    }

    // Must run here, before the boundary loops: it casts every value in edgeMap to
    // NonBoundaryEdge, and a boundary edge present at that point would fail the cast.
    p.fillNonBoundaryEdgesWithNodeReferences();

    for (int i = 1; i <= nOutgoingEdges; i++) {
      OutgoingBoundaryEdge obe = OutgoingBoundaryEdge.readOutgoingBoundaryEdge(in);
      p.edgeMap.put(obe.id, obe);
    }

    for (int i = 1; i <= nIncomingEdges; i++) {
      IncomingBoundaryEdge ibe = IncomingBoundaryEdge.readIncomingBoundaryEdge(in);
      p.edgeMap.put(ibe.id, ibe);
    }

    // Runs after all three edge loops, so a node's ids can resolve to boundary edges as well as
    // internal ones.
    p.fillNodesWithEdgeReferences();

    return p;
  }

  private void fillNodesWithEdgeReferences()
  {
    Iterator itr = nodeMap.valuesIterator();

    while (itr.hasNext()) {
      Node theNode = (Node) itr.next();

      // Each id is replaced by the edge at the same index of the reference array; an id with no
      // edge in this partition aborts the whole load with REE-0124 or REE-0125.
      for (int i = 0; i < theNode.outEdgeIDArray.length; i++) {
        int id = theNode.outEdgeIDArray[i];
        Edge ref = getEdge(id);
        if (ref == null)
          throw new RoutingEngineException("[REE-0124: Could not find outedge " + id + " in Partition "
                                  + this.id + " for node " + theNode.id + "]");
        theNode.outEdgeRefArray[i] = ref;
      }

      for (int i = 0; i < theNode.inEdgeIDArray.length; i++) {
        int id = theNode.inEdgeIDArray[i];
        Edge ref = getEdge(id);
        if (ref == null)
          throw new RoutingEngineException("[REE-0125: Could not find inedge " + id + " in Partition "
                                  + this.id + " for node " + theNode.id + "]");
        theNode.inEdgeRefArray[i] = ref;
      }
    }
  }


  private void fillNonBoundaryEdgesWithNodeReferences()
  {
    Iterator itr = edgeMap.valuesIterator();

    while (itr.hasNext()) {
      NonBoundaryEdge theEdge = (NonBoundaryEdge) itr.next();
      // Both endpoints must be nodes of this partition; a missing one throws REE-0126 or REE-0127,
      // so a non-boundary edge never leaves this method with a null end.
      theEdge.startNodeRef = getNode(theEdge.startNodeID);

      if (theEdge.startNodeRef == null)
        throw new RoutingEngineException("[REE-0126: Node reference for start "
                                +
                                " node " + theEdge.startNodeID + " of edge "
                                + theEdge.id +
                                " is missing in partition " + id + "]");

      theEdge.endNodeRef = getNode(theEdge.endNodeID);
      if (theEdge.endNodeRef == null)
        throw new RoutingEngineException("[REE-0127: Node reference for end "
                                +
                                " node " + theEdge.endNodeID + " of edge "
                                + theEdge.id +
                                " is missing in partition " + id + "]");
    }
  }


  public int getID()
  {
    return id;
  }

  public Node getNode(int id)
  {
    return (Node) nodeMap.get(id);
  }

  public Edge getEdge(int id)
  {
    return (Edge) edgeMap.get(id);
  }

  public int getNumNodes()
  {
    return nodeMap.size();
  }

  public int getNumEdges()
  {
    return edgeMap.size();
  }

  public Set getUnmodifiableNodeIDSet()
  {
    // IntHashMap has no key set, so the node ids are collected from its values.
    Set ids = new HashSet((int) Math.ceil(nodeMap.size() / 0.75) + 1);
    Iterator itr = nodeMap.valuesIterator();
    while (itr.hasNext())
      ids.add(Integer.valueOf(((Node) itr.next()).id));
    // Ids are boxed Integers in a HashSet sized at size/0.75 plus one, so 30 nodes gives 41, and
    // the returned view rejects changes.
    return Collections.unmodifiableSet(ids);
  }

  void prepareForGarbageCollection()
  {
    // This is typically to eliminate circular references that
    // would otherwise prevent the Partition from being GCed
    Iterator itr = nodeMap.valuesIterator();

    while (itr.hasNext()) {
      Node theNode = (Node) itr.next();
      // Only node-to-edge links are cleared; the edges' node references and both maps are left as
      // they are.
      for (int i = 0; i < theNode.outEdgeRefArray.length; i++)
        theNode.outEdgeRefArray[i] = null;
      for (int i = 0; i < theNode.inEdgeRefArray.length; i++)
        theNode.inEdgeRefArray[i] = null;
    }
  }

  protected void finalize() throws Throwable
  {
    // Repeats the cleanup when the collector finalizes the partition; running it twice only writes
    // nulls again.
    prepareForGarbageCollection();
  }
}
