// Stand-in for oracle.xml.parser.v2.XMLDocument (the XML parser of the original maker can't be had): a Xerces
// document whose factories, and so DOMParser, build this package's XMLElement, XMLText and XMLComment.
// See stubs/README.md.
package oracle.xml.parser.v2;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Comment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class XMLDocument extends DocumentImpl implements XMLNode
{
  public XMLDocument()
  {
  }

  public Element createElement(String tagName)
  {
    return new XMLElement(this, null, tagName);
  }

  public Element createElementNS(String namespaceURI, String qualifiedName)
  {
    return new XMLElement(this, namespaceURI, qualifiedName);
  }

  public Element createElementNS(String namespaceURI, String qualifiedName, String localName)
  {
    return new XMLElement(this, namespaceURI, qualifiedName, localName);
  }

  public Text createTextNode(String data)
  {
    return new XMLText(this, data);
  }

  public Comment createComment(String data)
  {
    return new XMLComment(this, data);
  }

  public Node insertBefore(Node newChild, Node refChild)
  {
    return super.insertBefore(XMLNode.adopt(this, newChild), refChild);
  }
}
