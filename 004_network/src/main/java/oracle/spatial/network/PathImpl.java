/*
 * Keeps a path as its start node, its end node and an ordered list of links, and derives
 * everything else from that list on demand. getNodeArray walks the links, taking from each the end
 * that is not the node reached so far; cost, duration, containment, simplicity, activity and
 * geometry all go through that walk. Callers add links with appendLink or insertLink and must keep
 * them chained from the start node to the end node, since the walk relies on it. Setters flag the
 * owning NetworkImpl as modified.
 */
package oracle.spatial.network;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import oracle.spatial.geometry.JGeometry;

/**
 * A path: its start and end node and its links in order. Each link is travelled from the node the
 * path has reached to the link's other end.
 */
class PathImpl implements Path
{
  private int p_id;
  private String p_name;
  private String p_type;
  private Node p_startNode;
  private Node p_endNode;
  private Vector<Link> p_links = new Vector<Link>();
  private JGeometry p_geometry;
  private Network p_network;
  /**
   * Package-visible and set directly by its users; no setter calls modified() for it.
   */
  boolean p_temporary = false;

  PathImpl(Node startNode, Node endNode)
  {
    p_startNode = startNode;
    p_endNode = endNode;
  }

  public int getID()
  {
    return p_id;
  }

  public void setID(int id) throws NetworkDataException
  {
    p_id = id;
    modified();
  }

  public String getName()
  {
    return p_name;
  }

  public void setName(String name)
  {
    p_name = name;
    modified();
  }

  public String getType()
  {
    return p_type;
  }

  public void setType(String type)
  {
    p_type = type;
    modified();
  }

  public Network getNetwork()
  {
    return p_network;
  }

  void setNetwork(Network network)
  {
    p_network = network;
  }

  private void modified()
  {
    if (p_network instanceof NetworkImpl)
      ((NetworkImpl)p_network).p_modified = true;
  }

  void appendLink(Link link)
  {
    p_links.add(link);
  }

  void insertLink(Link link)
  {
    p_links.add(0, link);
  }

  /**
   * A new path of this path's links followed by the other's.
   */
  Path concatenate(Path path)
  {
    // The new path takes the start from this path and the end from the other, with no ID, name or
    // network; the other path is expected to begin where this one ends.
    PathImpl result = new PathImpl(p_startNode, path.getEndNode());
    result.p_links.addAll(p_links);
    result.p_links.addAll(Arrays.asList(path.getLinkArray()));
    return result;
  }

  Vector toLinkVector()
  {
    // A new vector, so changes to it do not touch this path's links.
    return new Vector(p_links);
  }

  Vector toNodeVector()
  {
    return new Vector(Arrays.asList(getNodeArray()));
  }

  public double getCost()
  {
    // Adds every link and every node of the node array, both ends included. Example: links costing
    // 2 and 3 over three nodes costing 1 each give 2 + 3 + 1 + 1 + 1 = 8; a closed path counts its
    // start node twice.
    double cost = 0;
    for (Link link : p_links)
      cost += link.getCost();
    for (Node node : getNodeArray())
      cost += node.getCost();
    return cost;
  }

  public double getDuration()
  {
    double duration = 0;
    for (Link link : p_links)
      duration += link.getDuration();
    for (Node node : getNodeArray())
      duration += node.getDuration();
    return duration;
  }

  public Node getStartNode()
  {
    return p_startNode;
  }

  public Node getEndNode()
  {
    return p_endNode;
  }

  public int getNoOfLinks()
  {
    return p_links.size();
  }

  public Link getLinkAt(int index)
  {
    return p_links.get(index);
  }

  public Node getNodeAt(int index)
  {
    // Builds the whole node array on each call, so a loop over getNodeAt repeats the walk for
    // every index.
    return getNodeArray()[index];
  }

  public Link[] getLinkArray()
  {
    return p_links.toArray(new Link[0]);
  }

  public Node[] getNodeArray()
  {
    Node[] nodes = new Node[p_links.size() + 1];
    nodes[0] = p_startNode;
    for (int i = 0; i < p_links.size(); i++)
    {
      Link link = p_links.get(i);
      // Nodes are matched by ID. Example: start A, link 1 from B to A, link 2 from B to C: link 1
      // starts at B, not A, so B is taken; link 2 starts at B, so C is taken, giving A, B, C.
      nodes[i + 1] = (link.getStartNode().getID() == nodes[i].getID()) ? link.getEndNode() : link.getStartNode();
    }
    return nodes;
  }

  public boolean contains(Link link)
  {
    return p_links.contains(link);
  }

  public boolean contains(Node node)
  {
    return Arrays.asList(getNodeArray()).contains(node);
  }

  public JGeometry getGeometry()
  {
    return p_geometry;
  }

  public void setGeometry(JGeometry geometry)
  {
    p_geometry = geometry;
    modified();
  }

