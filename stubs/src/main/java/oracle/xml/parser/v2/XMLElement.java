// Stand-in for oracle.xml.parser.v2.XMLElement (the XML parser of the original maker can't be had): a Xerces
// element with the members the project calls. See stubs/README.md.
package oracle.xml.parser.v2;

import org.apache.xerces.dom.ElementNSImpl;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLElement extends ElementNSImpl implements XMLNode
{
  /** An element of no document yet: it joins the document it is appended into. */
  public XMLElement(String tagName)
  {
    this(new XMLDocument(), null, tagName);
  }

  XMLElement(XMLDocument owner, String namespaceURI, String qualifiedName)
  {
    super(owner, namespaceURI, qualifiedName);
  }

  XMLElement(XMLDocument owner, String namespaceURI, String qualifiedName, String localName)
  {
    super(owner, namespaceURI, qualifiedName, localName);
  }

  /** The direct child elements named name (never null). */
  public NodeList getChildrenByTagName(String name)
  {
    return XMLNodeList.childElements(this, name);
  }

  public void addText(String text)
  {
    appendChild(getOwnerDocument().createTextNode(text));
  }

  /** The text of this element and its descendants. */
  public String getText()
  {
    return getTextContent();
  }

  public Node insertBefore(Node newChild, Node refChild)
  {
    return super.insertBefore(XMLNode.adopt(this, newChild), refChild);
  }
}
