// Part of the stand-in for oracle.xml.parser.v2 (the XML parser of the original maker can't be had): the node list
// that the selects and XMLElement.getChildrenByTagName hand out. See stubs/README.md.
package oracle.xml.parser.v2;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class XMLNodeList implements NodeList
{
  final List<Node> nodes;

  XMLNodeList(List<Node> nodes)
  {
    this.nodes = nodes;
  }

  /** The child elements of parent named name, in order. */
  static XMLNodeList childElements(Node parent, String name)
  {
    List<Node> found = new ArrayList<>();
    for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling())
      if (c.getNodeType() == Node.ELEMENT_NODE && c.getNodeName().equals(name))
        found.add(c);
    return new XMLNodeList(found);
  }

  public Node item(int index)
  {
    return index >= 0 && index < nodes.size() ? nodes.get(index) : null;
  }

  public int getLength()
  {
    return nodes.size();
  }
}