  /**
   * Each link gives its shape, turned round where the path travels it from its end, or else the
   * points of its two nodes.
   */
  public void computeGeometry(double tolerance) throws NetworkDataException
  {
    Node[] nodes = getNodeArray();
    Vector<Double> ords = new Vector<Double>();
    // Dimensions and SRID end as those of the last link that sets them, and they apply to the
    // whole line.
    int dims = 2;
    int srid = 0;
    for (int i = 0; i < p_links.size(); i++)
    {
      Link link = p_links.get(i);
      double[] shape;
      JGeometry geometry = link.getGeometry();
      if (geometry != null)
      {
        dims = geometry.getDimensions();
        srid = geometry.getSRID();
        shape = geometry.getOrdinatesArray();
        // A link entered at its end node has its points reversed so the line runs in the path's
        // direction.
        if (link.getStartNode().getID() != nodes[i].getID())
          shape = reversePoints(shape, dims);
      }
      else if (nodes[i].getMDPoint() != null && nodes[i + 1].getMDPoint() != null)
      {
        dims = 2;
        srid = nodes[i].getSrid();
        // Only the first two ordinates of each node are used.
        shape = new double[] {nodes[i].getOrd(0), nodes[i].getOrd(1),
                              nodes[i + 1].getOrd(0), nodes[i + 1].getOrd(1)};
      }
      else
        throw new NetworkDataException("link " + link.getID() + " has no geometry");
      for (int p = 0; p < shape.length; p += dims)
      {
        // Only the first point of each shape is tested, and only against the last point kept.
        // Example: tolerance 0.5, last kept point (10, 0), next shape starting at (10, 0.3):
        // distance 0.3 is within it, so that point is skipped.
        if (p == 0 && !ords.isEmpty() && samePoint(ords, shape, dims, tolerance))
          continue;
        for (int d = 0; d < dims; d++)
          ords.add(shape[p + d]);
      }
    }
    // Reached only when the path has no links, since each link either adds points or throws.
    if (ords.isEmpty())
      throw new NetworkDataException("path " + p_id + " has no links");
    double[] line = new double[ords.size()];
    for (int i = 0; i < line.length; i++)
      line[i] = ords.get(i);
    setGeometry(JGeometry.createLinearLineString(line, dims, srid));
  }

  private static double[] reversePoints(double[] shape, int dims)
  {
    double[] reversed = new double[shape.length];
    // Moves whole points. Example: dims 2 and six ordinates, the point at offset 0 goes to offset
    // 6 - 2 - 0 = 4 and the point at 4 goes to 0.
    for (int p = 0; p < shape.length; p += dims)
      System.arraycopy(shape, p, reversed, shape.length - dims - p, dims);
    return reversed;
  }

  /**
   * True where the first point of the shape lies within the tolerance of the last point taken.
   */
  private static boolean samePoint(Vector<Double> ords, double[] shape, int dims, double tolerance)
  {
    double sum = 0;
    for (int d = 0; d < dims; d++)
    {
      double delta = ords.get(ords.size() - dims + d) - shape[d];
      sum += delta * delta;
    }
    return Math.sqrt(sum) <= tolerance;
  }

  public boolean isClosed()
  {
    // Compares the node objects by identity, not by ID.
    return p_startNode == p_endNode;
  }

  public boolean isSimple()
  {
    Node[] nodes = getNodeArray();
    HashSet<Node> seen = new HashSet<Node>();
    // On a closed path the last node repeats the start and is left out. Example: nodes A, B, C, A
    // check only A, B, C.
    int last = isClosed() ? nodes.length - 1 : nodes.length;
    for (int i = 0; i < last; i++)
      if (!seen.add(nodes[i]))
        return false;
    return true;
  }

  public boolean isTemporary()
  {
    return p_temporary;
  }

  public boolean isLogical()
  {
    // Judged by the start node alone.
    return p_startNode.isLogical();
  }

  public boolean isActive()
  {
    // Any closed link or node makes the whole path inactive.
    for (Link link : p_links)
      if (!link.getState())
        return false;
    for (Node node : getNodeArray())
      if (!node.getState())
        return false;
    return true;
  }

  public boolean isConnected(Path path)
  {
    HashSet<Node> nodes = new HashSet<Node>(Arrays.asList(getNodeArray()));
    for (Node node : path.getNodeArray())
      if (nodes.contains(node))
        return true;
    return false;
  }

  public int compareTo(Object other)
  {
    // Recomputes both costs on each comparison; the argument must be a Path.
    return Double.compare(getCost(), ((Path)other).getCost());
  }

  /**
   * ID, end nodes, cost and the links in order.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer("Path[" + p_id + "]: " + p_startNode.getID() + "->"
                                       + p_endNode.getID() + " cost " + getCost() + " links");
    for (Link link : p_links)
      sb.append(" " + link.getID());
    return sb.toString();
  }
}
